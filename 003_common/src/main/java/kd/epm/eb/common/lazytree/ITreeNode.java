/*
 * Minimal node view for lazy trees: an id, a parent link and a child list.
 */
package kd.epm.eb.common.lazytree;

import java.util.List;

/**
 * 懒加载树的节点
 */
public interface ITreeNode {

    Long getId();

    ITreeNode getParent();

    List<? extends ITreeNode> getChildren();
}
