package kd.epm.eb.business.memberperm.args;

/**
 * <p>
 * 成员权限 - 导出结果
 * </p>
 * 
 */
public class PermExportResult extends PermOpResult {

}
