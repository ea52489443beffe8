/*
 * Tree node of the version copy organization tree, carrying an organization member's id, name and
 * number plus the copy scheme and execution record data objects tied to it. The parent link is
 * fixed at construction while the children can be replaced later, so a tree is built parent first
 * and the children are attached afterwards with setChildren.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.ITreeNode;

/**
 * 版本复制组织树的节点：组织成员、所属方案及其执行记录
 */
public class VersionCopyTreeNode implements ITreeNode {

    private final Long id;
    private final String name;
    private final String number;
    /**
     * Final, so a node's parent cannot change once the node exists.
     */
    private final VersionCopyTreeNode parent;
    private List<VersionCopyTreeNode> children;
    private final DynamicObject versionCopyScheme;
    private final DynamicObject record;

    public VersionCopyTreeNode(Long id, String name, String number, VersionCopyTreeNode parent,
                               List<VersionCopyTreeNode> children, DynamicObject versionCopyScheme, DynamicObject record) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parent = parent;
        // Null becomes an empty list, so getChildren never returns null and callers can iterate
        // without a null check.
        this.children = children == null ? new ArrayList<>(0) : children;
        this.versionCopyScheme = versionCopyScheme;
        this.record = record;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public VersionCopyTreeNode getParent() {
        return parent;
    }

    @Override
    public List<VersionCopyTreeNode> getChildren() {
        // Returns the live list, not a copy; changes made through it alter the tree.
        return children;
    }

    public void setChildren(List<VersionCopyTreeNode> children) {
        // Same null rule as the constructor: null becomes an empty list.
        this.children = children == null ? new ArrayList<>(0) : children;
    }

    public DynamicObject getVersionCopyScheme() {
        return versionCopyScheme;
    }

    public DynamicObject getRecord() {
        return record;
    }
}
