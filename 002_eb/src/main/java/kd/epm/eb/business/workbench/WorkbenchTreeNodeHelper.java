/*
 * Builds an organization tree for the workbench from a set of entity member IDs in one view, then
 * searches it and switches how its nodes are labelled. buildOrgTreeNode creates a root from the
 * view's root member and one node per usable member, attaches each node under its nearest ancestor
 * that is also in the set (or under the root), and finally orders every level by the view's member
 * sequence. Each node's data map carries "number" and "name", which searchTreeByNumber matches
 * against and switchTreeNodeShowName uses to rewrite the displayed text. The steps depend on their
 * order: all nodes must be in the map before parents are resolved, and sorting runs last because
 * it also rewrites each child's parent id to the node it actually sits under.
 */
package kd.epm.eb.business.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

public class WorkbenchTreeNodeHelper {

    private final static Log log = LogFactory.getLog(WorkbenchTreeNodeHelper.class);

    /**
     * 构建组织树节点信息.
     * @param modelCacheHelper 模型缓存对象
     * @param orgViewId 组织维视图ID
     * @param orgIds 组织ID集合
     * @return 组织树节点信息
     */
    public static TreeNode buildOrgTreeNode(IModelCacheHelper modelCacheHelper, final Long orgViewId, final Set<Long> orgIds) {
        // Step markers are collected here and written in one info log entry at the end, so the
        // entry appears only when orgIds is non-empty.
        LogStats stats = new LogStats("buildOrgTreeNode-log:");

        //记录日志
        stats.addInfo("buildOrgTreeNode-start.");

        TreeNode rootNode = buildRootNode(modelCacheHelper, orgViewId);

        // With no org IDs the root is returned with no children, and only this error is logged.
        if (CollectionUtils.isEmpty(orgIds)) {
            log.error("buildOrgTreeNode orgIds is empty.");
            return rootNode;
        }

        stats.add("buildRootNode end. orgIds size=" + orgIds.size());

        //获取根节点下树节点规则
        Map<Long, TreeNode> treeNodeMap = getOrgTreeNodeMap(modelCacheHelper, orgIds, orgViewId);

        stats.add("getOrgTreeNodeMap end");

        //重新设置父节点信息
        resetParentNode(modelCacheHelper, treeNodeMap, orgViewId, rootNode);

        stats.add("resetParentNode end");

        //排序树节点信息
        sortOrgTreeNode(rootNode, getOrgNumberSeqMap(modelCacheHelper, orgViewId));

        stats.add("sortOrgTreeNode end");

        //记录日志
        stats.addInfo("buildOrgTreeNode-end.");
        log.info(stats.toString());

        return rootNode;
    }

