/*
 * Marks where a member save came from: the page, an Excel import or the open API.
 */
package kd.epm.eb.olap.service.view.context;

/**
 * 成员保存的来源：界面、Excel 导入、开放接口
 */
public enum MemberOperationSourceEnum {
    PAGE,
    EXCEL,
    OPENAPI
}
