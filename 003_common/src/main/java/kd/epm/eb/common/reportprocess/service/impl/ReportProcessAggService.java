/*
 * Keeps the report progress rows of a model in step with scheme assignments, and answers queries
 * and operation checks over those rows. saveReportProcess takes a lock per model and loads
 * approval bills and read-only templates. For each request, createReportProcessList builds
 * candidate rows in parallel batches of ten templates, and saveReportProcessList splits them into
 * inserts and updates against the rows already stored, using getReportProcess to inherit state
 * from an organisation that has an approval bill. deleteReportProcess works in batches of twenty
 * templates: it counts how often tasks and scheme template-org records still reference each
 * candidate row, drops rows with two or more references or with an approval bill, and deletes the
 * rest. The remaining query methods mostly delegate to IReportProcessService or run direct SQL
 * against t_eb_reportprocess.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.reportprocess.service.IReportProcessService;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * 报表管理进度聚合根
 */
public class ReportProcessAggService {
    private static final Log log = LogFactory.getLog(ReportProcessAggService.class);

    /**
     * Eagerly created single instance, so all callers share one reportProcessService. The
     * constructor is private, so getInstance is the only way to reach it.
     */
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    /**
     * Returns the shared instance built at class initialisation. The method carries the
     * SdkDeprecated annotation.
     */
    @SdkDeprecated
    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    private ReportProcessAggService() {
    }

    /**
     * 进度操作service
     */
    private final IReportProcessService reportProcessService = ReportProcessServiceImpl.getInstance();

