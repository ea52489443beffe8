/*
 * Prepares a member permission import. It checks the caller's rights and the form's selections,
 * builds a MemberPermImportContext with its table header, and supplies the import form key and the
 * task class. After the import, it turns the result into an operation description whose parameter
 * order follows the chosen message. Manage permission imports require the user to hold root
 * permission on the model; data permission imports skip that check but may require a business
 * model.
 */
package kd.epm.eb.business.memberperm.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.billimpexp.Table;
import kd.epm.eb.business.memberperm.args.PermOpResult;
import kd.epm.eb.business.memberperm.context.MemberPermImportContext;
import kd.epm.eb.business.memberperm.context.MemberPermOpContext;
import kd.epm.eb.business.memberperm.context.PermImportContext;
import kd.epm.eb.business.memberperm.context.PermOpContext;
import kd.epm.eb.business.memberperm.task.MemberPermImportTask;
import kd.epm.eb.business.memberperm.util.PermImpExpUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.enums.PermOpType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

/**
 * description: 成员权限导入handler
 *
 */
public class MemberPermImportHandler extends PermImportHandler {

    /**
     * Form key this handler supplies through the parent handler's import form hook.
     */
    @Override
    protected String getImportForm() {
        return "eb_tempperm_import";
    }

    /**
     * Task class that runs the import, supplied through the parent handler's hook.
     */
    @Override
    protected String getTaskClassName() {
        return MemberPermImportTask.class.getName();
    }

