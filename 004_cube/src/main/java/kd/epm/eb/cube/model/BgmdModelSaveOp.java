/*
 * Runs the save operation for a budget model in three stages. In beforeExecuteOperationTransaction
 * the model gets a new id and, for EPM apps, a permission for the current user. In
 * beginOperationTransaction the common fields, preset permissions and dimension trees are filled
 * in. In endOperationTransaction the cube checks, an asynchronous default approval type lookup and
 * OLAP cube creation follow. Every stage reads only the first data entity, and the report type
 * field chooses the application type that steers each branch, with BgmdModelSaveValidator
 * registered as the operation's validator.
 */
package kd.epm.eb.cube.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.model.preDimensionHelper.PreDimensionUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.model.validators.BgmdModelSaveValidator;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.eb.model.serviceHelper.InitModelServiceHelper;

public class BgmdModelSaveOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(BgmdModelSaveOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BgmdModelSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first entity is processed; any further entities in the batch are not touched
        // here.
        DynamicObject model = e.getDataEntities()[0];

        // The display and status fields are filled first. For EB models the number built here
        // includes the id, so it relies on the id already set in
        // beforeExecuteOperationTransaction.
        initCommmonInformation(model);

        InitModelServiceHelper.preSetModelPerm(model);

        // Only two application types are chosen here: a report type equal to the EB index gives
        // EB, and every other value, including the BG index, gives BGMD.
        PreDimensionUtil pre = new PreDimensionUtil(model
                ,ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype")) ? ApplicationTypeEnum.EB
                :ApplicationTypeEnum.BGMD);

        // The resolved dimension trees are handed straight to afterModelSaveBGMD, so these two
        // calls must stay in this order.
        List<IDimensionComponent> dimemtrees = pre.resolveDimemTrees();
        pre.afterModelSaveBGMD(dimemtrees, true);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Opens or joins a transaction. Any failure below is logged, marks the transaction for
        // rollback and is rethrown as a KDBizException carrying only the original message.
        try (final TXHandle tx = TX.required()) {
            try {
                DynamicObject model = e.getDataEntities()[0];
                ApplicationTypeEnum app = ApplicationTypeEnum.BGMD;
                // The report type maps to the application type: the EB index gives EB, the BG
                // index gives BG, and anything else stays BGMD.
                if (ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"))) {
                    app = ApplicationTypeEnum.EB;
                } else if (ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"))) {
                    app = ApplicationTypeEnum.BG;
                }
                // A fresh global id is assigned before the permission call, so the service
                // receives the same id the model is saved with.
                long id = DBServiceHelper.genGlobalLongId();
                model.set("id", id);
                //epm租户 预算体系初始化控制台<预算体系权限>
                if (AppUtil.isEpmAppId(app.getAppnum())) {
                    DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUser",
                            new Object[]{id, UserUtils.getUserId(),app.getAppnum(),app.getIndex()});
                }
            } catch (Throwable ex) {
                log.error("model-save-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //预算体系新增成功时判断是否需要创建cube
        DynamicObject model = e.getDataEntities()[0];
        // Cube checks and the approval type lookup run only for BGMD and BG models; EB models go
        // straight to cube creation.
        if (ApplicationTypeEnum.BGMD.getIndex().equals(model.getString("reporttype")) || ApplicationTypeEnum.BG.getIndex().equals(model.getString("reporttype"))) {
            CubeUtils utils = CubeUtils.get();
            utils.checkCube(model.getLong("id"));
            //预算体系新增后 异步获取默认审批类型
            EpmThreadPools.CommPools.execute(() -> ApproveTypeUtils.getInstance().getDefaultApproveType(model.getLong("id")));
        }

        // Runs for every report type; createOlapCube itself decides whether a cube is built.
        createOlapCube(model);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }


    private void initCommmonInformation(DynamicObject model) {
        String beginyearofmonth = model.getString("beginyearofmonth");
        String beginperiod = model.getString("beginperiod");
        String beginPeriodText;
        // A beginyearofmonth of "1" selects the current-year text; any other value, including
        // null, selects the previous-year text. For example, a beginperiod of "4" fills %1 with 4
        // in the chosen pattern.
        if("1".equals(beginyearofmonth)){
            beginPeriodText = ResManager.loadResFormat("当年%1月", "BgmdModelSaveOp_1", "epm-eb-cube", beginperiod);
        }else{
            beginPeriodText = ResManager.loadResFormat("上年%1月", "BgmdModelSaveOp_2", "epm-eb-cube", beginperiod);
        }
        model.set("beginperiodtext", beginPeriodText);
        // Every saved model gets status C and mainsubstatus "0" regardless of what the form held.
        model.set("status", "C");
        model.set("mainsubstatus", "0");

        if(ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"))){
            // For example, shownumber "A01" and id 123 give the number CUBEA01123.
            model.set("number", "CUBE"+model.getString("shownumber")+model.getString("id"));
        }
    }

    private void createOlapCube(DynamicObject model) {
        long modelId = model.getLong("id");
        // The cache helper is fetched or created for this model id, then used to look up the
        // Account dimension and to build the cube.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Dataset dataset = null;
        // EB models get a new dataset named by shownumber. Other models get the default dataset
        // plus the Account dimension only when needDMLOlap is true; otherwise dataset stays null
        // and no cube is created.
        if (ApplicationTypeEnum.EB.getIndex().equals(model.getString("reporttype"))) {
            dataset = new Dataset(modelId, model.getString("shownumber"));
        } else if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            dataset = Dataset.of(DataSetServiceHelper.loadDefault(modelId));
            dataset.addDimension(modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()));
        }
        if (dataset != null) {  //根据数据集创建Cube
            ShrekOlapServiceHelper.createCube(Model.of(model), dataset, modelCacheHelper, ShrekConfigServiceHelper.getDefaultConfig(model));
        }
    }

}
