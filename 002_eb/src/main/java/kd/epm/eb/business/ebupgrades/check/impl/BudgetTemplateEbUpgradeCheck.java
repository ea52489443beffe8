/*
 * Looks in each selected model for budget templates whose isonlyread field equals "1" (whole sheet
 * read-only). Each model yields one BUDGETTEMPLATE result in list order. A match only changes the
 * text, which then says that after the upgrade templates no longer separate compiling from
 * querying and the read-only setting is dropped. No ignore flag is passed. When beforeCheck
 * rejects the list, the method returns null.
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
import kd.epm.eb.common.utils.QFBuilder;

/**
 * description: 检查所选模型存在整表只读是否是的预算模板
 */
public class BudgetTemplateEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (beforeCheck(modelList)) {
            List<EbUpgradeCheckResultPojo> checkResultPojos = new ArrayList<>(modelList.size());
            // One builder is reused for all models and rebuilt on each pass.
            QFBuilder qfBuilder = new QFBuilder();
            // 整表只读
            QFilter readOnly = new QFilter("isonlyread", "=", "1");
            for (Long modelId : modelList) {
                String result
                        = ResManager.loadKDString("不存在整表只读为“是”的预算模板。", "BudgetTemplateEbUpgradeCheck_1", "epm-eb-formplugin");
                String suggest = ResManager.loadKDString("可直接升级", "BudgetTemplateEbUpgradeCheck_2", "epm-eb-formplugin");

                // The builder must be cleared first; without it, the model filters of earlier
                // iterations would remain in the condition passed to exists.
                qfBuilder.clear();
                qfBuilder.add(readOnly);

                QFilter qFilter = new QFilter("model", "=", modelId);
                qfBuilder.add(qFilter);

                // The check is true only when at least one template matches both the read-only
                // filter and the current model filter.
                boolean exists = QueryServiceHelper.exists("eb_templateentity_bg", qfBuilder.toArray());

                if (exists) {
                    result = ResManager.loadKDString("存在整表只读为“是”的预算模板。", "BudgetTemplateEbUpgradeCheck_3", "epm-eb-formplugin");
                    suggest = ResManager.loadKDString("升级后模板不区分编制和查询，整表只读也同时取消", "BudgetTemplateEbUpgradeCheck_4", "epm-eb-formplugin");
                }

                EbUpgradeCheckResultPojo pojo = new EbUpgradeCheckResultPojo(result, modelId, suggest, EbUpgradeCheckItem.BUDGETTEMPLATE);

                checkResultPojos.add(pojo);
            }
            return checkResultPojos;
        }
        return null;
    }


}
