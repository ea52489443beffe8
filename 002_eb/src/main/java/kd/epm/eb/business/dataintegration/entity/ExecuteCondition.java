/*
 * Serializable, setter-filled parameter bag for one data-integration run; it does no checking and
 * no work of its own. The booleans default to false, so an unset condition describes an input run
 * that keeps old data and skips permission filtering. The three collections start empty rather
 * than null.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 一次数据集成执行的条件：体系、业务模型、执行批次（actionId）、方向（输出/输入）、要执行的方案、
 * 各维度的执行范围、直接指定的成员，以及是否先删除旧数据、是否按成员权限过滤
 */
public class ExecuteCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Ids are boxed, so they stay null until set, unlike the booleans.
     */
    private Long modelId;
    private Long bizModelId;
    private Long actionId;
    private boolean out;
    private boolean delOldData;
    private boolean filterMemberPerm;
    /**
     * Each collection setter stores the caller's object as given, so passing null makes the
     * matching getter return null.
     */
    private Set<Long> targetSchemeIds = new HashSet<>(16);
    private List<DataIntegrationQuery> filters = new ArrayList<>(16);
    /**
     * Keys are dimension numbers, the same kind of key as DataIntegrationQuery's dimNumber, so one
     * dimension can appear both here and in filters.
     */
    private Map<String, List<Member>> replaceMembers = new HashMap<>(16);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    /**
     * true 为数据输出（体系数据集成到外部），false 为数据输入
     */
    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isDelOldData() {
        return delOldData;
    }

    public void setDelOldData(boolean delOldData) {
        this.delOldData = delOldData;
    }

    public boolean isFilterMemberPerm() {
        return filterMemberPerm;
    }

    public void setFilterMemberPerm(boolean filterMemberPerm) {
        this.filterMemberPerm = filterMemberPerm;
    }

    public Set<Long> getTargetSchemeIds() {
        return targetSchemeIds;
    }

    public void setTargetSchemeIds(Set<Long> targetSchemeIds) {
        this.targetSchemeIds = targetSchemeIds;
    }

    public List<DataIntegrationQuery> getFilters() {
        return filters;
    }

    public void setFilters(List<DataIntegrationQuery> filters) {
        this.filters = filters;
    }

    /**
     * 直接指定的成员（维度编码 -> 成员），这些维度不再按 filters 解析
     */
    public Map<String, List<Member>> getReplaceMembers() {
        return replaceMembers;
    }

    public void setReplaceMembers(Map<String, List<Member>> replaceMembers) {
        this.replaceMembers = replaceMembers;
    }
}
