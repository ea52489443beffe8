/*
 * Finds one directed cycle in a Guava graph by depth-first search. It returns the cycle as a node
 * list that starts and ends on the same node, or an empty Optional when no cycle is reached.
 * findFirstCycle starts a search from each node not yet visited. dfsFindCycle shares its visited,
 * on-stack and parent-link state across all those searches. When a successor already on the stack
 * is met, reconstructCycle walks the parent links back to build the cycle.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GraphCycleDetector<N> {

    private final Graph<N> graph;

    public GraphCycleDetector(Graph<N> graph) {
        this.graph = graph;
    }

    public Optional<List<N>> findFirstCycle() {
        final Set<N> nodes = graph.nodes();
        int size = nodes.size();
        final Set<N> visited = Sets.newHashSetWithExpectedSize(size);
        final Set<N> onStack = Sets.newHashSetWithExpectedSize(size);
        final Map<N, N> edgeTo = Maps.newHashMapWithExpectedSize(size);

        for (N node : nodes) {
            if (!visited.contains(node)) {
                Optional<List<N>> cycle = dfsFindCycle(node, visited, onStack, edgeTo);
                if (cycle.isPresent()) {
                    return cycle;
                }
            }
        }
        return Optional.empty();
    }

    private Optional<List<N>> dfsFindCycle(final N node, final Set<N> visited, final Set<N> onStack,
                                           final Map<N, N> edgeTo) {
        visited.add(node);
        onStack.add(node);

        for (N successor : graph.successors(node)) {
            // The parent link is written before the visited check. So when the successor is on the
            // stack, its link already points at the current node, which closes the loop for
            // reconstructCycle.
            edgeTo.put(successor, node);
            if (!visited.contains(successor)) {
                Optional<List<N>> cycle = dfsFindCycle(successor, visited, onStack, edgeTo);
                if (cycle.isPresent()) {
                    return cycle;
                }
            } else if (onStack.contains(successor)) {
                // find cycle
                return Optional.of(reconstructCycle(successor, edgeTo));
            }
        }

        // Removing the node on return makes a later edge into it from another branch a cross edge
        // rather than a cycle.
        onStack.remove(node);
        return Optional.empty();
    }

    /**
     * Example: for the path A->B->C with back edge C->A, the links are A=C, C=B, B=A. The walk
     * collects A, C, B and then A again, and reversing gives A, B, C, A. For a self-loop on A the
     * result is A, A.
     */
    private List<N> reconstructCycle(N cycleStart, Map<N, N> edgeTo) {
        List<N> cycle = Lists.newArrayListWithExpectedSize(16);
        N node = edgeTo.get(cycleStart);
        cycle.add(cycleStart);
        while (!node.equals(cycleStart)) {
            cycle.add(node);
            node = edgeTo.get(node);
        }
        cycle.add(cycleStart);
        Collections.reverse(cycle);
        return cycle;
    }
}