    /**
     * 按方案组织插入进度表数据
     *
     * @param: saveRptProcessRequests
     */
    public void saveReportProcess(@NotNull List<BaseRptProcessRequest> saveRptProcessRequests,
                                  Long modelId,
                                  ReportProcessConfig config) {
        // An empty or null list returns before the lock is created, so config is not cleared in
        // that case. Any other call goes through the finally block that clears it.
        if (CollectionUtils.isEmpty(saveRptProcessRequests)) {
            return;
        }

        //并发控制，防止两个方案合并数据出现问题
        try (DLock lock = DLock.create("eb/saveReportProcess/" + modelId)) {
            // Tracks whether tryLock succeeded, so the finally block only unlocks a lock this call
            // holds. The DLock itself is closed by try-with-resources. The lock key contains
            // modelId, so two saves on the same model run one after the other, while saves on
            // different models do not wait for each other.
            boolean isLocked = false;
            try {
                // 等待超时5秒
                isLocked = lock.tryLock(5000);
                // If another save on the same model keeps the lock for more than 5000 ms, a
                // KDBizException with a localized message is thrown. The catch block logs and
                // rethrows it, and the finally block still clears config.
                if (!isLocked) {
                    throw new KDBizException(ResManager.loadKDString("体系内有其他方案正在下达，请稍后再试。",
                            "ReportSchemeAssignPlugin_40", "epm-eb-formplugin", new Object[]{}));
                }

                // The model cache is fetched once here and handed to every request through
                // setModelCacheHelper. createReportProcessList later reads it back from the
                // request to list entity members.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                // Stays empty when config is null. With no bills, hasApproveBill is false in
                // saveReportProcessList and no ancestor inheritance happens.
                Map<String, Map<ReportProcess, Long>> approveBillMap = Collections.emptyMap();
                // Stays empty when config is null or its supplier finds nothing. In both cases the
                // narrower query below runs against the templates of the requests.
                Set<Long> readTemplateIds = Collections.emptySet();
                Long startTime = System.currentTimeMillis();
                // Only a caller-supplied config gets approval bills. The computeIfAbsent call
                // builds one bill map per distinct pdvStr for the whole request list and stores it
                // in config under the key false. The supplier given to getReadTemplateIds loads
                // every read-only template id of the model.
                if (config != null) {
                    // 获取最新单据状态，判断是否录入中；
                    // 对于录入中，获取该单据提交组织；
                    // 对于组织的进度，为【录入中】且非提交组织时，默认和提交组织保持一致。
                    approveBillMap = config.getApproveBillMap().computeIfAbsent(false,
                            f -> getApproveBillMapAll(modelId, "'B', 'C', 'E'",
                                    saveRptProcessRequests));
                    readTemplateIds = config.getReadTemplateIds(() -> {
                        // 加载只读模板ID, 准备为进度设置只读状态
                        Map<Object, DynamicObject> roTemplates = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id",
                                new QFilter[]{new QFilter("model", "=", modelId),
                                        new QFilter("isReadOnly", "=", Boolean.TRUE)
                                });
                        // loadFromCache returns a map keyed by id objects. IDUtils.toLongs turns
                        // its key set into the Long ids that saveReportProcessList compares with
                        // each row's template id.
                        return IDUtils.toLongs(roTemplates.keySet());
                    });
                }
                // Logs only the time spent obtaining the approval bills and read-only templates
                // from config.
                log.info("getApproveTime:{}", System.currentTimeMillis() - startTime);

                // 提取所有模板，用于查询只读模板
                Set<Long> templateIdSet = new HashSet<>(16);
                // Collects the union of template ids across all requests. Requests whose template
                // set is empty or null add nothing.
                for (BaseRptProcessRequest saveRptProcessRequest : saveRptProcessRequests) {
                    Set<Long> templateIds = saveRptProcessRequest.getTemplateIdSet();
                    if (CollectionUtils.isNotEmpty(templateIds)) {
                        templateIdSet.addAll(templateIds);
                    }
                }

                // 未取得只读模板时，按请求中的模板单独查询
                if (readTemplateIds.isEmpty() && !templateIdSet.isEmpty()) {
                    //按modelid和readOnly和templateIdSet查询
                    QFilter qFilter = new QFilter("model", "=", modelId);
                    // Narrows the read-only lookup to this model and to the templates named in the
                    // requests, instead of every read-only template in the model.
                    qFilter.and("isReadOnly", "=", Boolean.TRUE);
                    qFilter.and("id", "in", templateIdSet);

                    Map<Object, DynamicObject> roTemplates = BusinessDataServiceHelper.loadFromCache("eb_templateentity", "id",
                            new QFilter[]{qFilter});
                    // When no template matches, readTemplateIds keeps its empty value, and no row
                    // is marked READONLY.
                    if (roTemplates != null && roTemplates.size() > 0) {
                        readTemplateIds = IDUtils.toLongs(roTemplates.keySet());
                    }
                }

                // 逐个方案(配置项)持久化
                for (BaseRptProcessRequest saveRptProcessRequest : saveRptProcessRequests) {
                    // Must run before createReportProcessList, which reads the cache back from the
                    // request to list entity members.
                    saveRptProcessRequest.setModelCacheHelper(modelCache);
                    Long periodId = saveRptProcessRequest.getPeriodId();
                    Long dataTypeId = saveRptProcessRequest.getDataTypeId();
                    Long versionId = saveRptProcessRequest.getVersionId();
                    // pdvStr is the same key getApproveBillMapAll used. A request therefore sees
                    // only the bills for its own period, data type and version.
                    String pdvStr = saveRptProcessRequest.getPdvStr();

                    // A request with no bills for its pdvStr gets an empty map, which turns off
                    // the ancestor search in saveReportProcessList.
                    Map<ReportProcess, Long> reportProcessLongMap = approveBillMap.get(pdvStr);
                    if (reportProcessLongMap == null) {
                        reportProcessLongMap = Collections.emptyMap();
                    }
                    // Loads the stored progress rows for the model, period, data type and version,
                    // passing null for the last two arguments. These rows are then converted into
                    // a map keyed by their combination, so a candidate can be matched to its
                    // stored row.
                    List<ReportProcess> reportProcessList
                            = reportProcessService.getReportProcessList(modelId, periodId, dataTypeId, versionId, null, null);
                    //被查询出来的历史的报表进度
                    Map<ReportProcess, ReportProcess> reportProcessListFromDbMap =
                            reportProcessService.convertReportProcessListToCombinationMap(reportProcessList);

                    // Requests are handled one after another on this thread. Only the templates
                    // inside a request are spread over the pool, so the lock stays held until
                    // every request has been persisted.
                    createReportProcessList(reportProcessListFromDbMap, saveRptProcessRequest,
                            config, modelCache, reportProcessLongMap, readTemplateIds);
                }
            } catch (Exception ex) {
                log.error("saveReportProcess error:" + ex.getMessage(), ex);
                throw ex;
            } finally {
                // 释放临时缓存
                if (config != null) {
                    // Runs on success and on failure, and before the lock is released, so anything
                    // config built for this call is not carried into the next call.
                    config.clear();
                }
                if (isLocked) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Builds one candidate row for each template and each matching entity of the request's entity
     * view, then persists them in batches of ten templates on the shared pool. It waits for every
     * batch before returning. The first failure from any batch is rethrown as a KDBizException,
     * after all the batches have run.
     */
    private void createReportProcessList(Map<ReportProcess, ReportProcess> reportProcessListFromDbMap,
                                         BaseRptProcessRequest saveRptProcessRequest,
                                         ReportProcessConfig config,
                                         IModelCacheHelper modelCache,
                                         Map<ReportProcess, Long> approveBillMap,
                                         Set<Long> readTemplateIds) {
        Long modelId = saveRptProcessRequest.getModelId();
        Long periodId = saveRptProcessRequest.getPeriodId();
        Long versionId = saveRptProcessRequest.getVersionId();
        Long dataTypeId = saveRptProcessRequest.getDataTypeId();
        Long entityViewId = saveRptProcessRequest.getEntityViewId();
        Map<Long, Set<Long>> templateEntityMap;
        // A config with template org ids overrides the request's own template-entity map.
        // createReportProcessBySchemeAssign fills it with each scheme's enabled, not-deleted
        // organisations, per template.
        if (config != null && config.getTemplateOrgIds() != null) {
            templateEntityMap = config.getTemplateOrgIds();
        } else {
            templateEntityMap = saveRptProcessRequest.getTemplateEntityMap();
        }
        // This is the cache saveReportProcess set on the request. It lists the members of the
        // entity dimension for the request's view, scanned once per template.
        IModelCacheHelper modelCacheHelper = saveRptProcessRequest.getModelCacheHelper();
        List<Member> members =
                modelCacheHelper.getMembers(entityViewId, SysDimensionEnum.Entity.getNumber());
        // 按模板分批并行创建进度
        List<List<Long>> templatePartition = Lists.partition(new ArrayList<>(templateEntityMap.keySet()), 10);
        CountDownLatch countDownLatch = new CountDownLatch(templatePartition.size());
        // Holds only the first exception. compareAndSet(null, e) ignores later failures from other
        // batches.
        AtomicReference<Exception> failure = new AtomicReference<>();
        for (List<Long> templatePart : templatePartition) {
            // The caller's RequestContext is passed with the task. saveReportProcessList reads the
            // current user id from RequestContext on the worker thread.
            EpmThreadPools.CommPools.execute(() -> {
                try {
                    // One set per batch, so all rows of the ten templates reach
                    // saveReportProcessList in a single call. Rows that are equal as ReportProcess
                    // objects are kept once.
                    Set<ReportProcess> reportProcessSet = new HashSet<>(1000);
                    for (Long templateId : templatePart) {
                        Set<Long> entityIdSet = templateEntityMap.get(templateId);
                        int count = entityIdSet.size();
                        // Generates one id per entity assigned to the template. Entities skipped
                        // by the filter below leave some ids unused. If more members match than
                        // the set's size, the branch below generates ids one at a time.
                        long[] ids = GlobalIdUtil.genGlobalLongIds(count);
                        int i = 0;
                        StringBuilder stringBuilder = new StringBuilder(100);
                        for (Member entity : members) {
                            // A member is skipped when it is not assigned to this template, when
                            // it is disabled and the request does not allow disabled entities, or
                            // when its number ends with "offsetentry".
                            if (!entityIdSet.contains(entity.getId())
                                    || (!saveRptProcessRequest.isHasDisableEntity() && entity.isDisable())
                                    || entity.getNumber().endsWith("offsetentry")) {
                                continue;
                            }
                            Long id = 0L;
                            if (i >= ids.length) {
                                id = GlobalIdUtil.genGlobalLongId();
                            } else {
                                id = ids[i++];
                            }
                            // The builder is a scratch buffer reused by every ReportProcess
                            // constructor call. It is reset before each use so earlier content
                            // does not leak into the next row.
                            stringBuilder.setLength(0);
                            ReportProcess reportProcess =
                                    new ReportProcess(id, modelId, entityViewId, templateId, entity.getId(), periodId, dataTypeId, versionId, stringBuilder);
                            // The id given here is provisional. When the combination already
                            // exists in the table, saveReportProcessList replaces it with the
                            // stored id.
                            reportProcessSet.add(reportProcess);
                        }
                    }
                    // Each batch writes its own inserts and updates. A failure in one batch does
                    // not roll back or stop the batches that have already run or are still
                    // running.
                    saveReportProcessList(reportProcessListFromDbMap, reportProcessSet, modelCache,
                            approveBillMap, readTemplateIds);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    failure.compareAndSet(null, e);
                } finally {
                    // Counting down in finally means a batch that throws still releases the
                    // waiting caller.
                    countDownLatch.countDown();
                }
            }, RequestContext.get());
        }
        try {
            // Blocks the calling thread until every batch has counted down. An interruption is
            // logged, and the method moves on to the failure check.
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error(e.getMessage(), e);
        }
        // Rethrows the first batch failure as its cause, with an empty error code and the cause's
        // message.
        if (failure.get() != null) {
            throw new KDBizException(failure.get(), new ErrorCode("", failure.get().getMessage()));
        }
    }

    /**
     * Turns candidate rows into update and insert parameters. A row that already exists is only
     * updated when its own combination has no approval bill. A new row takes its state from an
     * ancestor with a bill, otherwise it becomes READONLY or UNPREPARED.
     */
    private void saveReportProcessList(
            Map<ReportProcess, ReportProcess> reportProcessListFromDbMap, Set<ReportProcess> reportProcessSet,
            IModelCacheHelper modelCache, Map<ReportProcess, Long> approveBillMap, Set<Long> readTemplateIds) {
        if (CollectionUtils.isEmpty(reportProcessSet)) {
            return;
        }
        // Parameter arrays are collected first and written in two bulk calls at the end, so each
        // batch makes at most one update call and one insert call.
        List<Object[]> insertParams = new LinkedList<>();
        List<Object[]> updateParams = new LinkedList<>();
        // When the bill map is empty, no stored row can have a bill, so the costly ancestor search
        // in getReportProcess is skipped for every row.
        boolean hasApproveBill = approveBillMap.size() > 0;
        // Every inserted row of the batch shares this creator and the single timestamp below.
        long creater = RequestContext.get().getCurrUserId();
        Date createDate = TimeServiceHelper.now();
        // Both caches live only for this call, so worker threads never share them. They avoid
        // reloading the parents of an entity, or the members of a bill organisation, for every
        // template that needs them.
        Map<Long, List<Member>> entityParentMemberMap = new HashMap<>(16);
        Map<String, Set<Long>> entityIdAndViewMapCache = new HashMap<>(16);
        for (ReportProcess reportProcess : reportProcessSet) {
            // Looks up the stored row by the candidate's model, template, entity, period, data
            // type and version combination.
            ReportProcess fromDbReportProcess = reportProcessListFromDbMap.get(reportProcess.getReportProcessCombination());
            ReportProcess parentOrgReport = null;
            // 有审批单逻辑，否则不需要查询
            if (hasApproveBill) {
                parentOrgReport = getReportProcess(modelCache, approveBillMap,
                        reportProcessListFromDbMap, reportProcess, reportProcess.getEntityId(),
                        entityParentMemberMap, entityIdAndViewMapCache);
            }
            // 已存在的进度
            if (fromDbReportProcess != null) {
                // The bill is looked up by the stored row's combination. A value here means the
                // row is under an approval bill and is left unchanged.
                Long approveBillId = approveBillMap.get(fromDbReportProcess.getReportProcessCombination());
                // Reuses the stored id, so the update parameters target the existing row and not
                // the provisional id.
                reportProcess.setId(fromDbReportProcess.getId());
                if (IDUtils.isEmptyLong(approveBillId))// 审批单为空，说明单据被删除了，需要处理
                {
                    // An ancestor with a bill wins over the row's own history: status, bill id,
                    // submit date, submit entity and submit user are all copied from it.
                    if (parentOrgReport != null) {
                        reportProcess.setStatus(parentOrgReport.getStatus());
                        reportProcess.setApproveBillId(parentOrgReport.getApproveBillId());
                        reportProcess.setSubmitDate(parentOrgReport.getSubmitDate());
                        reportProcess.setSubmitEntity(parentOrgReport.getSubmitEntity());
                        reportProcess.setSubmitUser(parentOrgReport.getSubmitUser());
                        updateParams.add(reportProcess.getUpdateParams());
                        continue;
                    }

                    // True when the stored row is COMPLETED, has a bill id and a submit entity,
                    // and that submit entity is the row's own entity.
                    boolean isLocalApprove = false;  // 原本单据提交组织和自己同组织
                    if (fromDbReportProcess.getStatus().equals(BgTaskStateEnum.COMPLETED.getNumber())
                            && IDUtils.isNotNull(fromDbReportProcess.getApproveBillId())
                            && IDUtils.isNotNull(fromDbReportProcess.getSubmitEntity())
                            && fromDbReportProcess.getSubmitEntity().equals(fromDbReportProcess.getEntityId())) {
                        isLocalApprove = true;
                    }

                    // 原始状态，不需要处理
                    if (isLocalApprove || BgTaskStateEnum.INCOMPLETE.getNumber().equals(fromDbReportProcess.getStatus())) {
                        // A locally approved row or an INCOMPLETE row is left exactly as stored,
                        // and no update is queued for it.
                        continue;
                    } else if (IDUtils.isNotEmptyLong(fromDbReportProcess.getModifier())) {
                        // A row that someone has modified drops back to TEMPSAVE and keeps its
                        // modifier and modify date. Without the copy, the update parameters would
                        // carry the new object's empty values.
                        reportProcess.setStatus(BgTaskStateEnum.TEMPSAVE.getNumber());
                        //保留修改时间和修改人
                        reportProcess.setModifier(fromDbReportProcess.getModifier());
                        reportProcess.setModifyDate(fromDbReportProcess.getModifyDate());
                    } else {
                        // Any other row without a bill, such as a COMPLETED row submitted from
                        // another organisation whose bill is gone, is reset to UNPREPARED.
                        reportProcess.setStatus(BgTaskStateEnum.UNPREPARED.getNumber());
                    }
                    updateParams.add(reportProcess.getUpdateParams());
                }
                // Stored rows are never inserted, whether or not an update was queued for them.
                continue;
            }
            // Candidates from createReportProcessList already carry ids. This only covers a
            // candidate that reaches here without one.
            if (IDUtils.isEmptyLong(reportProcess.getId())) {
                reportProcess.setId(GlobalIdUtil.genGlobalLongId());
            }
            //有上级且上级存在则继承
            if (parentOrgReport != null) {
                // A new row under an ancestor with a bill starts with that ancestor's status and
                // submit details.
                reportProcess.setStatus(parentOrgReport.getStatus());
                reportProcess.setApproveBillId(parentOrgReport.getApproveBillId());
                reportProcess.setSubmitDate(parentOrgReport.getSubmitDate());
                reportProcess.setSubmitEntity(parentOrgReport.getSubmitEntity());
                reportProcess.setSubmitUser(parentOrgReport.getSubmitUser());
            }

            // Runs after inheritance, so a read-only template always ends as READONLY, even under
            // an ancestor with a bill. Otherwise an inherited status is kept, and only a blank
            // status becomes UNPREPARED.
            if (readTemplateIds.contains(reportProcess.getTemplateId())) {
                reportProcess.setStatus(BgTaskStateEnum.READONLY.getNumber());
            } else if (StringUtils.isEmpty(reportProcess.getStatus())) {
                reportProcess.setStatus(BgTaskStateEnum.UNPREPARED.getNumber());
            }
            
            Object[] params =
                    reportProcess.getInsertParams(creater, createDate);
            insertParams.add(params);
        }
        
        // Updates are written before inserts, and each call is skipped when its list is empty.
        if (CollectionUtils.isNotEmpty(updateParams)) {
            reportProcessService.updateReportProcess(updateParams);
        }
        if (CollectionUtils.isNotEmpty(insertParams)) {
            reportProcessService.saveReportProcess(insertParams);
        }
        
    }

    /**
     * 获取上层存在审批单的进度
     * 
     * @param modelCacheHelper
     * @param approveBillMap
     * @param reportProcessListFromDbMap
     * @param reportProcess
     * @param entityId
     * @param entityParentMemberMap
     * @param entityIdAndViewMapCache
     * @return
     */
    private ReportProcess getReportProcess(IModelCacheHelper modelCacheHelper,
                                           Map<ReportProcess, Long> approveBillMap,
                                           Map<ReportProcess, ReportProcess> reportProcessListFromDbMap,
                                           ReportProcess reportProcess, Long entityId,
                                           Map<Long, List<Member>> entityParentMemberMap,
                                           Map<String, Set<Long>> entityIdAndViewMapCache) {
        // Returns the first stored row found with an approval bill that is related to entityId by
        // hierarchy, or null. It first walks the entity's parents in the order the cache returns
        // them. It then scans every bill with the same template, version, period and data type,
        // and checks whether entityId is inside the RangeEnum.ALL_EXCLUDE member range of the
        // bill's organisation. The second pass also finds bill organisations that the parent list
        // does not contain.
        ReportProcess parentOrgReport = null;
        // 逐级查询各级上级组织是否存在审批单
        Long entityViewId = reportProcess.getEntityViewId();
        // Parents are cached per entity id for the current batch. An entity missing from the view
        // caches an empty list, so it is not looked up again.
        List<Member> parents = entityParentMemberMap.computeIfAbsent(entityId, t -> {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId,
                    entityId);
            if (member != null) {
                return modelCacheHelper.getParents(
                        entityViewId, member, false);
            }
            return new ArrayList<>(16);
        });
        
        if (CollectionUtils.isNotEmpty(parents)) {
            StringBuilder stringBuilder = new StringBuilder(100);
            for (Member parent : parents) {
                Long parentId = parent.getId();
                stringBuilder.setLength(0);
                // Builds a key-only ReportProcess with the parent's id as entity. It matches
                // stored rows by combination and carries no id or status.
                ReportProcess parentProcess = new ReportProcess(reportProcess.getModelId(),
                        reportProcess.getTemplateId(),
                        parentId,
                        reportProcess.getPeriodId(),
                        reportProcess.getDataTypeId(),
                        reportProcess.getVersionId(),
                        stringBuilder);
                // A parent without a stored row for this template and pdv cannot pass on a bill,
                // so the search moves to the next parent.
                parentOrgReport = reportProcessListFromDbMap.get(parentProcess);
                if (parentOrgReport == null) {
                    continue;
                }
                // Bills are keyed by combination, so the stored row's combination finds a bill on
                // the parent for the same template and pdv.
                Long approveBillId = approveBillMap.get(parentOrgReport.getReportProcessCombination());
                if (IDUtils.isNotEmptyLong(approveBillId)) {
                    // 父级存在审批单，则直接继承该进度
                    return parentOrgReport;
                }
            }
        }
        // 判断组织是否在审批单组织的下级范围内
        if (approveBillMap != null && !approveBillMap.isEmpty()) {
            // One scratch builder is shared by every key built in the scan below.
            StringBuilder stringBuilder = new StringBuilder(100);
            for (Map.Entry<ReportProcess, Long> reportProcessLongEntry : approveBillMap.entrySet()) {
                ReportProcess key = reportProcessLongEntry.getKey();
                // Bills for other templates or pdvs are ignored here. Model and entity view are
                // not compared.
                if (key.getTemplateId().equals(reportProcess.getTemplateId()) // 模板一致
                        && key.getVersionId().equals(reportProcess.getVersionId()) // 版本一致
                        && key.getPeriodId().equals(reportProcess.getPeriodId())  // 期间一致
                        && key.getDataTypeId().equals(reportProcess.getDataTypeId()) //数据类型一致
                ) {
                    // Caches the member range per bill organisation and view. Many rows of one
                    // batch can then test membership against the same set with a single cache
                    // call.
                    String cacheKey = key.getEntityViewId() + "_" + key.getEntityId();
                    Set<Long> childMember = entityIdAndViewMapCache.get(cacheKey);
                    if (childMember == null) {
                        // Loads the members in the RangeEnum.ALL_EXCLUDE range of the bill's
                        // organisation, in the bill's own view, which can differ from the row's
                        // view.
                        List<Member> member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
                                key.getEntityViewId(), key.getEntityId(),
                                RangeEnum.ALL_EXCLUDE.getIndex());
                        if (CollectionUtils.isNotEmpty(member)) {
                            childMember = member.stream().map(BaseCache::getId).collect(Collectors.toSet());
                        } else {
                            // An empty result is cached as well, so a bill organisation with no
                            // members in that range is not queried again.
                            childMember = Collections.emptySet();
                        }
                        entityIdAndViewMapCache.put(cacheKey, childMember);
                    }
                    
                    if (CollectionUtils.isNotEmpty(childMember)) {
                        boolean contains =
                                childMember.contains(entityId);
                        if (contains) {
                            stringBuilder.setLength(0);
                            ReportProcess parentProcess =
                                    new ReportProcess(reportProcess.getModelId(),
                                            reportProcess.getTemplateId(),
                                            key.getEntityId(),
                                            reportProcess.getPeriodId(),
                                            reportProcess.getDataTypeId(),
                                            reportProcess.getVersionId(), stringBuilder);
                            // The key uses the bill's organisation and the row's template and pdv,
                            // so the result is the bill organisation's stored row for this
                            // template.
                            parentOrgReport = reportProcessListFromDbMap.get(parentProcess);
                            if (parentOrgReport == null) {
                                // When the bill organisation has no stored row, the scan moves on
                                // to the next bill and does not stop.
                                continue;
                            }
                            Long approveBillId = approveBillMap.get(parentOrgReport.getReportProcessCombination());
                            if (IDUtils.isNotEmptyLong(approveBillId)) {
                                // 父级存在审批单，则直接继承该进度
                                return parentOrgReport;
                            }
                        }
                    }
                }
            }
        }
        // Null makes saveReportProcessList keep the row's own state, or fall back to READONLY or
        // UNPREPARED.
        return null;
    }

