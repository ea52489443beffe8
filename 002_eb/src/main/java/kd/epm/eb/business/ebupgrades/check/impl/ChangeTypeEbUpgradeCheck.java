/*
 * Loads the selected models from cache and, for each one, asks the OLAP cube whether the
 * ChangeType dimension holds data under member DataIntegration and also under ActualChanges. Only
 * data under both switches the CHANGETYPE result to text saying the upgrade adds a "Data
 * collection 1" member parallel to actual initialization and moves that member's data to the data
 * collection member. Each id yields one result in list order. When beforeCheck rejects the list,
 * the method returns null.
 */
package kd.epm.eb.business.ebupgrades.check.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.ebupgrades.constants.EbUpgradeCheckItem;
import kd.epm.eb.business.ebupgrades.interfaces.EbUpgradeCheck;
import kd.epm.eb.business.ebupgrades.pojo.EbUpgradeCheckResultPojo;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;

/**
 * description: 是否同时使用了实际数初始化和数据采集
 */
public class ChangeTypeEbUpgradeCheck implements EbUpgradeCheck {
    @Override
    public List<EbUpgradeCheckResultPojo> upgradeCheck(List<Long> modelList) {
        if (!beforeCheck(modelList)) {
            return null;
        }
        List<EbUpgradeCheckResultPojo> checkResultPoJos = new ArrayList<>(16);
        // All selected models are batch-loaded in one call into a map keyed by id, and each one is
        // then looked up with its Long id.
        Map<Object, DynamicObject> modelMap = BusinessDataServiceHelper.loadFromCache(modelList.toArray(), "epm_model");
        for (Long modelId : modelList) {
            DynamicObject model = modelMap.get(modelId);
            // The loaded object is wrapped as a Model so that the cube helper can query it.
            Model modelCache = Model.of(model);
            String checkResult = ResManager.loadKDString("未同时使用“实际数初始化”和“数据采集”。", "ChangeTypeEbUpgradeCheck_0"
                    , "epm-eb-formplugin");
            String upgradeSuggest = ResManager.loadKDString("可直接升级", "ChangeTypeEbUpgradeCheck_1"
                    , "epm-eb-formplugin");
            // Because of short-circuit evaluation, the ActualChanges query runs only when
            // DataIntegration data was found. Each call gets its own new single-member set.
            if (EbShrekOlapServiceHelper.existCubeData(modelCache, SysDimensionEnum.ChangeType.getNumber()
                    , new HashSet<>(Collections.singleton("DataIntegration")))
                    && EbShrekOlapServiceHelper.existCubeData(modelCache, SysDimensionEnum.ChangeType.getNumber()
                    , new HashSet<>(Collections.singleton("ActualChanges")))) {
                checkResult = ResManager.loadKDString("同时使用了“实际数初始化”和“数据采集”", "ChangeTypeEbUpgradeCheck_2"
                        , "epm-eb-formplugin");
                upgradeSuggest = ResManager.loadKDString("升级后，将自动新增“数据采集1”成员，" +
                                "与实际数初始化平行。同时，实际数初始化成员数据将自动迁移到“数据采集”成员。"
                        , "ChangeTypeEbUpgradeCheck_3"
                        , "epm-eb-formplugin");
            }
            // Only the texts differ between the two outcomes, and no ignore flag is passed.
            checkResultPoJos.add(new EbUpgradeCheckResultPojo(checkResult, modelId, upgradeSuggest
                    , EbUpgradeCheckItem.CHANGETYPE));
        }
        return checkResultPoJos;
    }
}
