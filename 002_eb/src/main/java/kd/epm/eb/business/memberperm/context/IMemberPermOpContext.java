/*
 * Gives uniform access to the member-specific settings of an import or export context.
 */
package kd.epm.eb.business.memberperm.context;

/**
 * description: 成员权限操作（导入/导出）上下文
 *
 */
public interface IMemberPermOpContext {

    MemberPermOpContext getMemberPermOpContext();
}