    /**
     * 更新进度表状态
     *
     * @param updateRptProcessStatusRequest
     */
    public void updateReportProcessStatus(@NotNull UpdateRptProcessStatusRequest updateRptProcessStatusRequest) {
        // Delegates status changes for one request to the progress service.
        reportProcessService.updateReportProcessStatus(updateRptProcessStatusRequest);
    }

    /**
     * 更新进度表状态
     *
     * @param updateRptProcessStatusRequestList
     */
    public void updateReportProcessStatus(@NotNull List<UpdateRptProcessStatusRequest> updateRptProcessStatusRequestList) {
        // Delegates status changes for a list of requests to the progress service in one call.
        reportProcessService.updateReportProcessStatus(updateRptProcessStatusRequestList);
    }

    /**
     * 删除进度表数据
     *
     * @param deleteRptProcessRequests
     */
    public void deleteReportProcess(@NotNull List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        // 模型、年份、数据类型、版本、组织、模板不被其他任务和方案引用时才删除对应的进度记录。
        // 查询任务
        String traceId = RequestContext.get().getTraceId();
        // The cache is used only by createTargetNumber to expand each template organisation into
        // its member range.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Both reference sources are loaded once for all requests. Task lists and scheme
        // assignments are kept when their year, data type and version string matches any request.
        List<DynamicObject> taskList = getTaskList(modelId, deleteRptProcessRequests);
        Map<Long, Set<String>> allSchemePdvMap = getSchemePdvMap(modelId, deleteRptProcessRequests);
        // Shared across every request and batch. Only the first failure is kept, and it is thrown
        // after all requests have run.
        AtomicReference<Exception> failure = new AtomicReference<>();
        
        for (BaseRptProcessRequest rptProcessRequest : deleteRptProcessRequests) {
            // Each single id is wrapped in a one-element set, because queryReportProcess takes
            // sets.
            Set<Long> periodIds = Sets.newHashSet(rptProcessRequest.getPeriodId());
            Set<Long> dataTypeIds = Sets.newHashSet(rptProcessRequest.getDataTypeId());
            Set<Long> versionIds = Sets.newHashSet(rptProcessRequest.getVersionId());
            Set<Long> entityIdSet = Sets.newHashSet(rptProcessRequest.getEntityIdSet());
            Set<Long> allTemplateIdSet = Sets.newHashSet(rptProcessRequest.getTemplateIdSet());
            
            // Copied per request, so removing this request's scheme below does not hide it from
            // the other requests.
            Map<Long, Set<String>> schemePdvMap = new LinkedHashMap<>(allSchemePdvMap);
            // When a named scheme is cancelled with any type other than UNALLOC, its own
            // assignments are not counted as references. Its rows can then be deleted unless
            // something else still uses them.
            if (IDUtils.isNotEmptyLong(rptProcessRequest.getSchemeId())
                    && BaseRptProcessRequest.CancelType.UNALLOC != rptProcessRequest.getCancelType()) {
                schemePdvMap.remove(rptProcessRequest.getSchemeId());
            }
            log.info("deleteReportProcess modelId:{} entitySize:{} templateSize:{}", modelId, entityIdSet.size(),
                    allTemplateIdSet.size());
            
            // Templates are split into batches of 20, and each batch runs on the shared pool. The
            // await below blocks until every batch has counted down, whether it succeeded or
            // failed. The first exception inside a batch is thrown once every request's batches have
            // run, so the other batches and requests still delete.
            List<List<Long>> partition = Lists.partition(new ArrayList<>(allTemplateIdSet), 20);
            CountDownLatch countDownLatch = new CountDownLatch(partition.size());
            // Incremented at each of the three log calls inside a batch, so the logged number
            // orders log entries across batches and does not identify a batch.
            AtomicInteger batchCount = new AtomicInteger(0);
            for (List<Long> subTemplateIds : partition) {
                EpmThreadPools.CommPools.execute(() -> {
                    try {
                        
                        // The partition view is copied into a HashSet before it is used for the
                        // query and the filters.
                        Set<Long> templateIdSet = Sets.newHashSet(subTemplateIds);
                        log.info("deleteReportProcess trace:{} batch:{} template:{}", traceId,
                                batchCount.incrementAndGet(), templateIdSet);
                        
                        // Restricts the request's template-entity map to this batch's templates,
                        // so each batch only queries its own rows.
                        Map<Long, Set<Long>> templateEntityMap =
                                rptProcessRequest.getTemplateEntityMap(templateIdSet);
                        Map<String, Map<Long, Set<Long>>> pdvStrTemplateEntityMap = ImmutableMap.of(
                                rptProcessRequest.getPdvStr(), templateEntityMap);
                        // Returns the candidate rows with an Integer count. The two reference
                        // filters add to that count, and filterMatchQuoteProcess then compares it
                        // with 2.
                        Map<ReportProcess, Integer> wantToDeleteMap =
                                reportProcessService.queryReportProcess(modelId, periodIds,
                                        dataTypeIds, versionIds, entityIdSet, templateIdSet, pdvStrTemplateEntityMap);
                        
                        log.info("deleteReportProcess trace:{} batch:{} processSize:{}", traceId,
                                batchCount.incrementAndGet(), wantToDeleteMap.size());
                        // Returning from the try block still runs finally, so the latch is counted
                        // down for empty batches too.
                        if (MapUtils.isEmpty(wantToDeleteMap)) {
                            return;
                        }
                        
                        //指定方案且不是取消分配时，引用次数先置为1
                        if (IDUtils.isNotEmptyLong(rptProcessRequest.getSchemeId())
                                && BaseRptProcessRequest.CancelType.UNALLOC != rptProcessRequest.getCancelType()) {
                            // The count of every candidate is reset to 1. One more reference from
                            // a task or another scheme then brings it to 2, which keeps the row.
                            // For example, 1 plus 0 references gives 1 and the row is deleted,
                            // while 1 plus 1 gives 2 and the row is kept.
                            wantToDeleteMap.forEach((k, v) -> {
                                Integer integer = wantToDeleteMap.put(k, 1);
                            });
                        }
                        // Target counts are built only for SCHEME and UNALLOC cancellations. For
                        // other types calcProcessQuote adds the full number of records.
                        Map<ReportProcess, Integer> targetNumber = Collections.emptyMap();
                        if (rptProcessRequest.getCancelType() != null
                                && (rptProcessRequest.getCancelType() == BaseRptProcessRequest.CancelType.SCHEME
                                || rptProcessRequest.getCancelType() == BaseRptProcessRequest.CancelType.UNALLOC)) {
                            targetNumber = createTargetNumber(rptProcessRequest, modelCache, templateIdSet);
                        }
                        
                        // Task references are counted first, then scheme references, both on the
                        // same map. Rows below a count of 2 pass.
                        List<ReportProcess> onlyOneQuoteReportProcessList =
                                filterReportProcessQuote(modelId, entityIdSet, taskList, schemePdvMap, wantToDeleteMap,
                                        templateIdSet, targetNumber);
                        
                        // Rows that have their own approval bill, or whose combination has a bill
                        // in the matching statuses, are dropped before deleting.
                        List<ReportProcess> notApproveBillProcessList =
                                filterApproveBill(onlyOneQuoteReportProcessList, modelId,
                                        rptProcessRequest.getDataTypeId(), rptProcessRequest.getVersionId(),
                                        rptProcessRequest.getPeriodId());
                        if (CollectionUtils.isEmpty(notApproveBillProcessList)) {
                            return;
                        }
                        
                        Set<Long> collect =
                                notApproveBillProcessList.stream().map(ReportProcess::getId).collect(Collectors.toSet());
                        log.info("deleteReportProcess trace:{} batch:{} deleteSize:{}", traceId,
                                batchCount.incrementAndGet(), collect.size());
                        
                        // Deletes by stored row id, so only rows that survived both filters are
                        // removed.
                        reportProcessService.deleteReportProcess(collect);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        failure.compareAndSet(null, e);
                    } finally {
                        countDownLatch.countDown();
                    }
                }, RequestContext.get());
            }
            
            // Each request waits for its own batches before the next request starts. Requests
            // therefore never run at the same time, although the batches of one request do.
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
        }
        // Raised after every request has been attempted, so successful deletions from other
        // batches and requests are not undone.
        if (failure.get() != null) {
            throw new KDBizException(failure.get(), new ErrorCode("", failure.get().getMessage()));
        }
        
    }

