/*
 * Lists the four kinds of value a parameter can take: Boolean, Integer, String or JSON text.
 */
package kd.epm.eb.common.params;

/**
 * 参数值的类型
 */
public enum ParamDataType {
    Boolean,
    Integer,
    String,
    JSON
}
