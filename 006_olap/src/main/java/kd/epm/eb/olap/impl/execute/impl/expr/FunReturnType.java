/*
 * Lists the value kinds a rule expression can produce and maps a metric data type to one of them.
 */
package kd.epm.eb.olap.impl.execute.impl.expr;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 表达式返回的计算类型
 */
public enum FunReturnType {
    Numeric,
    String,
    Boolean,
    Date,
    Word;

    /**
     * 度量数据类型对应的返回类型：日期为 Date，文本、枚举为 String，其余为数值
     */
    public static FunReturnType getType(String metricDataType) {
        // An unknown or unmatched data type falls back to Numeric; getType never returns Boolean
        // or Word.
        MetricDataTypeEnum dataType = MetricDataTypeEnum.getByIndex(metricDataType);
        if (dataType == null) {
            return Numeric;
        }
        switch (dataType) {
            case DATE:
                return Date;
            case TEXT:
            case ENUM:
                return String;
            default:
                return Numeric;
        }
    }
}
