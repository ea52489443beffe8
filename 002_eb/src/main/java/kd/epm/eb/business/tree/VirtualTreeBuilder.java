/*
 * Builds a member tree for the F7 picker from flat rows that a subclass returns from
 * queryInitData. buildRootTree turns each row into a node keyed by its id and marks a node as
 * selected when its id matches the first element of a virtual member. It then links each node
 * under its parent and uses either the single top node or a hidden synthetic root as the root.
 * Finally it collects the node data in pre-order, passes it through filterData, and stores it on
 * the F7 parameter. Permission checks are off, and focus stays on the root.
 */
package kd.epm.eb.business.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 虚拟节点树：成员数据不来自本系统的成员表，由子类一次查询出全部节点（id、number、name、parent.id、isleaf），
 * 再组装成树。节点id为外部系统的成员id，已选成员按 [id, number, name] 回显。
 */
public abstract class VirtualTreeBuilder extends DynamicTreeBuilder {

    /**
     * 已选的虚拟成员：[id, number, name]
     */
    private List<String[]> virtualMembers = null;

    protected VirtualTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /**
     * 查询全部节点数据
     */
    @Override
    protected abstract List<Map<String, Object>> queryInitData();

    /**
     * 写入参数的虚拟成员数据（树的先序顺序）前的过滤，默认不过滤
     */
    protected void filterData(List<Map<String, Object>> memberTreeData) {
    }

    /**
     * Must be set before buildRootTree runs for the stored selections to show as selected.
     */
    protected void setVirtualMembers(List<String[]> virtualMembers) {
        this.virtualMembers = virtualMembers;
    }

    protected List<String[]> getVirtualMembers() {
        return this.virtualMembers;
    }

    @Override
    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {
        List<Map<String, Object>> treeData = queryInitData();
        Set<String> selectedIds = new HashSet<>(16);
        // Only element 0 (the id) is used for matching; null arrays and empty ids are skipped.
        if (virtualMembers != null) {
            for (String[] member : virtualMembers) {
                if (member != null && member.length > 0 && StringUtils.isNotEmpty(member[0])) {
                    selectedIds.add(member[0]);
                }
            }
        }
        String[] showTypes = F7TreeUtils.getShowType(getF7Parameter().getShowType());
        // A LinkedHashMap keeps the query order, so siblings keep that order. A duplicate id
        // replaces the earlier node in the map.
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>(treeData.size());
        for (Map<String, Object> nodeData : treeData) {
            String id = IDUtils.toString(nodeData.get("id"));
            Object parentId = nodeData.get("parent.id");
            String text = F7TreeUtils.nodeShowType(nodeData, showTypes);
            TreeNode node = new EbTreeNode(parentId == null ? "" : IDUtils.toString(parentId), id, text);
            node.setData(nodeData);
            // Any isleaf value other than the string "1" gets an empty child list so the node can
            // expand; collect removes the list again if it stays empty.
            if (!"1".equals(nodeData.get("isleaf"))) {
                node.addChildren(new ArrayList<>());
            }
            if (selectedIds.contains(id)) {
                getSelected().add(node);
            }
            nodeMap.put(id, node);
        }
        List<TreeNode> tops = new ArrayList<>(1);
        for (TreeNode node : nodeMap.values()) {
            // A node becomes a top node if its parent id is empty or not among the queried ids, or
            // if it points at itself.
            TreeNode parent = StringUtils.isEmpty(node.getParentid()) ? null : nodeMap.get(node.getParentid());
            if (parent == null || parent == node) {
                node.setParentid("");
                tops.add(node);
            } else {
                parent.addChild(node);
            }
        }
        TreeNode root;
        // Example: tops A and B get a hidden root with id "" as their parent, and both are
        // re-parented to it.
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            this.setShowRoot(false);
            root = createNode("", "root", "root");
            for (TreeNode top : tops) {
                top.setParentid(root.getId());
                root.addChild(top);
            }
        }
        // Members are collected only after the tree is linked, so the list follows tree pre-order
        // rather than query order.
        List<Map<String, Object>> members = new ArrayList<>(treeData.size());
        collect(root, members);
        filterData(members);
        getF7Parameter().setVirtualMembers(members);
        return root;
    }

    /**
     * 叶子节点去掉空的下级列表；按先序收集节点数据
     */
    @SuppressWarnings("unchecked")
    private void collect(TreeNode node, List<Map<String, Object>> members) {
        if (node.getData() instanceof Map) {
            members.add((Map<String, Object>) node.getData());
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            // A node whose child list is still empty after linking becomes a leaf (children set to
            // null).
            if (children.isEmpty()) {
                node.setChildren(null);
            } else {
                for (TreeNode child : children) {
                    collect(child, members);
                }
            }
        }
    }

    @Override
    protected TreeNode getFocusNode(TreeNode root) {
        // Focus stays on the root because the whole tree is built at once.
        return root;
    }

    @Override
    protected boolean isVerifyPermission() {
        return false;
    }
}
