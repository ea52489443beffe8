/*
 * Holds state shared by every scheme in one integration run: the execute condition, the schemes
 * run directly and the schemes run through callbacks, the member lists resolved for each
 * dimension, and a total record count. Handlers read the member lists through this object.
 */
package kd.epm.eb.business.dataintegration.entity.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.ExecuteCondition;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 一次集成执行的全局上下文：执行条件、直连执行的方案（fi）、回调执行的方案（isc）、解析后的
 * 维度成员范围及回调告知的总记录数
 */
public class IntegrationContext {
    private ExecuteCondition executeCondition;
    /**
     * Both lists are final and are filled by callers through their getters. They are never
     * replaced.
     */
    private final List<AbstractDataIntegration> fiSysIntegrations = new ArrayList<>(16);
    private final List<AbstractDataIntegration> iscSysIntegrations = new ArrayList<>(16);
    /**
     * Dimension number -> members. A setter can replace the whole map, unlike the two lists.
     */
    private Map<String, List<Member>> memberFilters = new HashMap<>(16);
    /**
     * Stays null until a caller sets it, so callers must check before unboxing.
     */
    private Integer totalDataCount;

    public ExecuteCondition getExecuteCondition() {
        return executeCondition;
    }

    public void setExecuteCondition(ExecuteCondition executeCondition) {
        this.executeCondition = executeCondition;
    }

    public List<AbstractDataIntegration> getFiSysIntegrations() {
        return fiSysIntegrations;
    }

    public List<AbstractDataIntegration> getIscSysIntegrations() {
        return iscSysIntegrations;
    }

    /**
     * 执行条件中的维度范围
     */
    public List<DataIntegrationQuery> getFilters() {
        // With no execute condition set, this returns an immutable empty list instead of throwing.
        return executeCondition == null ? Collections.emptyList() : executeCondition.getFilters();
    }

    public Map<String, List<Member>> getMemberFilters() {
        return memberFilters;
    }

    public void setMemberFilters(Map<String, List<Member>> memberFilters) {
        this.memberFilters = memberFilters;
    }

    public Integer getTotalDataCount() {
        return totalDataCount;
    }

    public void setTotalDataCount(Integer totalDataCount) {
        this.totalDataCount = totalDataCount;
    }
}
