/*
 * Marks whether a member save adds a new member or edits an existing one.
 */
package kd.epm.eb.olap.service.view.context;

/**
 * 成员保存的操作：新增或修改
 */
public enum MemberOperEnum {
    ADD,
    EDIT
}
