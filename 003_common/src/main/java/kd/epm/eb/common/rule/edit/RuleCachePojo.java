/*
 * Cache object for adjusting rule control. It carries the model and business-model IDs, the saved,
 * mutually exclusive and controlling rule identifiers, the rule ID list, and whether the current
 * rule may be modified. Unlike the formula pojos, it does not implement Serializable. Two of its
 * setters return this so calls can be chained, while the others return void.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Set;

/**
 * @description:规则控制调整的相关数据缓存对象
 */
public class RuleCachePojo {

    // 模型主键
    private Long modelIdLong;
    // 业务模型主键
    private Long businessModelIdLong;
    // 已保存到主表的规则ID
    private Set<Long> savedInDbRuleIdLongSet;
    // 规则ID列表
    private List<Long> ruldIdLongList;
    // 和当前规则互斥的业务层级的规则Id
    private Set<Long> mutexRuleIdLongSet;
    // 规则控制的业务层级的规则编码：和当前规则互斥的锁定控制的业务层级编码
    private Set<String> controlRuleNumberStringSet;
    // 当前规则是否可修改
    private Boolean canModifyBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(final Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(final Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    /**
     * The sets and the list are stored and returned as given, without copies, so every holder of a
     * reference sees the same changes.
     */
    public Set<Long> getSavedInDbRuleIdLongSet() {
        return savedInDbRuleIdLongSet;
    }

    public void setSavedInDbRuleIdLongSet(final Set<Long> savedInDbRuleIdLongSet) {
        this.savedInDbRuleIdLongSet = savedInDbRuleIdLongSet;
    }

    public List<Long> getRuldIdLongList() {
        return ruldIdLongList;
    }

    public void setRuldIdLongList(final List<Long> ruldIdLongList) {
        this.ruldIdLongList = ruldIdLongList;
    }

    public Set<Long> getMutexRuleIdLongSet() {
        return mutexRuleIdLongSet;
    }

    public void setMutexRuleIdLongSet(final Set<Long> mutexRuleIdLongSet) {
        this.mutexRuleIdLongSet = mutexRuleIdLongSet;
    }

    public Set<String> getControlRuleNumberStringSet() {
        return controlRuleNumberStringSet;
    }

    /**
     * Returning this lets a caller chain, for example,
     * setControlRuleNumberStringSet(numbers).setCanModifyBoolean(true) on one instance.
     */
    public RuleCachePojo setControlRuleNumberStringSet(final Set<String> controlRuleNumberStringSet) {
        this.controlRuleNumberStringSet = controlRuleNumberStringSet;
        return this;
    }

    /**
     * canModifyBoolean starts null, so test it with Boolean.TRUE.equals rather than unboxing it,
     * which would throw NullPointerException.
     */
    public Boolean getCanModifyBoolean() {
        return canModifyBoolean;
    }

    public RuleCachePojo setCanModifyBoolean(final Boolean canModifyBoolean) {
        this.canModifyBoolean = canModifyBoolean;
        return this;
    }
}
