/*
 * Carries one rule to run on the shrek store over a member range. All fields are final and set
 * once in the constructor, and the member map is stored as passed, not copied.
 */
package kd.epm.eb.olap.service.request;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 在影子（shrek）多维库上直接执行一条规则的请求
 */
public class ShrekCalcRequest {

    private final Long modelId;

    private final Long datasetId;

    /**
     * Holds the caller's own map, so later changes the caller makes to it show through here.
     */
    private final Map<String, Set<String>> memberInfo;

    private final RuleDto rule;

    /** 是否记录运算日志 */
    private final boolean addLog;

    public ShrekCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, RuleDto rule, boolean addLog) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.memberInfo = memberInfo;
        this.rule = rule;
        this.addLog = addLog;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public RuleDto getRule() {
        return rule;
    }

    public boolean isAddLog() {
        return addLog;
    }
}
