/*
 * Reads, deletes and rewrites task decomposition records in eb_taskdecompose_entity and the
 * eb_taskprocess rows that dispatching those records produces, together with related report
 * attachments and approval bills. Records are either built into TaskDecomposeRecord objects by
 * buildTaskDecomposeRecord or handled as raw query rows. Descendants are found in two ways: by
 * walking ancestor prefixes of the pipe-separated longnumber path (isParentInRange, startsWith),
 * or by following parentdecompose links breadth-first. The chosen subtask-to-org maps feed
 * createReportProcess, whose BaseRptProcessRequest list goes to ReportProcessAggService for an
 * approval-bill check or a save. Instances hold nothing but a constant, so every method queries
 * and saves directly through the platform service helpers.
 */
package kd.epm.eb.common.utils.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TaskDecomposeService {

    /**
     *
     * '|'特殊字符
     */
    private static final String SIGN = "\\|";

    /**
     * Returns a fresh instance on each call; the class keeps no mutable fields, so separate
     * instances share nothing.
     */
    public static TaskDecomposeService getInstance() {
        return new TaskDecomposeService();
    }

    /**
     * 获取分解记录
     * @param qFilter
     * @param modelId
     * @return
     */
    public List<TaskDecomposeRecord> getTaskDecomposeRecord(QFilter qFilter,Long modelId){
        // The result keeps load order and is empty, not null, when the filter matches nothing.
        // Every record is built with the same model cache, so root-org lookups share one cache.
        List<TaskDecomposeRecord> taskDecomposeRecords = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String selectFields = "id,org,task,status,modifier,modifydate,manager,supervisors,executors,parentdecompose,model,orgview,longnumber";
        // Full objects are loaded rather than plain query rows so that the multi-valued executors
        // and supervisors collections are present for buildTaskDecomposeRecord. The field list
        // must keep longnumber, because building a record splits it.
        DynamicObject[] query = BusinessDataServiceHelper.load("eb_taskdecompose_entity",
                                                               selectFields, qFilter.toArray());
        if(query.length > 0){
            for (DynamicObject object : query) {
                TaskDecomposeRecord taskDecomposeRecord = buildTaskDecomposeRecord(object, modelCacheHelper);
                taskDecomposeRecords.add(taskDecomposeRecord);
            }
        }
        return taskDecomposeRecords;
    }

    /**
     * 根据任务删除分解记录
     * 1.获取strLongNumber,判断该数据的父级是否为strLongNumber 
     * @param subTaskIds 子任务集合
     * @param decomposeLongNumbers 被分解取消的组织
     * @param modelId 模型id
     */
    public void deleteTaskDecomposeDispatchRecord(Set<Long> subTaskIds, Set<String> decomposeLongNumbers, Long modelId) {
        // All records of the subtasks are read regardless of status, so records in any state under
        // the cancelled paths are removed.
        QFilter qFilter = new QFilter("task", QCP.in, subTaskIds);
        List<TaskDecomposeRecord> taskDecomposeRecord = getTaskDecomposeRecord(qFilter,modelId);
        Set<Long> needDeleteRecordIds = new HashSet<>(16);
        for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
            // A record is deleted only when one of its strict ancestor paths, with a trailing "|",
            // is in decomposeLongNumbers. For example, with {"R|A|"} the record "R|A|B" matches,
            // while a record whose path is "R|A" does not.
            if(this.isParentInRange(decomposeLongNumbers,decomposeRecord.getDecomposeOrgLongNumber(),"|")){
                needDeleteRecordIds.add(decomposeRecord.getId());
            }
        }
        // The delete call is skipped when no record matched.
        if(needDeleteRecordIds.size() > 0){
            //删除分解记录
            DeleteServiceHelper.delete("eb_taskdecompose_entity", new QFilter("id", QCP.in, needDeleteRecordIds).toArray());
        }
    }


    /**
     *
     *根据任务删除级联的分解记录
     *按父分解记录逐级查找下级分解记录
     */
    public void deleteToLinkDecomposeRecord(Map<Long,Set<Long>> taskDecomposeIdMap,boolean deleteCurDecomposeIds) {
        // taskDecomposeIdMap maps a subtask id to the decompose ids whose descendants must go. All
        // records of those subtasks are read once and grouped per task, and the parent-to-child
        // links are then walked in memory rather than with one query per level.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "parentdecompose,id,task",
                new QFilter("task",QCP.in,taskDecomposeIdMap.keySet()).toArray());
        if(CollectionUtils.isNotEmpty(query)){
            Map<Long, List<DynamicObject>> taskDecomposeRecordMap = query.stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("task")));
            Set<Long> needDeleteRecordIds = new HashSet<>(16);
            for (Map.Entry<Long, List<DynamicObject>> entry : taskDecomposeRecordMap.entrySet()) {
                Long taskId = entry.getKey();
                List<DynamicObject> decomposeRecords = entry.getValue();
                Set<Long> decomposeIds = taskDecomposeIdMap.get(taskId);
                // Tasks given without start ids are skipped. Tasks that have no records at all
                // never appear in the grouped map, so they are skipped as well.
                if(CollectionUtils.isEmpty(decomposeIds)){
                    continue;
                }
                // When the flag is false, only descendants are deleted and the start records
                // themselves are kept.
                if(deleteCurDecomposeIds){
                    needDeleteRecordIds.addAll(decomposeIds);
                }
                //父id-子id
                Map<Long,Set<Long>> decomposeIdsMap = new HashMap<>(16);
                for (DynamicObject object : decomposeRecords) {
                    long id = object.getLong("id");
                    long parentDecompose = object.getLong("parentdecompose");
                    Set<Long> childIds = decomposeIdsMap.computeIfAbsent(parentDecompose, e -> new HashSet<>(5));
                    childIds.add(id);
                }
                // The deque works as a queue (pop takes from the head, addAll appends at the
                // tail), giving a level-by-level walk. For example, start {1} with record 2 under
                // 1 and record 3 under 2 collects {2,3}, plus 1 when deleteCurDecomposeIds is
                // true.
                Deque<Long> deque = new ArrayDeque<>(decomposeIds);
                while (!deque.isEmpty()){
                    Long currentId = deque.pop();
                    Set<Long> ids = decomposeIdsMap.get(currentId);
                    if(CollectionUtils.isNotEmpty(ids)){
                        needDeleteRecordIds.addAll(ids);
                        deque.addAll(ids);
                    }
                }
            }

            // The ids from all tasks are deleted in one call after the loop.
            if(needDeleteRecordIds.size() > 0) {
                //删除分解记录
                DeleteServiceHelper.delete("eb_taskdecompose_entity", new QFilter("id", QCP.in, needDeleteRecordIds).toArray());
            }

        }
    }


    /**
     * 取消下发前校验数据
     * @param subTaskIds 子任务集合
     * @param decomposeLongNumbers 被分解取消的组织
     * @param modelId 模型id
     * @param needCheck 是否需要校验是否生成审批单
     * @return 删除数据校验，是否存在生成单据的数据。如果存在抛出异常
     */
    public List<BaseRptProcessRequest> checkBeforeCancelDecomposeDispatch(Set<Long> subTaskIds,
                                                                          Set<String> decomposeLongNumbers, Long modelId,
                                                                          boolean needCheck) {

        QFilter qFilter = new QFilter("task", QCP.in, subTaskIds);
        // Restricting to DECOMPOSED means records in other states never produce report requests or
        // block the cancel.
        qFilter.and(new QFilter("status", QCP.equals, TaskDecomposeStatus.DECOMPOSED.getValue()));
        List<TaskDecomposeRecord> taskDecomposeRecord = getTaskDecomposeRecord(qFilter,modelId);
        Map<Long,Set<Long>> taskDispatchOrgIds = new HashMap<>(16);
        for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
            // Uses the same ancestor-path rule as deleteTaskDecomposeDispatchRecord: the record's
            // org is collected when a strict ancestor path of its longnumber is among the
            // cancelled longnumbers.
            if(this.isParentInRange(decomposeLongNumbers,decomposeRecord.getDecomposeOrgLongNumber(),"|")){
                Set<Long> orgIds = taskDispatchOrgIds.computeIfAbsent(decomposeRecord.getSubTaskId(),
                                                                            e -> new HashSet<>());
                orgIds.add(decomposeRecord.getOrgId());
            }
        }
        // With nothing to cancel, an empty list is returned and neither createReportProcess nor
        // the approval-bill check runs.
        if(taskDispatchOrgIds.size() == 0){
            return new ArrayList<>(0);
        }
        List<BaseRptProcessRequest> reportProcess = this.createReportProcess(taskDispatchOrgIds);
        // With needCheck false, the requests are returned unchecked. With needCheck true, any
        // existing approval bill for the built requests aborts the whole call with a business
        // exception.
        if(needCheck && ReportProcessAggService.getInstance().checkRequestHasApproveBill(reportProcess, modelId)){
            throw new KDBizException
                    (ResManager.loadKDString("选中的任务含有已生成报表记录任务。",
                            "BgTaskDispatchPlugin_63", "epm-eb-formplugin"));
        }
        return reportProcess;
    }

    /**
     * Builds the same subtask-to-org map as checkBeforeCancelDecomposeDispatch, from DECOMPOSED
     * records whose strict ancestor path is among decomposeLongNumbers. It stops there, without
     * building report requests or checking approval bills. Subtasks with no match are absent from
     * the result.
     */
    public Map<Long, Set<Long>> getTaskDecomposeDispatchedOrgIds(Set<Long> executeSubTaskIds, Set<String> decomposeLongNumbers, Long modelId) {
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = new HashMap<>();
        QFilter qFilter = new QFilter("task", QCP.in, executeSubTaskIds);
        qFilter.and("status", QCP.equals, TaskDecomposeStatus.DECOMPOSED.getValue());
        List<TaskDecomposeRecord> taskDecomposeRecord = TaskDecomposeService.getInstance().getTaskDecomposeRecord(qFilter, modelId);
        for (TaskDecomposeRecord decomposeRecord : taskDecomposeRecord) {
            Long subTaskId = decomposeRecord.getSubTaskId();
            String decomposeOrgLongNumber = decomposeRecord.getDecomposeOrgLongNumber();
            if(this.isParentInRange(decomposeLongNumbers, decomposeOrgLongNumber, "|")){
                Set<Long> decomposeDispatchOrgIds = taskDecomposeDispatchedOrgIds.computeIfAbsent(subTaskId, e -> new HashSet<>());
                decomposeDispatchOrgIds.add(decomposeRecord.getOrgId());
            }
        }
        return taskDecomposeDispatchedOrgIds;
    }

    /**
     * 删除分解下发组织未开始的任务负责数据
     * @param subTaskIds 子任务集合
     * @param taskDecomposeDispatchedOrgIds 被分解取消的组织
     */
    public void deleteTaskProcess(Set<Long> subTaskIds, Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds) {
        // Processes already UNDERWAY or COMPLETED are excluded, so only rows in other states are
        // candidates for deletion.
        QFilter qFilter = new QFilter("task", QCP.in, subTaskIds);
        qFilter.and(new QFilter("state", QCP.not_in, Sets.newHashSet(BgTaskStateEnum.UNDERWAY.getNumber(),
                                                                     BgTaskStateEnum.COMPLETED.getNumber())));
        // Rows are streamed as a DataSet because only id, task and org are read from them.
        DataSet dataSet = QueryServiceHelper.queryDataSet("unDistOrg", "eb_taskprocess", "id,task,org",
                qFilter.toArray(), null);
        // Returns early when no process row qualifies, before any map lookup or delete.
        if(dataSet == null || !dataSet.hasNext()){
            return;
        }
        Set<Long> needDeleteProcessIds = new HashSet<>(16);
        while (dataSet.hasNext()){
            Row row = dataSet.next();
            Long taskId = row.getLong("task");
            Long orgId = row.getLong("org");
            // A row is deleted only when its exact task/org pair appears in the map. For example,
            // task 5 mapped to {10,11} deletes rows (5,10) and (5,11), but not (5,12) or rows of
            // tasks missing from the map.
            Set<Long> dispatchedOrgIds = taskDecomposeDispatchedOrgIds.get(taskId);
            if(dispatchedOrgIds!=null && dispatchedOrgIds.contains(orgId)){
                needDeleteProcessIds.add(row.getLong("id"));
            }
        }
        if(needDeleteProcessIds.size() > 0){
            List<Long> needDeleteProcessIdList = new ArrayList<>(needDeleteProcessIds);
            // Ids are split into chunks no larger than HugeInConfig.inMaxSize only when the list
            // exceeds it. For example, 2,500 ids with a limit of 1,000 give three rounds of 1,000,
            // 1,000 and 500, and each round also deletes that chunk's attachments.
            int inMaxSize = HugeInConfig.inMaxSize();
            if(needDeleteProcessIdList.size() > inMaxSize){
                List<List<Long>> partition = Lists.partition(needDeleteProcessIdList, inMaxSize);
                for (List<Long> ids : partition) {
                    deleteTaskProcess(ids);
                }
            }else {
                deleteTaskProcess(needDeleteProcessIdList);
            }
        }
    }

    /**
     * Deletes the given process rows and then their TEMPLATE-type report attachments, linked by
     * taskproid; attachments of other types on those processes are left in place.
     */
    private void deleteTaskProcess(List<Long> needDeleteProcessIdList){
        // An empty or null list returns without touching either entity.
        if(CollectionUtils.isEmpty(needDeleteProcessIdList)){
            return;
        }
        //删除任务负责数据
        DeleteServiceHelper.delete("eb_taskprocess", new QFilter("id", QCP.in, needDeleteProcessIdList).toArray());
        //删除对应的附件
        QFilter delAttachmentQFilter = new QFilter("taskproid", QCP.in, needDeleteProcessIdList);
        // Only TEMPLATE-type attachments are removed, so the attachment filter needs both the
        // process ids and the type condition.
        delAttachmentQFilter.and("type", QCP.equals, AttachementTypeEnum.TEMPLATE.getValue());
        DeleteServiceHelper.delete("eb_reportattachment", delAttachmentQFilter.toArray());
    }


    /**
     * 根据任务下发的组织,创建上报入参
     * @param taskDispatchOrgIds 任务下发的组织
     * @return 上报入参
     */
    public List<BaseRptProcessRequest> createReportProcess(Map<Long, Set<Long>> taskDispatchOrgIds) {
        // Turns a subtask-to-org map into exactly one BaseRptProcessRequest, whose template
        // entries are every template of each subtask crossed with that subtask's orgs.
        Set<Long> subTaskIds = taskDispatchOrgIds.keySet();
        // 获取任务所在任务包、周期、数据类型、版本、模型
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task",
                "model,tasklist.id,tasklist.year,tasklist.version,tasklist.datatype,tasklist.orgview", new QFilter("id", QCP.in, subTaskIds).toArray());
        // If no eb_task rows match the given ids, a business exception is raised instead of
        // returning an empty list.
        if(CollectionUtils.isEmpty(query)){
            throw new KDBizException(ResManager.loadKDString("所选择的子任务所属任务包不存在，请检查。",
                                                              "TaskDecomposeService_1",
                                                              "epm-eb-common",
                                                             new Object[0]));
        }
        // The query returns one row per template entry, so several rows per task are normal; only
        // the distinct task-list ids matter here.
        Set<Long> taskListIds = query.stream().map(e -> e.getLong("tasklist.id")).collect(Collectors.toSet());
        // Subtasks spread over two or more task lists are rejected, because the single request
        // carries one model, org view, year, data type and version.
        if(taskListIds.size() > 1){
            throw new KDBizException(ResManager.loadKDString("所选择的子任务不属于一个任务包，请检查。",
                    "TaskDecomposeService_2",
                    "epm-eb-common",
                    new Object[0]));
        }
        // After the check above, every row shares these task-list values, so the first row stands
        // for all of them.
        Long modelId = query.get(0).getLong("model");
        Long year = query.get(0).getLong("tasklist.year");
        Long datatype = query.get(0).getLong("tasklist.datatype");
        Long version = query.get(0).getLong("tasklist.version");
        Long orgViewId = query.get(0).getLong("tasklist.orgview");
        //查询子任务下所有模板ID
        Map<Long, Set<Long>> taskTemplateIdMap = this.getTaskTemplateMap(subTaskIds);
        //构建上报入参
        List<TemplateEntityDto> templateEntityDtoList = new ArrayList<>(16);
        // Iteration follows the template map, so a subtask id not found in eb_task adds nothing.
        for(Map.Entry<Long,Set<Long>> entry: taskTemplateIdMap.entrySet()){
            Long subTaskId = entry.getKey();
            Set<Long> templateIds = entry.getValue();
            if(CollectionUtils.isEmpty(templateIds)){
                continue;
            }
            // A subtask that has templates but no orgs in the input is skipped as well.
            Set<Long> orgIds = taskDispatchOrgIds.get(subTaskId);
            if(CollectionUtils.isEmpty(orgIds)){
                continue;
            }
            // Builds the cross product. For example, templates {7,8} and orgs {10,11,12} yield six
            // entries, one per template/org pair, each with the constant 10 as its third argument.
            for(Long templateId : templateIds){
                for(Long orgId : orgIds){
                    TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId,
                                                                                Integer.valueOf(10));
                    templateEntityDtoList.add(templateEntityDto);
                }
            }
        }
        // Even when every subtask was skipped, one request with an empty entry list is still
        // returned.
        return Collections.singletonList(new BaseRptProcessRequest(modelId, orgViewId, year, datatype, version, templateEntityDtoList));
    }

    /**
     * The query returns one row per task entry. Rows are grouped by task id into a set of template
     * ids, so duplicate templates in a task collapse and ids not found in eb_task are absent from
     * the map.
     */
    public Map<Long, Set<Long>> getTaskTemplateMap(Set<Long> taskIds){
        return QueryServiceHelper.query("eb_task", "id,entryentity.templateid",new QFilter("id", QCP.in, taskIds).toArray()).stream()
                .collect(Collectors.groupingBy(object -> object.getLong("id"),
                        Collectors.mapping(object -> object.getLong("entryentity.templateid"), Collectors.toSet())));
    }

    //region 任务计划分发公共方法

    public void distributionTaskProcess(Long modelId, List<Long> taskIds, List<Long> selOrgs, Map<String,
            TaskDecomposeRecord> taskOrgDecomposeMap){
        // Does nothing when the model id, the task list or the decompose map is empty. The map is
        // keyed "taskId_orgId" and supplies the executors, supervisors and org view for each pair.
        if(IDUtils.isNull(modelId) || CollectionUtils.isEmpty(taskIds) || taskOrgDecomposeMap == null
                || taskOrgDecomposeMap.size() ==0){
            return;
        }
        DynamicObjectCollection taskProcesses = new DynamicObjectCollection();
        DynamicObject taskProcess = null;
        String key = null;
        Map<String, DynamicObject> processMap = new HashMap<>();
        QFBuilder builder = new QFBuilder();
        // Each returned row is one task with one template entry, so a task with three templates is
        // visited three times in the loop below.
        DynamicObjectCollection tasks = QueryServiceHelper.query(
                "eb_task", "id, tasklist, number, name, description, begintime, time, deadline,"
                        + " entryentity.templateid, entryentity.templatetype, entryentity.seq",
                builder.add(new QFilter("id", QCP.in, taskIds)).toArrays());
        if(CollectionUtils.isEmpty(tasks)){
            return;
        }
        builder.clear();
        builder.add(new QFilter("task", QCP.in, taskIds));
        // Existing process rows for the tasks are loaded once and indexed, to decide for each
        // task/org/template whether to insert or update.
        DynamicObject[] exists = BusinessDataServiceHelper.load(
                "eb_taskprocess",
                "id, task, org,templatetype, template, executor, assigner, state, creater, createdate, modifier, modifydate",
                builder.toArrays());
        if(exists != null && exists.length > 0) {
            for(DynamicObject exist :exists) {
                taskProcess = exist;
                // Rows lacking task, org or template cannot form a key and are ignored here, so
                // they never block an insert.
                if(taskProcess.get("task") != null && taskProcess.get("org") != null
                        && taskProcess.get("template") != null) {
                    // The key has the form task_org_template; for example, task 100, org 200 and
                    // template 300 give "100_200_300". The loop below builds the same form.
                    key = taskProcess.getLong("task.id") + "_"
                            + taskProcess.getLong("org.id") + "_" + taskProcess.getLong("template.id");
                    processMap.put(key, taskProcess);
                }
            }
        }
        // One timestamp and one user id are shared by every row written in this call.
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        for(DynamicObject task : tasks){
            for(Long orgId : selOrgs){
                // Same key form as processMap, taken from the current template entry.
                key = task.getLong("id") + "_" + orgId + "_"
                        + task.getLong("entryentity.templateid");
                String mapKey = task.getLong("id") + "_" + orgId;
                // The lookup uses "taskId_orgId" only. A pair absent from the map is skipped, so
                // selOrgs is an upper bound and the map decides which orgs get processes.
                TaskDecomposeRecord taskDecomposeRecord = taskOrgDecomposeMap.get(mapKey);
                if(taskDecomposeRecord == null){
                    continue;
                }
                // A pair with no existing row for this template gets a new process row.
                if(!processMap.containsKey(key)) {
                    // 任务未下发过
                    taskProcess = new DynamicObject(MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
                    taskProcess.set("task", task.getLong("id"));
                    taskProcess.set("org", orgId);
                    // Template types "1" and "4" map to eb_templateentity; every other value maps
                    // to bcm_templateentity.
                    String templateType = (task.getString("entryentity.templatetype").equals("1")
                            || task.getString("entryentity.templatetype").equals("4")) ? "eb_templateentity" : "bcm_templateentity";
                    taskProcess.set("templatetype", templateType);
                    taskProcess.set("template", task.getLong("entryentity.templateid"));
                    // tempseq copies the entry's seq, so the process keeps the template order of
                    // the task.
                    taskProcess.set("tempseq", task.getInt("entryentity.seq"));
                    //执行人
                    DynamicObjectCollection executors = taskProcess.getDynamicObjectCollection("executors");
                    // Executors are stored through fbasedataid_id, the same field
                    // buildTaskDecomposeRecord reads them from.
                    for (Long executor : taskDecomposeRecord.getExecutors()) {
                        DynamicObject object = new DynamicObject(executors.getDynamicObjectType());
                        object.set("fbasedataid_id",executor);
                        executors.add(object);
                    }
                    // The org view comes from the decompose record, not from the task.
                    taskProcess.set("orgview", taskDecomposeRecord.getOrgViewId());
                    //监督人[多个]
                    DynamicObjectCollection dynamicObjects = taskProcess.getDynamicObjectCollection("entryentity");
                    Set<Long> supervisors = taskDecomposeRecord.getSupervisors();
                    for (Long supervisor : supervisors) {
                        DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                        object.set("supervisor",supervisor);
                        dynamicObjects.add(object);
                    }
                    // New rows start as UNSTARTED, so they remain candidates for deleteTaskProcess
                    // until their state becomes underway or completed.
                    taskProcess.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
                    taskProcess.set("creater", userId);
                    taskProcess.set("createdate", date);
                    taskProcess.set("modifier", userId);
                    taskProcess.set("modifydate", date);
                    taskProcesses.add(taskProcess);
                } else{
                    // 任务已下发过，更新执行人和监督人
                    QFBuilder qfBuilder = new QFBuilder();
                    // Existing rows are re-queried and reloaded here rather than taken from
                    // processMap. That way every row with this task, org and template is updated,
                    // not only the last one the map kept.
                    qfBuilder.add(new QFilter("task", QCP.equals, task.getLong("id")));
                    qfBuilder.add(new QFilter("org", QCP.equals, orgId));
                    qfBuilder.add(new QFilter("template", QCP.equals, task.getLong("entryentity.templateid")));
                    DynamicObjectCollection ds = QueryServiceHelper.query("eb_taskprocess","id", qfBuilder.toArrays());
                    if(ds==null){
                        continue;
                    }
                    // Ids are copied into an array because this load overload takes an id array
                    // plus the entity type.
                    Long[] idsArr = new Long[ds.size()];
                    for(int i=0 ; i<ds.size();i++){
                        idsArr[i] = ds.get(i).getLong("id");
                    }
                    DynamicObject[] processArr = BusinessDataServiceHelper.load(idsArr,
                            MetadataServiceHelper.getDataEntityType("eb_taskprocess"));
                    if(processArr==null || processArr.length==0){
                        continue;
                    }
                    // Executors and supervisors are cleared and then rebuilt, so the decompose
                    // record replaces the previous lists instead of merging with them.
                    for(DynamicObject process:processArr){
                        process.set("modifier", userId);
                        process.set("modifydate", date);

                        //执行人
                        DynamicObjectCollection executors = process.getDynamicObjectCollection("executors");
                        executors.clear();
                        for (Long executor : taskDecomposeRecord.getExecutors()) {
                            DynamicObject object = new DynamicObject(executors.getDynamicObjectType());
                            object.set("fbasedataid_id",executor);
                            executors.add(object);
                        }
                        //监督人[多个]
                        DynamicObjectCollection dynamicObjects = process.getDynamicObjectCollection("entryentity");
                        dynamicObjects.clear();
                        Set<Long> supervisors = taskDecomposeRecord.getSupervisors();
                        for (Long supervisor : supervisors) {
                            DynamicObject object = new DynamicObject(dynamicObjects.getDynamicObjectType());
                            object.set("supervisor",supervisor);
                            dynamicObjects.add(object);
                        }
                        // Updated rows join the new ones, so a single save at the end writes both.
                        taskProcesses.add(process);
                    }
                }
            }
        }

        // The save runs only when at least one row was built or updated.
        if(!taskProcesses.isEmpty()) {
            SaveServiceHelper.save(taskProcesses.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Copies the fields of a loaded decompose object into a TaskDecomposeRecord. The object must
     * hold the fields listed in getTaskDecomposeRecord, including longnumber.
     */
    public TaskDecomposeRecord buildTaskDecomposeRecord(DynamicObject object,
                                                        IModelCacheHelper modelCacheHelper){
        TaskDecomposeRecord taskDecomposeRecord = new TaskDecomposeRecord();
        taskDecomposeRecord.setId(object.getLong("id"));
        taskDecomposeRecord.setModelId(object.getLong("model.id"));
        taskDecomposeRecord.setSubTaskId(object.getLong("task.id"));
        taskDecomposeRecord.setOrgId(object.getLong("org.id"));
        taskDecomposeRecord.setOrgViewId(object.getLong("orgview.id"));
        taskDecomposeRecord.setParentDecomposeId(object.getLong("parentdecompose.id"));
        // The stored status string is mapped back to the enum by its value.
        taskDecomposeRecord.setStatus(TaskDecomposeStatus.getEnumByValue(object.getString("status")));
        taskDecomposeRecord.setManagerId(object.getLong("manager.id"));
        DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
        // Executors and supervisors are set only when their collections are non-empty; otherwise
        // the record keeps whatever default TaskDecomposeRecord gives.
        if(CollectionUtils.isNotEmpty(executors)){
            taskDecomposeRecord
                    .setExecutors(executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        }
        DynamicObjectCollection supervisors = object.getDynamicObjectCollection("supervisors");
        if(CollectionUtils.isNotEmpty(supervisors)) {
            taskDecomposeRecord.setSupervisors(
                    supervisors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet()));
        }
        String decomposeOrgLongNumber = object.getString("longnumber");
        taskDecomposeRecord.setDecomposeOrgLongNumber(decomposeOrgLongNumber);
        // The split uses the regex SIGN. For example, "X|ORG01|ORG02" gives ["X","ORG01","ORG02"],
        // and the second element, "ORG01", is the number looked up below.
        String[] split = decomposeOrgLongNumber.split(SIGN);
        // A path with no separator yields a single element and leaves the root org unset.
        if(split.length >= 2){
            String rootEntityNumber = split[1];
            // The member is looked up in dimension "Entity" within the record's own org view.
            Member member = modelCacheHelper.getMember("Entity", object.getLong("orgview.id"),
                                                       rootEntityNumber);
            // If no member matches, the root org id and number stay unset and no error is raised.
            if(member!=null){
                taskDecomposeRecord.setDecomposeRootOrgId(member.getId());
                taskDecomposeRecord.setDecomposeRootOrgNumber(member.getNumber());
            }
        }
        taskDecomposeRecord.setModifier(object.getLong("modifier.id"));
        taskDecomposeRecord.setModifyDate(object.getDate("modifydate"));
        return taskDecomposeRecord;
    }

    /**
     * For each given decompose record, swaps any of oldExecutors for receiverId in its executors
     * and makes receiverId the manager of its direct children. Returns the ids of the records that
     * changed.
     */
    public List<Long> updateDecompose(Set<Long> oldExecutors, Long receiverId, List<Long> decomposeIds) {
        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load(decomposeIds.toArray(), EntityMetadataCache.getDataEntityType("eb_taskdecompose_entity"));
        List<DynamicObject> needUpdates = new ArrayList<>(10);
        List<Long> needUpdateManagerIds = new ArrayList<>(10);
        for (DynamicObject taskDecompose : taskDecomposes) {
            DynamicObjectCollection executors = taskDecompose.getDynamicObjectCollection("executors");
            // Current executors are read into a set, so duplicates collapse before the swap.
            Set<Long> executorIds = executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // removeAll returns true when at least one old executor was present. For example,
            // executors {1,2} with old {2} and receiver 5 become {1,5}, while executors {1} with
            // old {2} are left alone.
            boolean removed = executorIds.removeAll(oldExecutors);
            if (!removed) continue;
            executorIds.add(receiverId);
            // The collection is cleared and rebuilt from the set, because rows are replaced rather
            // than edited in place.
            executors.clear();
            for (Long userId : executorIds) {
                DynamicObject dynamicObject = executors.addNew();
                dynamicObject.set("fbasedataid_id", userId);
            }
            taskDecompose.set("modifier", UserUtils.getUserId());
            taskDecompose.set("modifydate", new Date());
            needUpdates.add(taskDecompose);
            needUpdateManagerIds.add(taskDecompose.getLong("id"));
        }

        // Only direct children, whose parentdecompose is a changed id, get the new manager; deeper
        // descendants are not touched.
        DynamicObject[] managers = BusinessDataServiceHelper.load("eb_taskdecompose_entity", "id,manager", new QFilter("parentdecompose", "in", needUpdateManagerIds).toArray());
        for (DynamicObject dynamicObject : managers) {
            dynamicObject.set("manager", receiverId);
        }

        // Children are saved before the changed records.
        SaveServiceHelper.save(managers);
        SaveServiceHelper.save(needUpdates.toArray(new DynamicObject[0]));
        return needUpdateManagerIds;
    }

    /**
     * Each entry has the form "taskId_orgId"; empty strings and entries that do not split into
     * exactly two parts are skipped.
     */
    public List<Long> queryDecomposeByTaskAndOrg(Set<String> taskOrgSet) {
        Set<Long> orgIds;
        Set<Long> taskIds = new HashSet<Long>(taskOrgSet.size());
        orgIds = new HashSet<Long>(taskOrgSet.size());
        for (String string : taskOrgSet) {
            if (StringUtils.isEmpty(string)) continue;
            String[] split = string.split("_");
            if (split.length != 2) continue;
            taskIds.add(IDUtils.toLong(split[0]));
            orgIds.add(IDUtils.toLong(split[1]));
        }

        // task IN and org IN match every combination of the parsed ids, a superset of the wanted
        // pairs, so the loop below filters back to exact pairs. For example, input {"1_10","2_20"}
        // can return record (1,20), which is then dropped.
        QFilter qFilter = new QFilter("task", "in", taskIds);
        qFilter.and("org", "in", orgIds);
        qFilter.and("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObjectCollection taskDecomposes = QueryServiceHelper.query("eb_taskdecompose_entity", "id,task,org", qFilter.toArray());
        List<Long> decomposeIds = new ArrayList<Long>(taskDecomposes.size());
        for (DynamicObject dynamicObject : taskDecomposes) {
            // The key is rebuilt from the row's task and org string values and must equal an input
            // entry exactly for the record to be kept.
            String taskOrg = dynamicObject.getString("task") + "_" + dynamicObject.getString("org");
            if (!taskOrgSet.contains(taskOrg)) continue;
            decomposeIds.add(dynamicObject.getLong("id"));
        }

        return decomposeIds;
    }

    /**
     * Replaces the supervisors of every process row of the given subtasks whose org is a key of
     * orgToSupervisors, and returns how many rows were rewritten.
     */
    public int updateTaskProcessSupervisors(Set<Long> suaTaskIds, Map<Long, Set<Long>> orgToSupervisors) {
        QFilter qFilter = new QFilter("task", "in", suaTaskIds);
        qFilter.and("org", "in", orgToSupervisors.keySet());
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskprocess", "entryentity.supervisor,org", qFilter.toArray());
        if (objects == null || objects.length == 0) {
            return 0;
        }
        int i = 0;
        for (DynamicObject object : objects) {
            Long orgId = object.getLong("org.id");
            DynamicObjectCollection supervisors = object.getDynamicObjectCollection("entryentity");
            // The collection is cleared before refilling, so an org mapped to an empty or null set
            // ends with no supervisors.
            supervisors.clear();
            Set<Long> supervisorIds = orgToSupervisors.get(orgId);
            if (CollectionUtils.isNotEmpty(supervisorIds)) {
                for (Long supervisorId : supervisorIds) {
                    DynamicObject row = supervisors.addNew();
                    row.set("supervisor", supervisorId);
                }
            }
            // Every loaded row is counted, including those cleared to no supervisors, so the
            // return value equals the number of rows loaded.
            ++i;
        }

        // After the early return above, i is positive whenever rows were loaded.
        if (i > 0) {
            SaveServiceHelper.save(objects);
        }

        return i;
    }

    /**
     * 获取用户管理的任务组织
     * @param modelId
     * @param userId
     * @return
     */
    public Map<Long, Set<String>> getUserManageTaskOrg(Long modelId,Long userId){
        // Works in two passes. First, the decomposed records the user manages give path prefixes
        // per subtask. Then every decomposed record of those subtasks is kept when its longnumber
        // starts with one of those prefixes.
        QFilter qFilter = new QFilter("model",QCP.equals,modelId).and("manager",QCP.equals,userId);
        qFilter.and("status",QCP.equals,TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObjectCollection taskDecomposes = QueryServiceHelper.query("eb_taskdecompose_entity", "task,longnumber",
                                                                          qFilter.toArray());
        // Returns null, not an empty map, when the user manages no decomposed record, so callers
        // must handle null.
        if(CollectionUtils.isEmpty(taskDecomposes)){
            return null;
        }
        Set<Long> taskIds = new HashSet<>(16);
        Map<Long,Set<String>> taskOrgDecomposePathMap = new HashMap<>(16);
        for (DynamicObject taskDecompose : taskDecomposes) {
            Long task = taskDecompose.getLong("task");
            taskIds.add(task);
            taskOrgDecomposePathMap.computeIfAbsent(task, e -> new HashSet<>())
                                   .add(taskDecompose.getString("longnumber"));
        }

        Map<Long,Set<String>> manageTaskOrg = new HashMap<>(16);
        // Uses the same model and status conditions, but covers all records of the managed
        // subtasks, not only the user's own.
        QFilter qFilter1 = new QFilter("model",QCP.equals,modelId).and("task",QCP.in,taskIds);
        qFilter1.and("status",QCP.equals,TaskDecomposeStatus.DECOMPOSED.getValue());
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "task.tasklist,task,org,longnumber",
                                                                 qFilter1.toArray());
        if(CollectionUtils.isNotEmpty(query)){
            for (DynamicObject taskDecompose : query) {
                Long subTskId = taskDecompose.getLong("task");
                String orgDecomposePath = taskDecompose.getString("longnumber");
                Set<String> taskOrgDecomposePaths = taskOrgDecomposePathMap.get(subTskId);
                // The prefix test is a plain startsWith, so the managed record itself always
                // matches. For example, managed path "R|A|" keeps "R|A|" and "R|A|B|" but not
                // "R|C|".
                if(taskOrgDecomposePaths !=null
                        && taskOrgDecomposePaths.stream().anyMatch(orgDecomposePath::startsWith)){
                    // Results are grouped by task list id, and each value entry is
                    // "subtaskId_orgId", the same form queryDecomposeByTaskAndOrg parses.
                    Set<String> taskOrgSet = manageTaskOrg.computeIfAbsent(taskDecompose.getLong("task.tasklist"),
                                                                           e -> new HashSet<>());
                    taskOrgSet.add(subTskId+"_"+taskDecompose.getString("org"));
                }
            }
        }
        return manageTaskOrg;
    }



    /**
     * 获取任务下的所有被分配的数据
     * @param taskIds
     * @return
     */
    public Set<String> getTaskDecomposeDispatchOrgNumbers(Set<Long> taskIds){
        QFilter qFilter = new QFilter("task",QCP.in, taskIds);
        qFilter.and("status",QCP.equals,TaskDecomposeStatus.DECOMPOSED.getValue());
        // Records with parentdecompose 0 are excluded, so only records that point to a parent
        // record contribute org numbers.
        qFilter.and("parentdecompose",QCP.not_equals,Long.valueOf(0L));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "org.number", qFilter.toArray());
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(e -> e.getString("org.number")).collect(Collectors.toSet());
        }else {
            return new HashSet<>(0);
        }
    }



    /**
     * For each decompose record, finds at most one approval bill created by an old executor. All
     * found bills are then handed over to receiverId, copying the receiver's company, department
     * and position onto them.
     */
    public void updateApproveBill(List<Long> updateDecomposeIds, Long receiverId, Set<Long> oldExecutors) {
        DynamicObject[] decomposes = BusinessDataServiceHelper.load(updateDecomposeIds.toArray(), EntityMetadataCache.getDataEntityType("eb_taskdecompose_entity"));
        HashSet<Long> approveIds = new HashSet<Long>(decomposes.length);
        for (DynamicObject decompose : decomposes) {
            // Each record costs one task load and one bill query; records without a matching bill
            // are skipped.
            Long approveBill = this.queryApproveBill(decompose, oldExecutors);
            if (IDUtils.isNotNull(approveBill)) {
                approveIds.add(approveBill);
            }
        }
        if (CollectionUtils.isNotEmpty(approveIds)) {
            // The receiver is loaded only when at least one bill was found.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(receiverId, "bos_user");
            Map<String, Object> userInfoData = BasicInfoHelper.getUserInfoData(user, true);
            DynamicObject[] approvebills = BusinessDataServiceHelper.load(approveIds.toArray(), EntityMetadataCache.getDataEntityType("eb_approvebill"));
            for (DynamicObject approvebill : approvebills) {
                approvebill.set("createrid", receiverId);
                approvebill.set("createorgid", userInfoData.get("company"));
                approvebill.set("department", userInfoData.get("department"));
                approvebill.set("position", userInfoData.get("position"));
            }
            SaveServiceHelper.save(approvebills);
        }
    }

    /**
     * Matches an approval bill by model; by the task list's year, version and data type; by any
     * template of the task; by the record's org; by the TASK process type; by the task list as
     * source; and by a creator among oldExecutors.
     */
    private Long queryApproveBill(DynamicObject decompose, Set<Long> oldExecutors) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(decompose.getLong("task.id")), "eb_task");
        DynamicObjectCollection entryentity = task.getDynamicObjectCollection("entryentity");
        // Template ids are gathered from all entries of the task; a bill matches if any of its
        // entry templates is among them.
        Set<Long> templateid = entryentity.stream().map(dyObj -> dyObj.getLong("templateid")).collect(Collectors.toSet());
        long orgId = decompose.getLong("org.id");
        QFilter qFilter = new QFilter("modelid", "=", decompose.getLong("model.id"));
        qFilter.and("dim_period", "=", task.getLong("tasklist.year.id"));
        qFilter.and("dim_version", "=", task.getLong("tasklist.version.id"));
        qFilter.and("dim_datatype", "=", task.getLong("tasklist.datatype.id"));
        qFilter.and("entryentity.tempid", "in", templateid);
        qFilter.and("eborgid", "=", orgId);
        qFilter.and("rptprocesstype", "=", ProcessTypeEnum.TASK.getIndex());
        qFilter.and("source", "=", task.getLong("tasklist.id"));
        qFilter.and("createrid", "in", oldExecutors);
        // queryOne yields a single row, so only one bill id is returned even if several fit; null
        // is returned when none fits.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_approvebill", "id", qFilter.toArray());
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        return null;
    }


    //endregion


    /**
     * 是否存在分解记录
     * @param parentDecomposeId
     * @param taskId
     * @param orgId
     * @return
     */
    public boolean existDecomposeRecord(Long parentDecomposeId,Long taskId,Long orgId){
        // Each non-null argument adds one equality condition and nulls are dropped. For example,
        // passing only taskId checks whether the task has any record at all.
        List<QFilter> qFilters  = new ArrayList<>(3);
        if(parentDecomposeId!=null){
            qFilters.add(new QFilter("parentdecompose", QCP.equals,parentDecomposeId));
        }
        if(taskId!=null){
            qFilters.add(new QFilter("task", QCP.equals,taskId));
        }
        if(orgId!=null){
            qFilters.add(new QFilter("org", QCP.equals,orgId));
        }
        return QueryServiceHelper.exists("eb_taskdecompose_entity"
                , qFilters.toArray(new QFilter[0]));
    }

    /**
     * Returns the org numbers of all records of the task in any status, or an empty set when there
     * are none.
     */
    public Set<String> getCurTaskDecomposeOrgNumber(Long taskId){
        QFilter qFilter = new QFilter("task",QCP.equals, taskId);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity",
                "org.number", qFilter.toArray());
        if(CollectionUtils.isNotEmpty(query)){
            Set<String> decomposeOrgNumbers = new HashSet<>(query.size());
            for (DynamicObject object : query) {
                String orgNumber = object.getString("org.number");
                // Empty org numbers are left out of the set.
                if(StringUtils.isNotEmpty(orgNumber)){
                    decomposeOrgNumbers.add(orgNumber);
                }
            }
            return decomposeOrgNumbers;
        }
        return new HashSet<>(0);
    }


    /**
     * 用组织已分解记录中的执行人和监督人更新该组织的任务负责数据
     */
    public void  updateProcessRelUserOfLeafDeSelf( Long taskId,Long orgId,boolean updateExecutor,
                                                   boolean updateSuperVisor){
        // Copies the executors and/or supervisors held by the decomposed records of one task and
        // org onto every process row of that task and org. The two flags choose which lists are
        // replaced.
        Set<Long> supervisorIds = new HashSet<>(5);
        Set<Long> executorIds = new HashSet<>(5);

        QFilter taskQFilter = new QFilter("task", QCP.equals, taskId);
        QFilter orgQFilter = new QFilter("org", QCP.equals,  orgId);
        QFilter decomposedFilter = new QFilter("status",QCP.equals, TaskDecomposeStatus.DECOMPOSED.getValue());
        // Selecting sub-fields of multi-valued fields returns one row per value combination. Each
        // row therefore yields at most one executor and one supervisor id, and the sets gather
        // them all.
        DynamicObjectCollection taskDecomposes = QueryServiceHelper.query("eb_taskdecompose_entity",
                "supervisors.fbasedataid_id,executors.fbasedataid_id",
                new QFilter[]{decomposedFilter, taskQFilter, orgQFilter});
        if(CollectionUtils.isNotEmpty(taskDecomposes)){
            for (DynamicObject taskDecompose : taskDecomposes) {
                if(updateExecutor){
                    Long id = taskDecompose.getLong("executors.fbasedataid_id");
                    // Empty ids, from rows without a value in that field, are left out.
                    if(IDUtils.isNotEmptyLong(id)) {
                        executorIds.add(id);
                    }
                }
                if(updateSuperVisor) {
                    Long id = taskDecompose.getLong("supervisors.fbasedataid_id");
                    if(IDUtils.isNotEmptyLong(id)) {
                        supervisorIds.add(id);
                    }
                }
            }
        }
        // Process rows for every template of this task and org are loaded.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskprocess",
                "executors,entryentity.supervisor", new QFilter[]{taskQFilter, orgQFilter});
        // With no process row there is nothing to update, and no save runs.
        if(objects==null || objects.length <= 0){
            return;
        }

        // If no decomposed record was found, the sets are empty and each flagged collection is
        // cleared to nothing.
        for (DynamicObject object : objects) {
            if(updateExecutor){
                DynamicObjectCollection proExecutors = object.getDynamicObjectCollection("executors");
                proExecutors.clear();
                executorIds.forEach(e->{
                    proExecutors.addNew().set("fbasedataid_id",e);
                });
            }
            if(updateSuperVisor){
                DynamicObjectCollection  proSupervisors = object.getDynamicObjectCollection("entryentity");
                proSupervisors.clear();
                supervisorIds.forEach(e->{
                    proSupervisors.addNew().set("supervisor",e);
                });
            }
        }
        // Saves even when both flags are false, writing the rows unchanged.
        SaveServiceHelper.save(objects);

    }



    /**
     * 判断当前长编码的某一级上级（带结尾分割标识）是否在给定的长编码集合中
     * @param parentLongNumbers 父类
     * @param curLongNumber 当前的
     * @param splitSign 分割标识
     */
    private static boolean isParentInRange(Set<String> parentLongNumbers, String curLongNumber,String splitSign){
        // Walks upward by cutting off the last segment and testing each prefix plus the separator.
        // For example, "A|B|C" tests "A|B|" and then "A|", never "A|B|C|". A path that ends with
        // the separator, such as "A|B|", tests "A|B|" first, that is, itself. curLongNumber must
        // not be null.
        String pLongNumber = curLongNumber;
        int lastIndexOf = pLongNumber.lastIndexOf(splitSign);
        // The loop stops when no separator is left, so a path without any separator is never in
        // range.
        while (lastIndexOf != -1) {
            pLongNumber = pLongNumber.substring(0, lastIndexOf);
            if (parentLongNumbers.contains(pLongNumber + splitSign)) {
                return true;
            }
            lastIndexOf = pLongNumber.lastIndexOf(splitSign);
        }
        return false;
    }

    /**
     * Expands the given decompose ids to all decomposed descendants and builds one report request
     * from their orgs. If needCheck is set, the whole set is rejected when any approval bill
     * exists.
     */
    public List<BaseRptProcessRequest> getBaseRptProcessRequest(Map<Long,Set<Long>> taskDecomposeIdsMap,Long toOrgId,Long modelId,boolean needCheck) {
        //获取要下发的子任务和下发的组织
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = getTaskDecomposedOrgIds(taskDecomposeIdsMap,toOrgId,null);
        // An empty list is returned only when no task has records. A task whose org set is empty
        // still reaches createReportProcess, which skips it.
        if (taskDecomposeDispatchedOrgIds.size() == 0) {
            return new ArrayList<>(0);
        }
        List<BaseRptProcessRequest> reportProcess = createReportProcess(taskDecomposeDispatchedOrgIds);
        if (needCheck && ReportProcessAggService.getInstance().checkRequestHasApproveBill(reportProcess, modelId)) {
            throw new KDBizException
                    (ResManager.loadKDString("选中的任务含有已生成报表记录任务。",
                            "BgTaskDispatchPlugin_63", "epm-eb-formplugin"));
        }

        return reportProcess;
    }

    /**
     * For each subtask, expands its start decompose ids through parentdecompose links over
     * DECOMPOSED records. Returns the orgs of all records reached, start records included.
     */
    public Map<Long, Set<Long>> getTaskDecomposedOrgIds(Map<Long,Set<Long>> taskDecomposeIdsMap,Long toOrgId,
                                                        Set<Long> toOrgEqualsOrgDecomposeIds) {
        // Empty input returns at once, so no query runs with an empty task set.
        if (taskDecomposeIdsMap.isEmpty()) {
            return new HashMap<>(0);
        }
        //查询出满足的分解的组织
        DynamicObjectCollection decomposeRecords = QueryServiceHelper.query("eb_taskdecompose_entity",
                "id,task,org,parentdecompose",
                new QFilter("task", QCP.in, taskDecomposeIdsMap.keySet())
                        .and("status", QCP.equals, TaskDecomposeStatus.DECOMPOSED.getValue()).toArray());
        // Records are grouped per task; a task without decomposed records is absent from the
        // result.
        Map<Long, List<DynamicObject>> taskDecomposeRecordGroup = decomposeRecords.stream()
                .collect(Collectors.groupingBy(e -> e.getLong("task")));
        Map<Long,Set<Long>> taskDispatchOrgIds = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : taskDecomposeRecordGroup.entrySet()) {
            Long taskId = entry.getKey();
            List<DynamicObject> taskDecomposeRecords = entry.getValue();
            Set<Long> decomposeIds = taskDecomposeIdsMap.get(taskId);
            // A task whose start set is empty is skipped and left out of the result.
            if(decomposeIds.isEmpty()){
                continue;
            }
            //分解记录id-分解记录
            Map<Long, DynamicObject> decomposeRecordMap = taskDecomposeRecords.stream()
                    .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            // Parent-to-children index. Only DECOMPOSED records are in it, so the walk never
            // passes through a record in another status.
            Map<Long,Set<Long>> decomposeIdMap = new HashMap<>(16);
            for (DynamicObject object : taskDecomposeRecords) {
                decomposeIdMap.computeIfAbsent(object.getLong("parentdecompose"), e -> new HashSet<>(16)).
                        add(object.getLong("id"));
            }
            // Start ids count as reached even if they are not DECOMPOSED; such ids are dropped
            // later by the record-map lookup.
            Set<Long> relAllDecomposeIds = new HashSet<>(decomposeIds);
            // Breadth-first walk; for example, start {1} with record 2 under 1 and record 3 under
            // 2 reaches {1,2,3}.
            Deque<Long> deque = new ArrayDeque<>(decomposeIds);
            while (!deque.isEmpty()){
                Long pollId = deque.poll();
                Set<Long> childDecomposeIds = decomposeIdMap.get(pollId);
                if(childDecomposeIds!=null){
                    relAllDecomposeIds.addAll(childDecomposeIds);
                    deque.addAll(childDecomposeIds);
                }
            }
            Set<Long> decomposeOrgIds = new HashSet<>(relAllDecomposeIds.size());
            for (Long decomposeId : relAllDecomposeIds) {
                DynamicObject decomposeRecord = decomposeRecordMap.get(decomposeId);
                // An id with no DECOMPOSED record, such as a start id in another status,
                // contributes no org.
                if(decomposeRecord==null){
                    continue;
                }
                long orgId = decomposeRecord.getLong("org");
                // When both toOrgId and the collecting set are given, records of toOrgId go into
                // that set as decompose ids and their org is left out of the result. Otherwise
                // every org is kept.
                if(toOrgId != null && toOrgEqualsOrgDecomposeIds != null
                        && IDUtils.equals(toOrgId, Long.valueOf(orgId))){
                    toOrgEqualsOrgDecomposeIds.add(decomposeId);
                }else {
                    decomposeOrgIds.add(orgId);
                }
            }
            // The entry is stored even when empty, so the task stays as a key.
            taskDispatchOrgIds.put(taskId,decomposeOrgIds);
        }
        return taskDispatchOrgIds;
    }

    /**
     *获取要取消下发的，以及下发的分解组织信息
     * @param subTaskIds 要取消下发的 子任务ID
     * @param orgIds 要取消下发的组织ID
     */
    public Map<Long,Set<Long>> getDispatchRelDecomposeIds(Set<Long> subTaskIds,Set<Long> orgIds){
        // task IN and org IN match every pairing of the given subtasks and orgs, in any status.
        // The result maps each subtask id to its decompose ids, or is an empty map.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity", "id,task",
                new QFilter("task", QCP.in, subTaskIds).and("org", QCP.in, orgIds).toArray());
        if(CollectionUtils.isNotEmpty(query)){
            Map<Long,Set<Long>> dispatchRelDecomposeIdMap = new HashMap<>(16);
            for (DynamicObject object : query) {
                dispatchRelDecomposeIdMap.computeIfAbsent(object.getLong("task"),
                        e -> new HashSet<>(16)).add(object.getLong("id"));
            }
            return dispatchRelDecomposeIdMap;
        }else{
            return new HashMap<>(0);
        }
    }


    /**
     * 下发任务新增模板
     * @param modelId 模型id
     * @param subTaskIds 要新增的子任务id
     */
    public void dispatchTaskAddTemplate(Long modelId,Set<Long> subTaskIds) {
        // For each subtask, adds process rows for templates its decomposed orgs do not yet have,
        // then saves report processes for all of those orgs. Subtasks without decomposed records
        // are skipped.
        Date date = new Date();
        Long userId = UserUtils.getUserId();
        // Template sets come from the eb_task entries of each subtask.
        Map<Long, Set<Long>> subTaskTemplateMap = TaskDecomposeService.getInstance().getTaskTemplateMap(subTaskIds);
        for (Map.Entry<Long, Set<Long>> entry : subTaskTemplateMap.entrySet()) {
            Long subTaskId = entry.getKey();
            Set<Long> taskTemplateIds = entry.getValue();
            //下发组织对应的执行人和监督人
            Map<Long, Set<Long>> orgExecutorIds = new HashMap<>(16);
            Map<Long, Set<Long>> orgSupervisorIds = new HashMap<>(16);
            Map<Long,Long> orgViewMap = new HashMap<>(16);
            // Fills the three maps from the subtask's DECOMPOSED records; the keys of orgViewMap
            // are the orgs to handle.
            queryDecomposeRecordInfo(subTaskId,orgExecutorIds,orgSupervisorIds,orgViewMap);
            if(orgViewMap.isEmpty()){
                continue;
            }
            //子任务存在的模板以及顺序
            Map<Long, Integer> templateSeqMap = getTaskTemplateSeq(subTaskId);
            //一个子任务下发的组织过多，每次处理500个
            List<Long>[] splitOrgList = DynamicObjectUtils.getBatchObjects(new ArrayList<>(orgViewMap.keySet()), 500);
            // Orgs are handled in batches of up to 500, so each missing-template query and each
            // save covers at most that many orgs; 1,200 orgs, for example, take three rounds.
            for (List<Long> splitOrgIds : splitOrgList) {
                List<DynamicObject> taskProcessDyObject = new ArrayList<>(10);
                //组织未下发的模板
                Map<Long, Collection<Long>> orgUnDispatchTemplateMap = getTaskOrgUnDispatchTemplateMap(subTaskId,
                        splitOrgIds, taskTemplateIds);
                // Only orgs with at least one missing template appear here.
                for (Map.Entry<Long, Collection<Long>> orgUnDispatchTemplate : orgUnDispatchTemplateMap.entrySet()) {
                    Long orgId = orgUnDispatchTemplate.getKey();
                    Collection<Long> unDispatchTemplate = orgUnDispatchTemplate.getValue();
                    for (Long templateId : unDispatchTemplate) {
                        // Each new row takes the org's executors, supervisors and org view, plus
                        // the template's seq from getTaskTemplateSeq.
                        DynamicObject process = BgTaskPackServiceHelper.createTaskProcessDyObject(orgExecutorIds.get(orgId),
                                orgSupervisorIds.get(orgId), date, userId,
                                subTaskId, templateId, templateSeqMap.get(templateId),
                                orgId, orgViewMap.get(orgId));
                        taskProcessDyObject.add(process);
                    }
                }
                // Rows are saved per batch, not once per subtask.
                if(!taskProcessDyObject.isEmpty()) {
                    DynamicObjectUtils.save(taskProcessDyObject);
                }
            }
            // Report processes are saved for every decomposed org of the subtask, not only those
            // that received new rows, and only after all batches are written.
            List<BaseRptProcessRequest> saveRptProcessRequests = this.createReportProcess(Collections.singletonMap(subTaskId,
                    orgViewMap.keySet()));
            ReportProcessAggService.getInstance().saveReportProcess(saveRptProcessRequests,modelId,null);
        }

    }


    /**
     * 查询出子任务下的所有下发了组织和执行人/监督人信息
     * @param subTaskId
     * @param orgExecutorIds
     * @param orgSupervisorIds
     * @param orgViewMap
     */
    public static void  queryDecomposeRecordInfo(Long subTaskId, Map<Long, Set<Long>> orgExecutorIds,
                               Map<Long, Set<Long>> orgSupervisorIds,Map<Long,Long> orgViewMap){
        // Multi-valued sub-fields yield one row per value combination, so one record can appear in
        // several rows.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdecompose_entity",
                "org.id,orgview.id,executors.fbasedataid.id,supervisors.fbasedataid.id",
                new QFilter("task",QCP.equals,subTaskId)
                        .and("status",QCP.equals,TaskDecomposeStatus.DECOMPOSED.getValue()).toArray());
        // Fills the caller's three maps; each row adds one executor id and one supervisor id to
        // its org's sets.
        for (DynamicObject object : query) {
            long orgId = object.getLong("org.id");
            long orgViewId = object.getLong("orgview.id");
            long executorId = object.getLong("executors.fbasedataid.id");
            long supervisorId = object.getLong("supervisors.fbasedataid.id");
            // For an org seen in several rows, the last row's org view wins.
            orgViewMap.put(orgId,orgViewId);
            orgExecutorIds.computeIfAbsent(orgId, k -> new HashSet<>()).add(executorId);
            orgSupervisorIds.computeIfAbsent(orgId, k -> new HashSet<>()).add(supervisorId);
        }
    }

    /**
     * 获取子任务下各组织未下发的模板
     * @param subTaskId
     * @param checkOrgIds
     * @param checkTemplateIds
     * @return
     */
    public Map<Long,Collection<Long>> getTaskOrgUnDispatchTemplateMap(Long subTaskId,Collection<Long> checkOrgIds,
                                                                      Collection<Long> checkTemplateIds){
        // Maps each checked org to the template ids already dispatched to it for this subtask.
        Map<Long, Set<Long>> orgDispatchedTemplateMap = QueryServiceHelper.query("eb_taskprocess", "org,template",
                        new QFilter("task", QCP.equals, subTaskId)
                                .and("org", QCP.in, checkOrgIds)
                                .toArray())
                .stream()
                .collect(Collectors.groupingBy(object -> object.getLong("org"),
                Collectors.mapping(object -> object.getLong("template"), Collectors.toSet())));
        Map<Long,Collection<Long>> orgUnDispatchTemplateMap = new HashMap<>(16);
        for (Long checkOrgId : checkOrgIds) {
            Set<Long > dispatchedTemplateIds = orgDispatchedTemplateMap.get(checkOrgId);
            Collection<Long> unDispatchTemplateIds;
            // An org with no process at all gets the checkTemplateIds collection itself, not a
            // copy.
            if(dispatchedTemplateIds == null) {
                unDispatchTemplateIds = checkTemplateIds;
            }else {
                // Otherwise only the missing templates are kept; for example, checked {7,8,9} with
                // {8} already dispatched gives {7,9}.
                unDispatchTemplateIds = checkTemplateIds.stream()
                        .filter(t -> !dispatchedTemplateIds.contains(t))
                        .collect(Collectors.toSet());
            }
            // Orgs with nothing missing are omitted, so callers iterate only over orgs that need
            // new rows.
            if(!unDispatchTemplateIds.isEmpty()) {
                orgUnDispatchTemplateMap.put(checkOrgId, unDispatchTemplateIds);
            }
        }
        return orgUnDispatchTemplateMap;
    }


    /**
     * 获取任务下的模板和对应的序号
     * @param subTaskId
     * @return
     */
    public  Map<Long, Integer> getTaskTemplateSeq(Long subTaskId){
        // Maps template id to seq, one row per task entry. A template listed twice keeps the seq
        // of the later row, because the merge function returns the second value.
        return QueryServiceHelper.query("eb_task", "id,entryentity.templateid,entryentity.seq",
                new QFilter("id", "=", subTaskId).toArray()).stream().collect(Collectors.toMap(d -> d.getLong("entryentity.templateid"), d -> d.getInt("entryentity.seq"), (o1, o2) -> o2));
    }
}
