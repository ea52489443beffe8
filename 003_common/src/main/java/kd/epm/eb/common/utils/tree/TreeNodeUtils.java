package kd.epm.eb.common.utils.tree;

/**
 * The tree node helpers, under the tree package (same methods as kd.epm.eb.common.utils.TreeNodeUtils).
 */
public class TreeNodeUtils extends kd.epm.eb.common.utils.TreeNodeUtils {
}
