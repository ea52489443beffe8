/*
 * Template-permission import handler that names its upload form and task. It builds a context only
 * for a selected model on which the current user holds root permission. It also supplies the
 * description of the operation log written after an import that did not fully fail.
 */
package kd.epm.eb.business.memberperm.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.memberperm.args.PermOpResult;
import kd.epm.eb.business.memberperm.context.PermOpContext;
import kd.epm.eb.business.memberperm.context.TempPermImportContext;
import kd.epm.eb.business.memberperm.task.TempPermImportTask;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class TempPermImportHandler extends PermImportHandler {

    protected String getImportForm() {
        return "eb_tempperm_import";
    }

    protected String getTaskClassName() {
        return TempPermImportTask.class.getName();
    }

    @Override
    public TempPermImportContext buildAndCheckContext(IFormView formView) {
        TempPermImportContext permImportContext = new TempPermImportContext();
        DynamicObject modelObj = (DynamicObject) formView.getModel()
                .getValue("model");
        if (modelObj != null) {
            if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelObj.getLong("id"))) {
                throw new KDBizException(ResManager.loadKDString("不是体系%s的管理员，不可进行导入操作。", "TempPermImportHandler_2", "epm-eb-business",
                        modelObj.getString("number")));
            }
            permImportContext.setModelId(modelObj.getLong("id"));
            permImportContext.setOpType(PermOpType.TEMPPERMIMPORT);
            permImportContext.setTableInfo(PermImpExpUtil.getTempPermTable(false));
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "TempPermImportHandler_1", "epm-eb-business"));
        }
        return permImportContext;
    }

    @Override
    protected PermOpDescription getOpDescription(PermOpContext permImportContext, PermOpResult importResult) {
        PermOpDescription opDescription = new PermOpDescription();

        Model modelObj = permImportContext.getModelCacheHelper()
                .getModelobj();
        opDescription.addParamVal(modelObj.getNumber());

        opDescription.setDescription(new MultiLangEnumBridge("导入体系“%1$s”的模板权限%2$s行记录。", "TempPermImportHandler_3", "epm-eb-business"));

        opDescription.addParamVal(String.valueOf(importResult.getRowCount()));
        return opDescription;
    }
}
