/*
 * Flags each selected model that has at least one eb_bizruleentity record whose model field equals
 * its id. One exists query runs per model, and each id yields one BIZRULE result in list order.
 * When beforeCheck rejects the list, the method returns null.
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
 * description: 检查所选模型使用过业务规则
 */
public class BizRuleEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> pojos = new ArrayList<>(modelList.size());
            for (Long modelId : modelList) {
                String result = ResManager.loadKDString("未使用费用预算业务规则", "BizRuleEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "BizRuleEbUpgradeCheck_2", "epm-eb-formplugin");
                Boolean ignoreOption = Boolean.FALSE;

                QFilter qFilter = new QFilter("model", "=", modelId);

                // exists only tests whether a matching row is present, so one rule or a hundred
                // give the same result.
                boolean exists = QueryServiceHelper.exists("eb_bizruleentity", qFilter.toArray());
                if (exists) {
                    result = ResManager.loadKDString("使用了费用预算业务规则", "BizRuleEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("升级程序尚未完善，请稍后再进行升级。", "BizRuleEbUpgradeCheck_4", "epm-eb-formplugin");
                    // A match sets the flag to TRUE, not null as the audit-state checks do, and
                    // the text says the upgrade program is not finished yet and to upgrade later.
                    ignoreOption = Boolean.TRUE;
                }

                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.BIZRULE, ignoreOption);

                pojos.add(pojo);
            }
            return pojos;
        }
        return null;
    }
}
