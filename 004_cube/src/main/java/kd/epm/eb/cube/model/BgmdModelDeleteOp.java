/*
 * Deletes budget models together with everything stored for them. onAddValidators records the
 * batch size and whether any selected model has a non-zero level.
 * beforeExecuteOperationTransaction uses both to cancel partial main/sub deletes, and caches
 * datasets for BGMD and BG models. beginOperationTransaction then removes the cube, business rows,
 * datasets, members, properties, dimensions, views, the model row and the main-sub row for each
 * model inside one transaction, rolling back on any failure. afterExecuteOperationTransaction
 * drops the OLAP cubes using the cached datasets, deletes permissions and tells the epbs side
 * which model ids were removed.
 */
package kd.epm.eb.cube.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.model.validators.BgmdModelDeleteValidator;
import kd.epm.eb.model.serviceHelper.DataSetServiceHelper;
import kd.epm.epbs.business.bd.model.ModelSyncHelper;

import org.apache.commons.collections4.CollectionUtils;

public class BgmdModelDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * Keyed by model id. It is filled before the transaction because the dataset rows are deleted
     * inside it, and it is read afterwards to drop the cube.
     */
    private final Map<Long, List<Dataset>> modelDatasets = new HashMap<>();
    /**
     * Number of entities when validators were added, compared later with the number that survived
     * validation.
     */
    private int total;
    /**
     * True when any selected model has a level other than "0".
     */
    private Boolean hasMainSub = false;

    /**
     * Each pair is an entity key and the field holding the model id, and each is cleared by
     * deleteBussinessTable.
     */
    private static final String[][] deleteModelStrs = new String[][]{
            {"eb_bizruleentity", "model"},
            {"epm_userselect", "model"},
            {"eb_tasklist", "model"},
            {"eb_tasklistgroup", "model"},
            {"eb_task", "model"},
            {"eb_approvaltype", "model"},
            {"eb_examine", "model"},
            {"eb_examinecategory", "model"},
            {"eb_examinecheck", "model"}
    };


    /**
     * Returns true at the first model row whose level string is not "0". An empty id set or no
     * rows found gives false.
     */
    private Boolean mainSubModel(Set<Long> modelIds) {
        if (CollectionUtils.isNotEmpty(modelIds)) {
            QFilter qFilter = new QFilter("id", "in", modelIds);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_model", "id,level", qFilter.toArray());

            if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    if (StringUtils.equals("0", dynamicObject.getString("level")))
                        continue;
                    else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        DynamicObject[] dynamicObjects = e.getDataEntities();
        // With no entities, total stays 0 and hasMainSub stays false.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Set<Long> ids = new HashSet<>(16);

            for (DynamicObject dynamicObject : dynamicObjects) {
                ids.add(dynamicObject.getLong("id"));
            }
            hasMainSub = mainSubModel(ids);
            total = dynamicObjects.length;
        }
        e.addValidator(new BgmdModelDeleteValidator());
    }

    /**
     * Adds the fields that the later steps read from the entities: number for member-quote
     * deletion, shownumber for the EB cube drop, and reportType for dataset caching.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("id");
        fields.add("name");
        fields.add("number");
        fields.add("shownumber");
        fields.add("version");
        fields.add("reportType");
        fields.add("datasource");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        CubeUtils utils = CubeUtils.get();
        // All per-model deletes share this transaction. On any exception it is marked for rollback
        // and rethrown as a KDBizException carrying only the message.
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject[] models = e.getDataEntities();
                for (DynamicObject model : models) {
                    //清理立方
                    long modelId = Long.parseLong(model.getPkValue().toString());
                    QFilter[] filters = new QFilter("model.id", "=", modelId).toArray();
                    // The steps below run in this order. getMemberKeys reads member table keys
                    // from epm_dimension rows, so the members must be deleted before
                    // deleteDimension removes those rows.
                    utils.deleteCube(modelId);
                    this.deleteBussinessTable(modelId, model.getString("number"));
                    this.deleteBusinessModel(modelId);
                    this.deleteDataset(modelId);
                    this.deleteDimensionMember(filters, this.getMemberKeys(modelId));
                    this.deleteProperty(modelId);
                    this.deleteDimension(filters);
                    this.deleteViewAndViewMember(modelId);
                    this.deleteModel(modelId);
                    this.deleteMainSubModel(modelId);
                    // 检测数据管理模型 更新状态
                    ModelUtils.updateDataSourceState();
                }

            } catch (Exception ex) {
                txHandle.markRollback();
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    private void deletePerms(long modelId) {
        FunPermissionHelper.delPermBymodelId(modelId);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // If validation removed some entities from a batch that involves main/sub models, the
        // whole operation is cancelled. For example, 3 selected models with 1 rejected gives 2,
        // which does not equal 3, so the operation is cancelled.
        if (hasMainSub && e.getDataEntities().length != total) {
            e.setCancel(true);
            return;
        }

        // Datasets are loaded per entity, only for report types BGMD and BG,
        // before the model rows are removed; they are later used to drop the cube.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            if (ApplicationTypeEnum.BGMD.getIndex().equals(dataEntity.getString("reporttype"))||ApplicationTypeEnum.BG.getIndex().equals(dataEntity.getString("reporttype"))) {
                modelDatasets.put(dataEntity.getLong("id"), Dataset.of(DataSetServiceHelper.loadDatasets(dataEntity.getLong("id"))));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] models = e.getDataEntities();
        for (DynamicObject model : models) {
            Model modelObj = Model.of(model);
            // EB models drop a single dataset built from the model id and show number. Other
            // models drop the datasets cached before the transaction, but only when needDMLOlap
            // says so.
            if (modelObj.isModelByEB()) {
                ShrekOlapServiceHelper.dropCube(modelObj, Collections.singletonList(new Dataset(model.getLong("id"), model.getString("shownumber"))));
            } else if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                ShrekOlapServiceHelper.dropCube(modelObj, modelDatasets.get(model.getLong("id")));
            }

            // Permissions are removed after the transaction, once per model.
            this.deletePerms(Long.parseLong(model.getPkValue().toString()));
        }

        // A single sync call is made with all deleted model ids.
        ModelSyncHelper.deleteEpbsModel(Arrays.stream(models).map(dyn -> Long.valueOf(dyn.getPkValue().toString())).collect(Collectors.toList()));
    }

    private List<String> getMemberKeys(long modelId) {
        QFilter filter = new QFilter("model.id", "=", modelId);
        // Each dimension's membermodel names the entity that holds its members. No dimensions
        // gives an empty list, so no member deletes run.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "epm_dimension", "membermodel", filter.toArray(), "");
        if (dcs == null || dcs.isEmpty()) {
            return new ArrayList<>();
        }
        return dcs.stream().map((dc) -> dc.getString("membermodel")).collect(Collectors.toList());
    }

    /**
     * Ids are queried first and then deleted through DeleteServiceHelper per member entity,
     * reusing the model.id filter built by the caller.
     */
    private void deleteDimensionMember(QFilter[] filters, List<String> memberKeys) {
        for (String memberKey : memberKeys) {
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), memberKey, "id", filters, "");
            if (dcs == null || dcs.isEmpty()) {
                continue;
            }
            List<Long> list = dcs.stream().map((dc) -> dc.getLong("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(memberKey, new QFilter("id", "in", list).toArray());
        }
    }


    private void deleteDimension(QFilter[] filters) {
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "epm_dimension", "id", filters, "");
        if (dcs == null || dcs.isEmpty()) {
            return;
        }
        List<Long> list = dcs.stream().map((dc) -> dc.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete("epm_dimension", new QFilter("id", "in", list).toArray());
    }


    private void deleteModel(long modelId) {
        DeleteServiceHelper.delete("epm_model", new QFilter("id", "=", modelId).toArray());
    }

    /**
     * 模型删除时一并删除主子模型中的数据
     */
    private void deleteMainSubModel(long modelId) {
        DeleteServiceHelper.delete("eb_mainsubmodel_base", new QFilter("id", "=", modelId).toArray());
    }

    private void deleteViewAndViewMember(long modelId) {
        // A zero id skips deletion, so the model filter never matches rows with an unset model.
        if (modelId == 0) {
            return;
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        DeleteServiceHelper.delete("eb_viewmember", qf.toArray());
        DeleteServiceHelper.delete("eb_dimensionview", qf.toArray());
    }

    /**
     * Each listed entity is queried for ids and deleted by id, and entities with no rows are
     * skipped.
     */
    private void deleteBussinessTable(long modelId, String modelNumber) {
        for (String[] entry : deleteModelStrs) {
            QFilter[] filters = new QFilter(entry[1], "=", modelId).toArray();
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entry[0], "id", filters, "");
            if (dcs == null || dcs.isEmpty()) {
                continue;
            }
            List<Long> list = dcs.stream().map((dc) -> dc.getLong("id")).collect(Collectors.toList());
            DeleteServiceHelper.delete(entry[0], new QFilter("id", "in", list).toArray());
        }

        DBRoute epm = new DBRoute("epm");
        // Member quotes are keyed by model number, not id, which is why the number is passed in.
        DB.execute(epm, "delete from t_eb_member_quote where fmodelnumber=?", new Object[]{modelNumber});
        // Runs after the eb_examinecheck rows above are gone. It deletes every examine result that
        // no remaining check refers to, not only those of this model.
        DB.execute(epm, "delete from t_eb_examineresult where not exists (select fresultid from t_eb_examinecheck where fresultid = t_eb_examineresult.fid)");

    }

    private void deleteDataset(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        // Application scenarios and datasets are both selected by the model field.
        QFilter[] filters = new QFilter("model", "=", modelId).toArray();
        DeleteServiceHelper.delete("eb_applicationscenario", filters);
        DeleteServiceHelper.delete("eb_dataset", filters);
    }

    private void deleteProperty(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("eb_customproperty", filter.toArray(), null, 1000);
        if (pks == null || pks.isEmpty()) {
            return;
        }
        // Property values are deleted by property id before the properties themselves, using plain
        // SQL on the epm route.
        SqlBuilder sql = new SqlBuilder();
        sql.append("delete from t_eb_custompropertyvalue where ");
        sql.appendIn("fpropertyid", pks);
        DB.execute(BgBaseConstant.epm, sql);
        sql = new SqlBuilder();
        sql.append("delete from t_eb_customproperty where ");
        sql.appendIn("fid", pks);
        DB.execute(BgBaseConstant.epm, sql);
    }

    private void deleteBusinessModel(long modelId) {
        if (IDUtils.isNull(modelId)) {
            return;
        }
        DeleteServiceHelper.delete("eb_businessmodel", new QFilter("model", "=", modelId).toArray());
    }
}
