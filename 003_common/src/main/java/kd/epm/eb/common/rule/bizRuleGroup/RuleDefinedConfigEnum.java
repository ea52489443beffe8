/*
 * Names the kinds of rule-defined configuration, and SHREK_PAGE_TYPE is its only constant.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

public enum RuleDefinedConfigEnum {
    SHREK_PAGE_TYPE
}
