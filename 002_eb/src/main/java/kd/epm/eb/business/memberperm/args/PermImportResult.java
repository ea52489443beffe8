package kd.epm.eb.business.memberperm.args;

/**
 * <p>
 * 成员权限+导入结果
 * </p>
 * 
 */
public class PermImportResult extends PermOpResult {

}
