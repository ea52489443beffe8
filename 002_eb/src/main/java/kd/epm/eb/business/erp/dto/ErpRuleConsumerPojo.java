/*
 * Carries one rule row with the formula members and scope members gathered for it. Each map runs
 * from dimension number to view id to member ids. Setters return this so a caller can fill it in
 * one chained expression.
 */
package kd.epm.eb.business.erp.dto;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

public class ErpRuleConsumerPojo {

    private RuleManageRowPojo ruleManageRowPojo;
    /**
     * Has the same nested shape as the formula and scope maps in ErpRuleParseDto, so those values
     * can be handed over as they are.
     */
    private Map<String, Map<Long, Set<Long>>> formulaMemberMap;
    private Map<String, Map<Long, Set<Long>>> scopeMemberMap;

    public RuleManageRowPojo getRuleManageRowPojo() {
        return ruleManageRowPojo;
    }

    public ErpRuleConsumerPojo setRuleManageRowPojo(RuleManageRowPojo ruleManageRowPojo) {
        this.ruleManageRowPojo = ruleManageRowPojo;
        return this;
    }

    public Map<String, Map<Long, Set<Long>>> getFormulaMemberMap() {
        return formulaMemberMap;
    }

    public ErpRuleConsumerPojo setFormulaMemberMap(Map<String, Map<Long, Set<Long>>> formulaMemberMap) {
        this.formulaMemberMap = formulaMemberMap;
        return this;
    }

    public Map<String, Map<Long, Set<Long>>> getScopeMemberMap() {
        return scopeMemberMap;
    }

    public ErpRuleConsumerPojo setScopeMemberMap(Map<String, Map<Long, Set<Long>>> scopeMemberMap) {
        this.scopeMemberMap = scopeMemberMap;
        return this;
    }
}
