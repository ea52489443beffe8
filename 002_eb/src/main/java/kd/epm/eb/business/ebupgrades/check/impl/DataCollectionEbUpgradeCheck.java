/*
 * Checks whether any eb_collectionexecute record references each selected model and emits one
 * DATACOLLECTION result per id, in list order. A match means collection execution schemes are in
 * use, so the text says the upgrade program is not finished yet and the flag is set to true. When
 * beforeCheck rejects the list, the method returns null.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

/**
 * description: 检查所选模型使用过数据采集功能
 */
public class DataCollectionEbUpgradeCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
            for (Long modelId : modelList) {
                // The flag is a primitive boolean that is autoboxed into the pojo, so this check
                // can only pass true or false, never null.
                boolean ignoreOption = false;
                String result = ResManager.loadKDString("未设置采集执行方案。"
                        , "DataCollectionEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "DataCollectionEbUpgradeCheck_2"
                        , "epm-eb-formplugin");

                QFilter qFilter = new QFilter("model", "=", modelId);

                // One exists query runs per model, and any single matching scheme is enough to
                // mark that model.
                boolean exists = QueryServiceHelper.exists("eb_collectionexecute", qFilter.toArray());
                if (exists) {
                    result = ResManager.loadKDString("费用预算体系使用了采集执行方案", "DataCollectionEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("升级程序尚未完善，请稍后再进行升级。", "DataCollectionEbUpgradeCheck_4", "epm-eb-formplugin");
                    ignoreOption = true;
                }

                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.DATACOLLECTION, ignoreOption);

                pojos.add(pojo);
            }
            return pojos;
        }
        return null;
    }
}
