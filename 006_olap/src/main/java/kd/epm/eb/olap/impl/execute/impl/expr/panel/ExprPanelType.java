/*
 * Tells whether a panel piece is plain text or a member.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

/**
 * 规则组件中一段展示的类型：普通文本或成员
 */
public enum ExprPanelType {
    String,
    Member
}
