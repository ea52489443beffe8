/*
 * Formula node that stands for one dimension-combination indicator: it writes an "@dimGroup" token
 * into the formula text and, when evaluated, takes its value from precomputed results keyed by the
 * combination id.
 */
package kd.epm.eb.common.analysereport.pojo.formula;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 维度组合指标
 */
public class DimGroupFormulaNode extends FormulaNode {
    private Long dimCombinationId;
    private String dimCombinationName;

    public Long getDimCombinationId() {
        return dimCombinationId;
    }

    public void setDimCombinationId(Long dimCombinationId) {
        this.dimCombinationId = dimCombinationId;
    }

    public String getDimCombinationName() {
        return dimCombinationName;
    }

    public void setDimCombinationName(String dimCombinationName) {
        this.dimCombinationName = dimCombinationName;
    }

    @Override
    protected void addCurFormulaString(StringBuilder formulaString) {
        formulaString.append("@dimGroup");
        Map<String, String> dataMap = new HashMap<>(2);
        dataMap.put("id", dimCombinationId.toString());
        dataMap.put("name", dimCombinationName);
        formulaString.append(dataMap.toString());
    }

    /**
     * The map must hold an entry for this node's id. A result that is not numeric raises a
     * KDBizException naming the indicator and its raw row result; otherwise the value prepared for
     * calculation is returned.
     */
    @Override
    public BigDecimal calculateCurNode(Map<Long, DimGroupResult> dimGroupValues, int calDigit) {
        DimGroupResult dimGroupValue = dimGroupValues.get(getDimCombinationId());
        if (!dimGroupValue.isNumberType()) {
            throw new KDBizException(ResManager.loadResFormat("指标%1的数据类型错误：%2。",
                    "DimGroupFormulaNode_0", "epm-eb-common", getDimCombinationName(), dimGroupValue.getRowResult()));
        }
        return dimGroupValue.getToCalculateResult();
    }
}
