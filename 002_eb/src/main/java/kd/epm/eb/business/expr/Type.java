/*
 * Return types that expressions and function calcs report through getReturnType.
 */
package kd.epm.eb.business.expr;

/**
 * 表达式的返回类型；All 表示类型由运行时的值决定
 */
public enum Type {
    Boolean,
    Number,
    String,
    Date,
    Member,
    All
}
