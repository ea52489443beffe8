/*
 * Shared budget constants: the boolean texts, and the bounds a numeric cell value must lie within.
 * The lower bound mirrors the upper one.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

/**
 * 预算常量
 */
public class BgConstant {

    public static final String TRUE_STR = "true";
    public static final String FALSE_STR = "false";

    /** 数值单元格可填的最大值（金额字段 23 位、10 位小数） */
    public static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.9999999999");
    /** 数值单元格可填的最小值 */
    public static final BigDecimal MIN_VALUE = MAX_VALUE.negate();
}
