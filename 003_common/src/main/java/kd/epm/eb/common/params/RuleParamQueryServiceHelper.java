/*
 * Reads child flags of the BG074 JSON parameter and defines four string keys for rule and entry
 * ordering or linking options.
 */
package kd.epm.eb.common.params;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

// 规则参数查看
public class RuleParamQueryServiceHelper {
    private static final Log log = LogFactory.getLog(RuleParamQueryServiceHelper.class);
    public static final String RULE_FOLLOW_RULE = "rule_follow_rule"; // 分录规则关联规则
    public static final String RULE_PRE_RULE = "rule_pre_rule"; // 规则顺序执行
    public static final String RANGE_FOLLOW_RULE = "range_follow_rule"; // 分录关联规则
    public static final String RANGE_PRE_RULE = "range_pre_rule"; // 分录顺序执行

    // 获取规则关联规则参数
    public static boolean getRuleCaseRelationRuleParam(long modelId, String childKey) {
        // The given child key is looked up inside BG074, for example one of the constants above.
        return ParamQueryServiceHelper.getChildBoolean(modelId, ParamEnum.BG074, childKey);
    }

}