    /**
     * 过滤引用
     *
     * @param modelId
     * @param entityIdSet
     * @param taskList
     * @param schemePdvMap
     * @param wantToDeleteMap
     * @param templateIdSet
     * @param targetNumber
     * @return
     */
    private List<ReportProcess> filterReportProcessQuote(Long modelId,
                                                         Set<Long> entityIdSet,
                                                         List<DynamicObject> taskList,
                                                         Map<Long, Set<String>> schemePdvMap,
                                                         Map<ReportProcess, Integer> wantToDeleteMap,
                                                         Set<Long> templateIdSet,
                                                         Map<ReportProcess, Integer> targetNumber) {
        // filterQuoteFromTask returns the same map it was given, with counts added, or a new empty
        // map when the input is empty. filterQuoteFromSchemeAssign then adds its counts to that
        // result.
        Map<ReportProcess, Integer> filterTaskProcessMap =
                filterQuoteFromTask(modelId, taskList, wantToDeleteMap, entityIdSet, templateIdSet);
        Map<ReportProcess, Integer> filterAssignProcessMap =
                filterQuoteFromSchemeAssign(modelId, entityIdSet, schemePdvMap,
                        filterTaskProcessMap, templateIdSet, targetNumber);
        return filterMatchQuoteProcess(filterAssignProcessMap);
    }

    /**
     * Keeps the rows whose count is below 2, meaning no more than one reference in total.
     */
    private List<ReportProcess> filterMatchQuoteProcess(Map<ReportProcess, Integer> map) {
        List<ReportProcess> result = new ArrayList<>(16);
        map.forEach((k, v) -> {
            if (v < 2) {
                result.add(k);
            }
        });
        return result;
    }

    /**
     * 获取上报数据不存在审批单的进度
     *
     * @param wantToDeleteList
     * @param modelId
     * @param versionId
     * @param dateTypeId
     * @return
     */
    public List<ReportProcess> filterApproveBill(List<ReportProcess> wantToDeleteList, Long modelId, Long dateTypeId,
                                                 Long versionId, Long periodId) {
        // Public, so callers can also use it outside the delete path. Rows are dropped when their
        // own approval bill id is set, or when a bill with a matching status exists for their
        // combination.
        List<ReportProcess> result = new ArrayList<>(16);
        // Only bills of one model, period, data type and version are loaded. The status list is
        // passed as literal SQL text.
        Map<ReportProcess, Long> approveBillMap = getApproveBillMap(modelId, "'B','C','E'",
                dateTypeId, versionId, periodId);
        if (approveBillMap.size() == 0) {
            // With no bills at all, the caller's list is returned as it is, and not as a copy.
            return wantToDeleteList;
        }
        for (ReportProcess reportProcess : wantToDeleteList) {
            if (IDUtils.isNotEmptyLong(reportProcess.getApproveBillId())) {
                //如果自身存在审批单，不允许删除，直接跳过
                continue;
            }
            Long approveBillId = approveBillMap.get(reportProcess.getReportProcessCombination());
            if (IDUtils.isNotEmptyLong(approveBillId)) {
                continue;
            }
            result.add(reportProcess);
        }
        return result;
    }

    /**
     * Runs one bill query for each distinct pdvStr. computeIfAbsent skips requests that repeat a
     * pdv already loaded.
     */
    private Map<String, Map<ReportProcess, Long>> getApproveBillMapAll(Long modelId, String billStatusFilter,
                                                                       List<BaseRptProcessRequest> saveRptProcessRequests) {
        Map<String, Map<ReportProcess, Long>> result = new HashMap<>(16);
        for (BaseRptProcessRequest saveRptProcessRequest : saveRptProcessRequests) {
            String key = saveRptProcessRequest.getPdvStr();
            result.computeIfAbsent(key,
                    k -> getApproveBillMap(modelId, billStatusFilter, saveRptProcessRequest.getDataTypeId(),
                            saveRptProcessRequest.getVersionId(), saveRptProcessRequest.getPeriodId()));
        }
        return result;
    }

    /**
     * 获取审批单集合
     *
     * @param modelId
     * @param billStatusFilter
     * @param dateTypeId
     * @param versionId
     * @param periodId
     * @return
     */
    private Map<ReportProcess, Long> getApproveBillMap(Long modelId, String billStatusFilter,
                                                       Long dateTypeId,
                                                       Long versionId, Long periodId) {
        // Joins each bill with its entry rows, so a bill with several templates yields one key per
        // template. The four placeholders take modelId, periodId, versionId and dateTypeId in that
        // order.
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql =
                "select a.fid, a.fdimperiodnew, a.fdimdatatype, a.fdimversionnew, a.feborgid, a.forgviewid,b.ftempid from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fmodelid = ? and a.fdimperiodnew =? and a.fdimversionnew = ? and a.fdimdatatype = ?  ";
        // A non-empty filter replaces the query with one that also limits fbillstatus. The filter
        // string is concatenated into an IN list, and the callers in this file pass fixed
        // literals.
        if (StringUtils.isNotEmpty(billStatusFilter)) {
            sql = "select a.fid, a.fdimperiodnew, a.fdimdatatype, a.fdimversionnew, a.feborgid,a.forgviewid, b.ftempid"
                    + " from t_eb_approvebill a, t_eb_approvebillentry b where a.fid = b.fid and a.fmodelid = ? and a.fdimperiodnew =? "
                    + "and a.fdimversionnew = ? and a.fdimdatatype = ?   and fbillstatus in (" + billStatusFilter + ")";
        }
        sqlBuilder.append(sql, modelId, periodId, versionId, dateTypeId);
        // If two rows produce the same combination, put keeps the bill id of the later row.
        Map<ReportProcess, Long> approveBillMap = new LinkedHashMap<>();
        StringBuilder stringBuilder = new StringBuilder(100);
        try (DataSet dataSet = DB.queryDataSet("getAllApproveBill",
                DBRoute.of("epm"), sqlBuilder)) {
            for (Row next : dataSet) {
                Long approveBillId = next.getLong("fid");
                Long period = next.getLong("fdimperiodnew");
                Long dataTypeId = next.getLong("fdimdatatype");
                Long version = next.getLong("fdimversionnew");
                Long entityId = next.getLong("feborgid");
                Long templateId = next.getLong("ftempid");
                stringBuilder.setLength(0);
                ReportProcess rptCombinationStr = getRptCombinationStr(modelId,
                        templateId, entityId,
                        period, dataTypeId, version, stringBuilder);
                // The entity view of the bill is set on the key after it is built.
                // getReportProcess reads it to load members in the bill's own view.
                rptCombinationStr.setEntityViewId(next.getLong("forgviewid"));
                approveBillMap.put(rptCombinationStr, approveBillId);
            }
        }
        return approveBillMap;
    }

    /**
     * 构建进度组合键
     */
    private ReportProcess getRptCombinationStr(Long modelId, Long templateId,
                                               Long entityId, Long periodId,
                                               Long dataTypeId, Long versionId, StringBuilder stringBuilder) {
        // Builds a key-only ReportProcess from the six ids, with the shared builder as scratch
        // space.
        return ReportProcess.buildReportProcessCombination(modelId, templateId, entityId, periodId, dataTypeId, versionId, stringBuilder);
    }

