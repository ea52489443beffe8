/*
 * Graph node whose identity is dimension number plus member number; memId and the period list take
 * no part in equals or hashCode. Two nodes for the same member with different ids or periods are
 * therefore the same graph node. Periods for a member are gathered by calling addPeriod on one
 * instance. toString prints the same two key fields, as dim:member.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度关系图的节点：某维度的一个成员，及其关系生效的期间（起止期间成员ID）
 */
public class DimRelGraphNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String dimNum;
    private final Long memId;
    private final String memNum;
    /**
     * The field is final but the list is mutable, and getPeriodList returns the list itself.
     */
    private final List<Pair<Long, Long>> periodList = new ArrayList<>(2);

    public DimRelGraphNode(String dimNum, Long memId, String memNum) {
        this.dimNum = dimNum;
        this.memId = memId;
        this.memNum = memNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public Long getMemId() {
        return memId;
    }

    public String getMemNum() {
        return memNum;
    }

    public List<Pair<Long, Long>> getPeriodList() {
        return periodList;
    }

    /**
     * Adds each start/end pair once. Pair equality compares both values, so adding (1,2) twice
     * keeps one entry while (1,3) is still added.
     */
    public void addPeriod(Long startPeriod, Long endPeriod) {
        Pair<Long, Long> period = Pair.of(startPeriod, endPeriod);
        if (!periodList.contains(period)) {
            periodList.add(period);
        }
    }

    /**
     * A node is one member of one dimension, whatever periods it carries.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DimRelGraphNode)) {
            return false;
        }
        DimRelGraphNode other = (DimRelGraphNode) o;
        return Objects.equals(dimNum, other.dimNum) && Objects.equals(memNum, other.memNum);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so a node keeps its hash when periods are
        // added and stays findable in the graph.
        return Objects.hash(dimNum, memNum);
    }

    @Override
    public String toString() {
        return dimNum + ":" + memNum;
    }
}
