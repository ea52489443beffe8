/*
 * Builds a dimension member tree on top of DynamicTreeBuilder and, for the Account dimension, can
 * add a dataset level. After the parent class has converted the rows, and only when there is a
 * single root and the model is neither EB nor new EB, the model's datasets are loaded as the
 * root's new children. Each former child account is then moved under the dataset named by its
 * dataset.id, or kept directly under the root. setUpdateDataset(false) turns this regrouping off.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * @Description: 构建维度树
 */
public class MemberTreeBuilder extends DynamicTreeBuilder {

    /**
     * 创建MemberTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     * @return MemberTreeBuilder
     */
    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new MemberTreeBuilder(f7Parameter);
    }

    /**
     * 创建MemberTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     * @param stats        日志统计器
     * @return MemberTreeBuilder
     */
    public static MemberTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        MemberTreeBuilder builder = get(f7Parameter);
        builder.setStats(stats);
        return builder;
    }

    /**
     * 构造方法：MemberTreeBuilder
     *
     * @param f7Parameter F7型计算参数
     */
    protected MemberTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    /**
     * 是否有科目维度
     *
     * @return 是否有科目维度
     */
    protected boolean hasAccountDim() {
        // The dataset level applies only when the F7 dimension number equals the Account system
        // dimension number.
        return SysDimensionEnum.Account.getNumber().equals(getF7Parameter().getDimensionNumber());
    }

    // 是否更新数据集
    private boolean isUpdateDataset = true;

    /**
     * 取得是否更新数据集
     * @return 是否更新数据集
     */
    public boolean isUpdateDataset() {
        return isUpdateDataset;
    }

    /**
     * 设置是否更新数据集
     * @param updateDataset 是否更新数据集
     */
    public void setUpdateDataset(boolean updateDataset) {
        isUpdateDataset = updateDataset;
    }

    /**
     * 转换成树节点对象
     *
     * @param treeData   树形节点数据
     * @param parentData 父节点数据
     * @param pageCache  页面缓存
     * @return 构建的树节点对象列表
     */
    @Override
    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> treeData,
                                            Set<String> parentData,
                                            IPageCache pageCache) {
        List<TreeNode> roots = super.transTreeNodes(treeData, parentData, pageCache);

        // 科目维度的数据集处理
        if (hasAccountDim() && isUpdateDataset() &&
                !BizModel.isEBByModel(getF7Parameter().getModel()) && !BizModel.isNewEBByModel(getF7Parameter().getModel())
                && roots.size() == 1) {
            TreeNode root = roots.get(0);

            Map<String, TreeNode> datasets = queryDatasetNode(root);
            // If no dataset matches the filters, the accounts stay where the parent class placed
            // them.
            if (!datasets.isEmpty()) {
                // The old children are saved before being replaced, so that updateAccountByDataset
                // can hang them back under datasets or the root.
                List<TreeNode> children = root.getChildren();
                root.setChildren(new ArrayList<>(datasets.values()));

                //把科目挂到数据集
                updateAccountByDataset(root, children, datasets);
            }
        }
        return roots;
    }

    /**
     * 查询所有的数据集，并转换为TreeNode对象
     *
     * @param root 根节点
     * @return 数据集节点Map, key为数据集ID, value为TreeNode对象
     */
    @Override
    protected Map<String, TreeNode> queryDatasetNode(TreeNode root) {
        Map<String, TreeNode> datasets = Maps.newLinkedHashMap();

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getF7Parameter().getModelId());
        // The business model filter is added only when an id is set.
        if (IDUtils.isNotNull(getF7Parameter().getBusModelId())) {
            builder.add("businessmodel", "=", getF7Parameter().getBusModelId());
        }

        // A null dataset list means all datasets of the model. An empty list adds an id = 0
        // condition instead of being skipped.
        if (getF7Parameter().getDatasetIds() != null) {
            if (getF7Parameter().getDatasetIds().isEmpty()) {
                builder.add("id", "=", 0L);
            } else {
                builder.add("id", "in", getF7Parameter().getDatasetIds());
            }
        }

        // Results are loaded through the platform cache and ordered by number.
        Map<Object, DynamicObject> datasetObjects = BusinessDataServiceHelper.loadFromCache("eb_dataset",
                "id, name, number", builder.toArray(), "number");
        if (datasetObjects != null) {
            // In function type 1, dataset nodes are disabled so that only accounts can be picked.
            boolean isRange = getF7Parameter().getFunctionType() == 1;
            for (DynamicObject dataset : datasetObjects.values()) {
                TreeNode node = transNode(dataset);
                node.setParentid(root.getId());
                if (isRange) {
                    node.setDisabled(true);
                }
                // The linked map keeps the number order and is keyed by the same string id that
                // accounts carry in dataset.id.
                datasets.put(node.getId(), node);
            }
        }
        return datasets;
    }

    /**
     * 将数据集转换为TreeNode对象
     *
     * @param dataset 数据集
     * @return 数据集节点
     */
    protected TreeNode transNode(DynamicObject dataset) {
        TreeNode node = new EbTreeNode();
        node.setId(dataset.getString("id"));
        // The label shows the dataset's name and number in a localized "数据集:" format.
        node.setText(ResManager.loadResFormat("数据集:%1 %2",
                "MemberTreeBuilder_0", "epm-eb-business",
                dataset.getString("name"), dataset.getString("number")));

        // The data map gives dataset nodes the same id, name and number keys as member nodes.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", dataset.get("id"));
        dataMap.put("name", dataset.getString("name"));
        dataMap.put("number", dataset.getString("number"));
        node.setData(dataMap);

        return node;
    }

    /**
     * 更新科目维度的数据集关系
     *
     * @param root       根节点
     * @param children   子节点列表
     * @param datasetMap 数据集节点Map, key为数据集ID, value为TreeNode对象
     */
    protected void updateAccountByDataset(TreeNode root, List<TreeNode> children, Map<String, TreeNode> datasetMap) {
        if (root == null || children == null || datasetMap == null) {
            return;
        }

        for (TreeNode child : children) {
            // For example, an account whose dataset.id is 5 moves under dataset node "5" and gets
            // that node as its parent id.
            String datasetId = IDUtils.toString(getTreeNodeProperty(child, "dataset.id"));
            TreeNode datasetNode = datasetMap.get(datasetId);
            if (datasetNode != null) {
                child.setParentid(datasetNode.getId());
                datasetNode.addChild(child);
            } else {
                // An account with no matching dataset is added back under the root after the
                // dataset nodes, and its parent id is left unchanged.
                root.addChild(child);
            }
        }
    }
}
