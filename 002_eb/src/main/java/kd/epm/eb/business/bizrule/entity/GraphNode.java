package kd.epm.eb.business.bizrule.entity;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 规则依赖图的结点：一条业务规则。
 * Two nodes are the same node when they carry the same rule id, so a node built from the id alone
 * finds the full node in a graph. The successors are the rules that read what this rule writes;
 * the offset successors are those that would close a cycle and are kept apart.
 */
public class GraphNode {

    private Long nodeId;

    private String nodeNumber;

    private String nodeName;

    /**
     * Insertion order is kept, so successors come back in the order they were added, and a
     * repeated id is stored only once.
     */
    private final Set<Long> successors = new LinkedHashSet<>(16);

    private final Set<Long> offsetSuccessors = new LinkedHashSet<>(16);

    public GraphNode(Long nodeId) {
        this.nodeId = nodeId;
    }

    public GraphNode(Long nodeId, String nodeNumber) {
        this(nodeId);
        this.nodeNumber = nodeNumber;
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this(nodeId, nodeNumber);
        this.nodeName = nodeName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * Returns the live set, so a caller that changes it changes the node itself.
     */
    public Set<Long> getSuccessors() {
        return successors;
    }

    public void addSuccessor(Long successor) {
        successors.add(successor);
    }

    public Set<Long> getOffsetSuccessors() {
        return offsetSuccessors;
    }

    public void addOffsetSuccessor(Long offsetSuccessor) {
        offsetSuccessors.add(offsetSuccessor);
    }

    /**
     * Only nodeId takes part: number, name and both successor sets are ignored. Two nodes whose
     * ids are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GraphNode)) {
            return false;
        }
        return Objects.equals(nodeId, ((GraphNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }

    @Override
    public String toString() {
        // Falls back to the id when no number was set.
        return nodeNumber != null ? nodeNumber : String.valueOf(nodeId);
    }
}
