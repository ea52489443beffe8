/*
 * Wraps one RuleDto as the runtime rule object. Most getters forward to the DTO, and the
 * collection getters return read-only views of the DTO's maps and lists, so callers cannot change
 * the rule definition through this wrapper. Two maps, the execution scope and the right-side data
 * scope, belong to the wrapper itself and stay mutable. Identity follows the DTO id, so two
 * wrappers around DTOs with the same id are equal.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

public class RuleBo {
    RuleDto ruleDto;
    /**
     * Stores the DTO as given, with no copy and no null check; every forwarding getter, equals and
     * hashCode dereference it.
     */
    public RuleBo(RuleDto ruleDto){
        this.ruleDto = ruleDto;
    }
    /**
     * A concurrent map, so null keys and values are rejected; setRuleExecutionScope may swap in
     * any map.
     */
    private Map<String,Set<String>> ruleExecutionScope = new ConcurrentHashMap<>(16);

    /**
     * 右侧成员计算的数据范围
     */
    private Map<String, Map<String, Set<String>>> rightDataScope = new ConcurrentHashMap<>(16);

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    /**
     * The DTO id drives equals and hashCode, so changing it while this wrapper sits in a hash set
     * or map key changes its hash.
     */
    public Long getId() {
        return ruleDto.getId();
    }

    public Long getModelId() {
        return ruleDto.getModelId();
    }

    public Long getDataSetId() {
        return ruleDto.getDataSetId();
    }

    public String getNumber() {
        return ruleDto.getNumber();
    }

    public String getName() {
        return ruleDto.getName();
    }

    /**
     * Returns the same value as getGroupId.
     */
    public Long getGroupid() {
        return ruleDto.getGroupId();
    }

    public String getUseScope() {
        return ruleDto.getUseScope();
    }

    public String getFormulaString() {
        return ruleDto.getFormulaString();
    }

    public Boolean getStatus() {
        return ruleDto.getStatus();
    }

    public String getMdxLeft() {
        return ruleDto.getMdxLeft();
    }

    public String getMdxRight() {
        return ruleDto.getMdxRight();
    }

    public LeafFeature getLeafFeature() {
        return ruleDto.getLeafFeature();
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return ruleDto.getNewLeafFeature();
    }

    public String getPeriodOffset() {
        return ruleDto.getPeriodOffset();
    }

    public String getSuccessors() {
        return ruleDto.getSuccessors();
    }

    public String getOffSuccessors() {
        return ruleDto.getOffSuccessors();
    }

    public Long getGroupId() {
        return ruleDto.getGroupId();
    }

    public Long getBizCtrlRangeId() {
        return ruleDto.getBizCtrlRangeId();
    }

    public Long getMainDimensionId() {
        return ruleDto.getMainDimensionId();
    }

    /**
     * Collections.unmodifiableMap wraps the DTO's current map object. Later changes to that map
     * show through the view, and a null map throws NullPointerException.
     */
    public Map<String, Integer> getOffsetMap() {
        return Collections.unmodifiableMap(ruleDto.getOffsetMap());
    }

    public Map<String, Boolean> getYearOffsetMap() {
        return Collections.unmodifiableMap(ruleDto.getYearOffsetMap());
    }

    public Map<String, String> getDefinePeriodMap() {
        return Collections.unmodifiableMap(ruleDto.getDefinePeriodMap());
    }

    public Map<String, Set<String>> getLeftMembers() {
        return Collections.unmodifiableMap(ruleDto.getLeftMembers());
    }


    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return Collections.unmodifiableMap(ruleDto.getRightMembers());
    }

    /**
     * The page and union-page right member maps start null in RuleDto, so these two getters throw
     * until the DTO's setters have run.
     */
    public Map<String, Set<String>> getUnionPageRightMembers() {
        return Collections.unmodifiableMap(ruleDto.getUnionPageRightMembers());
    }

    public Map<String, Map<String, Set<String>>> getRightPageMembers() {
        return Collections.unmodifiableMap(ruleDto.getRightPageMembers());
    }



    /**
     * The function list and the right item list also start null in RuleDto, so these wrappers fail
     * until they are set.
     */
    public List<RuleFunction> getFunctions() {
        return Collections.unmodifiableList(ruleDto.getFunctions());
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return Collections.unmodifiableList(ruleDto.getRuleRightItemDto());
    }

    public Map<String, Set<String>> getRuleExecutionScope() {
        return ruleExecutionScope;
    }

    public void setRuleExecutionScope(Map<String, Set<String>> ruleExecutionScope) {
        this.ruleExecutionScope = ruleExecutionScope;
    }

    public Map<String, Map<String, Set<String>>> getRightDataScope() {
        return rightDataScope;
    }

    public void setRightDataScope(Map<String, Map<String, Set<String>>> rightDataScope) {
        this.rightDataScope = rightDataScope;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        RuleBo _ruleDto = (RuleBo) o;
        // Only ids are compared; two wrappers whose DTOs both have null ids are equal.
        return Objects.equals(_ruleDto.getId(),getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    @Override
    public String toString() {
        // Returns the rule number, which is null if the DTO never received one.
        return getNumber();
    }
}