    /**
     * Members missing from the view, members whose number ends in "._inv" and disabled members are
     * skipped, so the map can hold fewer entries than orgIds. Each node's parentid is still the
     * member's own parent, which may not be in the set; resetParentNode resolves that.
     */
    public static Map<Long, TreeNode> getOrgTreeNodeMap(IModelCacheHelper modelCacheHelper, Set<Long> orgIds, Long orgViewId) {
        Map<Long, TreeNode> treeNodeMap = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
            if (member == null) {
                continue;
            }
            if (member.getNumber().endsWith("._inv")) {
                continue;
            }
            if (member.isDisable()) {
                continue;
            }
            TreeNode treeNode = buildTreeNode(orgId.toString(), member.getParentId().toString(), member.getNumber(), member.getName());
            treeNodeMap.put(orgId, treeNode);
        }
        return treeNodeMap;
    }

    public static void resetParentNode(IModelCacheHelper modelCacheHelper,
                                             Map<Long, TreeNode> treeNodeMap,
                                             final Long orgViewId,
                                             TreeNode rootNode) {
        //父节点缓存信息
        Map<String, TreeNode> parentCache = new HashMap<>(16);
        // HashMap iteration order is arbitrary, so children are attached in no particular order;
        // sortOrgTreeNode puts them in sequence afterwards.
        for (Map.Entry<Long, TreeNode> entry : treeNodeMap.entrySet()) {
            TreeNode node = entry.getValue();
            String parentId = node.getParentid();
            //如果是顶级节点信息
            if (StringUtils.isEmpty(parentId)) {
                rootNode.addChild(node);
                continue;
            }

            // The cache is keyed by the original parent id, so siblings reuse the ancestor
            // resolved for the first of them. On a cache hit the node's parentid is not rewritten
            // here; sortOrgTreeNode corrects it later.
            TreeNode parent = parentCache.get(parentId);
            if (parent == null) {
                parent = getParentNode(modelCacheHelper, treeNodeMap, orgViewId, node);
            }

            // No ancestor of this node is in the set, so it becomes a direct child of the root.
            if (parent == null) {
                node.setParentid(rootNode.getId());
                rootNode.addChild(node);
                continue;
            }

            // The parent's children list is created on its first child.
            List<TreeNode> childName = Optional.ofNullable(parent.getChildren()).orElseGet(ArrayList::new);
            childName.add(node);
            parent.setChildren(childName);

            parentCache.put(parentId, parent);
        }
    }

    /**
     * Returns the direct parent if it is in the map. Otherwise it walks the members returned by
     * getParents for that parent, in list order, and takes the first one found in the map,
     * rewriting the node's parentid to it. For the set {A, C}, where C's parent B is absent, the
     * walk finds A among B's parents and C is placed under A. Returns null when no listed member
     * is in the map.
     */
    public static TreeNode getParentNode(IModelCacheHelper modelCacheHelper,
                                             Map<Long, TreeNode> treeNodeMap,
                                             Long orgViewId,
                                             TreeNode node) {
        Long parentId = IDUtils.toLong(node.getParentid());
        TreeNode parent = treeNodeMap.get(parentId);
        if (parent == null) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, IDUtils.toLong(parentId));
            List<Member> parentOrgList = modelCacheHelper.getParents(orgViewId, member, false);
            Iterator<Member> iterator = parentOrgList.iterator();
            //沿上级链查找第一个已在树中的祖先节点
            while (iterator.hasNext()) {
                Member parentOrg = iterator.next();
                Long parentOrgId = parentOrg.getId();
                parent = treeNodeMap.get(parentOrgId);
                if (parent != null) {
                    node.setParentid(parent.getId());
                    break;
                }
            }
        }
        return parent;
    }

    /**
     * 构建树根节点信息
     */
    public static TreeNode buildRootNode(IModelCacheHelper modelCacheHelper, Long orgViewId) {
        TreeNode rootNode = new TreeNode();
        // Without a cache helper the root is a placeholder with an empty id and a localized label.
        // Otherwise the root is the view's root entity member.
        if (modelCacheHelper == null) {
            rootNode.setId("");
            rootNode.setParentid("");
            rootNode.setText(ResManager.loadKDString("组织", "ReportPreparationListPlugin_38", "epm-eb-formplugin"));
        } else {
            //单位维根节点信息
            Member rootEntityMember = modelCacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), orgViewId);
            rootNode.setId(rootEntityMember.getId().toString());
            rootNode.setParentid("");
            rootNode.setText(rootEntityMember.getName());
        }
        return rootNode;
    }

    /**
     * The data map holds the number and name that searchTreeByNumber and switchTreeNodeShowName
     * read later. The text starts as the name.
     */
    public static TreeNode buildTreeNode(String id, String parentId, String number, String name) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(id);
        treeNode.setParentid(parentId);
        treeNode.setText(name);
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("number", number);
        dataMap.put("name", name);
        treeNode.setData(dataMap);
        return treeNode;
    }

    /**
     * 根据Number检索树节点信息.
     * @param treeNode 树节点信息
     * @param hitNode 命中的节点，可支持关联children
     * @param text 检索信息
     */
    public static void searchTreeByNumber(TreeNode treeNode, List<TreeNode> hitNode, String text) {
        // Walks the tree depth-first, checking each node before its children, so a matching parent
        // and its matching descendants are all added in tree order. Only the number is lowercased
        // and text is used as given, so text containing uppercase letters never matches.
        if (treeNode == null) {
            return;
        }
        Map<String, Object> dataMap = (Map<String, Object>) treeNode.getData();

        if (dataMap != null) {
            String showNumber = Objects.toString(dataMap.get("number"), "");
            if (StringUtils.isNotEmpty(showNumber) && showNumber.toLowerCase().contains(text)) {
                hitNode.add(treeNode);
            }
        }

        List<TreeNode> children = treeNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                searchTreeByNumber(child, hitNode, text);
            }
        }
    }

    /**
     * Children are fixed up and sorted before their parent's list is sorted. Setting each child's
     * parentid to this node's id makes every parent id match the finished tree, including nodes
     * placed through the parent cache.
     */
    public static void sortOrgTreeNode(TreeNode node, Map<String, Integer> orgNumberSeqMap) {
        if (node == null || CollectionUtils.isEmpty(node.getChildren())) {
            return;
        }

        List<TreeNode> children = node.getChildren();
        for (TreeNode child : children) {
            if (child != null) {
                child.setParentid(node.getId());
            }
            sortOrgTreeNode(child, orgNumberSeqMap);
        }
        // For example, siblings X (seq 3), Y (no seq) and Z (seq 1) end up as Z, X, Y; List.sort
        // is stable, which keeps equal keys in their existing order.
        children.sort((o1, o2) -> {
            String id1 = o1.getId();
            String id2 = o2.getId();
            Integer seq1 = orgNumberSeqMap.get(id1);
            Integer seq2 = orgNumberSeqMap.get(id2);
            // Siblings with no sequence are placed after those with one, keeping their
            // relative order; equal sequences also keep their relative order.
            if (seq1 == null || seq2 == null) {
                return seq1 == null ? (seq2 == null ? 0 : 1) : -1;
            } else {
                return seq1.compareTo(seq2);
            }
        });
    }

    /**
     * 获得组织编码顺序信息
     * @param orgViewId 组织视图信息
     * @return 组织编码对应顺序
     */
    public static Map<String, Integer> getOrgNumberSeqMap(IModelCacheHelper modelCacheHelper, Long orgViewId) {
        // Despite the name, the keys are member id strings, matching TreeNode ids, and each value
        // is the member's position in the sorted member list. For example, a list [R, A, B] gives
        // R→0, A→1, B→2.
        List<Member> memberSort = modelCacheHelper.getMemberSort(SysDimensionEnum.Entity.getNumber(), orgViewId,
                SysDimensionEnum.Entity.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        Map<String, Integer> orgNumberSeqMap = new HashMap<>(memberSort.size());
        if (!memberSort.isEmpty()) {
            for (int i = 0; i < memberSort.size(); i++) {
                Member member = memberSort.get(i);
                orgNumberSeqMap.put(member.getId().toString(), i);
            }
        }
        return orgNumberSeqMap;
    }

    /**
     * 动态切换树节点显示信息.
     * @param treeNodes 树节点信息
     * @param showTypeValue 要切换的显示名称
     */
    public static void switchTreeNodeShowName(List<TreeNode> treeNodes, String showTypeValue) {
        // Runs recursively over the whole subtree. Nodes whose data is null or not a Map keep
        // their text, but their children are still processed.
        if (CollectionUtils.isEmpty(treeNodes)) {
            return;
        }
        treeNodes.forEach(node -> {
            if (node.getData() != null) {
                if (node.getData() instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) node.getData();
                    String orgName = Objects.toString(dataMap.get("name"), "");

                    //名称
                    if (ShowTypeEnum.NAME.getValue().equals(showTypeValue)) {
                        node.setText(orgName);
                    } else {
                        String showNumber = Objects.toString(dataMap.get("number"), "");
                        //编码
                        if (ShowTypeEnum.NUMBER.getValue().equals(showTypeValue)) {
                            node.setText(showNumber);
                        } else if (ShowTypeEnum.NUMNAME.getValue().equals(showTypeValue)) {
                            //编码+名称
                            node.setText(showNumber + " " + orgName);
                        }
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(node.getChildren())) {
                switchTreeNodeShowName(node.getChildren(), showTypeValue);
            }
        });
    }

}
