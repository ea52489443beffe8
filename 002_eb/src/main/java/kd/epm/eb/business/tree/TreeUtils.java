package kd.epm.eb.business.tree;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * Helpers for member trees.
 */
public class TreeUtils {

    private TreeUtils() {
    }

    /**
     * Orders the siblings of every level of the tree, below the given node, with the comparator.
     * The sort is stable, so nodes the comparator holds equal keep their order.
     */
    public static void sortNodes(TreeNode node, Comparator<TreeNode> comparator) {
        // A null node ends the recursion, so the whole tree can be passed with no null check by
        // the caller.
        if (node == null) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        // A node with a null or empty child list is a leaf; nothing below it to order.
        if (children == null || children.isEmpty()) {
            return;
        }
        children.sort(comparator);
        for (TreeNode child : children) {
            sortNodes(child, comparator);
        }
    }

    /**
     * Puts the members that an analysis view brought in after the other members: in a dimension
     * tree those whose source is {@link MemberSourceEnum#ANALYZE_VIEW}, in a view tree those whose
     * source is {@link ViewMemberSourceEnum#INNER_REF}. The source is read from the node data
     * ("membersource").
     */
    public static Comparator<TreeNode> getSortByMemberSource(boolean isView) {
        String analyseSource = isView ? ViewMemberSourceEnum.INNER_REF.getIndex() : MemberSourceEnum.ANALYZE_VIEW.getIndex();
        // Analysis-view members get key 1 and the rest key 0, so ascending order moves them last.
        // Example: sources [A, view, B] become [A, B, view].
        return Comparator.comparingInt(node -> analyseSource.equals(getSource(node)) ? 1 : 0);
    }

    /**
     * Null when the data is not a map or has no source; null never equals the analysis source, so
     * such nodes sort with the ordinary members.
     */
    private static String getSource(TreeNode node) {
        Object data = node.getData();
        if (!(data instanceof Map)) {
            return null;
        }
        Object source = ((Map<?, ?>) data).get(MemberF7Parameter.DEFAULT_SOURCE);
        return source == null ? null : source.toString();
    }
}
