/*
 * Export handler for template permissions: it builds its context from the model chosen on the page
 * and names TempPermExportTask as the job to run.
 */
package kd.epm.eb.business.memberperm.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.memberperm.context.TempPermExportContext;
import kd.epm.eb.business.memberperm.task.TempPermExportTask;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;

public class TempPermExportHandler extends PermExportHandler {
    @Override
    public TempPermExportContext buildAndCheckContext(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObject modelObj = (DynamicObject) model.getValue("model");
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "TempPermExportHandler_1", "epm-eb-business"));
        }

        TempPermExportContext exportContext = new TempPermExportContext(modelObj.getLong("id"));
        exportContext.setTableInfo(PermImpExpUtil.getTempPermTable(false));
        return exportContext;
    }

    protected String getTaskClassName() {
        return TempPermExportTask.class.getName();
    }
}
