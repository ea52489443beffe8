/*
 * Holds one version string plus two maps of string-keyed member sets, with getters and setters
 * only. ruleExecutionLeftMap starts as an empty map, while bpMemberSetMap stays null until its
 * setter is called.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RuleExecutionCacheContext {
    private String versionId;

    /**
     * Keyed by a Long; each value maps strings to sets of strings. Replaced as a whole by the
     * setter, not copied.
     */
    private Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap = new HashMap<>(10);
    private Map<String, Set<String>> bpMemberSetMap;

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public Map<Long, Map<String, Set<String>>> getRuleExecutionLeftMap() {
        return ruleExecutionLeftMap;
    }

    public void setRuleExecutionLeftMap(Map<Long, Map<String, Set<String>>> ruleExecutionLeftMap) {
        this.ruleExecutionLeftMap = ruleExecutionLeftMap;
    }

    public Map<String, Set<String>> getBpMemberSetMap() {
        return bpMemberSetMap;
    }

    public void setBpMemberSetMap(Map<String, Set<String>> bpMemberSetMap) {
        this.bpMemberSetMap = bpMemberSetMap;
    }
}
