/*
 * Node of an organization tree served through the lazy tree interface. Id, name and number are
 * fixed when the node is built, while the long number, leaf flag, right flag, parent and children
 * can change. Links are one-sided: addChild does not set the child's parent, and setParent does
 * not add the node to the parent's children, so callers must keep both sides in step.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree of organizations the user holds rights on.
 */
public class AuthorOrgTreeNode implements kd.epm.eb.common.lazytree.ITreeNode {

    private final Long id;
    private final String name;
    private final String number;
    private String longNumber;
    private boolean isleaf;
    private boolean hasRight;
    private AuthorOrgTreeNode parent;
    /**
     * Starts empty and never null; getChildren returns this same list, so edits made through it
     * change the node.
     */
    private List<AuthorOrgTreeNode> children = new ArrayList<>(8);

    public AuthorOrgTreeNode(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isLeaf() {
        // Returns whatever was last set; it is not worked out from whether children is empty.
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public boolean getHasRight() {
        return hasRight;
    }

    /**
     * False until set.
     */
    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public AuthorOrgTreeNode getParent() {
        return parent;
    }

    public void setParent(AuthorOrgTreeNode parent) {
        this.parent = parent;
    }

    public List<AuthorOrgTreeNode> getChildren() {
        return children;
    }

    public void addChild(AuthorOrgTreeNode child) {
        children.add(child);
    }

    public void removeChild(AuthorOrgTreeNode child) {
        // Removes the first matching entry and does nothing if it is absent; the child's parent
        // link is left unchanged.
        children.remove(child);
    }
}
