/*
 * Builds a selection tree whose hidden root holds the custom properties of the F7 parameter's
 * model and dimension, each of which expands lazily into its property values. getRoot reads the
 * property rows, and transTreeNodes turns them into nodes through transNode; getChildrenNode later
 * loads the values of one property and runs them through the same conversion. A property with no
 * rows in t_eb_custompropertyvalue becomes a leaf. When the function type is 1, nodes matching the
 * selected ids are collected into the selected list, and afterBuilderTree checks them in the view.
 * Permission checks are switched off.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: 构建自定义属性树
 */
public class CusPropertyTreeBuilder extends BaseTreeBuilder {

    /**
     * F7型计算参数
     */
    private final MemberF7Parameter f7Parameter;

    /**
     * 返回F7型计算参数
     */
    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    /**
     * 创建CusPropertyTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     * @return CusPropertyTreeBuilder对象
     */
    public static CusPropertyTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new CusPropertyTreeBuilder(f7Parameter);
    }

    /**
     * 创建CusPropertyTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     * @param stats        日志统计器
     * @return CusPropertyTreeBuilder对象
     */
    public static CusPropertyTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        CusPropertyTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    /**
     * 构造方法：CusPropertyTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     */
    protected CusPropertyTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    /**
     * 获取缓存树的key
     *
     * @return 缓存树的key
     */
    @Override
    public String getCacheTreeKey() {
        // Adding the tree key gives each tree key its own entry in the shared page cache.
        if (StringUtils.isNotEmpty(getTreeKey())) {
            return "CACHE_TREE_PROPERTY_NODE_DATA_" + getTreeKey();
        }
        return "CACHE_TREE_PROPERTY_NODE_DATA";
    }

    /**
     * 是否显示根节点
     */
    @Override
    public boolean isShowRoot() {
        // The root is hidden, so the properties appear as the top-level nodes.
        return false;
    }

    /**
     * 获取根节点
     *
     * @param pageCache pageCache
     * @return 根节点
     */
    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        return builderPropertyTree(pageCache);
    }

    /**
     * 构建属性树
     *
     * @param pageCache pageCache
     * @return 属性树
     */
    protected TreeNode builderPropertyTree(@NotNull IPageCache pageCache) {
        // Every property row is given this node's id as its parent.id below, so that transNode
        // links it under the root.
        TreeNode root = createNode("", "root", "root");
        List<Map<String, Object>> properties = queryCustomProperty();
        if (!properties.isEmpty()) {
            for (Map<String, Object> property : properties) {
                property.put("parent.id", root.getId());
            }
        }
        // Passing true marks the rows as properties: each is disabled, gets an expandable child
        // list and is then checked for values.
        List<TreeNode> memNodes = transTreeNodes(properties, true);
        root.addChildren(memNodes);
        return root;
    }

    /**
     * 查询自定义属性
     *
     * @return 自定义属性
     */
    protected List<Map<String, Object>> queryCustomProperty() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getF7Parameter().getModelId());
        builder.add("dimension", "=", getF7Parameter().getDimensionId());

        // A null filter means no limit. An empty filter allows nothing, so no query is run. A
        // non-empty filter is not applied to properties here; it only restricts values in
        // getChildrenNode.
        Set<Long> propValIdFilter = getF7Parameter().getPropValIdFilter();
        if (propValIdFilter != null && propValIdFilter.isEmpty()) {
            return Lists.newArrayList();
        }

        // Properties come back ordered by dseq, and try-with-resources closes the DataSet after it
        // is copied into maps.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryCusProperty", "eb_customproperty",
                "id,number,name", builder.toArray(), "dseq")) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }

    /**
     * 转换节点
     *
     * @param nodeDatas   节点数据
     * @param hasProperty 是否有属性
     * @return 节点
     */
    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> nodeDatas, boolean hasProperty) {
        // 节点
        List<TreeNode> nodes = new ArrayList<>(nodeDatas.size());
        // Ids of properties that own at least one value, kept as strings to match TreeNode ids;
        // when it is left empty, every node becomes a leaf.
        Set<String> noLeafIds = Sets.newLinkedHashSet();
        // Only property rows need the lookup; value rows pass false, so all of them end up as
        // leaves.
        if (hasProperty) {
            Set<Long> pIds = Sets.newLinkedHashSet();
            for (Map<String, Object> nodeData : nodeDatas) {
                pIds.add(IDUtils.toLong(nodeData.get("id")));
            }
            if (!pIds.isEmpty()) {
                SqlBuilder sql = new SqlBuilder();
                // A single query for all properties, with distinct so each property id appears at
                // most once.
                sql.append("select distinct fpropertyid from t_eb_custompropertyvalue where ");
                sql.appendIn("fpropertyid", pIds.toArray());
                try (DataSet ds = DB.queryDataSet("queryPropertyValue", BgBaseConstant.epm, sql)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            noLeafIds.add(row.getString("fpropertyid"));
                        }
                    }
                }
            }
        }

        for (Map<String, Object> nodeData : nodeDatas) {
            TreeNode node = transNode(nodeData, hasProperty);
            if (node != null) {
                // For example, property 101 with values keeps its empty child list and stays
                // expandable, while property 102 without values is made a leaf with no child list.
                if (!noLeafIds.contains(node.getId())) {
                    node.setLeaf(true);
                    node.setChildren(null);
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * 是否勾选自定义属性
     *
     * @return 是否勾选自定义属性
     */
    protected boolean isCheckedProperty() {
        // Returning false makes transNode disable every property node, so only values can be
        // checked.
        return false;
    }

    private String[] showTypes = null;

    /**
     * 获取显示类型
     *
     * @return 显示类型
     */
    public String[] getShowTypes() {
        // The display types are parsed once and reused for every node this builder converts.
        if (showTypes == null) {
            showTypes = F7TreeUtils.getShowType(getF7Parameter().getShowType());
        }
        return showTypes;
    }

    /**
     * 转换节点
     *
     * @param nodeData    节点数据
     * @param hasProperty 是否有属性
     * @return 节点
     */
    protected TreeNode transNode(@NotNull Map<String, Object> nodeData, boolean hasProperty) {
        TreeNode node = new EbTreeNode();
        node.setId(IDUtils.toString(nodeData.get("id")));
        node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
        node.setText(F7TreeUtils.nodeShowType(nodeData, getShowTypes()));

        Long propertyId = IDUtils.toLong(nodeData.get("id"));
        // Selection is tested for both properties and values, because transNode handles both.
        if (checkHasSelect(propertyId)) {
            getSelected().add(node);
        }

        if (hasProperty) {
            // The empty child list lets the node show as expandable until transTreeNodes decides
            // whether it is a leaf.
            node.addChildren(new ArrayList<>());
            node.setDisabled(!isCheckedProperty());
        }
        return node;
    }


    // 是否已经加载选择
    private boolean loadSelected = false;

    // 选择ids
    private Map<Long, Integer> selectIds = null;

    /**
     * 检查是否有选择
     *
     * @param pk PK
     * @return 是否有选择
     */
    protected boolean checkHasSelect(@NotNull Long pk) {
        // Only function type 1 uses preselection; any other type never marks a node as selected.
        if (getF7Parameter().getFunctionType() == 1) {
            // The selected data is read from the parameter only on the first call and is then
            // reused for later nodes.
            if (!loadSelected) {
                selectIds = getF7Parameter().getSelectedData();
                loadSelected = true;
            }
            // A node counts as selected if its id is a key of the selected data or appears in the
            // shown selected ids.
            return (selectIds != null && selectIds.containsKey(pk))
                    || (getShowSelectedIds() != null && getShowSelectedIds().contains(pk));
        }
        return false;
    }

    /**
     * 构建树后，勾选节点
     *
     * @param treeView 树形控件
     */
    @Override
    protected void afterBuilderTree(@NotNull TreeView treeView) {
        super.afterBuilderTree(treeView);
        // Checks only the collected nodes and not their children.
        if (getF7Parameter().getFunctionType() == 1
                && CollectionUtils.isNotEmpty(getSelected())) {
            treeView.checkNodesWithoutChild(getSelectedClone());
        }
    }

    /**
     * 获取子节点
     *
     * @param parent    父节点
     * @param root      根节点
     * @param pageCache pageCache
     * @return 子节点
     */
    @Override
    protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root, IPageCache pageCache) {
        if (parent == null) {
            return null;
        }
        String propertyId = parent.getId();

        // 查询筛选值ids
        QFBuilder builder = new QFBuilder();
        // A null range adds no filter. An empty range still adds an id filter, holding a single 0
        // entry, instead of being skipped.
        if (getF7Parameter().getSelectRangeIds() != null) {
            Set<Long> tmpIds = new HashSet<>(getF7Parameter().getSelectRangeIds());
            if (tmpIds.isEmpty()) {
                tmpIds.add(0L);
            }
            builder.add("id", "in", tmpIds);
        }
        // When both filters are set they are added together, so a value must pass both.
        if (getF7Parameter().getPropValIdFilter() != null) {
            builder.add("id", "in", getF7Parameter().getPropValIdFilter());
        }

        getStats().addInfo("begin-query-stepData.");
        // Loads the values that belong to the clicked property, with only id, number and name.
        List<Map<String, Object>> treeDatas = DimensionPropertyServiceHelper.getInstance().
                queryDimensionPropertyValue(IDUtils.toLong(propertyId),
                        "id,number,name",
                        builder);
        if (!treeDatas.isEmpty()) {
            for (Map<String, Object> treeData : treeDatas) {
                // Links each value to the property that was clicked.
                treeData.put("parent.id", propertyId);
            }
        }
        getStats().add("end-query-stepData.");

        // With false there is no leaf lookup, so every value is a leaf and stays enabled.
        return transTreeNodes(treeDatas, false);
    }

    /**
     * 获取勾选的子节点
     *
     * @param children 子节点
     * @return 勾选的子节点
     */
    @Override
    protected List<TreeNode> getCheckedChildrenNode(List<TreeNode> children) {
        // Returns null for an empty input but an empty list when none of the children is selected.
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(children)) {
            return null;
        }
        List<TreeNode> checkedNodes = Lists.newArrayListWithExpectedSize(children.size());
        for (TreeNode child : children) {
            // 检查是否被选择
            if (checkHasSelect(IDUtils.toLong(child.getId()))) {
                checkedNodes.add(child);
            }
        }
        return checkedNodes;
    }


    /**
     * 是否需要验证权限
     *
     * @return 是否需要验证权限
     */
    @Override
    protected boolean isVerifyPermission() {
        // Neither properties nor values are checked against permissions, and loadPermission
        // supplies no set.
        return false;
    }

    /**
     * 加载权限
     *
     * @return 权限
     */
    @Override
    protected Set<Long> loadPermission() {
        return null;
    }
}
