/*
 * Edge value kept on the graph; preNodes is null until set, and the setter keeps the passed map
 * itself.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 维度关系图的边：两成员相关时，关系行上其余维度的成员（按维度编码）
 */
public class DimRelGraphEdge implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Set<DimRelGraphNode>> preNodes;

    public Map<String, Set<DimRelGraphNode>> getPreNodes() {
        return preNodes;
    }

    public void setPreNodes(Map<String, Set<DimRelGraphNode>> preNodes) {
        this.preNodes = preNodes;
    }
}
