package kd.epm.eb.common.lazytree;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 懒加载树工具
 */
public class LazyTreeUtils {

    /**
     * The node with the id in the tree under root (root included), searched breadth first; null
     * when absent.
     */
    public static ITreeNode getChildNodeByNodeId(Long nodeId, ITreeNode root) {
        if (nodeId == null || root == null) {
            return null;
        }
        // Breadth first, so the shallowest node wins if ids repeat. Children must form a tree,
        // because no visited set stops a cycle.
        Deque<ITreeNode> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode node = queue.poll();
            // Nodes with a null id never match.
            if (nodeId.equals(node.getId())) {
                return node;
            }
            if (node.getChildren() != null) {
                queue.addAll(node.getChildren());
            }
        }
        return null;
    }
}
