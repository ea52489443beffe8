package kd.epm.eb.cube.model.permision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 模型权限数据保存校验器
 */
public class ModelPermSaveValidator extends AbstractValidator {

    /**
     * Rejects a data entity that has no model or no administrator entries.
     */
    @Override
    public void validate() {
        // 预算体系不允许为空，并且至少需要一个管理员
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject model = dynamicObject.getDynamicObject("model");
            if(model == null){
                //预算体系不允许为空，请选择填写
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预算体系不允许为空，请选择填写。"
                        , "ModelPermSaveValidator_0", "epm-eb-cube"));
                // Move on to the next entity, so entities after the first
                // failing one are still checked.
                continue;
            }
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("modelpermentry");
            if(entry == null || entry.size() == 0){
                // 预算体系不允许没有管理员，请指定一个管理员。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("预算体系不允许没有管理员，请指定一个管理员。"
                        , "ModelPermSaveValidator_1", "epm-eb-cube"));
                // Same as above: an empty entry list moves on to any remaining
                // entities.
                continue;
            }

        }


    }
}
