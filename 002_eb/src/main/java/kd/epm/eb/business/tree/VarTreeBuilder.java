/*
 * Builds the F7 variable tree. When variables are enabled, getRoot queries the variable rows and
 * transVarTreeNodes turns them into nodes. That step drops the rows that fail the permission
 * check, links each remaining node to its parent by id, and returns the nodes whose id is the
 * variable-type id. The root is then chosen by how many such top-level nodes there are. hasVar
 * reports whether there is anything to show without building nodes.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.VarTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: 构建变量树
 */
public class VarTreeBuilder extends DynamicTreeBuilder {

    /**
     * 构造方法：VarTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     */
    protected VarTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /**
     * 创建VarTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     * @return VarTreeBuilder对象
     */
    public static VarTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new VarTreeBuilder(f7Parameter);
    }

    /**
     * 获取缓存树Key
     *
     * @return 缓存树Key
     */
    @Override
    public String getCacheTreeKey() {
        // The tree key suffix gives each variable tree its own page cache entry.
        if (StringUtils.isNotEmpty(getTreeKey())) {
            return "CACHE_F7_TREE_VAR_NODE_DATA_" + getTreeKey();
        }
        return "CACHE_F7_TREE_VAR_NODE_DATA";
    }

    /**
     * 获取根节点
     *
     * @param pageCache 页面缓存
     * @return 树根节点
     */
    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        MemberF7Parameter f7Param = getF7Parameter();

        List<TreeNode> nodes = new ArrayList<>(16);
        // When variables are hidden, nodes stays empty and the placeholder root below is used.
        if (f7Param.isShowVariable()) {
            List<Map<String, Object>> varTreeData = VarTreeUtils.queryVariableData(f7Param, true);
            // 转换为树节点
            if (CollectionUtils.isNotEmpty(varTreeData)) {
                nodes.addAll(transVarTreeNodes(varTreeData));
            }
        }

        TreeNode root;
        // With one top-level node, that node becomes the root and its parent is cleared. With
        // none, a placeholder "变量" node carries the variable-type id. With several, the base class
        // root is hidden and takes them all as children.
        if (nodes.size() == 1) {
            root = nodes.get(0);
            root.setParentid("");
        } else if (nodes.isEmpty()) {
            root = new EbTreeNode("", IDUtils.toString(F7Constant.VAR_TYPE_ID), ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business"));
        } else {
            setShowRoot(false);
            root = super.getRoot(pageCache);
            for (TreeNode child : nodes) {
                child.setParentid(root.getId());
                root.addChild(child);
            }
        }
        return root;
    }

    /**
     * 转换为变量树节点列表
     *
     * @param varTreeData 变量树数据
     * @return 节点列表
     */
    private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {
        TreeNode root = null;

        // In view mode, permission is checked against the member id of the row instead of the node
        // id.
        boolean hasView = getF7Parameter().isView();
        Map<String, TreeNode> nodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();
        for (Map<String, Object> varData : varTreeData) {
            TreeNode node = transNode(varData);
            Long nodeId = hasView ? getNodeMemberId(varData) : getNodeId(varData);
            // A row is dropped only when it needs verification, fails it, and is not the root
            // node.
            if (hasVerifyPermission(varData) && !verifyPermission(nodeId) && !isRootNode(node)) {
                noPermission.add(nodeId.toString());
            }

            nodeMap.put(node.getId(), node);
        }

        // Removal happens after the first pass, so the parent lookups below only see the nodes
        // that remain.
        if (!noPermission.isEmpty()) {
            for (String noPermissionId : noPermission) {
                nodeMap.remove(noPermissionId);
            }
        }

        List<TreeNode> nodes = Lists.newLinkedList();
        for (TreeNode treeNode : nodeMap.values()) {
            // Only nodes carrying the variable-type id are returned; every other node is reached
            // through its parent.
            if (F7Constant.VAR_TYPE_ID.toString().equals(treeNode.getId())) {
                if (root == null) {
                    root = treeNode;
                }
                nodes.add(treeNode);
            } else {
                // 找出父节点
                TreeNode parent = nodeMap.get(treeNode.getParentid());
                if (parent != null) {
                    parent.addChild(treeNode);
                } else {
                    // 不在上级变量分类放置在单人变量下（剔除变量分组）
                    Map data = (Map) treeNode.getData();
                    // Parentless nodes with grouptype "2" are dropped. Others are moved under the
                    // single-variable node, and are dropped too if that node is absent.
                    if (!"2".equals(data.get("grouptype"))) {
                        treeNode.setParentid(F7Constant.SINGLE_VAR_ID.toString());
                        parent = nodeMap.get(treeNode.getParentid());
                        if (parent != null) {
                            parent.addChild(treeNode);
                        }
                    }
                }
            }
        }

        return nodes;
    }

    /**
     * 是否有变量
     *
     * @return 是否有变量
     */
    public boolean hasVar() {
        MemberF7Parameter f7Parameter = getF7Parameter();
        if (!f7Parameter.isShowVariable()) {
            return false;
        }

        // For the Entity dimension, showing system variables is enough to answer true without a
        // query.
        if (f7Parameter.isShowSysVar() && f7Parameter.getDimensionNumber().equals(SysDimensionEnum.Entity.getNumber())) {
            return true;
        }

        // Otherwise the answer depends on whether the variable query returns any row.
        List<Map<String, Object>> maps = VarTreeUtils.queryVariableData(f7Parameter, false);
        if (!maps.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 是否需要验证权限
     *
     * @return 是否需要验证权限
     */
    @Override
    protected boolean isVerifyPermission() {
        // 变量没有权限
        return false;
    }

    /**
     * 加载权限
     *
     * @return 权限
     */
    @Override
    protected Set<Long> loadPermission() {
        // 变量没有权限
        return null;
    }
}
