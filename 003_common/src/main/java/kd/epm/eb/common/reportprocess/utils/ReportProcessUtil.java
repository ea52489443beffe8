package kd.epm.eb.common.reportprocess.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * Helpers on the report progress rows (t_eb_reportprocess).
 */
public class ReportProcessUtil {

    /**
     * All queries and updates of this class go through the "epm" route.
     */
    private static final DBRoute route = new DBRoute("epm");

    /**
     * Whether the progress row exists and, when an approval bill is given (not 0), belongs to it.
     */
    public static boolean checkReportProcessStatus(Long reportProcessId, Long approveBillId) {
        // A null or 0 id gives false without a query.
        if (reportProcessId == null || reportProcessId == 0L) {
            return false;
        }
        try (DataSet ds = DB.queryDataSet("checkReportProcessStatus", route,
                "select fapprovebill from t_eb_reportprocess where fid = ?", new Object[] {reportProcessId})) {
            if (!ds.hasNext()) {
                return false;
            }
            Row row = ds.next();
            // A null or 0 bill means any bill is accepted, so only the row's existence counts.
            if (approveBillId == null || approveBillId == 0L) {
                return true;
            }
            // Both sides are boxed Longs, so they are compared with equals, not ==.
            return approveBillId.equals(row.getLong("fapprovebill"));
        }
    }

    /**
     * The template, model and dimension members of a progress row: "template", "model" and the
     * numbers of the entity, budget period, version and data type dimensions to member ids.
     */
    public static Map<String, Long> getDimensionIdByReportProcess(Long reportProcessId) {
        // The map stays empty when the row is missing, so callers must check for the keys before
        // unboxing.
        Map<String, Long> result = new HashMap<>(8);
        try (DataSet ds = DB.queryDataSet("getDimensionIdByReportProcess", route,
                "select fmodel, ftemplate, fentity, fperiod, fversion, fdatatype from t_eb_reportprocess where fid = ?",
                new Object[] {reportProcessId})) {
            if (ds.hasNext()) {
                Row row = ds.next();
                result.put("model", row.getLong("fmodel"));
                result.put("template", row.getLong("ftemplate"));
                result.put(SysDimensionEnum.Entity.getNumber(), row.getLong("fentity"));
                result.put(SysDimensionEnum.BudgetPeriod.getNumber(), row.getLong("fperiod"));
                result.put(SysDimensionEnum.Version.getNumber(), row.getLong("fversion"));
                result.put(SysDimensionEnum.DataType.getNumber(), row.getLong("fdatatype"));
            }
        }
        return result;
    }

    /**
     * The progress row of the template for the organization (by number, in the view), period,
     * version and data type; 0 when there is none.
     */
    public static Long getReportProcessId(Long modelId, Long templateId, String entityNumber, Long periodId,
                                          Long versionId, Long dataTypeId, Long entityViewId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member entity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
        // An organization number not found in the view gives 0 without a query, the same result as
        // a missing row.
        return entity == null ? 0L : queryReportProcessId(modelId, templateId, entity.getId(), periodId, versionId, dataTypeId);
    }

    /**
     * Like getReportProcessId for an organization that is not in the view: the organization is
     * found by number in any view.
     */
    public static Long checkVimReportProcessStatus(Long modelId, Long templateId, String entityNumber, Long periodId,
                                                   Long versionId, Long dataTypeId, Long entityViewId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member entity = modelCacheHelper.getMemberByAnyView(SysDimensionEnum.Entity.getNumber(), entityNumber);
        return entity == null ? 0L : queryReportProcessId(modelId, templateId, entity.getId(), periodId, versionId, dataTypeId);
    }

    private static Long queryReportProcessId(Long modelId, Long templateId, Long entityId, Long periodId,
                                             Long versionId, Long dataTypeId) {
        try (DataSet ds = DB.queryDataSet("getReportProcessId", route,
                "select fid from t_eb_reportprocess where fmodel = ? and ftemplate = ? and fentity = ? and fperiod = ? "
                        + "and fversion = ? and fdatatype = ?",
                new Object[] {modelId, templateId, entityId, periodId, versionId, dataTypeId})) {
            // Only the first row is read when several match. Long.valueOf keeps both branches of
            // the conditional Long.
            return ds.hasNext() ? ds.next().getLong("fid") : Long.valueOf(0L);
        }
    }

    /**
     * Takes the approval bill off the progress rows.
     */
    public static void deleteApproveBill(Set<Long> reportProcessIds) {
        if (reportProcessIds == null || reportProcessIds.isEmpty()) {
            return;
        }
        // One slot more than the ids: the first binds the value written, the ids follow in
        // iteration order. Three ids give [0, id1, id2, id3].
        Object[] params = new Object[reportProcessIds.size() + 1];
        // The bill id written on every row is 0.
        params[0] = 0L;
        int i = 1;
        for (Long id : reportProcessIds) {
            params[i++] = id;
        }
        // The number of placeholders is asked for with the same size as the id set, so it matches
        // params after the first slot.
        DB.execute(route, "update t_eb_reportprocess set fapprovebill = ? where fid in ("
                + SqlBatchUtils.getBatchParamsSql(reportProcessIds.size()) + ")", params);
    }

    /**
     * Moves to checked each template organization still to check whose template is the row's and
     * whose organization range (from entityRangeCache, by organization, range and hash) holds the
     * row's organization. True when nothing is left to check.
     */
    public static boolean checkTemplateEntityDto(Long templateId, Long entityId, Set<TemplateEntityDto> toCheck,
                                                 Set<TemplateEntityDto> checked, Map<String, Set<Long>> entityRangeCache) {
        // Items leave toCheck while it is iterated, so removal has to go through the iterator.
        // Removing through the set in a for-each loop would throw ConcurrentModificationException.
        Iterator<TemplateEntityDto> iterator = toCheck.iterator();
        while (iterator.hasNext()) {
            TemplateEntityDto dto = iterator.next();
            if (!templateId.equals(dto.getTemplateId())) {
                continue;
            }
            // The key is organization, range and hash joined by "_": organization 101, range 3 and
            // hash 42 give "101_3_42". It must be built the same way where the cache is filled,
            // and a dto must keep its hash in between.
            Set<Long> range = entityRangeCache.get(dto.getEntityId() + "_" + dto.getEntityRange() + "_" + dto.hashCode());
            // The dto's own organization matches even when no range is cached for it.
            if (entityId.equals(dto.getEntityId()) || (range != null && range.contains(entityId))) {
                checked.add(dto);
                iterator.remove();
            }
        }
        // Also true when toCheck was already empty on entry.
        return toCheck.isEmpty();
    }
}
