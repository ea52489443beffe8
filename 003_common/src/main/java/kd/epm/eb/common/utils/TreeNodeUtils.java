package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * Tree node helpers for tree views.
 */
public class TreeNodeUtils {

    /**
     * A copy of the node without its children (id, parent, text, data and display flags), for
     * sending single nodes to a tree view without the sub-tree.
     */
    public static TreeNode getBaseClone(TreeNode node) {
        if (node == null) {
            return null;
        }
        // The constructor takes the parent id first, then the id. Children are not set, so the
        // clone is a single node.
        TreeNode clone = new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData());
        clone.setLongNumber(node.getLongNumber());
        clone.setColor(node.getColor());
        clone.setLeaf(node.isLeaf());
        clone.setDisabled(node.isDisabled());
        clone.setCheckable(node.isCheckable());
        clone.setIsOpened(node.isIsOpened());
        return clone;
    }

    /** getBaseClone of each node; null gives an empty list. */
    public static List<TreeNode> getBaseClone(List<TreeNode> nodes) {
        List<TreeNode> clones = new ArrayList<>(nodes == null ? 0 : nodes.size());
        if (nodes != null) {
            for (TreeNode node : nodes) {
                // Null entries are skipped, so the result can be shorter than the input.
                if (node != null) {
                    clones.add(getBaseClone(node));
                }
            }
        }
        return clones;
    }

    /**
     * The ancestors of a node, nearest first, following the id-to-parent-id map until a parent is
     * missing, empty or "0" (or would repeat).
     */
    public static List<String> getParentIds(String id, Map<String, String> idParentMap) {
        List<String> parents = new ArrayList<>();
        if (id == null || idParentMap == null) {
            return parents;
        }
        Set<String> seen = new HashSet<>();
        // The start id is marked as seen so that a chain leading back to it stops. For example,
        // {a->b, b->c, c->0} from "a" gives [b, c].
        seen.add(id);
        String parent = idParentMap.get(id);
        // A parent that is null, empty or "0" marks a root.
        while (parent != null && !parent.isEmpty() && !"0".equals(parent) && seen.add(parent)) {
            parents.add(parent);
            parent = idParentMap.get(parent);
        }
        return parents;
    }
}
