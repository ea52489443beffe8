/*
 * Builds a TreeView for one dimension from a flat member list. A root node comes from the model
 * cache, each member gets a parent by trimming its long number, and nodes are attached in member
 * order under nodes already placed. Budget-period trees then sort the root's direct children. The
 * single instance from getInstance holds no state.
 */
package kd.epm.eb.common.workbench;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.Nullable;

public class WorkbenchTreeHelper {
    private static class InnerClass {
        /**
         * Holder idiom: the instance is created when InnerClass is first used, that is, on the
         * first getInstance call, and class initialization runs once, so concurrent first calls
         * still get one instance.
         */
        private static final WorkbenchTreeHelper instance = new WorkbenchTreeHelper();
    }

    public static WorkbenchTreeHelper getInstance() {
        return InnerClass.instance;
    }

    private WorkbenchTreeHelper() {
    }

    /**
     * 数据转tree
     *
     * @param treeView
     * @param modelCacheHelper
     * @param members          当前维度下的所有成员
     * @param dimnumber        维度编码
     * @param focusId          聚焦id
     */
    public TreeView getLeftTree(TreeView treeView, IModelCacheHelper modelCacheHelper, List<Member> members, String dimnumber, Long focusId) {
        // Clearing runs before the empty check, so an empty member list leaves the view with no
        // nodes at all, not even a root.
        treeView.deleteAllNodes();
        if (CollectionUtils.isEmpty(members)) {
            return treeView;
        }

        // 首个节点 根节点 添加根节点树
        TreeNode root = new TreeNode();
        // 获取根节点成员
        Member rootMember = modelCacheHelper.getMember(dimnumber, 0L, dimnumber);
        root.setId(String.valueOf(rootMember.getId()));
        root.setText(rootMember.getName());
        root.setLongNumber(rootMember.getNumber());
        // 添加根节点
        treeView.addNode(root);
        // 默认聚焦根节点
        TreeNode focusNode = root;

        // id到node映射
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(members.size());
        for (Member member : members) {
            // 获取父成员
            Member parentMember = getParentMember(rootMember,member, members);
            TreeNode value = new TreeNode(String.valueOf(parentMember.getId()), String.valueOf(member.getId()), member.getName());
            // The long number is set from the member's number, not its long number, so the later
            // period sort compares numbers.
            value.setLongNumber(member.getNumber());
            // If several members match focusId, the last one wins; with no match, including a null
            // focusId, the root stays focused.
            if (member.getId().equals(focusId)) {
                focusNode = value;
            }
            treeNodeMap.put(String.valueOf(member.getId()), value);
        }

        for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
            TreeNode value = entry.getValue();
            // 父节点是当前树根节点
            if (root.getId().equals(value.getParentid())) {
                root.addChild(value);
                continue;
            }
            // 找当前树中的父节点
            TreeNode treeNode = findParentTreeNode(root,value.getParentid());
            if (treeNode != null) {
                treeNode.addChild(value);
                continue;
            }
            root.addChild(entry.getValue());
        }

        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimnumber)) {
            // 根节点下的期间成员按编码降序排列
            List<TreeNode> children = root.getChildren();
            // Only the root's direct children are sorted, descending by string order ("2025"
            // before "2024"); the children list is non-empty because the first member always
            // attaches to root.
            children.sort((o1, o2) -> o2.getLongNumber().compareTo(o1.getLongNumber()));
        }

        treeView.expand(focusNode.getId());
        treeView.focusNode(focusNode);

        return treeView;
    }



    /**
     * Returns root when the parent id is root's id; otherwise it searches lower-level members by
     * long number and falls back to root, for example when the long number has no "!".
     */
    public Member getParentMember(Member root,Member member, List<Member> members) {
        // 父节点是根节点 则直接返回
        if(root.getId().equals(member.getParentId())){
            return root;
        }

        // 筛选层级小于当前成员的成员，再按长编码查找直接父成员
        List<Member> collect = members.stream().filter(x -> x.getLevel() < member.getLevel()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collect)) {
            // 获取当前成员长编码
            String longNumber = member.getLongNumber();
            Member parentMember = getMember(collect, longNumber);
            if (parentMember != null) return parentMember;
        }
        return root;
    }

    /**
     * Strips one "!" segment per call: for "A!B!C" it looks for "A!B", then "A", and returns the
     * first exact long-number match, or null.
     */
    @Nullable
    private Member getMember(List<Member> collect, String longNumber) {
        // 长编码包含!时才存在上级长编码
        if (StringUtils.isNotEmpty(longNumber) && longNumber.contains("!")) {
            int i = longNumber.lastIndexOf("!");
            // 找到最后一个!的下标，截取长编码获取父长编码
            if (i != -1) {
                longNumber = longNumber.substring(0, i);
                String firstNumber = longNumber;// lambda中只能引用不再变化的变量
                Optional<Member> first = collect.stream().filter(x -> x.getLongNumber().equals(firstNumber)).findFirst();
                if (first.isPresent()) {
                    return first.get();
                }
                // 递归
                Member member = getMember(collect, longNumber);
                if (member != null) return member;
            }
        }
        return null;
    }

    public TreeNode findParentTreeNode(TreeNode node, String parentId) {
        // Uses commons-lang equality, which accepts nulls; it checks this node, then all direct
        // children, then searches each child's subtree depth-first and returns the first match or
        // null.
        if (org.apache.commons.lang.StringUtils.equals(node.getId(), parentId)) {
            return node;
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            Optional<TreeNode> first = children.stream().filter(treeNode -> org.apache.commons.lang.StringUtils.equals(treeNode.getId(), parentId)).findFirst();
            if (first.isPresent()) {
                return first.get();
            } else {
                for (TreeNode treeNode : children) {
                    TreeNode parentNode = findParentTreeNode(treeNode, parentId);
                    if (parentNode != null) {
                        return parentNode;
                    }
                }
            }
        }
        return null;
    }
}
