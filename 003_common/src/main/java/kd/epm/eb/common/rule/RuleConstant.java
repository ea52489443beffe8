/*
 * Holds shared string constants for rule handling: two function-type identifiers, two cache key
 * prefixes that end in an underscore, an edit suffix and two plain key names.
 */
package kd.epm.eb.common.rule;

/**
 * 公式常量
 * 
 */
public class RuleConstant {

    public static final String SimpleMemberSetFun = "SimpleMemberSetFun";// 简单成员集合函数
    public static final String RangeMemberSetFun = "RangeMemberSetFun";// 范围成员集合函数
    public static final String CACHE_BIND_RULE_TO_TEMPLATE = "CACHE_BIND_RULE_TO_TEMPLATE_";// 预算模板绑定的业务规则ID的缓存键前缀
    /**
     * This is the apply-template counterpart of the template binding prefix above, and it ends in
     * the same trailing underscore.
     */
    public static final String CACHE_BIND_RULE_TO_APPLY_TEMPLATE = "CACHE_BIND_RULE_TO_APPLY_TEMPLATE_";
    public static final String SUFFIX_EDIT = ".edit";// 编辑后缀
    public static final String model = "model";
    public static final String type = "type";//类型
}
