/*
 * Extends the query request with the rules to run over its member range. The constructors chain,
 * so every form sets the model, dataset, members and rules, and some also set the view map or the
 * options.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则运算请求：在查询请求的成员范围上执行的规则
 */
public class AlgoCalcRequest extends QueryRequest {

    private List<RuleDto> rules = new ArrayList<>(16);

    public AlgoCalcRequest() {
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        super(modelId, datasetId, memberInfo);
        // Goes through setRules so that a null rule list becomes an empty list rather than a null
        // field.
        setRules(rules);
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this(modelId, datasetId, memberInfo, rules);
        // Replaces the default Options created by QueryRequest; passing null here leaves the
        // request with no options at all.
        setOptions(options);
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this(modelId, datasetId, memberInfo, rules);
        setViewMap(viewMap);
    }

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap, Map<String, Set<String>> memberInfo, List<RuleDto> rules, Options options) {
        this(modelId, datasetId, viewMap, memberInfo, rules);
        setOptions(options);
    }

    public List<RuleDto> getRules() {
        return rules;
    }

    public void setRules(List<RuleDto> rules) {
        this.rules = rules == null ? new ArrayList<>(16) : rules;
    }
}
