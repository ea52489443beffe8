package kd.epm.eb.business.bizrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import org.junit.jupiter.api.Test;

/**
 * Rule dependency graphs: a rule node made from the id alone stands for the full node, so edges
 * added that way join the rules, and a loop through them is found.
 */
class GraphCycleDetectorTest {

    @Test
    void findsTheLoopOfRulesJoinedByIdOnlyNodes() {
        MutableGraph<GraphNode> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
        graph.addNode(new GraphNode(1L, "R1", "rule 1"));
        graph.addNode(new GraphNode(2L, "R2", "rule 2"));
        graph.addNode(new GraphNode(3L, "R3", "rule 3"));
        // An id-only node has to equal the full node with the same id. Otherwise putEdge would add
        // new nodes and the count below would exceed 3.
        graph.putEdge(new GraphNode(1L), new GraphNode(2L));
        graph.putEdge(new GraphNode(2L), new GraphNode(3L));
        assertEquals(3, graph.nodes().size());
        assertFalse(new GraphCycleDetector<>(graph).findFirstCycle().isPresent());

        // Closing 3 -> 1 makes the loop. Only the set of nodes in the cycle is checked, not its
        // order.
        graph.putEdge(new GraphNode(3L), new GraphNode(1L));
        Optional<List<GraphNode>> cycle = new GraphCycleDetector<>(graph).findFirstCycle();
        assertTrue(cycle.isPresent());
        assertEquals(new HashSet<>(graph.nodes()), new HashSet<>(cycle.get()));
    }
}
