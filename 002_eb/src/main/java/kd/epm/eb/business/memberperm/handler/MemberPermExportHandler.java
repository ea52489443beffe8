/*
 * Builds the context for a member permission export from the values on the calling form and names
 * the task that runs it. The form id picks data or manage permissions. The selected model, the
 * business model where needed, and the comma-separated dimension numbers are checked and turned
 * into a MemberPermOpContext. Any missing or unknown selection stops the export with a business
 * exception before the job starts. The finished context carries the table header built from those
 * settings.
 */
package kd.epm.eb.business.memberperm.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.memberperm.context.MemberPermExportContext;
import kd.epm.eb.business.memberperm.context.MemberPermOpContext;
import kd.epm.eb.business.memberperm.task.MemberPermExportTask;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;

/**
 * description: 成员权限导出handler
 *
 */
public class MemberPermExportHandler extends PermExportHandler {


    /**
     * Reads the form in a fixed order and throws on the first missing choice: the model first,
     * then the business model for data exports on non-EB models, then the dimensions.
     */
    @Override
    public MemberPermExportContext buildAndCheckContext(IFormView formView) {
        PermOpType opType;
        PermGroupEnum permGroupEnum = null;
        // 默认不需要viewId列
        boolean needViewCol = false;
        // Only the data permission form gives a data export; any other form id falls back to a
        // manage permission export.
        if ("eb_dimmembdataperm".equals(formView.getFormShowParameter().getFormId())) {
            opType = PermOpType.DATAPERMEXPORT;
            permGroupEnum = PermGroupEnum.DATA;
        } else {
            opType = PermOpType.MANAGEPERMEXPORT;
            permGroupEnum = PermGroupEnum.MANAGER;
        }

        IDataModel model = formView.getModel();
        DynamicObject modelObj = (DynamicObject) model.getValue("model");
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "MemberPermExportHandler_1", "epm-eb-business"));
        }

        Long modelId = modelObj.getLong("id");
        MemberPermExportContext exportContext = new MemberPermExportContext();
        MemberPermOpContext permOpContext = new MemberPermOpContext();
        exportContext.setModelId(modelId);
        // modelId must be set first, because the cache helper is created lazily from it.
        IModelCacheHelper modelCacheHelper = exportContext.getModelCacheHelper();
        Model modelobj = modelCacheHelper.getModelobj();

        Long bizModelId = null;
        // Worked case: a model that is neither new EB nor EB gives true on a data export and false
        // on a manage export.
        boolean needBizModel = !modelobj.isModelByNewEB() && !modelobj.isModelByEB()
                && opType != PermOpType.MANAGEPERMEXPORT;

        if (opType == PermOpType.DATAPERMEXPORT) {
            // Manage exports never read the business model, so bizModelId stays null and later
            // reads as 0.
            if (!modelobj.isModelByEB()) {
                DynamicObject bizModelObj = (DynamicObject) model.getValue("bizctrlrange");
                if (bizModelObj == null) {
                    throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "MemberPermExportHandler_2", "epm-eb-business"));
                }
                bizModelId = bizModelObj.getLong("id");
            }
        }

        permOpContext.setBizModelId(bizModelId);
        exportContext.setOpType(opType);
        permOpContext.setNeedBizModel(needBizModel);
        permOpContext.setPermGroup(permGroupEnum);

        // The field holds dimension numbers joined by commas. For example, "X,Y" gives two lookups
        // and two SimpleObjects in that order, and a single unknown number aborts the whole
        // export.
        String dimString = (String) model.getValue("dimensioncombo");
        if (dimString != null) {
            List<SimpleObject> dimObjs = new ArrayList<>(16);
            String[] dimNumbers = dimString.split(",");
            for (String dimNumber : dimNumbers) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension == null) {
                    throw new KDBizException(ResManager.loadKDString("编码为%s的维度不存在。", "MemberPermExportHandler_4", "epm-eb-business", dimNumber));
                }
                dimObjs.add(new SimpleObject(dimension.getId(), dimension.getName(), dimNumber));
            }
            permOpContext.setDimObjs(dimObjs);

            // The view column is turned on only for manage permissions on BGMD or new EB models;
            // data exports keep the default false.
            if (permGroupEnum == PermGroupEnum.MANAGER && !dimObjs.isEmpty()) {
                needViewCol = modelobj.isModelByBGMD() || modelobj.isModelByNewEB();
                permOpContext.setNeedViewCol(needViewCol);
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择维度/维度组合。", "MemberPermExportHandler_3", "epm-eb-business"));
        }

        // This call must come after all the settings above are stored, since the header is derived
        // from permOpContext. The import handler passes false in this position.
        Table tableInfo = PermImpExpUtil.getMemberPermTable(permOpContext, true);
        exportContext.setTableInfo(tableInfo);
        exportContext.setMemberPermOpContext(permOpContext);

        return exportContext;
    }

    /**
     * The parent's execute passes this name to the real-time job as the task to run.
     */
    @Override
    protected String getTaskClassName() {
        return MemberPermExportTask.class.getName();
    }
}
