package kd.epm.eb.common.utils.tree;

import kd.bos.entity.tree.TreeNode;

/**
 * Tree node with a long text (the full path text shown as a hint) besides the node text.
 */
public class EbBaseTreeNode extends TreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; it is kept apart from the node text.
     */
    private String longText;

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }
}
