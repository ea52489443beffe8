/*
 * Checks each selected model for budget report instances whose billstatus is in the fixed set
 * {"B","C"}. The eb_approvebill_bg records of each model are queried separately. Each model yields
 * exactly one AUDITREPORT result, in list order, carrying the default "no report instances under
 * audit" text unless a matching status switches it. When beforeCheck rejects the list, the method
 * returns null.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 检查所选模型是否存在审核中的预算报表实例
 */
public class AuditReportEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList)) {
            // 结果集
            List<EbUpgradeCheckResultPojo> checkResultPojos = new ArrayList<>(modelList.size());
            // 状态集
            Set<String> statusSet = new HashSet<>(2);
            statusSet.add("B");
            statusSet.add("C");
            for (Long modelId : modelList) {
                Boolean ignoreOption = Boolean.FALSE;
                String result
                        = ResManager.loadKDString("不存在审核中的费用预算报表实例。", "AuditReportEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "AuditReportEbUpgradeCheck_2", "epm-eb-formplugin");
                // A separate query runs for each model, so the database is hit once per id in the
                // list.
                QFilter[] qFilters = new QFilter("modelid", "=", modelId).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query(
                        "eb_approvebill_bg",
                        "billstatus",
                        qFilters);
                // An empty collection, or a null one (isNotEmpty returns false for it), leaves the
                // default texts and the FALSE flag in place.
                if (CollectionUtils.isNotEmpty(query)) {
                    for (DynamicObject dynamicObject : query) {
                        String billStatus = dynamicObject.getString("billstatus");
                        if (statusSet.contains(billStatus)) {
                            result = ResManager.loadKDString("存在审核中的费用预算报表实例。",
                                    "AuditReportEbUpgradeCheck_3", "epm-eb-formplugin");
                            suggest = ResManager.loadKDString("请先完成费用预算报表的审核，再进行升级。",
                                    "AuditReportEbUpgradeCheck_4", "epm-eb-formplugin");
                            // For a blocked model the flag is set to null. The break stops at the
                            // first matching record, because any further match would set the same
                            // values.
                            ignoreOption = null;
                            break;
                        }
                    }

                }
                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest
                        , EbUpgradeCheckItem.AUDITREPORT, ignoreOption);
                checkResultPojos.add(pojo);
            }
            return checkResultPojos;
        }
        return null;
    }
}
