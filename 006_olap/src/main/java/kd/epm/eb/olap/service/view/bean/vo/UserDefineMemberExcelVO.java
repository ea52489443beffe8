package kd.epm.eb.olap.service.view.bean.vo;

/**
 * Excel row for a member of a user-defined dimension; it carries only the common member columns.
 */
public class UserDefineMemberExcelVO extends MemberExcelVO {
}
