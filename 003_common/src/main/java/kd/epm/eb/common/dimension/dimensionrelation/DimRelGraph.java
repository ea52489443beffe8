/*
 * Holds one relation scheme's undirected member graph together with scheme data: enable flag,
 * version, dimension set, view id lists by dimension and two id maps. Use runs in two phases.
 * Callers add nodes and edges through getMutableGraph, then call build once, which copies the
 * graph into an immutable one and drops the mutable one. getMutableGraph throws after build, and
 * getGraph throws before it, so the order is add, build, read. The scheme data fields are plain
 * and can be set at any time.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraphBuilder;

/**
 * 一个维度关系方案的成员关系图（无向）：边连接同一关系行上的两个成员；build 后只读
 */
public class DimRelGraph {

    private final long relateId;
    private boolean enable = false;
    private long version = 0L;
    /**
     * Starts as an immutable empty set, so adding to it before setDimSet throws
     * UnsupportedOperationException.
     */
    private Set<String> dimSet = Collections.emptySet();
    private Map<String, List<Long>> dimViewMap = new HashMap<>();
    private Map<Long, Long> dimVerMap = new HashMap<>();
    private Map<Long, String> dimPropVerMap = new HashMap<>();

    /**
     * Undirected with Guava's default settings: an edge u–v is also v–u, self-loops are rejected,
     * and putEdgeValue on an existing pair replaces its value.
     */
    private MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> mutableGraph = ValueGraphBuilder.undirected().build();
    private ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph = null;

    public DimRelGraph(long relateId) {
        this.relateId = relateId;
    }

    public long getRelateId() {
        return relateId;
    }

    public boolean getEnable() {
        return enable;
    }
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getVersion() {
        return version;
    }
    public void setVersion(long version) {
        this.version = version;
    }

    public Set<String> getDimSet() {
        return dimSet;
    }
    public void setDimSet(Set<String> dimSet) {
        this.dimSet = dimSet;
    }

    public Map<String, List<Long>> getDimViewMap() {
        return dimViewMap;
    }
    public void setDimViewMap(Map<String, List<Long>> dimViewMap) {
        this.dimViewMap = dimViewMap;
    }

    public Map<Long, Long> getDimVerMap() {
        return dimVerMap;
    }
    public void setDimVerMap(Map<Long, Long> dimVerMap) {
        this.dimVerMap = dimVerMap;
    }

    public Map<Long, String> getDimPropVerMap() {
        return dimPropVerMap;
    }
    public void setDimPropVerMap(Map<Long, String> dimPropVerMap) {
        this.dimPropVerMap = dimPropVerMap;
    }

    /**
     * The graph while it is being built.
     */
    public MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> getMutableGraph() {
        // A null mutable graph means build has already run.
        if (mutableGraph == null) {
            throw new IllegalStateException("dimension relation graph already built.");
        }
        return mutableGraph;
    }

    /**
     * Freezes the graph; the building graph is dropped.
     */
    public void build() {
        // A second build finds no mutable graph and freezes an empty one in place of the earlier
        // result.
        graph = ImmutableValueGraph.copyOf(mutableGraph == null ? ValueGraphBuilder.undirected().<DimRelGraphNode, DimRelGraphEdge>build() : mutableGraph);
        // Dropping the reference frees the building graph and makes later getMutableGraph calls
        // throw.
        mutableGraph = null;
    }

    public ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> getGraph() {
        if (graph == null) {
            throw new IllegalStateException("dimension relation graph not built.");
        }
        return graph;
    }
}
