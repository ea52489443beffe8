/*
 * Immutable node of a rule trace graph that pairs a rule id with its rule data and its calculation
 * request (member range); all three are fixed in the constructor, with no null checks.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 规则追溯图中的一个节点：规则与它在该节点上的运算请求（成员范围）
 */
public class RuleNodeBo {

    private final String ruleId;

    private final RuleDto ruleDto;

    private final AlgoCalcRequest calcRequest;

    public RuleNodeBo(String ruleId, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.ruleId = ruleId;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    public String getRuleId() {
        return ruleId;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }
}
