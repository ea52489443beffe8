/*
 * Two segment kinds for ExprPanel: String and Member.
 */
package kd.epm.eb.business.examinev2.vo;

/**
 * 审核结果面板中一段展示的类型：普通文本或成员取数
 */
public enum ExprPanelTypeEnum {
    String,
    Member
}