    /**
     * 过滤方案引用的进度
     *
     * @param modelId
     * @param filterEntityIdSet
     * @param schemePdvMap      方案与年度、数据类型、版本组合Map
     * @param wantToDeleteList  需要过滤的数据
     * @param templateIdSet
     * @param targetNumber      取消分配目标中各进度的引用次数
     * @return
     */
    private Map<ReportProcess, Integer> filterQuoteFromSchemeAssign(Long modelId,
                                                                    Set<Long> filterEntityIdSet,
                                                                    Map<Long, Set<String>> schemePdvMap,
                                                                    Map<ReportProcess, Integer> wantToDeleteList,
                                                                    Set<Long> templateIdSet,
                                                                    Map<ReportProcess, Integer> targetNumber) {

        // Adds to each candidate the number of distinct scheme template-org records that cover it,
        // across every scheme assigned to a matching pdv.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        // An empty input gives a new empty map rather than the input itself.
        if (wantToDeleteList.isEmpty()) {
            return result;
        }

        // With no other scheme assignments, the counts from the task filter pass through
        // unchanged.
        if (MapUtils.isEmpty(schemePdvMap)) {
            return wantToDeleteList;
        }
        // 此处查询需要加上模板过滤
        Set<Long> schemeIdSet = schemePdvMap.keySet();
        // The organisation view comes from the scheme, so each record's range is expanded in its
        // own scheme's view.
        Map<Long, Long> schemeOrgViewMap = getSchemeOrgViewMap(schemeIdSet);
        // Only records for this batch's templates are loaded, which keeps the query in step with
        // the batch.
        DynamicObjectCollection templateOrgListBySchemeIdSet = getTemplateOrgListBySchemeIdSet(schemeIdSet, templateIdSet);
        // key为模板Id+组织Id+年度+数据类型+版本
        Map<ReportProcess, Set<Long>> pdvStrIdMap = new LinkedHashMap<>();
        // 方案组织
        if (CollectionUtils.isEmpty(templateOrgListBySchemeIdSet)) {
            return wantToDeleteList;
        }

        // Records with the RangeEnum.ONLY range are left out of the deleted-entity lookup, so only
        // the other records can have entities excluded.
        List<Object> recordIdList = templateOrgListBySchemeIdSet.stream()
                .filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                .map(x -> x.getLong("id")).collect(Collectors.toList());

        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

        for (DynamicObject dynamicObject : templateOrgListBySchemeIdSet) {
            long id = dynamicObject.getLong("id");
            long scheme = dynamicObject.getLong("scheme.id");
            // The record's scheme id came from the query filter on schemePdvMap's keys, so
            // pdvStrSet below is looked up for a scheme that is in the map.
            Long orgViewId = schemeOrgViewMap.get(scheme);
            Set<String> pdvStrSet = schemePdvMap.get(scheme);
            //关联模板Id， 组织Id
            long templateId = dynamicObject.getLong("template.id");
            long orgId = dynamicObject.getLong("org.id");
            int orgrange = dynamicObject.getInt("orgrange");
            Set<Long> entityRange =
                    MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, orgrange);
            // A live intersection view, so only requested entities that fall inside the record's
            // range are counted.
            Sets.SetView<Long> entityIdSet = Sets.intersection(filterEntityIdSet, entityRange);
            Set<Long> deleteEntity = recordDeleteEntity.get(id);
            StringBuilder stringBuilder = new StringBuilder(100);
            for (String pdvStr : pdvStrSet) {
                for (Long entityId : entityIdSet) {
                    //如果存在删除组织，则不必统计
                    if (deleteEntity != null && deleteEntity.contains(entityId)) {
                        continue;
                    }
                    stringBuilder.setLength(0);
                    ReportProcess reportKey = getRptProcessCombinationStr(modelId, templateId,
                            entityId, pdvStr, stringBuilder);
                    // Record ids are collected in a set per key, so the count is the number of
                    // distinct records. For example, template T assigned in scheme S to
                    // organisation A with its subtree and separately to C, covering entity C,
                    // gives 2 for C's key.
                    Set<Long> templateOrgId = pdvStrIdMap.computeIfAbsent(reportKey, t -> new HashSet<>(16));
                    templateOrgId.add(id);
                }
            }
        }
        // 统计每一个删除的进度被方案分配引用的次数
        return calcProcessQuote(pdvStrIdMap, wantToDeleteList, targetNumber);
    }

    /**
     * 累加进度被引用的次数，引用次数与目标次数一致时只计一次
     *
     * @param pdvStrIdMap
     * @param wantToDeleteList
     * @param targetNumber
     * @return
     */
    private Map<ReportProcess, Integer> calcProcessQuote(Map<ReportProcess, Set<Long>> pdvStrIdMap,
                                                         Map<ReportProcess, Integer> wantToDeleteList,
                                                         Map<ReportProcess, Integer> targetNumber) {
        // Adds each key's record count to the candidate's value in place and returns the same map.
        // No references at all leaves the map unchanged.
        if (MapUtils.isEmpty(pdvStrIdMap)) {
            return wantToDeleteList;
        }
        // Only values of existing keys are replaced, and no key is added or removed while
        // iterating. A candidate with no or empty references keeps its count.
        wantToDeleteList.forEach((k, v) -> {
            Set<Long> processIdSet = pdvStrIdMap.get(k);
            if (CollectionUtils.isEmpty(processIdSet)) {
                return;
            }
            if (MapUtils.isEmpty(targetNumber)) {
                wantToDeleteList.put(k, wantToDeleteList.get(k) + processIdSet.size());
            } else {
                Integer count = targetNumber.get(k);
                // When the references for a row equal the number of times the current request
                // itself covers it, they count as one. For example, a target of 2 and 2 records
                // adds 1. A third record from another scheme gives 3, which no longer matches, so
                // all 3 are added.
                if (count != null && count == processIdSet.size()) {
                    wantToDeleteList.put(k, wantToDeleteList.get(k) + 1);
                } else {
                    wantToDeleteList.put(k, wantToDeleteList.get(k) + processIdSet.size());
                }
            }
        });
        return wantToDeleteList;
    }

    /**
     * 根据请求中的模板组织，统计各进度被当前请求引用的次数
     *
     * @param request
     * @param modelCache
     * @param filterTemplateSet
     * @return
     */
    private Map<ReportProcess, Integer> createTargetNumber(BaseRptProcessRequest request,
                                                           IModelCacheHelper modelCache,
                                                           Set<Long> filterTemplateSet) {
        // Counts how many template-entity entries of the request cover each combination, limited
        // to this batch's templates. calcProcessQuote uses the result as the target count.
        Map<ReportProcess, Integer> result = new HashMap<>(1000);
        // The model id is taken from the cache, not from the request, so the keys are built for
        // the cached model.
        Long modelId = modelCache.getModelobj().getId();
        Long version = request.getVersionId();
        Long datatype = request.getDataTypeId();
        Long period = request.getPeriodId();
        Long entityViewId = request.getEntityViewId();
        Map<String, Set<Long>> entityCacheMap = new HashMap<>(16);
        for (TemplateEntityDto templateEntityDto : request.getTemplateEntityDtoList()) {
            Long templateId = templateEntityDto.getTemplateId();
            if (!filterTemplateSet.contains(templateId)) {
                continue;
            }
            Long entityId = templateEntityDto.getEntityId();
            Integer entityRange = templateEntityDto.getEntityRange();
            // The range value is appended right after the entity id. For example, view 5, entity
            // 12 and range 3 give "5#123".
            String key = entityViewId + "#" + entityId + entityRange;
            Set<Long> entityIdSet = entityCacheMap.get(key);
            // An empty cached set is treated as a miss, so a range that expands to nothing is
            // recomputed for every entry that uses it.
            if (CollectionUtils.isEmpty(entityIdSet)) {
                entityIdSet = MemberHelper.getEntityIdSetByView(modelCache,
                        request.getEntityViewId(), entityId,
                        templateEntityDto.getEntityRange());
                entityCacheMap.put(key, entityIdSet);
            }
            StringBuilder stringBuilder = new StringBuilder(100);
            for (Long entityId2 : entityIdSet) {
                stringBuilder.setLength(0);
                ReportProcess reportProcess = ReportProcess.buildReportProcessCombination(modelId,
                        templateId, entityId2, period, datatype, version, stringBuilder);
                // merge adds 1 per covering entry. An entity reached through two organisation
                // ranges of the same template ends with 2.
                result.merge(reportProcess, 1, Integer::sum);
            }
        }
        return result;
    }

    /**
     * 获取方案与组织视图的Map
     *
     * @param schemeIdSet
     * @return
     */
    private Map<Long, Long> getSchemeOrgViewMap(Set<Long> schemeIdSet) {
        // Maps each scheme id to its organisation view. Schemes not found in eb_rptscheme are
        // absent from the result.
        Map<Long, Long> result = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", schemeIdSet);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_rptscheme", "id, orgview", filter.toArray());
        for (DynamicObject dynamicObject : query) {
            long id = dynamicObject.getLong("id");
            long orgview = dynamicObject.getLong("orgview");
            result.put(id, orgview);
        }
        return result;
    }

    /**
     * 查询方案组织列表
     *
     * @param schemeIdSet
     * @param templateIdSet
     * @return
     */
    private DynamicObjectCollection getTemplateOrgListBySchemeIdSet(Set<Long> schemeIdSet,
                                                                    Set<Long> templateIdSet) {
        // Returns the scheme template-org records for the given schemes, limited to the given
        // templates.
        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        filter.and("template", "in", templateIdSet);
        return QueryServiceHelper.query("eb_templateorg",
                "id, template.id, org.id, scheme.id, orgrange", filter.toArray());
    }

    /**
     * 获取方案与年度、数据类型、版本组合
     *
     * @param deleteRptProcessRequests
     * @return
     */
    private Map<Long, Set<String>> getSchemePdvMap(Long modelId,
                                                   List<BaseRptProcessRequest> deleteRptProcessRequests) {
        // Loads every assignment of the model and keeps those whose year, data type and version
        // string is among the requests' pdvStrs. A scheme assigned to several matching pdvs gets
        // each of them in its set.
        if (CollectionUtils.isEmpty(deleteRptProcessRequests)) {
            return Collections.emptyMap();
        }
        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest deleteRptProcessRequest : deleteRptProcessRequests) {
            pdvStrSet.add(deleteRptProcessRequest.getPdvStr());
        }
        List<DynamicObject> schemeAssignList = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign",
                "id, year, datatype, version, scheme",
                filter.toArray());
        for (DynamicObject dynamicObject : query) {
            String pdvStr = getPdvStr(dynamicObject);
            if (pdvStrSet.contains(pdvStr)) {
                schemeAssignList.add(dynamicObject);
            }
        }
        Map<Long, Set<String>> schemePdvStrMap = new HashMap<>(schemeAssignList.size());
        for (DynamicObject dynamicObject : schemeAssignList) {
            long scheme = dynamicObject.getLong("scheme");
            String pdvStr = getPdvStr(dynamicObject);
            Set<String> set = schemePdvStrMap.computeIfAbsent(scheme, t -> new HashSet<>(16));
            set.add(pdvStr);
        }
        return schemePdvStrMap;
    }

    /**
     * 根据年度、数据类型、版本构造字符串
     *
     * @param dynamicObject
     * @return
     */
    private String getPdvStr(DynamicObject dynamicObject) {
        // Builds the string as year#datatype#version. It is compared with
        // BaseRptProcessRequest.getPdvStr, so both must follow the same order for any match to be
        // found.
        long year = dynamicObject.getLong("year");
        long datatype = dynamicObject.getLong("datatype");
        long version = dynamicObject.getLong("version");
        return year + "#" + datatype + "#" + version;
    }


    /**
     * 过滤任务引用的进度
     *
     * @param modelId
     * @param taskList
     * @param wantToDeleteList
     * @param filterEntityIdSet
     * @param templateIdSet
     * @return
     */
    private Map<ReportProcess, Integer> filterQuoteFromTask(Long modelId, List<DynamicObject> taskList,
                                                            Map<ReportProcess, Integer> wantToDeleteList,
                                                            Set<Long> filterEntityIdSet, Set<Long> templateIdSet) {
        // Adds to each candidate the number of task-process rows that reference it. These come
        // from tasks of the matching task lists whose dispatch records have task status "1" for
        // the requested entities.
        Map<ReportProcess, Integer> result = new HashMap<>(16);
        if (wantToDeleteList.isEmpty()) {
            return result;
        }
        if (CollectionUtils.isEmpty(taskList)) {
            // With no matching task lists, or no tasks under them, the counts pass through
            // unchanged.
            return wantToDeleteList;
        }
        Set<Long> taskListIdSet = new HashSet<>(16);
        Map<Long, String> taskListPdvStrMap = new HashMap<>(16);
        // Each task list id is mapped to its pdv string, so every task and task process below can
        // be keyed by the pdv of its list.
        for (DynamicObject dynamicObject : taskList) {
            long id = dynamicObject.getLong("id");
            taskListIdSet.add(id);
            taskListPdvStrMap.put(id, getPdvStr(dynamicObject));
        }
        DynamicObjectCollection tasks = getTasks(taskListIdSet);
        if (CollectionUtils.isEmpty(tasks)) {
            return wantToDeleteList;
        }
        Set<Long> taskIdSet = new HashSet<>(16);
        Map<Long, String> taskPdvMap = new HashMap<>(16);
        for (DynamicObject task : tasks) {
            long tasklist = task.getLong("tasklist");
            long id = task.getLong("id");
            taskIdSet.add(id);
            taskPdvMap.put(id, taskListPdvStrMap.get(tasklist));
        }
        // Only dispatch records with task status "1" whose distributed organisation is one of the
        // requested entities are read.
        QFilter qFilter = new QFilter("taskid", "in", taskIdSet);
        qFilter.and("taskstatus", "=", "1");
        qFilter.and("distorg", "in", filterEntityIdSet);
        DynamicObjectCollection query = QueryServiceHelper.query(
                "eb_taskdispatchsave", "task, taskid, sourcetype,distorg", qFilter.toArray());
        // 下达范围
        Map<Long, Long> taskTaskListMap = new HashMap<>(16);
        //保存任务id和实际有效的下达组织
        Map<Long, Map<Long, Set<Long>>> taskListTaskMap = new HashMap<>(16);
        Set<Long> toQueryTaskIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            toQueryTaskIds.add(dynamicObject.getLong("taskid"));
            String sourcetype = dynamicObject.getString("sourcetype");
            taskTaskListMap.put(dynamicObject.getLong("taskid"), dynamicObject.getLong("task"));
            // Only TASK_PACKAGE dispatch records are grouped by their task value and task id, with
            // the distributed organisations they name. These groups decide which rows count once
            // per task list below.
            if (TaskDispatchSaveSourceEnum.TASK_PACKAGE.getValue().equals(sourcetype)) {
                Map<Long, Set<Long>> taskOrgMap = taskListTaskMap.computeIfAbsent(dynamicObject.getLong("task"), t -> new HashMap<>(16));
                Set<Long> longs = taskOrgMap.computeIfAbsent(dynamicObject.getLong("taskid"), v -> new HashSet<>(16));
                longs.add(dynamicObject.getLong("distorg"));
            }
        }
        // Without dispatch records there is no task-process row to count.
        if (CollectionUtils.isEmpty(toQueryTaskIds)) {
            return wantToDeleteList;
        }


        Map<Long, Set<String>> taskTimes = new HashMap<>(16);
        Map<ReportProcess, Set<Long>> rptProcessCombinationQuoteMap = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Task processes are limited to the dispatched task ids and to this batch's templates.
        sqlBuilder.append(
                "select fid, ftaskid, forgid, ftemplateid from t_eb_taskprocess where ");
        sqlBuilder.appendIn("ftaskid", toQueryTaskIds.toArray());
        sqlBuilder.appendIn(" and ftemplateid", templateIdSet.toArray());
        Set<String> hasPutTaskIds = new HashSet<>(16);
        StringBuilder stringBuilder = new StringBuilder(100);
        try (DataSet dataSet = DB.queryDataSet("queryTaskProcess",
                DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Long taskProcessId = next.getLong("fid");
                Long ftaskid = next.getLong("ftaskid");
                Long ftemplateid = next.getLong("ftemplateid");
                Long taskListId = taskTaskListMap.get(ftaskid);
                Map<Long, Set<Long>> taskOrgMap = taskListTaskMap.get(taskListId);
                // 该过滤排除任务执行组织中包含子级组织，导致计数重复的问题。
                if (taskOrgMap != null && taskOrgMap.get(ftaskid) != null && taskOrgMap.get(ftaskid).contains(forgid)) {
                    if (!hasPutTaskIds.add(taskListId + "_" + ftemplateid + "_" + forgid)) {
                        continue;
                    }
                }
                stringBuilder.setLength(0);
                ReportProcess reportKey =
                        getRptProcessCombinationStr(modelId, ftemplateid, forgid,
                                taskPdvMap.get(ftaskid), stringBuilder);
                // The key gets a set even when the row is then skipped. An empty set adds nothing
                // in calcProcessQuote.
                Set<Long> taskProcessIdSet =
                        rptProcessCombinationQuoteMap.computeIfAbsent(reportKey, t -> new HashSet<>(16));
                String strTemplateAndOrg = ftemplateid + "#" + forgid;
                // A task counts each template and organisation pair once. For example, two process
                // rows of task X for template T and organisation A add 1, not 2.
                if (taskTimes.containsKey(ftaskid) && taskTimes.get(ftaskid).contains(strTemplateAndOrg)) {
                    continue;
                }
                Set<String> set = taskTimes.computeIfAbsent(ftaskid, v -> new HashSet<>(16));
                set.add(strTemplateAndOrg);
                taskProcessIdSet.add(taskProcessId);
            }
        }
        // Task references have no target counts, so each reference adds the full size of its set.
        return calcProcessQuote(rptProcessCombinationQuoteMap, wantToDeleteList, Collections.emptyMap());
    }

    private ReportProcess getRptProcessCombinationStr(Long modelId, Long templateId,
                                                      Long orgId, String pdvStr, StringBuilder stringBuilder) {
        // Builds the key from the model, template and organisation plus a pdv string, which
        // supplies the period, data type and version.
        return ReportProcess.buildReportProcessCombination(modelId, templateId, orgId, pdvStr, stringBuilder);
    }

    /**
     * 获取指定任务
     *
     * @param taskListIdSet
     * @return
     */
    private DynamicObjectCollection getTasks(Set<Long> taskListIdSet) {
        // An empty id set returns an empty collection without querying eb_task.
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (CollectionUtils.isEmpty(taskListIdSet)) {
            return result;
        }
        QFilter filter = new QFilter("tasklist", "in", taskListIdSet);
        return QueryServiceHelper.query("eb_task", "id, tasklist", filter.toArray());
    }

    /**
     * 获取匹配pdv的任务清单
     *
     * @param modelId
     * @param deleteRptProcessRequests
     * @return
     */
    private List<DynamicObject> getTaskList(Long modelId,
                                            List<BaseRptProcessRequest> deleteRptProcessRequests) {
        // Loads every task list of the model and keeps those whose year, data type and version
        // string matches a request.
        List<DynamicObject> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(deleteRptProcessRequests)) {
            return result;
        }
        Set<String> pdvStrSet = new HashSet<>(16);
        for (BaseRptProcessRequest deleteRptProcessRequest : deleteRptProcessRequests) {
            pdvStrSet.add(deleteRptProcessRequest.getPdvStr());
        }
        QFilter taskListFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection taskListObjs = QueryServiceHelper.query(
                "eb_tasklist", "id, year, datatype, version",
                taskListFilter.toArray());
        for (DynamicObject taskListObj : taskListObjs) {
            String pdvStr = getPdvStr(taskListObj);
            if (pdvStrSet.contains(pdvStr)) {
                result.add(taskListObj);
            }
        }
        return result;
    }

    /**
     * 获取进度列表，查所有
     *
     * @param modelId
     * @return
     */
    public List<ReportProcess> getReportProcessList(Long modelId) {
        // Delegates the unfiltered query for the whole model to the progress service.
        return reportProcessService.getReportProcessList(modelId);
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Long entityId) {
        return reportProcessService.getReportProcessList(modelId, entityId);
    }

    public List<ReportProcess> getReportProcessList(Long modelId, Set<Long> entityIdSet) {
        return reportProcessService.getReportProcessList(modelId, entityIdSet);
    }

    public List<ReportProcess> getReportProcessList(
            @NotNull BaseRptProcessRequest queryRptProcessRequest) {
        // Turns the single request into the list form that the service query takes.
        return reportProcessService.getReportProcessList(queryRptProcessRequest.toList());
    }

    /**
     * 查询进度表数据
     *
     * @param queryRptProcessRequestList
     * @return
     */
    public List<ReportProcess> getReportProcessList(
            @NotNull List<BaseRptProcessRequest> queryRptProcessRequestList) {
        // A null or empty list returns a new empty list without calling the service.
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequestList)) {
            return result;
        }
        return reportProcessService.getReportProcessList(queryRptProcessRequestList);
    }

    /**
     * 查询进度表数据及其他信息
     *
     * @param queryRptProcessRequestList
     * @return
     */
    public List<ReportProcess> getReportProcessListWithOtherMsg(@NotNull List<BaseRptProcessRequest> queryRptProcessRequestList) {
        // A null or empty list returns a new empty list without calling the service.
        List<ReportProcess> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(queryRptProcessRequestList)) {
            return result;
        }
        log.info("getReportProcessListWithOtherMsg start className:" + reportProcessService.getClass().getName() + "," + CollectionUtils.isEmpty(queryRptProcessRequestList));
        return reportProcessService.getReportProcessListWithOtherMsg(queryRptProcessRequestList);
    }

    /**
     * 根据进度的组织、模板、期间、版本、数据类型生成进度Map的key
     *
     * @param reportProcesses
     * @return
     */
    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(
            List<ReportProcess> reportProcesses) {
        // Delegates to the service, so keys are built the same way as in saveReportProcess.
        return reportProcessService.convertReportProcessListToCombinationMap(reportProcesses);
    }


    /**
     * Returns an open DataSet, and the caller must close it. checkRequestHasApproveBill does so
     * with try-with-resources.
     */
    private DataSet queryHasApproveReportProcessList(SqlBuilder sqlBuilder) {
        return DB.queryDataSet("queryHasApproveReportProcessList", DBRoute.of("epm"), sqlBuilder);
    }

    /**
     * 检查请求中是否存在审批中或已完成的进度
     *
     * @param deleteRptProcessRequests
     * @param modelId
     * @return
     */
    public boolean checkRequestHasApproveBill(List<BaseRptProcessRequest> deleteRptProcessRequests, Long modelId) {
        // Runs with quickReturn set to true, so the scan of a request stops at its first match.
        Set<TemplateEntityDto> templateEntityDtosWithApproveBill =
                checkRequestHasApproveBill(deleteRptProcessRequests, modelId, true);
        return templateEntityDtosWithApproveBill != null && templateEntityDtosWithApproveBill.size() > 0;
    }

    /**
     * 获取请求中存在审批中或已完成进度的模板组织
     *
     * @param deleteRptProcessRequests
     * @param modelId
     * @param quickReturn
     * @return
     */
    public Set<TemplateEntityDto> checkRequestHasApproveBill(List<BaseRptProcessRequest> deleteRptProcessRequests,
                                                             Long modelId, boolean quickReturn) {
        // 存储有审批单的引用
        Set<TemplateEntityDto> templateEntityDtosWithApproveBill = new HashSet<>(16);
        // Runs one query per request for stored rows whose status is UNDERWAY or COMPLETED.
        // Without template ids, every template of that pdv is scanned.
        for (BaseRptProcessRequest baseRptProcessRequest : deleteRptProcessRequests) {
            Long periodId;
            Long dataTypeId;
            Long versionId;
            Set<Long> templateIdSet;
            SqlBuilder sqlBuilder = new SqlBuilder();
            periodId = baseRptProcessRequest.getPeriodId();
            dataTypeId = baseRptProcessRequest.getDataTypeId();
            versionId = baseRptProcessRequest.getVersionId();
            templateIdSet = baseRptProcessRequest.getTemplateIdSet();
            sqlBuilder.append("select fapprovebill,ftemplate, fentity from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? "
                    , modelId, periodId, dataTypeId, versionId);
            if (CollectionUtils.isNotEmpty(templateIdSet)) {
                sqlBuilder.append(" and ");
                sqlBuilder.appendIn("ftemplate", templateIdSet.toArray());
            }
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fstatus",
                    new String[]{BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()});
            Map<TemplateEntityDto, Set<Long>> templateDtoEntityMap = baseRptProcessRequest.getTemplateDtoEntityMap();
            Set<TemplateEntityDto> toCheck = new HashSet<>(16);
            Map<String, Set<Long>> entityRangeCache = new HashMap<>(16);
            if (templateDtoEntityMap != null) {
                templateDtoEntityMap.forEach((k, v) -> {
                    toCheck.add(k);
                    // The key joins entity id, range and the entry's hashCode. containsKey keeps
                    // the first entity set stored for a key.
                    String entityCacheKey = k.getEntityId() + "_" + k.getEntityRange() + "_" + k.hashCode();
                    if (!entityRangeCache.containsKey(entityCacheKey)) {
                        entityRangeCache.put(entityCacheKey, v);
                    }
                });
            }
            try (DataSet dataSet = queryHasApproveReportProcessList(sqlBuilder)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    Long templateId = next.getLong("ftemplate");
                    Long entityId = next.getLong("fentity");
                    // The matched entries are added to the result set, and a true return ends the
                    // scan for this request.
                    boolean allChecked =
                            ReportProcessUtil.checkTemplateEntityDto(templateId, entityId, toCheck,
                                    templateEntityDtosWithApproveBill, entityRangeCache);
                    if (allChecked) {
                        break;
                    }
                    // Only the scan of the current request stops, and the next request still runs
                    // its query.
                    if (quickReturn && templateEntityDtosWithApproveBill.size() > 0) {
                        break;
                    }
                }
            }
        }
        return templateEntityDtosWithApproveBill;
    }

    /**
     * Returns null, not an empty collection, when no scheme ids are given, and callers check for
     * null. The templatetype filter accepts either "0" or a single space.
     */
    private DynamicObjectCollection queryTemplateOrgRecord(Set<Long> schemeIdSet) {
        if (CollectionUtils.isEmpty(schemeIdSet)) {
            return null;
        }
        QFilter qFilter = new QFilter("scheme", "in", schemeIdSet);
        qFilter.and(new QFilter("templatetype", "=", "0").or(new QFilter("templatetype", "=", " ")));
        return QueryServiceHelper.query("eb_templateorg",
                "id,scheme.id,template.id,org.id,orgrange", new QFilter[]{qFilter});
    }

    /**
     * 根据方案分配记录，创建方案进度
     *
     * @param modelId
     * @param schemeAssignIdSet
     */
    public void createReportProcessBySchemeAssign(Long modelId, Set<Long> schemeAssignIdSet) {
        // 获取分配记录
        DynamicObjectCollection schemeAssignList = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme, scheme.name, scheme.orgview, year, version, datatype",
                new QFilter[]{
                    new QFilter("id", "in", schemeAssignIdSet)
                });
        // 获取方案对应的组织与模板信息
        Map<Long, Long> schemeViewMap = new HashMap<>(16);
        // Maps each assignment id to its scheme. schemeViewMap keeps the organisation view of each
        // scheme, and assignPdvMap holds period, data type and version in that order.
        Map<Long, Set<Long>> schemeAssignMap = new HashMap<>(16);
        Map<Long, Triple<Long, Long, Long>> assignPdvMap = new HashMap<>(16);
        Map<Long, DynamicObject> schemeDynamicObjectMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : schemeAssignList) {
            long scheme = dynamicObject.getLong("scheme");
            long orgViewId = dynamicObject.getLong("scheme.orgview");
            long assignId = dynamicObject.getLong("id");
            long periodId = dynamicObject.getLong("year");
            long versionId = dynamicObject.getLong("version");
            long dataTypeId = dynamicObject.getLong("datatype");
            assignPdvMap.put(assignId, Triple.of(periodId, dataTypeId, versionId));
            schemeViewMap.put(scheme, orgViewId);
            Set<Long> longs = schemeAssignMap.computeIfAbsent(assignId, t -> new HashSet<>(16));
            longs.add(scheme);
            // When a scheme appears in several assignments, the map keeps the last assignment row.
            // It is only used to read the scheme name for an error message.
            schemeDynamicObjectMap.put(scheme, dynamicObject);
        }
        Map<Long, List<TemplateEntityDto>> schemeTemplateEntityDtoListMap = new HashMap<>(16);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 根据方案，获取所有的组织
        DynamicObjectCollection dynamicObjects = queryTemplateOrgRecord(schemeViewMap.keySet());
        // A null or empty result leaves schemeTemplateEntityDtoListMap empty, so no request is
        // built and nothing is saved.
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            List<Object> recordIdList = dynamicObjects.stream()
                    .filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                    .map(x -> x.getLong("id")).collect(Collectors.toList());

            Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

            for (DynamicObject dynamicObject : dynamicObjects) {
                Long templateid = dynamicObject.getLong("template.id");
                Long orgid = dynamicObject.getLong("org.id");
                Long schemeid = dynamicObject.getLong("scheme.id");
                Integer orgrange = dynamicObject.getInt("orgrange");
                Long viewId = schemeViewMap.get(schemeid);
                // Records missing a template, an organisation or a scheme view are skipped
                // entirely.
                if (IDUtils.isEmptyLong(templateid) || IDUtils.isEmptyLong(orgid) || IDUtils.isEmptyLong(viewId)) {
                    continue;
                }
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, orgid, orgrange);
                // Attaches the entities deleted from this record, so they are left out of the
                // member collection below.
                templateEntityDto.setDeleteEntity(recordDeleteEntity.get(dynamicObject.getLong("id")));
                List<TemplateEntityDto> templateEntityDtoList =
                        schemeTemplateEntityDtoListMap.computeIfAbsent(schemeid, t -> new ArrayList<>(16));
                templateEntityDtoList.add(templateEntityDto);
            }
        }
        Map<Long, Map<Long, Set<Long>>> schemeTemplateOrgIds = new LinkedHashMap<>();
        for (Map.Entry<Long, List<TemplateEntityDto>> entry : schemeTemplateEntityDtoListMap.entrySet()) {
            // 方案组织校验
            Long schemeId = entry.getKey();
            Long viewId = schemeViewMap.get(schemeId);
            List<TemplateEntityDto> schemeEntityList = entry.getValue();
            // The per-template organisation sets built here become config.getTemplateOrgIds for
            // this scheme when its progress is saved.
            Map<Long, Set<Long>> templateOrgIds = schemeTemplateOrgIds.computeIfAbsent(schemeId, s -> new LinkedHashMap<>());
            List<String> msgs = new ArrayList<>(schemeEntityList.size());
            Set<Member> memberSet = new LinkedHashSet<>();
            for (TemplateEntityDto templateEntityDto : schemeEntityList) {
                List<Member> members = MemberHelper.getEntityMemberByView(modelCache, viewId, templateEntityDto.getEntityId(),
                        templateEntityDto.getEntityRange());
                // An empty range adds a message only when the organisation itself exists in the
                // view. The message is only shown if the whole scheme ends up with no members.
                if (members.isEmpty()) {
                    Member member = modelCache.getMember("Entity",
                            viewId, templateEntityDto.getEntityId());
                    RangeEnum range = RangeEnum.getRangeByVal(templateEntityDto.getEntityRange());
                    if (member != null) {
                        msgs.add(ResManager.loadResFormat("\"%1\"组织\"%2\"没有启用的成员",
                                "ReportSchemeAssignPlugin_39",
                                "epm-eb-formplugin", new Object[]{member.getName(), range.getName()}));
                    }
                }
                // 按模板收集启用且未被删除的组织
                Set<Long> children = templateOrgIds.computeIfAbsent(templateEntityDto.getTemplateId(),
                        f -> Sets.newLinkedHashSet());
                // Disabled members, and members listed as deleted for the record, are left out of
                // both memberSet and the template's organisation set.
                for (Member member : members) {
                    if (!member.isDisable()) {
                        Set<Long> deleteEntity = templateEntityDto.getDeleteEntity();
                        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(deleteEntity)) {
                            if (!deleteEntity.contains(member.getId())) {
                                memberSet.add(member);
                                children.add(member.getId());
                            }
                        } else {
                            memberSet.add(member);
                            children.add(member.getId());
                        }


                    }
                }
            }
            // Throws before any progress is saved, so one scheme without enabled members stops the
            // assignment of every scheme in this call.
            if (CollectionUtils.isEmpty(memberSet)) {
                msgs.add(ResManager.loadResFormat("方案%1没有启用的组织成员，不允许下达。",
                        "ReportSchemeAssignPlugin_24", "epm-eb-formplugin",
                        new Object[]{schemeDynamicObjectMap.get(schemeId).getString("scheme.name")}));
                throw new KDBizException(StringUtils.join(msgs, ','));
            }
        }
        Map<Long, List<BaseRptProcessRequest>> schemeRequestMap = new LinkedHashMap<>();
        for (Map.Entry<Long, Triple<Long, Long, Long>> entry : assignPdvMap.entrySet()) {
            Long assignId = entry.getKey();
            Triple<Long, Long, Long> pdv = entry.getValue();
            Set<Long> schemeIdSet = schemeAssignMap.get(assignId);
            // Each assignment id in assignPdvMap was also added to schemeAssignMap, so the set
            // found here is not null.
            for (Long schemeId : schemeIdSet) {
                Long viewId = schemeViewMap.get(schemeId);
                List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityDtoListMap.get(schemeId);
                // Schemes that had no usable template-org record get no request.
                if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                    continue;
                }
                BaseRptProcessRequest saveRptProcessRequest =
                        new BaseRptProcessRequest(modelId, viewId, pdv.getLeft(), pdv.getMiddle(), pdv.getRight(),
                                templateEntityDtoList);
                schemeRequestMap.computeIfAbsent(schemeId, s -> new ArrayList<>(16)).add(saveRptProcessRequest);
            }
        }
        // Progress is saved per scheme with config carrying that scheme's templateOrgIds, so
        // saveReportProcess uses these filtered org sets instead of each request's own map.
        for (Map.Entry<Long, List<BaseRptProcessRequest>> entry : schemeRequestMap.entrySet()) {
            // A fresh config per scheme, so the clear in saveReportProcess only affects that
            // scheme, and another scheme's organisation sets are never used.
            ReportProcessConfig config = new ReportProcessConfig();
            config.setTemplateOrgIds(schemeTemplateOrgIds.get(entry.getKey()));
            saveReportProcess(entry.getValue(), modelId, config);
        }
    }

    /**
     * 构造删除进度请求
     *
     * @param viewId
     * @param modelId
     * @param pdvTripleList
     * @param needUnAllocate
     * @return
     */
    public List<BaseRptProcessRequest> createDeleteRptProcessRequest(Long viewId, Long modelId,
                                                                     List<Triple<Long, Long, Long>> pdvTripleList,
                                                                     List<Triple<Long, Long, Integer>> needUnAllocate) {

        // Returns a new empty list when either input is empty. Otherwise it builds one request per
        // period, data type and version triple, each with its own list of every template, entity
        // and range triple.
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        // Uses the commons-collections CollectionUtils rather than the collections4 one imported
        // above.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(pdvTripleList)
                || org.apache.commons.collections.CollectionUtils.isEmpty(needUnAllocate)) {
            return result;
        }
        List<BaseRptProcessRequest> deleteRptProcessRequests = new ArrayList<>(16);
        for (Triple<Long, Long, Long> pdvTriple : pdvTripleList) {
            Long periodId = pdvTriple.getLeft();
            Long dataTypeId = pdvTriple.getMiddle();
            Long versionId = pdvTriple.getRight();
            List<TemplateEntityDto> templateEntityDtos = new ArrayList<>(16);
            for (Triple<Long, Long, Integer> triple : needUnAllocate) {
                Long templateId = triple.getLeft();
                Long entityId = triple.getMiddle();
                Integer entityRange = triple.getRight();
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, entityId, entityRange);
                templateEntityDtos.add(templateEntityDto);
            }
            BaseRptProcessRequest deleteRptProcessRequest =
                    new BaseRptProcessRequest(modelId, viewId, periodId, dataTypeId,
                            versionId, templateEntityDtos);
            deleteRptProcessRequests.add(deleteRptProcessRequest);
        }
        return deleteRptProcessRequests;
    }

    /**
     * 构造取消分配的删除进度请求
     *
     * @param viewId
     * @param modelId
     * @param pdvTripleList
     * @param needUnAllocate
     * @return
     */
    public List<BaseRptProcessRequest> createDeleteRptProcessRequestV2(Long viewId, Long modelId,
                                                                       List<Triple<Long, Long, Long>> pdvTripleList,
                                                                       List<TemplateEntityDto> needUnAllocate) {
        // Same as the method above, but every request shares the caller's needUnAllocate list and
        // is marked UNALLOC. For UNALLOC, deleteReportProcess neither removes the scheme from the
        // reference count nor resets the counts to 1.
        List<BaseRptProcessRequest> result = new ArrayList<>(16);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(pdvTripleList)
                || org.apache.commons.collections.CollectionUtils.isEmpty(needUnAllocate)) {
            return result;
        }
        List<BaseRptProcessRequest> deleteRptProcessRequests = new ArrayList<>(16);
        for (Triple<Long, Long, Long> pdvTriple : pdvTripleList) {
            Long periodId = pdvTriple.getLeft();
            Long dataTypeId = pdvTriple.getMiddle();
            Long versionId = pdvTriple.getRight();
            BaseRptProcessRequest deleteRptProcessRequest =
                    new BaseRptProcessRequest(modelId, viewId, periodId, dataTypeId, versionId,
                            needUnAllocate);
            // 标记为取消分配
            deleteRptProcessRequest.setCancelType(BaseRptProcessRequest.CancelType.UNALLOC);
            deleteRptProcessRequests.add(deleteRptProcessRequest);
        }
        return deleteRptProcessRequests;
    }

    /**
     * Queries eb_reportprocess by id and returns only the fields named by the caller.
     */
    public DynamicObjectCollection queryReportProcessDynamicList(Collection<Long> ids, String selectFields) {
        return QueryServiceHelper.query("eb_reportprocess",
                selectFields,
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 获取进度表中组织与模板的对应关系
     */
    public Map<Long, Set<Long>> getReportProcessMap(Long modelId, Long periodId,
                                                    Long dataTypeId, Long versionId,
                                                    Set<Long> entityIdSet,
                                                    Set<Long> templateIdSet,
                                                    Set<String> rptFilterStatus) {
        // Maps each entity to the templates for which it has stored rows, in one period, data type
        // and version. It is optionally limited by entity, template and status.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql =
                "select fid, fentity, ftemplate from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ";
        sqlBuilder.append(sql, modelId, periodId, dataTypeId, versionId);
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
            // A single id is written as an equality test, and several ids use an IN list.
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
        // The status filter is optional. Without it, rows of any status are returned.
        if (CollectionUtils.isNotEmpty(rptFilterStatus)) {
            sqlBuilder.append(" and ");
            sqlBuilder.appendIn(" fstatus ", rptFilterStatus.toArray());
        }
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList",
                DBRoute.of("epm"), sqlBuilder)) {
            log.info("getReportProcessListWithOtherMsg sqlBuilder:" + sqlBuilder + "," + dataSet.hasNext());
            for (Row row : dataSet) {
                Set<Long> fentity = result.computeIfAbsent(row.getLong("fentity"), t -> new HashSet<>(16));
                fentity.add(row.getLong("ftemplate"));
            }
        }
        return result;
    }

    public Map<Long, List<ReportProcess>> getReportProcessListMap(Long modelId, Long periodId,
                                                                  Long dataTypeId, Long versionId,
                                                                  Set<Long> entityIdSet, Set<Long> templateIdSet) {
        // Insertion order keeps entities in the order their first row came back from the query.
        Map<Long, List<ReportProcess>> result = new LinkedHashMap<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        String sql =
                "select fid, fentity, fversion, fdatatype, fperiod, ftemplate, fstatus, fmodel, fcreater, fcreatedate,fmodifier,fmodifydate,fsubmitentity, fsubmitdate, fsubmituser, fapprovebill"
                        + " from t_eb_reportprocess where fmodel = ? and fperiod = ? and fdatatype = ? and fversion = ? ";
        sqlBuilder.append(sql, modelId, periodId, dataTypeId, versionId);
        if (CollectionUtils.isNotEmpty(entityIdSet)) {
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
        // One ObjectCache is shared by every row, so createProcessFromDataSetRow can reuse values
        // across rows.
        ObjectCache objectCache = new ObjectCache();
        try (DataSet dataSet = DB.queryDataSet("getReportProcessList",
                DBRoute.of("epm"), sqlBuilder)) {
            log.info("getReportProcessListWithOtherMsg sqlBuilder:" + sqlBuilder + "," + dataSet.hasNext());
            StringBuilder stringBuilder = new StringBuilder(100);
            for (Row row : dataSet) {
                stringBuilder.setLength(0);
                List<ReportProcess> reportProcesses = result.computeIfAbsent(row.getLong("fentity"), t -> new ArrayList<>(16));
                reportProcesses.add(ReportProcess.createProcessFromDataSetRow(row, objectCache, stringBuilder));
            }
        }
        return result;
    }

    /**
     * 判断组织下级的方案进度是否都可以操作
     *
     * @param orgViewId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param modelId
     * @param schemeId
     * @param orgMap
     * @param isSumbit   是否是提交操作，true为提交操作
     * @return 返回false不能操作，true为可以操作
     */
    public boolean checkCurrentSchemeCanOperation(Long orgViewId, Long periodId, Long dataTypeId, Long versionId,
                                                  Long modelId, Long schemeId, Map<Long, Set<Long>> orgMap, boolean isSumbit) {
        // An empty organisation map has nothing to check and allows the operation.
        if (orgMap == null || orgMap.isEmpty()) {
            return true;
        }
        QFilter filter = new QFilter("scheme", "=", schemeId);
        filter.and(new QFilter("templatetype", "=", "0"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templateorg",
                "id,template.id,org.id, orgrange", filter.toArray());

        // 存储组织的模板信息
        Map<Long, Set<TemplateEntityDto>> entityAndTemplateMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // A scheme without template-org records of template type "0" allows the operation.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return true;
        }
        List<Object> recordIdList = dynamicObjects.stream()
                .filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                .map(x -> x.getLong("id")).collect(Collectors.toList());

        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);

        for (DynamicObject dynamicObject : dynamicObjects) {
            Long templateid = dynamicObject.getLong("template.id");
            Long orgid = dynamicObject.getLong("org.id");
            Integer orgrange = dynamicObject.getInt("orgrange");
            if (IDUtils.isEmptyLong(templateid) || IDUtils.isEmptyLong(orgid)) {
                continue;
            }
            // Each record is expanded to its member range in the given view, minus the entities
            // deleted for that record.
            Set<Long> entityRange = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgid, orgrange);
            if (CollectionUtils.isEmpty(entityRange)) {
                continue;
            }

            Set<Long> deleteEntity = recordDeleteEntity.get(dynamicObject.getLong("id"));
            if (CollectionUtils.isNotEmpty(deleteEntity)) {
                entityRange.removeAll(deleteEntity);
            }

            if (CollectionUtils.isEmpty(entityRange)) {
                continue;
            }

            // Each entity collects one entry per template assigned to it, keyed by template and
            // entity.
            for (Long entity : entityRange) {
                Set<TemplateEntityDto> maps = entityAndTemplateMap.computeIfAbsent(entity, k -> new HashSet<>());
                TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateid, entity);
                maps.add(templateEntityDto);
            }
        }
        // 判断组织能否操作
        if (isFindOneCannotOperation(orgViewId, periodId, dataTypeId, versionId, modelId, orgMap, entityAndTemplateMap, isSumbit)) {
            return false;
        }
        return true;
    }

    /**
     * 判断组织下级的任务进度是否都可以操作
     *
     * @param orgViewId
     * @param periodId
     * @param dataTypeId
     * @param versionId
     * @param modelId
     * @param taskListId
     * @param orgMap
     * @param isSumbit   是否是提交操作，true为提交操作
     * @return 返回false不能操作，true为可以操作
     */
    public boolean checkCurrentTaskCanOperation(Long orgViewId, Long periodId, Long dataTypeId, Long versionId,
                                                Long modelId, Long taskListId, Map<Long, Set<Long>> orgMap, boolean isSumbit) {
        // An empty organisation map has nothing to check and allows the operation.
        if (orgMap == null || orgMap.isEmpty()) {
            return true;
        }
        // Task processes are matched by the template's model and by the task list's year, data
        // type, version and id.
        QFilter filter = new QFilter("template.model.id", "=", modelId);
        filter.and(new QFilter("task.tasklist.year.id", "=", periodId));
        filter.and(new QFilter("task.tasklist.datatype.id", "=", dataTypeId));
        filter.and(new QFilter("task.tasklist.version.id", "=", versionId));
        filter.and(new QFilter("task.tasklist.id", "=", taskListId));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "id,org.id,template.id", filter.toArray());
        if (CollectionUtils.isEmpty(query)) {
            return true;
        }
        Map<Long, Set<TemplateEntityDto>> entityAndTemplateMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            Set<TemplateEntityDto> maps = entityAndTemplateMap.computeIfAbsent(dynamicObject.getLong("org.id"), k -> new HashSet<>());
            TemplateEntityDto templateEntityDto =
                    new TemplateEntityDto(dynamicObject.getLong("template.id"), dynamicObject.getLong("org.id"));
            maps.add(templateEntityDto);
        }
        // 判断组织能否操作
        if (isFindOneCannotOperation(orgViewId, periodId, dataTypeId, versionId, modelId, orgMap, entityAndTemplateMap,
                isSumbit)) {
            return false;
        }
        return true;
    }

    /**
     * For each organisation, gathers the template entries of its child organisations and queries
     * their stored rows. It returns true as soon as one row has a status in the set, and the
     * public callers then return false. Organisations whose children have no entries or no stored
     * rows are skipped.
     */
    private boolean isFindOneCannotOperation(Long orgViewId, Long periodId, Long dataTypeId, Long versionId,
                                             Long modelId, Map<Long, Set<Long>> orgMap,
                                             Map<Long, Set<TemplateEntityDto>> entityAndTemplateMap, boolean isSumbit) {
        boolean findOneCannotCommit = false;
        //判断组织能否提交或取回
        for (Map.Entry<Long, Set<Long>> orgEntity : orgMap.entrySet()) {
            //获取组织的下级组织
            Set<Long> value = orgEntity.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
            for (Long childOrg : value) {
                Set<TemplateEntityDto> maps = entityAndTemplateMap.get(childOrg);
                if (CollectionUtils.isEmpty(maps)) {
                    continue;
                }
                templateEntityDtoList.addAll(maps);
            }
            if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                continue;
            }
            BaseRptProcessRequest baseRptProcessRequest =
                    new BaseRptProcessRequest(modelId, orgViewId, periodId, dataTypeId, versionId,
                            templateEntityDtoList);
            // Runs one progress query per organisation in the map that has child entries.
            List<ReportProcess> reportProcessList = getReportProcessList(baseRptProcessRequest.toList());
            if (CollectionUtils.isEmpty(reportProcessList)) {
                continue;
            }
            // For submission, rows in UNPREPARED, TEMPSAVE or INCOMPLETE trigger the result. For
            // the other operation, rows in UNDERWAY or COMPLETED trigger it.
            Set<String> canOperationStatus = isSumbit ? Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(),
                    BgTaskStateEnum.TEMPSAVE.getNumber(), BgTaskStateEnum.INCOMPLETE.getNumber()) :
                    Sets.newHashSet(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber());
            for (ReportProcess reportProcess : reportProcessList) {
                if (canOperationStatus.contains(reportProcess.getStatus())) {
                    findOneCannotCommit = true;
                    break;
                }
            }
            if (findOneCannotCommit) {
                break;
            }
        }
        return findOneCannotCommit;
    }

}
