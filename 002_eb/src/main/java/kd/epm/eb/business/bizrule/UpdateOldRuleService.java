/*
 * Upgrades a model's old rule data, then adds an update record keyed by the model id.
 */
package kd.epm.eb.business.bizrule;

import kd.epm.eb.common.utils.UpdateRecordHelper;

/**
 * 规则旧数据自动升级服务（服务名 UpdateOldRuleService）：刷新模型的规则旧数据，成功后记下 "oldrule_模型ID"，
 * 之后查询规则时不再触发升级
 */
public class UpdateOldRuleService {

    /**
     * @param modelId       模型ID
     * @param hasModelTrans 是否存在模型转化
     */
    public void autoUpdateOldRule(Long modelId, Boolean hasModelTrans) {
        // A null hasModelTrans counts as false. The record is written only after updateOldData
        // returns normally, so a thrown exception leaves no record.
        RuleRelationService.getInstance().updateOldData(modelId, Boolean.TRUE.equals(hasModelTrans));
        UpdateRecordHelper.addRecord("oldrule_" + modelId, "auto update old rule", "1.0", true);
    }
}
