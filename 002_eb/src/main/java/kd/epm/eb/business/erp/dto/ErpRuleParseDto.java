/*
 * Holds the staged results of parsing the rules bound to templates: bound rule ids before and
 * after filtering, the rules on their dependency chain before and after a scope-member prefilter,
 * simple objects for the rules that passed, formula and scope members, and missing members per
 * rule. No method here computes a field; setters return this for chaining. Keeping the stages
 * consistent with each other is left to the code that fills them.
 */
package kd.epm.eb.business.erp.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.bailorg.entity.SimpleObject;

public class ErpRuleParseDto {

    /**
     * 模板绑定的规则ID集合
     */
    private Set<Long> templateBindRuleIdLongSet;

    /**
     * 过滤后的模板绑定规则ID集合
     */
    private Set<Long> afterFilterTemplateBindRuleIdLongSet;

    /**
     * {@link ErpRuleParseDto#getAfterFilterTemplateBindRuleIdLongSet }产生的规则依赖链规则
     */
    private List<Long> relationGraphRuleIdLongList;

    /**
     * 经过规则范围成员预筛后的依赖规则集合
     */
    private List<Long> afterFilterRelationGraphRuleIdList;

    /**
     * {@link ErpRuleParseDto#getAfterFilterRelationGraphRuleIdList }产生的规则简单对象集合
     */
    private Map<Long,SimpleObject> afterPredicateRuleSimpleObjectMap;

    /**
     * 公式成员
     */
    private Map<String, Map<Long, Set<Long>>> formulaMemberMap;

    /**
     * 范围成员
     */
    private Map<String, Map<Long, Set<Long>>> scopeMemberMap;

    /**
     * 规则ID对应的缺失成员
     */
    private Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleMap;

    public Set<Long> getTemplateBindRuleIdLongSet() {
        return templateBindRuleIdLongSet;
    }

    public ErpRuleParseDto setTemplateBindRuleIdLongSet(Set<Long> templateBindRuleIdLongSet) {
        this.templateBindRuleIdLongSet = templateBindRuleIdLongSet;
        return this;
    }

    public Set<Long> getAfterFilterTemplateBindRuleIdLongSet() {
        return afterFilterTemplateBindRuleIdLongSet;
    }

    public ErpRuleParseDto setAfterFilterTemplateBindRuleIdLongSet(Set<Long> afterFilterTemplateBindRuleIdLongSet) {
        this.afterFilterTemplateBindRuleIdLongSet = afterFilterTemplateBindRuleIdLongSet;
        return this;
    }

    /**
     * A List, unlike the sets above, keeps order and can hold the same rule id more than once.
     */
    public List<Long> getRelationGraphRuleIdLongList() {
        return relationGraphRuleIdLongList;
    }

    public ErpRuleParseDto setRelationGraphRuleIdLongList(List<Long> relationGraphRuleIdLongList) {
        this.relationGraphRuleIdLongList = relationGraphRuleIdLongList;
        return this;
    }

    public List<Long> getAfterFilterRelationGraphRuleIdList() {
        return afterFilterRelationGraphRuleIdList;
    }

    public ErpRuleParseDto setAfterFilterRelationGraphRuleIdList(List<Long> afterFilterRelationGraphRuleIdList) {
        this.afterFilterRelationGraphRuleIdList = afterFilterRelationGraphRuleIdList;
        return this;
    }

    public Map<Long, SimpleObject> getAfterPredicateRuleSimpleObjectMap() {
        return afterPredicateRuleSimpleObjectMap;
    }

    public ErpRuleParseDto setAfterPredicateRuleSimpleObjectMap(Map<Long, SimpleObject> afterPredicateRuleSimpleObjectMap) {
        this.afterPredicateRuleSimpleObjectMap = afterPredicateRuleSimpleObjectMap;
        return this;
    }

    /**
     * Maps dimension number to view id to the member ids found in rule formulas; the field starts
     * null until set.
     */
    public Map<String, Map<Long, Set<Long>>> getFormulaMemberMap() {
        return formulaMemberMap;
    }

    public ErpRuleParseDto setFormulaMemberMap(Map<String, Map<Long, Set<Long>>> formulaMemberMap) {
        this.formulaMemberMap = formulaMemberMap;
        return this;
    }

    /**
     * Same shape as the formula map, filled from rule scopes instead.
     */
    public Map<String, Map<Long, Set<Long>>> getScopeMemberMap() {
        return scopeMemberMap;
    }

    public ErpRuleParseDto setScopeMemberMap(Map<String, Map<Long, Set<Long>>> scopeMemberMap) {
        this.scopeMemberMap = scopeMemberMap;
        return this;
    }

    /**
     * Keyed first by rule id, then by the same dimension, view and member-id nesting, so each
     * rule's missing members stay apart.
     */
    public Map<Long, Map<String, Map<Long, Set<Long>>>> getAbsentMemberRuleMap() {
        return absentMemberRuleMap;
    }

    public ErpRuleParseDto setAbsentMemberRuleMap(Map<Long, Map<String, Map<Long, Set<Long>>>> absentMemberRuleMap) {
        this.absentMemberRuleMap = absentMemberRuleMap;
        return this;
    }
}
