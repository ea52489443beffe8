/*
 * Callbacks a lazy-loaded tree entry needs: filling rows from nodes, testing search matches and
 * finding the path to a node.
 */
package kd.epm.eb.common.lazytree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 树形分录的懒加载处理：把节点填成分录行、搜索匹配、定位节点及其上级
 */
public interface ILazyTreeHandler {

    /** 树形分录的标识 */
    String getEntryKey();

    /** 用节点填一行分录 */
    void doFillEntryRow(DynamicObject row, ITreeNode tree);

    /** 节点是否匹配搜索文本 */
    boolean match(ITreeNode treeNode, String text);

    /** 从根到该节点的路径（含两端） */
    List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode);

    /** 是否显示根节点 */
    default boolean isRootVisable() {
        return true;
    }

    /** 初始是否全部收起 */
    default boolean collapseAll() {
        // An implementation that wants the tree expanded on open overrides this to return false.
        return true;
    }
}
