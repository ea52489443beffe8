/*
 * Reads, creates, deletes and updates budget report process records in t_eb_reportprocess on the
 * epm database route, plus a lookup of budget apply bills. Most readers build a parameterized
 * SqlBuilder and turn each row into a ReportProcess through
 * ReportProcess.createProcessFromDataSetRow; an ObjectCache and a reused StringBuilder are shared
 * across the rows of one query. The request-based read groups requests by model and runs one wide
 * IN query per model. It then drops rows whose period#dataType#version key or template-to-entity
 * pair was not asked for. Writes split their ids or parameter rows into fixed-size partitions and
 * run one statement or batch per partition. Status updates are skipped for central approve bills,
 * and the list form clears the eb_reportprocess entity cache afterwards.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitDim;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.IReportProcessService;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public class ReportProcessServiceImpl implements IReportProcessService {
    /**
     * Shared logger; used only by getReportProcessList(model, period, dataType, version, entities,
     * templates) and getReportProcessListWithOtherMsg to log the built SQL and result sizes.
     */
    private static final Log log = LogFactory.getLog(ReportProcessServiceImpl.class);

    /**
     * The single instance handed out by getInstance; the class holds no mutable fields, so every
     * caller shares this one object.
     */
    private static final ReportProcessServiceImpl INSTANCE = new ReportProcessServiceImpl();

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private ReportProcessServiceImpl() {
    }

    public static ReportProcessServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the one process for an exact model/template/entity/period/dataType/version
     * combination and returns the first matching row, or null when the query yields no data set or
     * no row.
     */
    @Override
    public ReportProcess getReportProcess(Long modelId, Long templateId, Long entityId,
                                          Long periodId, Long dataTypeId, Long versionId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater," +
                " fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from" +
                " t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? and ftemplate = ? and fentity = ? ";
        // The values are passed in placeholder order (model, period, dataType, version, template,
        // entity), which differs from the method's parameter order; a reorder here would bind ids
        // to the wrong columns.
        sqlBuilder.append(sql, modelId, periodId, dataTypeId, versionId, templateId, entityId);

        StringBuilder stringBuilder = new StringBuilder(100);
        try (DataSet ds = DB.queryDataSet("querySingleReportProcess", DBRoute.of("epm"), sqlBuilder)) {
            if (ds == null)
                return null;
            if (ds.hasNext()) {
                Row next = ds.next();
                // Cleared before every build because createProcessFromDataSetRow writes into this
                // shared buffer.
                stringBuilder.setLength(0);
                return ReportProcess.createProcessFromDataSetRow(next, new ObjectCache(), stringBuilder);
            }
            return null;
        }
    }


	 /**
	  * Loads processes by primary id through the ORM query service rather than raw SQL, so rows
	  * come back as DynamicObjects and are converted with createProcessFromDynamicObjectV2; the
	  * list is presized to the number of ids asked for, and only ids that exist produce entries.
	  */
	 public List<ReportProcess> getReportProcess(Collection<Long> reportProcessIds) {
        List<ReportProcess> reportProcessList = Lists.newArrayListWithExpectedSize(reportProcessIds.size());
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_reportprocess",
                "id,template, entity, version,datatype, period, status, model," +
                        "submitdate, submituser,submitentity,creater, createdate,modifier,modifydate,approvebill",
                new QFBuilder("id", "in", reportProcessIds).toArrays());

        StringBuilder stringBuilder = new StringBuilder(100);
        for (DynamicObject doj : dojs) {
            stringBuilder.setLength(0);
            reportProcessList.add(ReportProcess.createProcessFromDynamicObjectV2(doj, stringBuilder));
        }
        return reportProcessList;
    }


    /**
     * 获取预算申请单
     */
    public DynamicObjectCollection getApplyBill(Collection<Long> ids) {
        // Returns only id, org, year, version and datatype of each apply bill whose id is in the
        // given collection.
        return QueryServiceHelper.query("eb_bgapplybill", "id,org,year,version,datatype", new QFBuilder("id", "in", ids).toArrays());
    }


    /**
     * Returns every process of the model; readReportProcess consumes and closes the data set
     * opened by queryProcessByModel.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId) {
        List<ReportProcess> result = new ArrayList<>(16);
        readReportProcess(queryProcessByModel(modelId), result);
        return result;
    }

    /**
     * Only Boolean.TRUE narrows the result to edited processes; null and FALSE both return every
     * process of the model.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Boolean excludeNotEditedBoolean) {
        List<ReportProcess> result = new ArrayList<>(16);
        readReportProcess(queryProcessByModel(modelId, excludeNotEditedBoolean), result);
        return result;
    }

    /**
     * Fixed model/period/dataType/version with optional entity and template filters; a null or
     * empty set adds no condition for that column, so an empty entity set means all entities.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long periodId, Long dataTypeId
            , Long versionId, Set<Long> entityIdSet, Set<Long> templateIdSet) {
        List<ReportProcess> result = new LinkedList<>();

        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, " +
                "fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, " +
                "fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                "where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ";
        sqlBuilder.append(sql, modelId, periodId, dataTypeId, versionId);
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            // A single id is bound with '=' and several ids go through appendIn; both give the
            // same rows, one value just avoids an IN list.
            if (entityIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(entityIdSet);
                sqlBuilder.append(" and fentity = ?", temp.get(0));
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
            }
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            if (templateIdSet.size() == 1) {
                List<Long> temp = new ArrayList<>(templateIdSet);
                sqlBuilder.append(" and ftemplate = ?", temp.get(0));
            } else {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
            }
        }
        ObjectCache objectCache = new ObjectCache();
        StringBuilder stringBuilder = new StringBuilder(100);

        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            // Logs the full SQL and whether the data set has any row before iteration begins.
            log.info("getReportProcessListWithOtherMsg sqlBuilder:" +sqlBuilder+","+dataSet.hasNext());
            for (Row row : dataSet) {
                stringBuilder.setLength(0);
                result.add(ReportProcess.createProcessFromDataSetRow(row, objectCache, stringBuilder));
            }
        }
        return result;
    }


    /**
     * Splits the ids into chunks of 100000 and runs one IN query per chunk, appending every
     * chunk's rows to the same result; an empty set yields no chunk and an empty list.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Set<Long> reportProcessIdSet) {
        List<List<Long>> partitionReportProcessIdListList = ListUtils.partition(new ArrayList<>(reportProcessIdSet),
                100000);
        List<ReportProcess> result = new ArrayList<>(reportProcessIdSet.size());
        for (List<Long> reportProcessIdLongList : partitionReportProcessIdListList) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, " +
                    "fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser," +
                    " fapprovebill from t_eb_reportprocess where ");
            // The base SQL ends in 'where', so the IN clause must be the first and only condition.
            sqlBuilder.appendIn(" fid", reportProcessIdLongList.toArray());
            queryReportProcess(sqlBuilder, result);
        }
        return result;
    }

    /**
     * Runs the built query and hands the open data set to readReportProcess, which closes it.
     */
    private void queryReportProcess(SqlBuilder sqlBuilder, List<ReportProcess> result) {
        readReportProcess(DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder), result);
    }

    /** Adds a process for each row of the data set, then closes it. */
    private static void readReportProcess(DataSet dataSet, List<ReportProcess> result) {
        try (DataSet ds = dataSet) {
            ObjectCache objectCache = new ObjectCache();
            StringBuilder stringBuilder = new StringBuilder(100);
            while (ds.hasNext()) {
                Row next = ds.next();
                stringBuilder.setLength(0);
                result.add(ReportProcess.createProcessFromDataSetRow(next, objectCache, stringBuilder));
            }
        }
    }

    /**
     * Expands the two id sets into every template/entity pair, so 2 entities and 3 templates
     * become 6 TemplateEntityDto entries, wraps them with the scope values in a
     * BaseRptProcessRequest and reads through the request-list overload; an empty set on either
     * side gives no pairs.
     */
    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityViewId, Set<Long> entityIdSet
            , Set<Long> templateIdSet, Long periodId, Long dataTypeId, Long versionId) {
        List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId);
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, entityViewId, periodId,
                dataTypeId, versionId, templateEntityDtoList);
        return getReportProcessList(baseRptProcessRequest.toList());
    }

    /**
     * Same pair expansion and lookup as the overload above, then filters by status string.
     */
    @Override
    public List<ReportProcess> getReportProcessListWithStatus(Long modelId, Long entityViewId, Set<Long> entityIdSet,
                                                              Set<Long> templateIdSet, Long periodId, Long dataTypeId,
                                                              Long versionId, Set<String> status) {

        List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
        for (Long entityId : entityIdSet) {
            for (Long templateId : templateIdSet) {
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId);
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, entityViewId, periodId,
                dataTypeId, versionId, templateEntityDtoList);

        List<ReportProcess> reportProcessList = getReportProcessList(baseRptProcessRequest.toList());
        if (CollectionUtils.isNotEmpty(reportProcessList)){
            Iterator<ReportProcess> iterator = reportProcessList.iterator();
            while(iterator.hasNext()){
                ReportProcess next = iterator.next();
                // A null or empty status set keeps every process; otherwise a process stays only
                // when its status is in the set, and the rest are removed from the returned list
                // in place.
                if(CollectionUtils.isNotEmpty(status)&&!status.contains(next.getStatus())){
                    iterator.remove();
                }
            }
            return reportProcessList;
        }else {
            return reportProcessList;
        }
    }

    /**
     * 获取数据填报信息数据量大注意性能 和其他数据一起返回
     */
    @Override
    public List<ReportProcess> getReportProcessListWithOtherMsg(List<BaseRptProcessRequest> queryRptProcessRequests) {
        // Returns a new empty list for null or empty input; otherwise reads the processes through
        // the request-list overload and then lets ReportProcess.addOtherMessage fill extra data
        // into those same objects.
        List<ReportProcess> result = new ArrayList<ReportProcess>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequests)) {
            return result;
        }
        result = this.getReportProcessList(queryRptProcessRequests);
        log.info("getReportProcessListWithOtherMsg submit task:"+result.size());
        ReportProcess.addOtherMessage(result);
        return result;
    }

    /**
     * Reads through the ORM with a caller-supplied filter; the dotted field paths pull related
     * template, entity, user and approve bill columns into each DynamicObject, which the
     * two-argument createProcessFromDataSetRow then converts.
     */
    public List<ReportProcess> getReportProcessDynamicList(QFilter qFilter) {
        List<ReportProcess> result = new LinkedList<>();
        String selectFields = "id, template.id, template.number, template.isReadOnly,template.name, entity.id, entity.number, entity.name, version.id," +
                " datatype.id, period.id, status, model.id, submitdate, submituser.id, submituser.name, submitentity.id," +
                " submitentity.name, creater.id, createdate, modifier.id, modifydate, approvebill.id, approvebill.billno";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_reportprocess", selectFields, new QFilter[]{qFilter});
        StringBuilder stringBuilder = new StringBuilder(100);
        dynamicObjectCollection.forEach(e -> {
            stringBuilder.setLength(0);
            result.add(ReportProcess.createProcessFromDataSetRow(e, stringBuilder));
        });
        return result;
    }

    /**
     * Resolves many requests with one query per model instead of one per request, returning the
     * matched processes of each model group in turn; the model groups come from a HashMap, so
     * their order in the result is not the request order.
     */
    @Override
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> queryRptProcessRequests) {
        if (CollectionUtils.isEmpty(queryRptProcessRequests)) {
            return Collections.emptyList();
        }
        List<ReportProcess> result = new ArrayList<ReportProcess>(128);
        Map<Long, List<BaseRptProcessRequest>> queryRptProcessRequestsMap = new HashMap<>(16);
        // 按照modelId 分组
        for (BaseRptProcessRequest queryRptProcessRequest : queryRptProcessRequests) {
            List<BaseRptProcessRequest> baseRptProcessRequests = queryRptProcessRequestsMap.computeIfAbsent(queryRptProcessRequest.getModelId(),
                    (t) -> new LinkedList<>());
            baseRptProcessRequests.add(queryRptProcessRequest);
        }

        // For each model the ids of all its requests are unioned, so the IN query fetches a
        // superset. With request A (period P1, template T1 to entity E1) and B (period P2,
        // template T2 to entity E2), the rows for P1 with T2 and E2 are also returned and must be
        // filtered out by queryReportProcess.
        for (Map.Entry<Long, List<BaseRptProcessRequest>> entry : queryRptProcessRequestsMap.entrySet()) {
            Long modelId = entry.getKey();
            Set<Long> periodIds = new HashSet<>(16);
            Set<Long> dataTypeIds = new HashSet<>(16);
            Set<Long> versionIds = new HashSet<>(16);
            Set<Long> entityIdSet = new LinkedHashSet<>();
            Set<Long> templateIdSet = new LinkedHashSet<>();
            Map<String, Map<Long,Set<Long>>> pdvStrTemplateEntityMap = new HashMap<>(16);
            for (BaseRptProcessRequest queryRptProcessRequest : entry.getValue()) {
                periodIds.add(queryRptProcessRequest.getPeriodId());
                dataTypeIds.add(queryRptProcessRequest.getDataTypeId());
                versionIds.add(queryRptProcessRequest.getVersionId());
                entityIdSet.addAll(queryRptProcessRequest.getEntityIdSet());
                templateIdSet.addAll(queryRptProcessRequest.getTemplateIdSet());
                // Requests sharing the same period/dataType/version key merge their
                // template-to-entity maps, which is what queryReportProcess uses to reject the
                // extra rows of the wide query.
                Map<Long,Set<Long>> templateEntityMap = pdvStrTemplateEntityMap.computeIfAbsent(queryRptProcessRequest.getPdvStr(),
                        t->new HashMap<>(16));
                kd.epm.eb.common.utils.CollectionUtils.merge(templateEntityMap,queryRptProcessRequest.getTemplateEntityMap());

            }

            // 按照范围批量查询
            Map<ReportProcess, Integer> map = queryReportProcess(modelId, periodIds,
                    dataTypeIds, versionIds, entityIdSet, templateIdSet,pdvStrTemplateEntityMap);
            if (MapUtils.isNotEmpty(map)) {
                result.addAll(map.keySet());
            }
        }
        return result;
    }

    /**
     * Runs one query bounded by the model plus IN lists of the given ids, where a null or empty
     * set leaves that column unbounded, and keeps only rows whose exact combination is listed in
     * pdvStrTemplateEntityMap. The LinkedHashMap keeps row order, and a row equal by
     * ReportProcess.equals to one already kept only replaces its value, never adding a second key;
     * the Integer value is always 0.
     */
    @Override
    public Map<ReportProcess, Integer> queryReportProcess(Long modelId, Set<Long> periodIds,
                                                          Set<Long> dataTypeIds, Set<Long> versionIds,
                                                          Set<Long> entityIdSet,
                                                          Set<Long> templateIdSet,
                                                          Map<String, Map<Long, Set<Long>>> pdvStrTemplateEntityMap) {
        Map<ReportProcess, Integer> result = new LinkedHashMap<>(1000);
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, " +
                "fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill" +
                " from t_eb_reportprocess where fmodel = ? ";
        sqlBuilder.append(sql, modelId);

        if (CollectionUtils.isNotEmpty(periodIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fperiod ", periodIds.toArray());
        }
        if (CollectionUtils.isNotEmpty(dataTypeIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fdatatype ", dataTypeIds.toArray());
        }
        if (CollectionUtils.isNotEmpty(versionIds)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fversion ", versionIds.toArray());
        }
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
        }
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" ftemplate ", templateIdSet.toArray());
        }

        ObjectCache objectCache = new ObjectCache();
        StringBuilder stringBuilder = new StringBuilder(100);

        try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sqlBuilder)) {
            for (Row row : dataSet) {
                Long entityId = objectCache.valueOf(row.getLong("fentity"));
                Long versionId = objectCache.valueOf(row.getLong("fversion"));
                Long dataTypeId = objectCache.valueOf(row.getLong("fdatatype"));
                Long periodId = objectCache.valueOf(row.getLong("fperiod"));
                Long templateId = objectCache.valueOf(row.getLong("ftemplate"));
                // The key is built as period#dataType#version from the row, so a row is kept only
                // if the caller's map uses keys in exactly this format.
                String pdvStr = periodId + "#" + dataTypeId + "#" + versionId;
                Map<Long, Set<Long>> templateEntityMap = pdvStrTemplateEntityMap.get(pdvStr);
                // 前置校验 pdv
                if (MapUtils.isEmpty(templateEntityMap)) {
                    continue;
                }
                // 前置校验 templateId ->entityId 关系
                Set<Long> entityIds = templateEntityMap.get(templateId);
                // Rows are also skipped when the requested template has no entity set or the set
                // lacks this row's entity, which removes the cross-product rows of the IN query.
                if (CollectionUtils.isEmpty(entityIds) || !entityIds.contains(entityId)) {
                    continue;
                }

                stringBuilder.setLength(0);
                ReportProcess reportProcess = ReportProcess.createProcessFromDataSetRow(row, objectCache,
                        stringBuilder);
                result.put(reportProcess, 0);
            }
        }
        return result;
    }

    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Long entityId) {
        List<ReportProcess> result = new ArrayList<>(16);
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, " +
                "fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate," +
                "fsubmitentity, fsubmitdate, fsubmituser, fapprovebill from t_eb_reportprocess " +
                "where fmodel = ? and fentity = ?";
        readReportProcess(DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql,
                new Object[]{modelId, entityId}), result);
        return result;
    }

    @Override
    public List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet) {
        // A null model id as judged by IDUtils.isNull, or a null or empty entity set, returns an
        // immutable empty list without querying.
        if (IDUtils.isNull(modelId) || entityIdSet == null || entityIdSet.isEmpty()) {
            return Collections.emptyList();
        }
        List<ReportProcess> result = new ArrayList<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel," +
                " fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser," +
                " fapprovebill from t_eb_reportprocess where fmodel = ?", modelId);
        sqlBuilder.append(" and ");
        sqlBuilder.appendIn(" fentity ", entityIdSet.toArray());
        queryReportProcess(sqlBuilder, result);
        return result;
    }


    /**
     * Returns an open data set that the caller must consume and close; readReportProcess does
     * both.
     */
    private DataSet queryProcessByModel(Long modelId) {
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, " +
                "fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill" +
                " from t_eb_reportprocess where fmodel = ?";
        return DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, new Object[]{modelId});
    }

    private DataSet queryProcessByModel(Long modelId, Boolean excludeNotEditedBoolean) {
        String sql = "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater," +
                " fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser," +
                " fapprovebill from t_eb_reportprocess where fmodel = ?";

        // Edited means a status other than '0' and a modifier that is neither 0 nor null; all
        // three conditions must hold for a row to remain.
        if(Boolean.TRUE.equals(excludeNotEditedBoolean)){
            sql+= " and fstatus != '0' and fmodifier != 0 and fmodifier is not null";
        }

        return DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), sql, new Object[]{modelId});
    }


    /**
     * Builds new, unsaved process objects for each template and its entities in the request scope;
     * nothing is written to the database here.
     */
    @Override
    public List<ReportProcess> createReportProcessList(BaseRptProcessRequest saveRptProcessRequest
            , ReportProcessConfig config) {
        Long modelId = saveRptProcessRequest.getModelId();
        Long periodId = saveRptProcessRequest.getPeriodId();
        Long versionId = saveRptProcessRequest.getVersionId();
        Long dataTypeId = saveRptProcessRequest.getDataTypeId();
        Long entityViewId = saveRptProcessRequest.getEntityViewId();
        Set<ReportProcess> reportProcessSet = new HashSet<>();
        Map<Long, Set<Long>> templateEntityMap;
        // A config carrying template-org ids takes precedence over the request's own
        // template-entity map.
        if (config != null && config.getTemplateOrgIds() != null) {
            templateEntityMap = config.getTemplateOrgIds();
        } else {
            templateEntityMap = saveRptProcessRequest.getTemplateEntityMap();
        }
        // The number of ids to generate in bulk is the total size of all entity sets, e.g. T1 to
        // {E1, E2} and T2 to {E1} gives 3.
        int count = 0;
        for (Set<Long> e : templateEntityMap.values()) {
            count += e.size();
        }
        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
        int i = 0;

        IModelCacheHelper modelCacheHelper =  saveRptProcessRequest.getModelCacheHelper();
        List<Member> members = modelCacheHelper.getMembers(entityViewId, SysDimensionEnum.Entity.getNumber());
        StringBuilder stringBuilder = new StringBuilder(100);
        for (Map.Entry<Long, Set<Long>> entry : templateEntityMap.entrySet()) {
            Long templateId = entry.getKey();
            Set<Long> entityIdSet = entry.getValue();
            // Entities are taken from the entity view's members, not from the sets themselves, so
            // an id in a set that is not a member of the view gets no process.
            for(Member entity : members){
                if(!entityIdSet.contains(entity.getId())){
                    continue;
                }
                // Disabled members are dropped unless the request allows disabled entities.
                if(!saveRptProcessRequest.isHasDisableEntity() && entity.isDisable()){
                    continue;
                }
               // 补充离线合并剔除逻辑
                if(entity.getNumber().endsWith("offsetentry")){
                    continue;
                }
                Long id = 0L;
                // Ids are consumed in order from the bulk array, with one-off generation only if
                // the array runs out; skipped members consume none, so some pre-generated ids may
                // stay unused.
                if (i >= ids.length) {
                    id = GlobalIdUtil.genGlobalLongId();
                } else {
                    id = ids[i++];
                }

                stringBuilder.setLength(0);
                ReportProcess reportProcess = new ReportProcess(id, modelId, entityViewId, templateId,
                        entity.getId(), periodId, dataTypeId, versionId, stringBuilder);
                // Equality follows ReportProcess.equals, so a second object equal to one already
                // kept is discarded even though it took an id from the array.
                if (reportProcessSet.contains(reportProcess)) {
                    continue;
                }
                reportProcessSet.add(reportProcess);
            }

        }
        // The list is copied from a HashSet, so its order is unspecified.
        return new ArrayList<>(reportProcessSet);
    }

	@Override
    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> reportProcesses) {
        if (CollectionUtils.isEmpty(reportProcesses)) {
            return Collections.emptyMap();
        }
        // 使用reportProcess 重写的equals & hashCode 组合去重
        Map<ReportProcess, ReportProcess> result = new HashMap<>(reportProcesses.size());
        for (ReportProcess reportProcess : reportProcesses) {
            result.put(reportProcess, reportProcess);
        }
        return result;
    }

    @Override
    public void deleteReportProcess(Set<Long> reportProcessIdSet) {
        List<List<Long>> partition = Lists.partition(new ArrayList<>(reportProcessIdSet), 10000);
        for (List<Long> part : partition) {
            SqlBuilder deleteSql = ReportProcess.getDeleteSql(new HashSet<>(part));
            executeBatchDeleteSql(deleteSql);
        }
    }

    private void executeBatchDeleteSql(SqlBuilder deleteSql) {
        DB.execute(DBRoute.of("epm"), deleteSql);
    }


    @Override
    public void saveReportProcess(List<Object[]> insertParams) {
        String sql = ReportProcess.getInsertSql().toString();
        List<List<Object[]>> partition = Lists.partition(insertParams, 200000);
        for (List<Object[]> objects : partition) {
            executeBatchSql(sql, objects);
        }
    }

    private void executeBatchSql(String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of("epm"), sql, params);
    }

    @Override
    public void updateReportProcess(List<Object[]> updateParams) {
        String sql = ReportProcess.getUpdateSql();
        List<List<Object[]>> partition = Lists.partition(updateParams, 200000);
        for (List<Object[]> objects : partition) {
            executeBatchSql(sql, objects);
        }
    }

    @Override
    public void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {


        // The request supplies ready-built status update statements; with none, nothing runs.
        List<SqlBuilder> updateStatusSql = updateRptProcessStatusRequest.getUpdateStatusSql();
        if (CollectionUtils.isEmpty(updateStatusSql)) {
            return;
        }
        //如果是集团审批则不更新状态
        Long approveBillId = updateRptProcessStatusRequest.getApproveBillId();
        // Statements are not executed at all when the request's approve bill is judged central by
        // ApproveBillHelper.
        boolean isCentralApproveBill = ApproveBillHelper.isCentralApproveBill(approveBillId);
        if (isCentralApproveBill) {
            return;
        }
        for (SqlBuilder sqlBuilder : updateStatusSql) {
            this.executeSql(sqlBuilder);
        }
    }


    @Override
    public void updateReportProcessStatus(List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList) {
        if (CollectionUtils.isEmpty(updateRptProcessStatusRequestList)) {
           return;
        }
        //如果是集团审批则不更新状态
        boolean hasUp = false;
        for (UpdateRptProcessStatusRequest updateRptProcessStatusRequest : updateRptProcessStatusRequestList) {
            Long approveBillId = updateRptProcessStatusRequest.getApproveBillId();
            boolean isCentralApproveBill = ApproveBillHelper.isCentralApproveBill(approveBillId);
            if (isCentralApproveBill) {
                continue;
            }
            List<SqlBuilder> updateStatusSqlList = updateRptProcessStatusRequest.getUpdateStatusSql();
            if (CollectionUtils.isEmpty(updateStatusSqlList)) {
                continue;
            }
            // Set only when at least one request reaches execution, so the cache below is cleared
            // once and only when statements ran.
            hasUp = true;
            for (SqlBuilder sqlBuilder : updateStatusSqlList) {
                this.executeSql(sqlBuilder);
            }
        }
        //修改状态走全局清除修改单据缓存
        if (hasUp) {
            // Clears the eb_reportprocess entity cache after all statements have run, so later ORM
            // reads do not return rows cached before the status change.
            CacheServiceHelper.clearEntityCache("eb_reportprocess");
        }
    }
    /**
     * Runs one prepared statement on the epm route.
     */
    public void executeSql(SqlBuilder sql) {
        DB.execute(DBRoute.of("epm"),sql);
    }

    /**
     * Resolves the ids of the processes covered by a submitted bill's scope: one organization, the
     * bill's templates and its year period, data type and version, read through the pair-expanding
     * overload.
     */
    public Set<Long> queryRefRptProcessByBill(ApproveBillSubMitDim subMitDim) {
        Set<Long> rptProcessIds = new HashSet<Long>(16);
        List<ReportProcess> reportProcessList =
                this.getReportProcessList(subMitDim.getModelId(), subMitDim.getViewId(), Sets.newHashSet(subMitDim.getOrgId()), subMitDim.getTempIds(),
                        subMitDim.getYearPeriodId(), subMitDim.getDataTypeId(), subMitDim.getVersionId());
        reportProcessList.forEach(reportProcess -> {
            rptProcessIds.add(reportProcess.getId());
        });
        return rptProcessIds;
    }
}
