package kd.epm.eb.olap.service.view.bean.vo;

/**
 * Excel row for an internal company member; it carries only the common member columns.
 */
public class ICMemberExcelVO extends MemberExcelVO {
}
