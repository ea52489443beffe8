/*
 * Checks that the multidimensional database supports dynamic storage and calculation, and returns
 * whether every check passed. It runs up to two independent checks: the platform client package
 * version, then the server version for the model's default dataset. Each failed check shows its
 * own tip on the given view, so both messages can appear at once.
 */
package kd.epm.eb.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.service.ShrekServerHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.pkgversioncheck.PkgVersionCheckService;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;

public class ShrekParamCheckUtil {

    /***
     * olap数据库动态存储和计算做数据库版本检查
     * 返回结果为是否通过检查
     */
    public static boolean shrekParamBeforeSaveData(IFormView view,Long modelId){

        // Starts as passed and is only ever cleared, so the method returns true only when no check
        // failed.
        boolean result = true;

        // 1版本过低界面提示
        if (!PkgVersionCheckService.getInstance().checkPkgVersionOverOrDefault(
                "kd.bos.olap.dataSources.MetadataCommandInfo","2.8.3", false)) {
            result = false;
            view.showTipNotification(ResManager.loadResFormat("多维数据库动态存储和计算需要客户端版本在“%1”以上，请升级多维数据库版本。", "EbParamSettingPlugin_39", "epm-eb-formplugin", "2.8.3"));
        }

        // The server check is skipped when the model id is empty, so a null or empty id can only
        // fail on the client check.
        if (IDUtils.isNotEmptyLong(modelId)){
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            DynamicObject dataset = DataSetServiceHelper.loadDefault(modelId);
            //2校验当前模型默认数据集的多维数据库版本
            if(!ShrekServerHelper.get().equalsVersion(modelCacheHelper.getModelobj(), Dataset.of(dataset), 9, 2, 5)){
                result = false;
                view.showTipNotification(ResManager.loadResFormat("多维数据库动态存储和计算需要客户端版本在“%1”以上，请升级多维数据库版本。", "EbParamSettingPlugin_40", "epm-eb-formplugin", "9.2.5"));
            }
        }

        return result;
    }


}
