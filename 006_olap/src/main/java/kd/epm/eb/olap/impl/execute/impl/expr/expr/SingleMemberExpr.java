package kd.epm.eb.olap.impl.execute.impl.expr.expr;

/**
 * 返回某维度单个成员的表达式（固定成员或成员函数），即只含一个成员的集合
 */
public abstract class SingleMemberExpr extends SetFun {
}
