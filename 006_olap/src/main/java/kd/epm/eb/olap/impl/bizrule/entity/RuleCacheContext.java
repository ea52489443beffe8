/*
 * Mutable holder whose list and map start as immutable empty collections. The getters therefore
 * return empty collections, not null, until a setter runs. Setters keep the references they are
 * given. Adding to the default collections throws UnsupportedOperationException, so callers must
 * set their own collections first.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一个数据集的规则缓存：缓存版本、启用的规则，以及规则之间的关闭后置关系（双向）
 */
public class RuleCacheContext {

    private String versionId;

    /**
     * Replaced only by setRuleDtoList; nothing here copies or sorts the list.
     */
    private List<RuleDto> ruleDtoList = Collections.emptyList();

    /** 规则id -> 与之有关闭后置关系的规则id */
    private Map<String, Set<String>> offSuccessorMap = Collections.emptyMap();

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }

    public void setRuleDtoList(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public void setOffSuccessorMap(Map<String, Set<String>> offSuccessorMap) {
        this.offSuccessorMap = offSuccessorMap;
    }
}
