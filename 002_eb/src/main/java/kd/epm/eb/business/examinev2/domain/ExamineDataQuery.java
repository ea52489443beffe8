/*
 * Collects, for one dataset, the member numbers to fetch per dimension number. addScope and
 * addMember both merge into one HashSet per dimension, so repeated calls take the union of the
 * members, and a dimension never added stays unrestricted.
 */
package kd.epm.eb.business.examinev2.domain;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 审核取数的一次查询：数据集，以及各维度要取的成员编码
 */
public class ExamineDataQuery {

    private final Long datasetId;

    /**
     * Insertion-ordered dimension -> members; getQueryScopes hands out this same map, so callers
     * see later additions.
     */
    private final Map<String, Set<String>> queryScopes = new LinkedHashMap<>(16);

    public ExamineDataQuery(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    /**
     * 维度加入一组成员；没有成员（null）时不限定该维度
     */
    public void addScope(String dimNumber, Set<String> memNumbers) {
        if (memNumbers == null) {
            return;
        }
        // An empty, non-null set still creates an entry for the dimension, holding an empty set.
        queryScopes.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).addAll(memNumbers);
    }

    public void addMember(String dimNumber, String memNumber) {
        if (memNumber == null) {
            return;
        }
        queryScopes.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).add(memNumber);
    }

    public Map<String, Set<String>> getQueryScopes() {
        return queryScopes;
    }
}
