package kd.epm.eb.business.erp.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.epbs.business.erp.bean.McToDoListBean;
import kd.epm.epbs.business.erp.service.ErpMcToDoListHepler;

public class ErpRuleBusinessHelper {

    public static TreeNode createDatasetRootNode() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setText(ResManager.loadKDString("数据集", "BizRuleGroupListTree2_1", "epm-eb-formplugin"));
        rootNode.setParentid("");
        return rootNode;
    }

    public static TreeNode buildDatasetNode(Set<Long> datasetIds) {
        TreeNode rootNode = createDatasetRootNode();
        // With no dataset ids the bare root is returned and no query is run.
        if (CollectionUtils.isEmpty(datasetIds)) return rootNode;

        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
                "id,name", new QFilter("id", "in", datasetIds).toArray());
        for (DynamicObject dataset : datasets) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(dataset.getString("id"));
            treeNode.setText(dataset.getString("name"));
            // Every child points at the root id "0", so the tree is never deeper than two levels.
            treeNode.setParentid(rootNode.getId());
            rootNode.addChild(treeNode);
        }
        return rootNode;
    }

    public static List<McToDoListBean> getMcToDoListBeanList(Long ruleIdLong, Long batchIdLong, String tenantString) {
        EbReceiveData ebReceiveData = EbReceiveDataService.getInstance().queryEbReceiveData(batchIdLong, tenantString,
                BizEntityLoadProperty.RULE_RECORD.getEntityNumber(), ruleIdLong, "todoid");

        return ErpMcToDoListHepler.queryMcToDoList(Lists.newArrayList(ebReceiveData.getTodoidLong()));
    }
}
