/*
 * Carries the inputs for a member calculation: a model id, member maps keyed by dimension number,
 * the control metric types that decide which quota is fetched, a query-set rule flag and a
 * business model id. check() accepts the parameter only when the model id is non-null and non-zero
 * and the member list is non-empty. The getters hand out unmodifiable views, but
 * removeNoControlMetric edits the underlying member list in place.
 */
package kd.epm.eb.control.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.ICalcParameter;

public class CalcMemberParameter implements ICalcParameter {

    // 模型
    private Long modelId = null;

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * Each map is keyed by dimension number. removeNoControlMetric reads the Metric dimension
     * entry from it.
     */
    private List<Map<String, String>> members = null;

    public void setMembers(List<Map<String, String>> members) {
        this.members = members;
    }

    public List<Map<String, String>> getMembers() {
        return Collections.unmodifiableList(members);
    }

    /**
     * 移除非控制因子
     *
     * @param controlMetric
     */
    public void removeNoControlMetric(Set<String> controlMetric) {
        if (members == null) {
            return;
        }
        // Uses the iterator's remove so the list can shrink during the loop. With controlMetric
        // {M1}, {Metric:M1} and {Account:A} stay, but {Metric:M2} is removed, because members
        // without a metric are always kept.
        for (Iterator<Map<String, String>> it = members.iterator(); it.hasNext(); ) {
            Map<String, String> member = it.next();
            if (StringUtils.isEmpty(member.get(SysDimensionEnum.Metric.getNumber()))) {
                continue;

            } else if (!controlMetric.contains(member.get(SysDimensionEnum.Metric.getNumber()))) {
                it.remove();
            }
        }
    }

    // 控制因子集合【决定获取何种类型的额度】
    private Collection<String> types = null;

    public void setTypes(Collection<String> types) {
        this.types = types;
    }

    public Collection<String> getTypes() {
        return Collections.unmodifiableCollection(types);
    }

    /**
     * 方案是否配置了查询设置规则
     */
    private boolean hasQuerySetRule = false;

    public void setHasQuerySetRule(boolean hasQuerySetRule) {
        this.hasQuerySetRule = hasQuerySetRule;
    }

    public boolean isHasQuerySetRule() {
        return hasQuerySetRule;
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types) {
        this.modelId = modelId;
        this.members = members;
        this.types = types;
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule) {
        this(modelId, members, types);
        this.hasQuerySetRule = hasQuerySetRule;
    }

    /**
     * Stays 0 unless one of the two constructors taking a business model id sets it.
     */
    private Long bussinessModelId = 0L;//全局的业务模型id

    public Long getBussinessModelId() {
        return bussinessModelId;
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, boolean hasQuerySetRule, Long bussinessModelId) {
        this(modelId, members, types);
        this.hasQuerySetRule = hasQuerySetRule;
        this.bussinessModelId = bussinessModelId;
    }

    public CalcMemberParameter(Long modelId, List<Map<String, String>> members, Collection<String> types, Long bussinessModelId) {
        this(modelId, members, types);
        this.bussinessModelId = bussinessModelId;
    }

    @Override
    public String getBizId() {
        return null;
    }

    @Override
    public String getBizNumber() {
        return null;
    }

    @Override
    public boolean check() {
        boolean check = false;
        // For example, model id 5 with one member map passes, while model id 0 or an empty member
        // list fails.
        if (getModelId() != null && getModelId() != 0 && getMembers() != null && !getMembers().isEmpty()) {
            check = true;
        }
        return check;
    }
}
