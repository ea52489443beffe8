/*
 * Reads the isdetailtomonth flag of the selected epm_model records in one query and emits one
 * BUDGETPERIOD result per returned model. A model with monthly detail gets the "upgrade directly"
 * text. Otherwise the text says the detail period is quarter or half-year and that the upgrade
 * switches it to month. When beforeCheck rejects the list, the method returns null.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;

/**
 * description: 所选模型的预算期间是否到月
 */
public class BudgetPeriodEbUpgradesCheck implements EbUpgradeCheck {

    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (!beforeCheck(modelList)) {
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPoJos = new ArrayList<>(16);
        // A single IN query fetches all models. Results follow the returned rows, so an id with no
        // epm_model record adds no result.
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id, isdetailtomonth"
                , new QFilter[]{new QFilter("id", "in", modelList)});
        for (DynamicObject model : models) {
            long modelId = model.getLong("id");
            boolean isDetailToMonth = model.getBoolean("isdetailtomonth");
            String checkResult = ResManager.loadKDString("明细期间到月", "BudgetPeriodEbUpgradesCheck_0"
                    , "epm-eb-formplugin");
            String upgradeSuggest = ResManager.loadKDString("可直接升级", "BudgetPeriodEbUpgradesCheck_1"
                    , "epm-eb-formplugin");
            // Any false value of the flag picks the quarter/half-year text. There is no separate
            // case for each period length.
            if (!isDetailToMonth) {
                checkResult = ResManager.loadKDString("明细期间到季度、半年", "BudgetPeriodEbUpgradesCheck_2"
                        , "epm-eb-formplugin");
                upgradeSuggest = ResManager.loadKDString("升级后，将自动切换明细期间为“月”。", "BudgetPeriodEbUpgradesCheck_3"
                        , "epm-eb-formplugin");
            }
            // The four-argument constructor is used, so no ignore flag is passed for this check.
            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult, modelId, upgradeSuggest
                    , EbUpgradeCheckItem.BUDGETPERIOD));
        }
        return checkResultPoJos;
    }
}