    /**
     * The checks run in order, and the first failure throws: model chosen, root permission for
     * manage imports, business model where needed, then dimensions.
     */
    @Override
    public PermImportContext buildAndCheckContext(IFormView formView) {
        MemberPermImportContext permImportContext = new MemberPermImportContext();

        IDataModel model = formView.getModel();
        DynamicObject modelObj = (DynamicObject) model.getValue("model");
        Long modelId = null;
        if (modelObj != null) {
            // Only non-data forms need root permission, checked for the current user against the
            // selected model id. The error message shows the model's display number.
            boolean isDataPermForm = "eb_dimmembdataperm".equals(formView.getFormShowParameter().getFormId());
            if (!isDataPermForm && !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelObj.getLong("id"))) {
                throw new KDBizException(ResManager.loadKDString("不是体系%s的管理员，不可进行导入操作。", "MemberPermImportHandler_8", "epm-eb-business", modelObj.getString("shownumber")));
            }
            modelId = modelObj.getLong("id");
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "MemberPermImportHandler_1", "epm-eb-business"));
        }

        MemberPermOpContext opContext = new MemberPermOpContext();
        // modelId has to be set before getModelCacheHelper is called, since that helper is built
        // lazily from the model id.
        permImportContext.setMemberPermOpContext(opContext);
        permImportContext.setModelId(modelId);
        Model modelInfo = permImportContext.getModelCacheHelper().getModelobj();

        PermOpType opType;
        PermGroupEnum permGroupEnum = null;
        if ("eb_dimmembdataperm".equals(formView.getFormShowParameter().getFormId())) {
            opType = PermOpType.DATAPERMIMPORT;
            permGroupEnum = PermGroupEnum.DATA;
        } else {
            opType = PermOpType.MANAGEPERMIMPORT;
            permGroupEnum = PermGroupEnum.MANAGER;
        }

        Long bizModelId = null;

        // True only for data imports on models that are neither new EB nor EB; manage imports
        // always get false.
        boolean needBizModel = !modelInfo.isModelByNewEB() && !modelInfo.isModelByEB() && opType != PermOpType.MANAGEPERMIMPORT;

        // This is the same test as opType == DATAPERMIMPORT, because both values are set from the
        // one form id check above.
        if (permGroupEnum == PermGroupEnum.DATA) {
            if (!modelInfo.isModelByEB()) {
                DynamicObject bizModelObj = (DynamicObject) model.getValue("bizctrlrange");
                if (bizModelObj == null) {
                    throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "MemberPermImportHandler_2", "epm-eb-business"));
                }
                bizModelId = bizModelObj.getLong("id");
            }
        }

        opContext.setBizModelId(bizModelId);
        permImportContext.setOpType(opType);
        opContext.setNeedBizModel(needBizModel);
        opContext.setPermGroup(permGroupEnum);

        // Comma-separated dimension numbers, each of which must resolve in the model cache. For
        // example, "X,Y" yields two SimpleObjects in that order, and one unknown number fails the
        // import.
        String dimString = (String) model.getValue("dimensioncombo");
        if (dimString != null) {
            IModelCacheHelper modelCacheHelper = permImportContext.getModelCacheHelper();
            List<SimpleObject> dimObjs = new ArrayList<>(16);
            String[] dimNumbers = dimString.split(",");
            for (String dimNumber : dimNumbers) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension == null) {
                    throw new KDBizException(ResManager.loadKDString("编码为%s的维度不存在。", "MemberPermImportHandler_7", "epm-eb-business", dimNumber));
                }
                dimObjs.add(new SimpleObject(dimension.getId(), dimension.getName(), dimNumber));
            }

            // The view column is set only for manage imports on BGMD or new EB models. It is
            // stored before the header is built, because the builder reads opContext.
            if (permGroupEnum == PermGroupEnum.MANAGER && !dimObjs.isEmpty()) {
                Model modelCache = modelCacheHelper.getModelobj();
                boolean needViewCol = modelCache.isModelByBGMD() || modelCache.isModelByNewEB();
                opContext.setNeedViewCol(needViewCol);
            }

            opContext.setDimObjs(dimObjs);

            // Built after the dimensions and flags are stored; the export handler passes true in
            // this position.
            Table tableInfo = PermImpExpUtil.getMemberPermTable(opContext, false);
            permImportContext.setTableInfo(tableInfo);
        } else {
            throw new KDBizException(ResManager.loadKDString("请先选择维度/维度组合。", "MemberPermImportHandler_3", "epm-eb-business"));
        }

        return permImportContext;
    }

    /**
     * Fills the message parameters in placeholder order: model number first, then the business
     * model number when the message has a slot for it, and the row count last.
     */
    @Override
    protected PermOpDescription getOpDescription(PermOpContext permOpContext, PermOpResult importResult) {

        PermOpDescription opDescription = new PermOpDescription();
        // 获取体系编码
        MemberPermImportContext memberContext = (MemberPermImportContext) permOpContext;
        Model modelObj = memberContext.getModelCacheHelper().getModelobj();
        opDescription.addParamVal(modelObj.getNumber());

        // Example: a data import with a business model uses three parameters, so the row count
        // lands in %3$s. A data import without one, or a manage import, uses two parameters, so
        // the row count lands in %2$s.
        if (memberContext.getOpType() == PermOpType.DATAPERMIMPORT) {
            if (memberContext.getMemberPermOpContext().isNeedBizModel()) {
                opDescription
                        .setDescription(new MultiLangEnumBridge("导入体系“%1$s”,业务模型%2$s"
                                + "的成员数据权限%3$s行记录。", "MemberPermImportHandler_4", "epm-eb-business"));
                // 获取业务模型编码
                String bizModelNum = (String) CommonServiceHelper
                        .getValueFromDB("eb_businessmodel", "number", "id",
                                new Object[]{memberContext.getMemberPermOpContext().getBizModelId()});

                opDescription.addParamVal(bizModelNum);
            } else {
                opDescription
                        .setDescription(new MultiLangEnumBridge("导入体系“%1$s”的成员数据权限%2$s行记录。",
                                "MemberPermImportHandler_6", "epm-eb-business"));
            }
        } else {
            opDescription
                    .setDescription(
                            new MultiLangEnumBridge(
                                    "导入体系“%1$s”的维度管理权限%2$s行记录。",
                                    "MemberPermImportHandler_5",
                                    "epm-eb-business"));
        }

        // Added last, so it fills the final placeholder of whichever message was chosen.
        opDescription.addParamVal(String.valueOf(importResult.getRowCount()));

        return opDescription;
    }
}
