/*
 * Migrates template permission rows in eb_templateuser_entity for one model so that each
 * entity-scoped row gains a view group, and records each attempt in the upgrade record form.
 * upgradeModelTemplatePermData is the entry point. It stops early when a successful V2 record
 * exists or when the model has no entity rows. It requires view groups to exist, then runs a base
 * migration if no successful record exists, and after that a V2 pass through
 * TemplateUserUpdateService. queryTemplateVos loads rows into value objects, doUpgrade expands
 * each one into one row per matching view group, and addLog saves each outcome.
 */
package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.DimensionView.TemplateUserUpdateService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.TemplateUserVo;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

public class TemplatePermUpgradeHelper {

    private static final Log log = LogFactory.getLog(TemplatePermUpgradeHelper.class);

    /**
     * Entity holding upgrade records per model; a successful record with version "V2" marks the
     * model as fully upgraded.
     */
    private static final String upgradeRecordForm = "eb_templateperm_uprecord";

    public static TemplatePermUpgradeHelper getInstance() {
        return new TemplatePermUpgradeHelper();
    }

    /**
     * 判断当前模型的升级数据到日志中，如果不存在则升级。
     */
    public void upgradeModelTemplatePermData(Long modelId) {
        // 判断是否需要更新
        QFilter qFilter = new QFilter("model", "=", modelId).and("issuccess", "=", "1").and("version", "=", "V2") ;
        // Only a successful V2 record ends the work here; a successful record with an empty
        // version, written by the base step, does not.
        if (QueryServiceHelper.exists(upgradeRecordForm, qFilter.toArray())) {
            return;
        }
        // A model with no entity-scoped rows has nothing to migrate, so it returns without writing
        // any record.
        qFilter = new QFilter("modelid", "=", modelId).and("entityid", "is not null", "");
        if (!QueryServiceHelper.exists("eb_templateuser_entity", qFilter.toArray())) {
            return;
        }
        // The migration maps entity views to view groups, so a model without view groups cannot be
        // upgraded and the call throws.
        if (!QueryServiceHelper.exists("eb_dimensionview_group", new QFilter("model", "=", modelId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("请先升级当前体系。", "TemplatePermUpgradeHelper_1", "epm-eb-business", new Object[0]));
        }
        // 判断是否需要重刷 (PS：记录失败的情况下要重刷，否则要跳过)
        QFilter permLogFilter = new QFilter("model", "=", modelId).and("issuccess", "=", "1");
        // Failed records are filtered out, so a failed earlier attempt counts as no attempt and is
        // retried on the next call.
        DynamicObjectCollection upgradeData = QueryServiceHelper.query(upgradeRecordForm,"id,version", permLogFilter.toArray());
        if (CollectionUtils.isEmpty(upgradeData)) {
            //没有升级记录，先做一次保底更新
            long start = System.currentTimeMillis();
            // Selects rows that have an entity but no view group yet. The same filter deletes them
            // before the new rows are saved, so the query and the delete always cover the same
            // rows.
            qFilter = new QFilter("modelid", "=", modelId).and("entityid", "!=", 0L).and("viewgroup", "=", 0L);
            List<TemplateUserVo> templateUserVos = queryTemplateVos(qFilter);
            if (!templateUserVos.isEmpty()) {
                IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
                Dimension dimension = cacheHelper.getDimension("Entity");
                // doUpgrade looks this map up by view id and gets the view group id.
                Map<Long, Long> viewGroupToViewMap = TemplatePermQueryUtil.getViewToViewGroupMap(modelId);
                List<View> views = dimension.getViewList().stream().map(dimension::getView).collect(Collectors.toList());
                boolean success;
                String info;
                // The delete and the re-inserts share one transaction; on failure markRollback
                // also undoes the delete, so the original rows are not lost.
                try (TXHandle txHandle = TX.required("upgradeModelTemplatePermData")) {
                    success = true;
                    try {
                        DeleteServiceHelper.delete("eb_templateuser_entity", qFilter.toArray());
                        doUpgrade(modelId, templateUserVos, viewGroupToViewMap, views);
                        info = (System.currentTimeMillis() - start) + "ms";
                    } catch (Throwable e) {
                        success = false;
                        txHandle.markRollback();
                        info = e.getMessage();
                        log.error(String.format("upgradeModelTemplatePermData:%s", Arrays.toString(e.getStackTrace())));
                    }
                }
                //记录升级结果
                addLog(modelId, success, templateUserVos.size(), info, "");
                if (!success) {
                    // After a failure the V2 step is skipped, and the next call retries because no
                    // successful record exists.
                    return;
                }
            }
        }
        // The V2 step runs whenever no successful V2 record exists, including right after the step
        // above in the same call when that step did not fail.
        if (!LambdaUtils.containBoolean(upgradeData, item -> "V2".equals(item.getString("version")))) {
            //没有升级记录
            int countInt = 0;
            long updateStart = System.currentTimeMillis();
            boolean updateSuccess;
            String info;
            try (TXHandle txHandle = TX.required("upgradeModelTemplatePermData")) {
                try {
                    // countInt stays 0 when the update throws, so a failed V2 record is saved with
                    // count 0.
                    countInt = TemplateUserUpdateService.update(modelId);
                    info = (System.currentTimeMillis() - updateStart) + "ms";
                    updateSuccess = true;
                } catch (Throwable e) {
                    updateSuccess = false;
                    txHandle.markRollback();
                    info = e.getMessage();
                    log.error(String.format("upgradeModelTemplatePermData2:%s", Arrays.toString(e.getStackTrace())));
                }
            }
            // 更新记录
            addLog(modelId, updateSuccess, countInt, info, "V2" );
        }
    }

    /**
     * For each value object, collects the distinct view groups of entity views that hold the
     * entity member, then saves one copy per group. Example: views A and B map to group G1 and the
     * member exists in A; view C maps to G2 without the member. The result is one row for G1.
     */
    private void doUpgrade(Long modelId, List<TemplateUserVo> templateUserVos, Map<Long, Long> viewGroupToViewMap, List<View> views) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId) ;
        List<DynamicObject> objects = new ArrayList<>(10);
        for (TemplateUserVo templateUserVo : templateUserVos) {
            // 维度更新为视图
            Long entityId = templateUserVo.getEntityId();
            Set<Long> viewGroupIds = new HashSet<>(16);
            for (View view : views) {
                Long viewGroupId = viewGroupToViewMap.get(view.getId());
                // Views with no mapped group are skipped, and a group already found is not checked
                // again.
                if (!IDUtils.isEmptyLong(viewGroupId) && !viewGroupIds.contains(viewGroupId)) {
                    // Defined-property entries are not looked up as members, so they get every
                    // view group that has a mapping.
                    if (templateUserVo.getEntityType() == EntityTypeEnum.DEFINED_PROPERTY) {
                        viewGroupIds.add(viewGroupId);
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view.getId(), entityId);
                    if (member != null) {
                        viewGroupIds.add(viewGroupId);
                    }
                }
            }
            Long userId = UserUtils.getUserId();
            Date now = TimeServiceHelper.now();
            for (Long viewGroupId : viewGroupIds) {
                //拷贝到新的对象
                templateUserVo.setViewGroupId(viewGroupId);
                DynamicObject object = templateUserVo.toDynamicObject(modelId, userId, now);
                objects.add(object);
            }
            // Size is checked only after a whole value object is expanded, so a batch can go past
            // 5000 by that object's rows.
            if (objects.size() > 5000) {
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
                objects.clear();
            }
        }
        if (!objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds value objects from the queried rows and returns an empty list when nothing matches.
     * The template id comes from applytemplate for APPLY types and from templateid otherwise.
     */
    private List<TemplateUserVo> queryTemplateVos(QFilter qFilter) {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity",
            "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype, viewgroup",
            qFilter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return new ArrayList<>(0);
        }
        List<TemplateUserVo> templateUserVos = new ArrayList<>(query.size());
        for (DynamicObject object : query) {
            TemplateUserVo templateUserVo = new TemplateUserVo();
            templateUserVo.setId(object.getLong("id"));
            TemplateTypeEnum templateTypeEnum = TemplateTypeEnum.getTemplateTypeEnumByCode(object.getString("templatetype"));
            templateUserVo.setTemplateId(object.getLong((TemplateTypeEnum.APPLY == templateTypeEnum ? "applytemplate" : "templateid")));
            templateUserVo.setTemplateType(templateTypeEnum);
            templateUserVo.setUserId(object.getLong("userid"));
            templateUserVo.setUserType(UserTypeEnum.getUserTypeByCode(object.getString("usertype")));
            long entityId = object.getLong("entityid");
            // Entity fields are filled only for a non-zero entityid. entity_range must hold an
            // integer string, or Integer.parseInt throws.
            if (entityId != 0) {
                templateUserVo.setEntityId(entityId);
                templateUserVo.setEntityType(EntityTypeEnum.getEnumByCode(object.getString("entitytype")));
                templateUserVo.setEntityRange(RangeEnum.getRangeByVal(Integer.parseInt(object.getString("entity_range"))));
                templateUserVo.setEntityExclude(object.getBoolean("entity_exclude"));
            }
            templateUserVos.add(templateUserVo);
        }
        return templateUserVos;
    }

    /**
     * Throws when the model has no view groups. Any existing record, failed or of any version,
     * returns false; otherwise the result is whether entity rows exist.
     */
    private boolean isNeedUpgrade(Long modelId) {
        //判断是否升级视图
        if (!QueryServiceHelper.exists("eb_dimensionview_group", new QFilter("model", "=", modelId).toArray())) {
            throw new KDBizException(ResManager.loadKDString("请先升级当前体系。", "TemplatePermUpgradeHelper_1", "epm-eb-business", new Object[0]));
        }
        if (QueryServiceHelper.exists(upgradeRecordForm, new QFilter("model", "=", modelId).toArray())) {
            return false;//已经有了就不升级了
        }
        return QueryServiceHelper.exists("eb_templateuser_entity", new QFilter("modelid", "=", modelId).and("entityid", "is not null", "").toArray());
    }

    /**
     * Saves one record per attempt; the base step passes an empty version and the V2 step passes
     * "V2".
     */
    private void addLog(Long modelId, boolean success, int size, String log, String versionString) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(upgradeRecordForm);
        object.set("model", modelId);
        object.set("issuccess", success);
        object.set("count", size);
        object.set("log", log);
        object.set("version", versionString);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
