/*
 * Finds which task assignments and scheme assignments of a budget model refer to given report
 * instances, and answers narrower filtering and yes/no questions about those links.
 * getReportProcessQuote loads the instances and queries eb_taskprocess, eb_schemeassign and
 * eb_templateorg rows that share their period, data type and version. It rebuilds candidate
 * instances from those rows and keeps the ones equal to a loaded instance, grouping the resulting
 * quotes under TASK or REPORT. filterReportProcessByProcessType and
 * checkSchemeOrTaskHasProcessQuote work on templateId_entityId strings instead: they read the
 * instances from eb_reportprocess, build the set of template and org pairs that tasks or schemes
 * cover, and intersect the two. The service is a singleton with no fields besides its logger, so
 * each call keeps its working data in its own locals.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportProcessQuoteService {
    private static final Log log = LogFactory.getLog(ReportProcessQuoteService.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    private ReportProcessQuoteService() {
    }

    /**
     * Returns an empty map when the id set is empty, the model id is empty, or none of the ids
     * loads as a report instance. Otherwise the map may hold a TASK set, a REPORT set, both or
     * neither. For TASK quotes the third and fourth constructor arguments are the task list id and
     * the task-process row id; for REPORT quotes they are the scheme id and the scheme-assignment
     * row id.
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Set<Long> reportProcessIdSet, Long modelId) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new HashMap<>(16);

        if (CollectionUtils.isEmpty(reportProcessIdSet)) {
            return result;
        }

        if (IDUtils.isEmptyLong(modelId)) {
            return result;
        }

        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIdSet);

        if (reportProcessList.isEmpty()) {
            return result;
        }
        // Each dimension is collected into its own set and filtered independently below, so a
        // queried row may combine a period of one instance with a version of another; such rows
        // find no equal key in reportProcessMap and are dropped.
        Set<Long> templateIds = new HashSet<>(reportProcessList.size());
        Set<Long> periodIds = new HashSet<>(reportProcessList.size());
        Set<Long> datatypeIds = new HashSet<>(reportProcessList.size());
        Set<Long> versionIds = new HashSet<>(reportProcessList.size());
        reportProcessList.forEach(e -> {
            templateIds.add(e.getTemplateId());
            periodIds.add(e.getPeriodId());
            datatypeIds.add(e.getDataTypeId());
            versionIds.add(e.getVersionId());
        });

        //构造组合业务单元-报表实例
        Map<ReportProcess, ReportProcess> reportProcessMap = ReportProcessServiceImpl.getInstance()
                .convertReportProcessListToCombinationMap(reportProcessList);

        //任务分配单
        QFilter filter = new QFilter("template.model.id", "=", modelId);
        // The task query is not narrowed by template or org; the key lookup in the loop does that
        // matching.
        filter.and(new QFilter("task.tasklist.year.id", "in", periodIds));
        filter.and(new QFilter("task.tasklist.datatype.id", "in", datatypeIds));
        filter.and(new QFilter("task.tasklist.version.id", "in", versionIds));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess",
                "id, task.id, task.tasklist.year.id, task.tasklist.datatype.id, task.tasklist.version.id, org.id, orgview.id, template.id, task.tasklist.id, modifydate",
                filter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            Set<Long> taskProcessIds = new HashSet<>(16);

            StringBuilder stringBuilder = new StringBuilder(100);
            for (DynamicObject dynamicObject : query) {
                long periodId = dynamicObject.getLong("task.tasklist.year.id");
                long dataTypeId = dynamicObject.getLong("task.tasklist.datatype.id");
                long versionId = dynamicObject.getLong("task.tasklist.version.id");
                long orgId = dynamicObject.getLong("org.id");
                long orgViewId = dynamicObject.getLong("orgview.id");
                long templateId = dynamicObject.getLong("template.id");
                long taskListId = dynamicObject.getLong("task.tasklist.id");
                long taskIdLong = dynamicObject.getLong("task.id");
                long taskProcessId = dynamicObject.getLong("id");

                // The one buffer is reset and passed to every new key, so keys built in earlier
                // iterations receive a cleared buffer.
                stringBuilder.setLength(0);
                ReportProcess reportProcessKey = new ReportProcess(modelId, orgViewId, templateId, orgId, periodId, dataTypeId, versionId, stringBuilder);
                ReportProcess reportProcess = reportProcessMap.get(reportProcessKey);

                // Rows whose combination matches no loaded instance are skipped, and their
                // task-process ids are also left out of the executor check in setMyTask.
                if (reportProcess != null) {
                    taskProcessIds.add(taskProcessId);
                    Set<ReportProcessQuote> sourceSet = result.computeIfAbsent(ProcessTypeEnum.TASK, t -> new HashSet<>(16));
                    ReportProcessQuote reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.TASK, reportProcess.getId(),
                            taskListId, taskProcessId, orgViewId);
                    // The task id is kept apart from the task list id passed above, and the row's
                    // modifydate serves as the assignment time.
                    reportProcessQuote.setReportOrTaskIdLong(taskIdLong);
                    reportProcessQuote.setAssignTime(dynamicObject.getDate("modifydate"));
                    sourceSet.add(reportProcessQuote);
                }
            }
            // Called before the scheme section, so result holds only TASK quotes at this point and
            // only they receive the my-task flag; REPORT quotes added later are not marked by it.
            setMyTask(taskProcessIds, result);
        }

        //常规报表
        QFilter schemeFilter = new QFilter("model", "=", modelId);
        // Assignments whose applyscope is 2 are excluded; the remaining conditions mirror the task
        // query.
        schemeFilter.and("applyscope", "!=", "2");
        schemeFilter.and("year.id", "in", periodIds);
        schemeFilter.and("datatype.id", "in", datatypeIds);
        schemeFilter.and("version.id", "in", versionIds);
        DynamicObjectCollection schemeAssignQuery = QueryServiceHelper.query("eb_schemeassign",
                "id, scheme.id, scheme.orgview.id, year.id, datatype.id, version.id, assigntime",
                schemeFilter.toArray());
        // With no scheme assignment the TASK quotes found so far, if any, are returned unchanged.
        if (CollectionUtils.isEmpty(schemeAssignQuery)) {
            return result;
        }

        Map<Long, Date> schemeAssignTimeMap = new HashMap<>(16);
        Map<Long, List<Long[]>> schemePdvMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : schemeAssignQuery) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long periodId = dynamicObject.getLong("year.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long versionId = dynamicObject.getLong("version.id");
            long schemeAssignId = dynamicObject.getLong("id");

            List<Long[]> listIDs = schemePdvMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            // Index layout used further down: 0 period, 1 data type, 2 version, 3
            // scheme-assignment row id.
            Long[] ids = {periodId, dataTypeId, versionId, schemeAssignId};
            listIDs.add(ids);

            // When a scheme has several assignments, each keeps its own id (ids[3]) and time.
            // schemePdvMap keeps every period, data type and version combination.
            schemeAssignTimeMap.put(schemeAssignId, dynamicObject.getDate("assigntime"));
        }

        Map<Long, List<TemplateEntityDto>> schemeTemplateEntityListMap = new HashMap<>(16);
        // Template-org rows of type 1 are skipped, and only rows belonging to the assigned schemes
        // and to the instances' templates are read.
        QFilter templateOrgFilter = new QFilter("templatetype", "!=", "1");
        templateOrgFilter.and("scheme", "in", schemePdvMap.keySet());
        templateOrgFilter.and("template.id", "in", templateIds);
        DynamicObjectCollection templateOrg = QueryServiceHelper.query("eb_templateorg",
                "id,scheme.id,template.id,org.id,orgrange,scheme.orgview.id", templateOrgFilter.toArray());
        //过滤出需要排除的实体的 主表id
        List<Object> recordIdList = templateOrg.stream()
                .filter(x -> !RangeEnum.ONLY.getIndStr().equals(x.getString("orgrange")))
                .map(x -> x.getLong("id"))
                .collect(Collectors.toList());
        //方案组织模板主表id->要排除的实体id
        Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);
        // Every row of one scheme reads the same scheme.orgview field, so repeated puts for a
        // scheme store the same org view.
        Map<Long, Long> schemeViewIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : templateOrg) {
            long schemeId = dynamicObject.getLong("scheme.id");
            long templateId = dynamicObject.getLong("template.id");
            long orgId = dynamicObject.getLong("org.id");
            // The range is read as an int here while the filter above compares its string form
            // against RangeEnum.ONLY.
            Integer orgrange = dynamicObject.getInt("orgrange");
            Long orgViewId = dynamicObject.getLong("scheme.orgview.id");
            schemeViewIdMap.put(schemeId, orgViewId);

            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
            // Attaches the entities the record excludes from its expanded range; the lookup was
            // only requested for rows whose range is not ONLY.
            templateEntityDto.setDeleteEntity(recordDeleteEntity.get(dynamicObject.getLong("id")));
            List<TemplateEntityDto> templateEntityDtoList = schemeTemplateEntityListMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            templateEntityDtoList.add(templateEntityDto);
        }

        // For every scheme and each of its period, data type and version triples, a request
        // rebuilds all instances the scheme's template-org rows would produce, and only those
        // equal to a loaded instance are quoted. Example: a scheme assigned for two periods yields
        // two requests, and an instance is quoted only by the request whose period, data type and
        // version it carries.
        for (Map.Entry<Long, List<Long[]>> entry : schemePdvMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<Long[]> value = entry.getValue();

            for (Long[] ids : value) {
                // A scheme whose template-org rows were all filtered out by template or type
                // produces no request.
                List<TemplateEntityDto> templateEntityDtos = schemeTemplateEntityListMap.get(schemeId);
                if (CollectionUtils.isNotEmpty(templateEntityDtos)) {
                    BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, schemeViewIdMap.get(schemeId),
                            ids[0], ids[1], ids[2], templateEntityDtos);
                    //包含已禁用的实体
                    baseRptProcessRequest.setHasDisableEntity(true);
                    // With disabled entities included, instances whose entity is currently
                    // disabled can still be rebuilt and matched.
                    List<ReportProcess> tmpReportProcessList = ReportProcessServiceImpl.getInstance().createReportProcessList(baseRptProcessRequest, null);
                    for (ReportProcess tmpReportProcess : tmpReportProcessList) {
                        // Matching relies on ReportProcess equality, the same keys used in the
                        // task section above.
                        ReportProcess reportProcess = reportProcessMap.get(tmpReportProcess);
                        if (reportProcess != null) {
                            Set<ReportProcessQuote> sourceSet = result.computeIfAbsent(ProcessTypeEnum.REPORT, t -> new HashSet<>(16));
                            ReportProcessQuote reportProcessQuote = new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(),
                                    schemeId, ids[3], schemeViewIdMap.get(schemeId));
                            // For REPORT quotes the scheme id fills the report-or-task id, and the
                            // assignment time is looked up by the assignment row id, not by
                            // scheme.
                            reportProcessQuote.setReportOrTaskIdLong(schemeId);
                            reportProcessQuote.setAssignTime(schemeAssignTimeMap.get(ids[3]));
                            sourceSet.add(reportProcessQuote);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Wraps the single id in a set and delegates, so the same empty-input rules apply.
     */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId, Long modelId) {
        Set<Long> param = new HashSet<>(4);
        param.add(reportProcessId);
        return getReportProcessQuote(param, modelId);
    }

    /**
     * Returns null when no quote exists. Otherwise it takes the first entry yielded by the map's
     * iterator and the first quote of that set, so when an instance is quoted by both tasks and
     * schemes, or by several sources, the pick follows HashMap and HashSet iteration order.
     */
    public Pair<ProcessTypeEnum, Long> getReportProcessTypeAndProcessId(Long reportProcessId, Long modelId) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuote = getReportProcessQuote(reportProcessId, modelId);
        if (MapUtils.isEmpty(reportProcessQuote)) {
            return null;
        }
        Map.Entry<ProcessTypeEnum, Set<ReportProcessQuote>> first = reportProcessQuote.entrySet().iterator().next();

        Set<ReportProcessQuote> processQuotes = first.getValue();
        if (CollectionUtils.isEmpty(processQuotes)) {
            return null;
        }
        ProcessTypeEnum processType = first.getKey();
        // getSourceId2 holds the task-process row id for TASK quotes and the scheme-assignment row
        // id for REPORT quotes.
        long processId = processQuotes.iterator().next().getSourceId2();
        return Pair.of(processType, processId);
    }

    /**
     * 根据报表类型过滤出有关联关系的报表实例
     */
    public Set<Long> filterReportProcessByProcessType(Set<Long> reportProcessIdSet, ProcessTypeEnum processTypeEnum,
                                                      Long modelId) {
        // Missing input yields a new empty set rather than an exception.
        if (CollectionUtils.isEmpty(reportProcessIdSet) || processTypeEnum == null
                || IDUtils.isEmptyLong(modelId)) {
            return new HashSet<>(16);
        }
        int reportProcessSize = reportProcessIdSet.size();
        int inMaxSize = HugeInConfig.inMaxSize();
        // All ids go into one in-filter, so a set larger than the platform's in limit is rejected
        // up front with a localized message carrying both counts.
        if (reportProcessSize > inMaxSize) {
            throw new KDBizException(ResManager.loadResFormat("需要过滤的报表实例个数%1超过in参数限制%2，请确认。",
                    "ReportProcessQuoteService_0", "epm-eb-common",
                    reportProcessSize, inMaxSize));
        }
        Set<Long> filterReportProcessSet = new HashSet<>(reportProcessSize);

        //报表实例id查询
        QFBuilder builder = new QFBuilder();
        StringBuilder stringBuilder = new StringBuilder();
        //涉及的模板id集合
        Set<Long> templateIdSet = new HashSet<>(reportProcessSize);
        //模板_实体->报表实例id
        Map<String, Set<Long>> reportProcessTemEntStrMap = new HashMap<>(reportProcessSize);

        builder.add("id", "in", reportProcessIdSet);
        // Ids with no row in eb_reportprocess produce nothing here and so can never appear in the
        // result.
        DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessByIds", "eb_reportprocess",
                "id,template,entity", builder.toArrays(), null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                Long templateId = row.getLong("template");
                templateIdSet.add(templateId);
                // Keys take the form templateId_entityId; template 100 with entity 7 gives 100_7.
                // Several instances can share one key, which is why the map values are sets.
                String temEntStr = stringBuilder.append(templateId).append("_").append(row.getLong("entity")).toString();
                Set<Long> temEntStrSet = reportProcessTemEntStrMap.computeIfAbsent(temEntStr, f -> new HashSet<>(16));
                temEntStrSet.add(row.getLong("id"));
            }
        }

        if (CollectionUtils.isEmpty(templateIdSet)) {
            log.info("templateIdSet is empty");
            return filterReportProcessSet;
        }

        Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
        //组装需过滤的成员范围(方案关联下)
        if (ProcessTypeEnum.REPORT == processTypeEnum) {
            // For REPORT the pairs are gathered across every scheme assignment of the model, with
            // no scheme, dimension or template restriction.
            getExistTemEntStrSetByReport(modelId, existTemEntStrSet, null, null, null);
        } else if (ProcessTypeEnum.TASK == processTypeEnum) {
            // For TASK only the templates of the found instances are queried, with no model or
            // dimension restriction.
            getExistTemEntStrSetByTask(templateIdSet, existTemEntStrSet);
        }

        // Keeps every instance id whose key appears among the covered pairs; for a process type
        // other than REPORT or TASK the covered set stays empty and nothing is kept.
        for (Map.Entry<String, Set<Long>> entry : reportProcessTemEntStrMap.entrySet()) {
            String tmpEntStr = entry.getKey();
            //保留有关联关系的
            if (existTemEntStrSet.contains(tmpEntStr)) {
                filterReportProcessSet.addAll(entry.getValue());
            }
        }
        return filterReportProcessSet;
    }

    /**
     * 查出所有关联到的 模板id、组织id
     */
    private void getExistTemEntStrSetByTask(Set<Long> templateIdSet, Set<String> existTemEntStrSet) {
        // Adds a templateId_orgId key for every eb_taskprocess row of the given templates into the
        // caller's set, where duplicates collapse; elapsed milliseconds are logged at info level.
        if (CollectionUtils.isEmpty(templateIdSet) || existTemEntStrSet == null) {
            return;
        }
        long st = System.currentTimeMillis();
        QFBuilder builder = new QFBuilder();
        builder.add("template", "in", templateIdSet);
        StringBuilder stringBuilder = new StringBuilder();
        DataSet ds = QueryServiceHelper.queryDataSet("queryTaskProcessByTemplateIds", "eb_taskprocess",
                "template,org", builder.toArrays(), null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();
                existTemEntStrSet.add(stringBuilder.append(row.getLong("template")).append("_").append(row.getLong("org")).toString());
            }
        }
        log.info("getExistTemEntStrSetByTask-use = " + (System.currentTimeMillis() - st));
    }

    /**
     * 查出所有关联到的 模板id、组织id
     *
     * @param sourceId             方案id
     */
    private void getExistTemEntStrSetByReport(Long modelId, Set<String> existTemEntStrSet, Long sourceId
            , Map<String, Long> periodVersionDataTypeMap, Set<Long> templateIdSet) {
        // Fills the caller's set in place. Only a missing model or a null target set stops the
        // work; a null scheme id, dimension map or template set just leaves that condition out of
        // the query.
        if (IDUtils.isEmptyLong(modelId) || existTemEntStrSet == null) {
            return;
        }
        QFBuilder builder = new QFBuilder();
        StringBuilder stringBuilder = new StringBuilder();
        builder.add("model", "=", modelId);
        if (IDUtils.isNotEmptyLong(sourceId)) {
            builder.add("scheme", "=", sourceId);
        }
        if (periodVersionDataTypeMap != null) {
            // Map keys are system dimension numbers as filled by checkProcessIsInTable; a key that
            // is absent leaves that dimension unfiltered.
            if (periodVersionDataTypeMap.containsKey(SysDimensionEnum.DataType.getNumber())) {
                builder.add("datatype", "=", periodVersionDataTypeMap.get(SysDimensionEnum.DataType.getNumber()));
            }
            if (periodVersionDataTypeMap.containsKey(SysDimensionEnum.Version.getNumber())) {
                builder.add("version", "=", periodVersionDataTypeMap.get(SysDimensionEnum.Version.getNumber()));
            }
            if (periodVersionDataTypeMap.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                builder.add("year", "=", periodVersionDataTypeMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
            }
        }

        Set<Long> assignSchemeSet = new HashSet<>(16);
        //记录方案id对应的组织视图id
        Map<Long, Long> schemeOrgViewIdMap = new HashMap<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("querySchemeAssignByModelId", "eb_schemeassign",
                "scheme,scheme.orgview", builder.toArrays(), null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                assignSchemeSet.add(row.getLong("scheme"));
                // A scheme assigned several times is collected once, and its org view comes from
                // the scheme itself, so repeated puts store the same value.
                schemeOrgViewIdMap.put(row.getLong("scheme"), row.getLong("scheme.orgview"));
            }
        }
        if (CollectionUtils.isEmpty(assignSchemeSet)) {
            return;
        }

        // The builder is reused, so the assignment conditions must be cleared before the
        // template-org conditions are added.
        builder.clear();
        //按照记录查询现有的 模板、组织 信息
        builder.add("scheme", "in", assignSchemeSet);
        if (CollectionUtils.isNotEmpty(templateIdSet)) {
            builder.add("template", "in", templateIdSet);
        }
        //缓存已展开的组织范围，加快多次遍历成员范围
        Map<String, List<Long>> orgRangeMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DataSet orgRangeDs = QueryServiceHelper.queryDataSet("queryRptTemplateOrgBySchemeIds", "eb_templateorg",
                "scheme,template,org,orgrange", builder.toArrays(), null);
        try (orgRangeDs) {
            String entityNumber = SysDimensionEnum.Entity.getNumber();
            while (orgRangeDs != null && orgRangeDs.hasNext()) {
                stringBuilder.setLength(0);
                Row row = orgRangeDs.next();
                Long org = row.getLong("org");
                Long orgView = schemeOrgViewIdMap.get(row.getLong("scheme"));
                String orgRange = row.getString("orgrange");
                // Expansion depends only on org, org view and range, so the cache key is
                // org_view_range; org 5 in view 9 with range 2 gives 5_9_2, which is expanded once
                // however many template rows use it.
                String orgRangeKey = stringBuilder.append(org).append("_").append(orgView).append("_").append(orgRange).toString();
                List<Long> orgList;
                //判断是否已展开过相同的组织范围
                if (orgRangeMap.containsKey(orgRangeKey)) {
                    orgList = orgRangeMap.get(orgRangeKey);
                } else {
                    //先获取组织成员，再按组织范围展开成员
                    Member member = modelCacheHelper.getMember(entityNumber, orgView, org);
                    // An org missing from the cached entity dimension of that view is skipped
                    // without a cache entry, so each later row with the same key looks it up
                    // again.
                    if (member == null) {
                        continue;
                    }
                    // The expansion takes the member's number, not its id, together with the
                    // numeric range code parsed from the row.
                    List<Member> members = modelCacheHelper.getMember(entityNumber, orgView, member.getNumber(), Integer.parseInt(orgRange));
                    if (CollectionUtils.isEmpty(members)) {
                        continue;
                    }
                    // Only member ids are kept, cached under the key for later rows with the same
                    // org, view and range.
                    orgList = members.stream().map(BaseCache::getId).collect(Collectors.toList());
                    orgRangeMap.put(orgRangeKey, orgList);
                }
                if (CollectionUtils.isEmpty(orgList)) {
                    continue;
                }
                for (Long orgId : orgList) {
                    stringBuilder.setLength(0);
                    // Each expanded member is paired with the row's template, giving the same
                    // templateId_entityId format the callers build from eb_reportprocess.
                    existTemEntStrSet.add(stringBuilder.append(row.getLong("template")).append("_").append(orgId).toString());
                }
            }
        }
    }

    /**
     * 判断方案/任务是否有关联报表实例
     */
    public boolean checkSchemeOrTaskHasProcessQuote(Set<Long> reportProcessIdSet, ProcessTypeEnum processTypeEnum,
                                                    Long modelId, Long sourceId) {
        // Returns true only if at least one given instance's template and entity pair is covered
        // by the named scheme (REPORT) or task list (TASK) under the instances' period, data type
        // and version; missing input gives false.
        if (CollectionUtils.isEmpty(reportProcessIdSet) || processTypeEnum == null
                || IDUtils.isEmptyLong(modelId) || IDUtils.isEmptyLong(sourceId)) {
            return false;
        }

        int reportProcessSize = reportProcessIdSet.size();
        int inMaxSize = HugeInConfig.inMaxSize();
        // Same in-limit guard as in filterReportProcessByProcessType.
        if (reportProcessSize > inMaxSize) {
            throw new KDBizException(ResManager.loadResFormat("需要过滤的报表实例个数%1超过in参数限制%2，请确认。",
                    "ReportProcessQuoteService_0", "epm-eb-common",
                    reportProcessSize, inMaxSize));
        }

        //记录报表实例查询的模板id、实体id
        Map<Long, Long> templateEntityMap = new HashMap<>(reportProcessSize);
        Set<String> reportProcessTemEntStrSet = new HashSet<>(reportProcessSize);
        Set<Long> inTableProcessId = new HashSet<>(reportProcessIdSet.size());
        //报表实例对应的 期间、数据类型、版本
        Map<String, Long> periodVersionDataTypeMap = new HashMap<>(3);
        // The dimension map starts empty, so checkProcessIsInTable fills it from the first
        // instance row it reads and every later filter uses that single period, data type and
        // version.
        if (ProcessTypeEnum.REPORT == processTypeEnum) {//根据方案查询
            QFilter qFilter = new QFilter("scheme", "=", sourceId);

            // Only the existence of some assignment of the scheme is checked here; its dimensions
            // are matched later in getExistTemEntStrSetByReport.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter[]{qFilter});
            if (dynamicObject == null) {
                return false;
            }
            if (!checkProcessIsInTable(reportProcessIdSet, templateEntityMap, reportProcessTemEntStrSet, inTableProcessId, periodVersionDataTypeMap)) {
                return false;
            }
            Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
            //查询关联数据
            getExistTemEntStrSetByReport(modelId, existTemEntStrSet, sourceId, periodVersionDataTypeMap, templateEntityMap.keySet());
            //取交集
            reportProcessTemEntStrSet.retainAll(existTemEntStrSet);
            // The instance pairs are narrowed in place, so after retainAll the set holds only the
            // covered pairs.
            return CollectionUtils.isNotEmpty(reportProcessTemEntStrSet);
        } else if (ProcessTypeEnum.TASK == processTypeEnum) {//根据任务查询
            QFilter filter = new QFilter("template.model.id", "=", modelId);
            filter.and(new QFilter("task.tasklist", "=", sourceId));

            // A task list with no task-process row in the model has nothing that could quote an
            // instance.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_taskprocess", "id", new QFilter[]{filter});
            if (dynamicObject == null) {
                return false;
            }
            if (!checkProcessIsInTable(reportProcessIdSet, templateEntityMap, reportProcessTemEntStrSet, inTableProcessId, periodVersionDataTypeMap)) {
                return false;
            }

            // The data set below is queried with filter: task list, year, data type and version,
            // then template and org. Org values come from every template_entity pair, and the
            // intersection below uses every pair as well.
            filter.and(new QFilter("task.tasklist.year.id", "=", periodVersionDataTypeMap.get(SysDimensionEnum.BudgetPeriod.getNumber())));
            filter.and(new QFilter("task.tasklist.datatype.id", "=", periodVersionDataTypeMap.get(SysDimensionEnum.DataType.getNumber())));
            filter.and(new QFilter("task.tasklist.version.id", "=", periodVersionDataTypeMap.get(SysDimensionEnum.Version.getNumber())));
            filter.and(new QFilter("template", "in", templateEntityMap.keySet()));
            // Each key is templateId_entityId, so the text after the first underscore is the
            // entity id; 100_7 yields 7.
            filter.and(new QFilter("org", "in", reportProcessTemEntStrSet.stream().map(s -> Long.valueOf(s.substring(s.indexOf('_') + 1))).collect(Collectors.toSet())));
            Set<String> existTemEntStrSet = new HashSet<>(reportProcessSize);
            DataSet ds = QueryServiceHelper.queryDataSet("queryTaskProcessByTemplateIds", "eb_taskprocess",
                    "template,org", new QFilter[]{filter}, null);
            try (ds) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    // Keys use the same templateId_orgId format, so the intersection below
                    // compares like with like.
                    existTemEntStrSet.add(row.getLong("template") + "_" + row.getLong("org"));
                }
            }
            // No matching task-process row means no overlap, so false is returned before
            // intersecting.
            if (CollectionUtils.isEmpty(existTemEntStrSet)) {
                return false;
            }
            reportProcessTemEntStrSet.retainAll(existTemEntStrSet);
            return CollectionUtils.isNotEmpty(reportProcessTemEntStrSet);
        }
        // A process type other than REPORT or TASK is not handled and yields false.
        return false;
    }

    /**
     * 查询报表实例基础数据，并判断是否存在
     *
     * @param templateEntityMap                     key:模板id,value:实体id
     * @param reportProcessTemEntStrSet             报表实例集合的模板_实体集合
     * @param periodVersionDataTypeMap              报表实例集合对应的 期间、数据类型、版本
     */
    private boolean checkProcessIsInTable(Set<Long> reportProcessIdSet, Map<Long, Long> templateEntityMap, Set<String> reportProcessTemEntStrSet
            , Set<Long> inTableProcessId, Map<String, Long> periodVersionDataTypeMap) {
        //报表实例id查询
        QFBuilder builder = new QFBuilder();
        // Fills the three caller-owned collections and the dimension map in place from one
        // eb_reportprocess query over the given ids.
        StringBuilder stringBuilder = new StringBuilder();
        builder.add("id", "in", reportProcessIdSet);
        DataSet ds = QueryServiceHelper.queryDataSet("queryReportProcessByIds", "eb_reportprocess",
                "id,template,entity,datatype,version,period", builder.toArrays(), null);
        try (ds) {
            while (ds != null && ds.hasNext()) {
                stringBuilder.setLength(0);
                Row row = ds.next();

                // Only an empty map is filled, so the dimensions come from the first row read; a
                // null map is left alone.
                if (periodVersionDataTypeMap != null && periodVersionDataTypeMap.size() == 0) {
                    periodVersionDataTypeMap.put(SysDimensionEnum.DataType.getNumber(), row.getLong("datatype"));
                    periodVersionDataTypeMap.put(SysDimensionEnum.Version.getNumber(), row.getLong("version"));
                    periodVersionDataTypeMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), row.getLong("period"));
                }

                Long templateId = row.getLong("template");
                // The template map keeps one entity per template, so a later row with the same
                // template replaces the earlier entity, while the pair set keeps every pair.
                templateEntityMap.put(templateId, row.getLong("entity"));
                inTableProcessId.add(row.getLong("id"));
                reportProcessTemEntStrSet.add(stringBuilder.append(templateId).append("_").append(row.getLong("entity")).toString());
            }
        }

        // False when none of the given ids has a row in eb_reportprocess.
        if (CollectionUtils.isEmpty(inTableProcessId)) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否我的任务,设置进结果集
     */
    private void setMyTask(Set<Long> taskProcessIds, Map<ProcessTypeEnum, Set<ReportProcessQuote>> result) {
        // Flags each quote in result as the current user's task when the user's id is among the
        // executors of the quote's task-process row, found through getSourceId2.
        if (CollectionUtils.isEmpty(taskProcessIds) || CollectionUtils.isEmpty(result)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        //标记任务执行人有没有包含当前用户
        Map<Long, Boolean> taskExecutorMap = new HashMap<>(16);
        // Rows are fetched through the business-data cache by id together with their executors
        // collection; an id that does not load gets no map entry.
        Map<Object, DynamicObject> taskProcessMap = BusinessDataServiceHelper.loadFromCache(taskProcessIds.toArray(), "eb_taskprocess");
        for (DynamicObject taskProcess : taskProcessMap.values()) {
            Long taskProcessId = taskProcess.getLong("id");
            DynamicObjectCollection taskExecutors = taskProcess.getDynamicObjectCollection("executors");
            // Each executor entry is reduced to its fbasedataid_id value, which is compared with
            // the current user id.
            Set<Long> executorIds = taskExecutors.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
            taskExecutorMap.put(taskProcessId, executorIds.contains(userId));
        }
        result.values().forEach(e -> e.forEach(reportProcessQuote -> {
            Long taskProcessId = reportProcessQuote.getSourceId2();
            // Quotes whose task-process row did not load are set to false rather than left unset.
            boolean isMyTask = taskExecutorMap.containsKey(taskProcessId) && taskExecutorMap.get(taskProcessId);
            reportProcessQuote.setMyTask(isMyTask);
        }));
    }

}
