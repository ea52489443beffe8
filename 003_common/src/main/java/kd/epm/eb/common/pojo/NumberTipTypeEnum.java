/*
 * Lists two kinds of number tip: code and internal code.
 */
package kd.epm.eb.common.pojo;

public enum NumberTipTypeEnum {
    CODE(),
    INTERNAL_CODE();

}
