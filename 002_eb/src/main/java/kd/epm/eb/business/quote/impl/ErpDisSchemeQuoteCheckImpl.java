/*
 * Looks up, through ErpDisSchemeQuote.queryQuote, which resources refer to the checked members and
 * returns them keyed by member ID. Only member-level checks query anything; every other case
 * returns an empty map.
 */
package kd.epm.eb.business.quote.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.quote.ErpDisSchemeQuote;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.ICustomQuoteCheck;

import org.jetbrains.annotations.NotNull;

public class ErpDisSchemeQuoteCheckImpl implements ICustomQuoteCheck {
    /**
     * 根据自身引用关系定义获取成员被引用关系
     *
     * @param checkQuote 处理任务对象
     * @param checkParam 扩展参数
     * @return map<key为然才(维度或者维度成员ID),值为被引用的资源ID Set>
     */
    @Override
    public Map<Long, Set<Long>> getResourceMap(@NotNull CheckQuote checkQuote, @NotNull Object[] checkParam) {
        // Null inputs return an empty map instead of failing, so a caller can merge the result
        // like any other.
        if (checkQuote == null || checkParam == null) {
            return new HashMap(1);
        }
        // 成员一级的，才需要
        switch (checkQuote.getMemberTypeEnum()) {
            case MEMBER:
                // The lookup is scoped to one model and one view and uses the MEMBER strategy
                // number with the checked member IDs.
                return ErpDisSchemeQuote.queryQuote(checkQuote.getModelId(), EbStrategyEnum.MEMBER.getNumber(),checkQuote.getViewId(), checkQuote.getMemberIds());
            default:
                return new HashMap(1);
        }
    }
}
