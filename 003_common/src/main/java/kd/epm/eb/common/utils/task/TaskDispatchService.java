/*
 * Keeps a budget task's dispatch data consistent across four entities: dispatch save records
 * (eb_taskdispatchsave), dispatch orgs (eb_taskorg), decompose records (eb_taskdecompose_entity)
 * and task processes (eb_taskprocess). Most methods load matching records with a task-and-org
 * QFilter, rewrite a multi-valued field in memory and save the array back. Records are matched
 * across entities by "taskId_orgId" keys. The delete and recreate operations hand off to
 * TaskDecomposeService in a fixed chain: dispatch-related decompose ids, then decomposed orgs per
 * task, then the process action. The only per-instance state is the decompose service reference.
 */
package kd.epm.eb.common.utils.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.enums.task.TaskDispatchSaveSourceEnum;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务下达服务类
 */
public class TaskDispatchService {

    /**
     * Each call builds a new instance, so every caller gets its own decomposeService reference.
     */
    public static TaskDispatchService getInstance(){
        return new TaskDispatchService();
    }
    /**
     * Fetched once per instance and used by the process, report and limit methods; some other
     * methods call TaskDecomposeService.getInstance() directly instead.
     */
    private final TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

    /**
     * Largest number of task process instances a single dispatch may generate;
     * checkTaskDispatchProcessCountLimit throws when the computed count goes above it.
     */
    public static final int TASK_PROCESS_COUNT_LIMIT = 500000;
    private static final Log log = LogFactory.getLog(TaskDispatchService.class);


    /**
     *  任务的重新下达，获取任务下达组织中已下达子组织，及其根组织；
     *  - 根据任务子任务和组织集合，读取任务分解记录；
     *  - 再从任务分解记录中，取获取分解子组织，及其根组织；
     *  返回的是任务子任务，及其下达组织下已下达子组织，及其根组织；
     * @param executeSubTaskIds
     * @param orgIds
     * @return
     */
    public Map<Long, Map<Long, Long>> getTaskDecomposeDispatchedRootOrg(Set<Long> executeSubTaskIds, Set<Long> orgIds, Long modelId){
        Map<Long, Map<Long, Long>> taskDecomposeDispatchOrgIds = new HashMap<>();
        QFilter qFilter = new QFilter("task", QCP.in, executeSubTaskIds);
        // A non-zero parentdecompose keeps only child decompose records, so root records are never
        // returned here.
        qFilter.and("parentdecompose", QCP.not_equals, 0L);
        qFilter.and("status", QCP.equals, TaskDecomposeStatus.DECOMPOSED.getValue());
        List<TaskDecomposeRecord> taskDecomposeRecord = TaskDecomposeService.getInstance().getTaskDecomposeRecord(qFilter, modelId);
        for(TaskDecomposeRecord decomposeRecord : taskDecomposeRecord){
            Long subTaskId = decomposeRecord.getSubTaskId();
            // A record is kept only when its decompose root org is one of the given orgs. Example:
            // subtask 7 with a child record for org 20 whose root is org 10, and orgIds {10},
            // gives {7: {20: 10}}. A repeated child org under the same subtask overwrites the
            // earlier entry.
            if(orgIds.contains(decomposeRecord.getDecomposeRootOrgId())){
                Map<Long, Long> decomposeOrgToRootOrgMap = taskDecomposeDispatchOrgIds.computeIfAbsent(subTaskId, e->new HashMap<>());
                decomposeOrgToRootOrgMap.put(decomposeRecord.getOrgId(), decomposeRecord.getDecomposeRootOrgId());
            }
        }
        return taskDecomposeDispatchOrgIds;
    }

    /**
     * 保存任务分解记录；
     * @param modelId
     * @param subTaskIds
     * @param executeOrgIds
     */
    public void saveTaskDecomposeRootRecord(Long modelId, Set<Long> subTaskIds, Set<Long> executeOrgIds){
        QFilter qFilter1 = new QFilter("org", QCP.in, executeOrgIds).and("task", QCP.in, subTaskIds);
        qFilter1.and("status", QCP.equals, TaskDecomposeStatus.DECOMPOSED.getValue());
        // Existing decomposed records for these tasks and orgs; they are reused rather than
        // duplicated when a dispatch save record points at the same pair.
        DynamicObject[] existTaskDecomposeRecord = BusinessDataServiceHelper.load("eb_taskdecompose_entity", "org,task,modifydate", qFilter1.toArray());
        Map<String, DynamicObject>  taskDecomposeRecordMap = new HashMap<>(16);
        // 查找已存在的分解记录；
        if(existTaskDecomposeRecord != null && existTaskDecomposeRecord.length > 0){
            for(DynamicObject object : existTaskDecomposeRecord){
                // The key is "taskId_orgId", the same form built at the lookup below, so a
                // dispatch save record finds its existing decompose record.
                taskDecomposeRecordMap.put(object.getString("task.id") + "_" + object.getString("org.id"), object);
            }
        }

        QFilter qFilter2 = new QFilter("taskid", QCP.in, subTaskIds).and("distorg", QCP.in, executeOrgIds);
        // Each dispatch save record supplies the supervisors, executors, org view and org number
        // copied into any new decompose record.
        DynamicObject[] taskDispatchSaveRecord = BusinessDataServiceHelper.load("eb_taskdispatchsave", "distorg,taskid,entryentity.supervisor,executors,orgview", qFilter2.toArray());
        Long userId = UserUtils.getUserId();
        Date date = new Date();
        List<DynamicObject> taskDecomposeRecord = new ArrayList<>(10);
        // 保存分解记录；
        for (DynamicObject object : taskDispatchSaveRecord) {
            long taskId = object.getLong("taskid.id");
            long orgId = object.getLong("distorg.id");
            // A hit means the pair was already decomposed, so only its modify date is refreshed
            // further down.
            DynamicObject _decomposeRecord = taskDecomposeRecordMap.get(taskId + "_" + orgId);
            // 不存在则新增；
            if (_decomposeRecord == null) {
                _decomposeRecord = BusinessDataServiceHelper.newDynamicObject("eb_taskdecompose_entity");
                // New records go to a separate list and are saved apart from the existing ones.
                taskDecomposeRecord.add(_decomposeRecord);

                _decomposeRecord.set("org", orgId);
                _decomposeRecord.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
                _decomposeRecord.set("task", taskId);
                _decomposeRecord.set("manager", userId);

                DynamicObjectCollection supervisor = _decomposeRecord.getDynamicObjectCollection("supervisors");
                DynamicObjectCollection entries = object.getDynamicObjectCollection("entryentity");
                // 分解负责人
                for (DynamicObject entry : entries) {
                    DynamicObject _supervisor = supervisor.addNew();
                    // Each dispatch supervisor entry becomes one row in the multi-valued
                    // supervisors field.
                    _supervisor.set("fbasedataid_id", entry.getLong("supervisor.id"));
                }

                DynamicObjectCollection executors = _decomposeRecord.getDynamicObjectCollection("executors");
                DynamicObjectCollection dispExecutors = object.getDynamicObjectCollection("executors");
                // 分解执行人
                for (DynamicObject dispExecutor : dispExecutors) {
                    DynamicObject _executor = executors.addNew();
                    _executor.set("fbasedataid_id", dispExecutor.getLong("fbasedataid_id"));
                }

                _decomposeRecord.set("model", modelId);
                _decomposeRecord.set("orgview", object.getLong("orgview.id"));
                // The long number is the dispatch org's number between "|" delimiters, e.g. org
                // number "A01" becomes "|A01|".
                _decomposeRecord.set("longnumber", "|"+object.getString("distorg.number")+"|");
            }

            // 更新分解时间
            _decomposeRecord.set("modifydate", date);
        }

        // 保存已存在的分解记录；
        if(!taskDecomposeRecordMap.isEmpty()){
            // Saves every existing record found by the first query, including any with no matching
            // dispatch save record, whose modify date is left unchanged.
            SaveServiceHelper.save(taskDecomposeRecordMap.values().toArray(new DynamicObject[0]));
        }

        // 保存新分解记录；
        if(!taskDecomposeRecord.isEmpty()){
            SaveServiceHelper.save(taskDecomposeRecord.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 更新任务下达状态
     * @param updateToStatus
     * @param subTaskIds
     * @param executeOrgIds
     */
    public void updateTaskDispatchSaveRecord(TaskDispatchStatusEnum updateToStatus, Long taskPackageId, Set<Long> subTaskIds, Set<Long> executeOrgIds, Map<String, DynamicObject> taskDispatchRecord){
        // Adds the task package id to the caller's set, so the package's own dispatch save records
        // are updated as well, and the caller sees the extra id after return.
        subTaskIds.add(taskPackageId);
        QFilter qFilter = new QFilter("taskid", QCP.in, subTaskIds);
        qFilter.and("distorg", QCP.in, executeOrgIds);
        DynamicObject[] taskDispatchSaveRecord = BusinessDataServiceHelper.load("eb_taskdispatchsave",
                "taskstatus,taskid,distorg,executors,sourcetype", qFilter.toArray());
        if(taskDispatchSaveRecord != null && taskDispatchSaveRecord.length > 0){
            for (DynamicObject object : taskDispatchSaveRecord) {
                // 传入了任务下达记录时，更新任务下达记录的执行人；
                if(taskDispatchRecord != null && object.getString("taskid.id") != null){
                    updateSubTaskExecutors(taskDispatchRecord, object);
                }
                object.set("taskstatus", updateToStatus.getValue());
            }
            // One save for the whole array after every record has been changed.
            SaveServiceHelper.save(taskDispatchSaveRecord);
        }
    }

    private void updateSubTaskExecutors(Map<String, DynamicObject> taskDispatchRecord, DynamicObject object) {
        // Executors are replaced only for records that came from a task package and whose
        // "taskId_orgId" key is in the map. If the mapped record has no executors, the list is
        // left empty.
        TaskDispatchSaveSourceEnum sourceType = TaskDispatchSaveSourceEnum.getEnumByValue(object.getString("sourcetype"));
        String task_org = object.getString("taskid.id") + "_" + object.getString("distorg.id");
        if(sourceType == TaskDispatchSaveSourceEnum.TASK_PACKAGE && taskDispatchRecord.containsKey(task_org)){
            DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
            executors.clear();
            DynamicObjectCollection taskPackExecutors = taskDispatchRecord.get(task_org).getDynamicObjectCollection("executors");
            if(CollectionUtils.isNotEmpty(taskPackExecutors)){
                for(DynamicObject taskPackExecutor : taskPackExecutors){
                    DynamicObject executor = executors.addNew();
                    executor.set("fbasedataid_id", taskPackExecutor.getLong("fbasedataid_id"));
                }
            }
        }
    }

    /**
     * 删除任务下达所产生的任务流程；
     * @param subTaskIds
     * @param orgIds
     */
    public void deleteTaskProcess(Set<Long> subTaskIds, Set<Long> orgIds){
        // Maps the tasks and orgs to their dispatch-related decompose ids, expands those into
        // decomposed orgs per task, then deletes the processes for those orgs.
        Map<Long, Set<Long>> dispatchRelDecomposeIdMap = decomposeService.getDispatchRelDecomposeIds(subTaskIds, orgIds);
        Map<Long, Set<Long>> taskDecomposedOrgIds = decomposeService.getTaskDecomposedOrgIds(dispatchRelDecomposeIdMap, null, null);
        decomposeService.deleteTaskProcess(subTaskIds, taskDecomposedOrgIds);
    }

    /**
     * 删除任务分解记录；
     * @param subTaskIds
     * @param orgIds
     */
    public void deleteTaskDecomposeDispatchRecord(Set<Long> subTaskIds, Set<Long> orgIds){
        Map<Long, Set<Long>> dispatchRelDecomposeIdMap = TaskDecomposeService.getInstance().getDispatchRelDecomposeIds(subTaskIds, orgIds);
        // Deletion works from the dispatch-related decompose ids rather than the raw task and org
        // sets.
        decomposeService.deleteToLinkDecomposeRecord(dispatchRelDecomposeIdMap, true);
    }

    /**
     * 重新生成已下达报告流程；
     * @param taskIds
     * @param orgIds
     */
    public List<BaseRptProcessRequest> createReportProcess(Set<Long> taskIds, Set<Long> orgIds){
        Map<Long, Set<Long>> dispatchRelDecomposeIdMap = decomposeService.getDispatchRelDecomposeIds(taskIds, orgIds);
        // With no related decompose records there is nothing to rebuild, so the later lookups are
        // skipped and an empty list is returned.
        if(dispatchRelDecomposeIdMap.isEmpty()){
            return new ArrayList<>(0);
        }
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = decomposeService.getTaskDecomposedOrgIds(dispatchRelDecomposeIdMap,
                null, null);
        // The decompose service builds the report process requests for each task and its
        // decomposed orgs.
        return decomposeService.createReportProcess(taskDecomposeDispatchedOrgIds);
    }

    /**
     * 判断任务分解任务是否存在审批单；
     */
    public List<BaseRptProcessRequest> checkExistRelApproveBill(Set<Long> subTaskIds, Set<Long> orgIds, Long modelId){
        Map<Long, Set<Long>> dispatchRelDecomposeIdMap = TaskDecomposeService.getInstance().getDispatchRelDecomposeIds(subTaskIds, orgIds);
        // The requests are built from the dispatch-related decompose ids for the given model.
        return TaskDecomposeService.getInstance().getBaseRptProcessRequest(dispatchRelDecomposeIdMap, null, modelId, true);
    }

    /**
     * 删除任务下达组织数据（eb_taskorg）
     * @param subTaskIds
     * @param orgIds
     */
    public void deleteTaskDispatchData(Set<Long> subTaskIds, Set<Long> orgIds){
        QFilter qFilter = new QFilter("taskid", QCP.in, subTaskIds);
        qFilter.and("distorg", QCP.in, orgIds);
        // Removes only eb_taskorg rows whose task and dispatch org are both in the given sets.
        DeleteServiceHelper.delete("eb_taskorg", qFilter.toArray());
    }

    /**
     * <p>更新下达相关数据；</p>
     * 根据传入的任务ID集合、任务下达组织和下达负责人的mapping关系，更新以下几个业务实体的数据项：
     * <p>下达组织（eb_taskorg）；</p>
     * <p>任务分解（eb_taskdecompose_entity）；</p>
     * <p>任务编制（eb_taskprocess）；</p>
     * @param taskIds
     * @param orgToSupervisors
     */
    public void updateDispatchedSupervisors(Set<Long> taskIds, Map<Long, Set<Long>> orgToSupervisors){
        // A null or empty mapping or no tasks means nothing to update, so no queries run.
        if(orgToSupervisors == null || orgToSupervisors.isEmpty() || CollectionUtils.isEmpty(taskIds)){
            return;
        }

        // 任务下达数据；
        int updateTaskDisOrgSupervisorCount = this.updateTaskDisOrgSupervisors(taskIds, orgToSupervisors);

        // 任务分解数据；
        int updateTaskDecomposeSupervisorCount = this.updateTaskDecomposeSupervisors(taskIds, orgToSupervisors,true);

        // Org ids are sent to the process update in batches of 500, and each batch is copied into
        // a HashSet because that method takes a Set; the counts from all batches are summed.
        List<Collection<Long>> splitOrgIdList = DynamicObjectUtils.getBatchObjects(orgToSupervisors.keySet(), 500);
        int updateTaskProcessSupervisorCount = 0;
        for(Collection<Long> splitOrgIds : splitOrgIdList){
            // 任务编制数据；
            updateTaskProcessSupervisorCount = updateTaskProcessSupervisorCount + this.updateTaskProcessSupervisors(taskIds, new HashSet<>(splitOrgIds));
        }
        // Logs how many records were rewritten in each of the three entities.
        log.info(String.format("updateTaskDisOrgSupervisorCount:%s; updateTaskProcessSupervisorCount:%s; updateTaskDecomposeSupervisorCount:%s",
                updateTaskDisOrgSupervisorCount, updateTaskProcessSupervisorCount, updateTaskDecomposeSupervisorCount));
    }

    /**
     * 更新任务编制负责人；
     * @param suaTaskIds
     * @param orgIds
     */
    public int updateTaskProcessSupervisors(Set<Long> suaTaskIds, Set<Long> orgIds){
        // The same filter serves both loads because both entities use the field names task and
        // org.
        QFilter qFilter = new QFilter("task", QCP.in, suaTaskIds).and("org", QCP.in, orgIds);
        // No parentdecompose condition is applied, so root and child decompose records for a pair
        // both feed its supervisor set.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskdecompose_entity", "supervisors,org,task", qFilter.toArray());
        if(objects == null || objects.length == 0){
            return 0;
        }

        Map<Long, Map<Long, Set<Long>>> taskOrgSupervisorsMap = new HashMap<>(16);
        for(DynamicObject object : objects){
            DynamicObjectCollection dynamicObjectCollection = object.getDynamicObjectCollection("supervisors");
            if(CollectionUtils.isNotEmpty(dynamicObjectCollection)){
                Set<Long> supervisorIds = taskOrgSupervisorsMap.computeIfAbsent(object.getLong("task.id"),
                        e->new HashMap<>(16)).computeIfAbsent(object.getLong("org.id"), e->new HashSet<>(16));
                dynamicObjectCollection.forEach(e -> {
                    supervisorIds.add(e.getLong("fbasedataid_id"));
                });
            }
        }

        DynamicObject[] taskProcessCollection = BusinessDataServiceHelper.load("eb_taskprocess", "entryentity.supervisor,org,task", qFilter.toArray());
        if(taskProcessCollection == null || taskProcessCollection.length == 0){
            return 0;
        }

        for(DynamicObject taskProcess : taskProcessCollection){
            DynamicObjectCollection entryEntity = taskProcess.getDynamicObjectCollection("entryentity");
            // Entries are cleared first, so a process with no matching decompose supervisors ends
            // up with none but is still saved and counted.
            entryEntity.clear();
            Map<Long, Set<Long>> orgSupervisorIds = taskOrgSupervisorsMap.get(taskProcess.getLong("task.id"));
            if(orgSupervisorIds != null){
                Set<Long> supervisorIds = orgSupervisorIds.get(taskProcess.getLong("org.id"));
                if(supervisorIds != null){
                    supervisorIds.forEach(e -> {
                        entryEntity.addNew().set("supervisor", e);
                    });
                }
            }
        }
        SaveServiceHelper.save(taskProcessCollection);
        // Returns the number of process records saved, not the number of supervisor rows.
        return taskProcessCollection.length;
    }

    /**
     * 更新任务分解的负责人；（onlyRootRecord为true时不更新子分解记录）
     * @param taskIds
     * @param orgToSupervisors
     */
    public int updateTaskDecomposeSupervisors(Set<Long> taskIds, Map<Long, Set<Long>> orgToSupervisors, boolean onlyRootRecord){
        QFilter qFilter = new QFilter("task", QCP.in, taskIds);
        qFilter.and("org", QCP.in, orgToSupervisors.keySet());
        if(onlyRootRecord){
            // With onlyRootRecord, parentdecompose = 0 restricts the update to root decompose
            // records.
            qFilter.and("parentdecompose", QCP.equals, 0L);
        }
        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load("eb_taskdecompose_entity", "id,task,org,supervisors", qFilter.toArray());
        if(taskDecomposes == null || taskDecomposes.length == 0){
            return 0;
        }

        int i = 0;
        for(DynamicObject taskDecompose : taskDecomposes){
            Long orgId = taskDecompose.getLong("org.id");
            DynamicObjectCollection supervisors = taskDecompose.getDynamicObjectCollection("supervisors");
            // Supervisors are replaced, not merged; an org mapped to an empty or null set ends
            // with no supervisors.
            supervisors.clear();

            Set<Long> supervisorIds = orgToSupervisors.get(orgId);
            if(CollectionUtils.isNotEmpty(supervisorIds)){
                for(Long supervisorId : supervisorIds){
                    DynamicObject _row = supervisors.addNew();
                    _row.set("fbasedataid_id", supervisorId);
                }
            }
            // Every loaded record is counted, so the returned value equals the number of records
            // loaded.
            i ++;
        }
        if(i > 0){
            SaveServiceHelper.save(taskDecomposes);
        }
        return i;
    }

    /**
     * 更新下达组织负责人；
     * @param suaTaskIds
     * @param orgToSupervisors
     */
    public int updateTaskDisOrgSupervisors(Set<Long> suaTaskIds, Map<Long, Set<Long>> orgToSupervisors){
        QFilter qFilter = new QFilter("taskid", QCP.in, suaTaskIds);
        qFilter.and("distorg", QCP.in, orgToSupervisors.keySet());
        // Supervisors for eb_taskorg sit in the entry rows' supervisor field, not in a
        // multi-valued base data field.
        DynamicObject[] objects = BusinessDataServiceHelper.load("eb_taskorg", "entryentity.supervisor,distorg", qFilter.toArray());
        if(objects == null || objects.length == 0){
            return 0 ;
        }

        int i = 0;
        for(DynamicObject object : objects){
            Long orgId = object.getLong("distorg.id");
            DynamicObjectCollection supervisors = object.getDynamicObjectCollection("entryentity");
            // As with decompose records, the old rows are dropped and rebuilt from the mapping for
            // the record's org.
            supervisors.clear();

            Set<Long> supervisorIds = orgToSupervisors.get(orgId);
            if(CollectionUtils.isNotEmpty(supervisorIds)){
                for(Long supervisorId : supervisorIds){
                    DynamicObject _row = supervisors.addNew();
                    _row.set("supervisor", supervisorId);
                }
            }
            i ++;
        }
        if(i > 0){
            SaveServiceHelper.save(objects);
        }
        return i;
    }

    /**
     * 获取任务下达记录信息
     * @param taskIds
     * @return
     */
    public Set<String> getTaskDispatchSaveOrgNumbers(Set<Long> taskIds){
        QFilter qFilters = new QFilter("taskid", QCP.in, taskIds);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskdispatchsave", "distorg.number", qFilters.toArray());
        if(query != null && !query.isEmpty()){
            // Collecting into a Set gives each org number once, even when it was dispatched for
            // several tasks.
            return query.stream().map(e -> e.getString("distorg.number")).collect(Collectors.toSet());
        }
        return new HashSet<>(0);
    }

    /**
     * 更新任务下达中的执行人信息。
     * @param oldExecutors
     * @param receiverId
     * @param taskOrgSet
     */
    public void updateTaskDispatchExecutors(Set<Long> oldExecutors, Long receiverId, Set<String> taskOrgSet){
        if(CollectionUtils.isEmpty(oldExecutors) || IDUtils.isEmptyLong(receiverId) || CollectionUtils.isEmpty(taskOrgSet)){
            // All three arguments are required; a missing one aborts the whole change before any
            // entity is touched.
            throw new KDBizException("There are illegal parameters.");
        }

        Set<Long> taskIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        taskOrgSet.forEach(e -> {
            // Each entry must be "taskId_orgId"; entries that do not split into exactly two parts
            // are skipped.
            String[] split = e.split("_");
            if(split.length == 2){
                taskIds.add(IDUtils.toLong(split[0]));
                orgIds.add(IDUtils.toLong(split[1]));
            }
        });

        // The same executor replacement is run against the dispatch save records and then the
        // dispatch org records.
        updateTaskDispatchExecutors(oldExecutors, receiverId, taskOrgSet, taskIds, orgIds, "eb_taskdispatchsave");
        updateTaskDispatchExecutors(oldExecutors, receiverId, taskOrgSet, taskIds, orgIds, "eb_taskorg");
    }

    private void updateTaskDispatchExecutors(Set<Long> oldExecutors, Long receiverId, Set<String> taskOrgSet, Set<Long> taskIds, Set<Long> orgIds, String entityKey) {
        // The task and org sets filter independently, so pairs that were never requested are also
        // loaded. For example, pairs "1_10" and "2_20" also load (1, 20); the key check below
        // rejects it.
        QFilter qFilter = new QFilter("distorg", QCP.in, orgIds).and("taskid", QCP.in, taskIds);
        DynamicObject[] query = BusinessDataServiceHelper.load(entityKey, "distorg,taskid,executors", qFilter.toArray());
        if(query == null || query.length == 0){
            return;
        }

        List<DynamicObject> needUpdate = new ArrayList<>(10);
        for(DynamicObject object : query){
            String taskId_orgId = object.getString("taskid.id") + "_" + object.getString("distorg.id");
            DynamicObjectCollection executors = object.getDynamicObjectCollection("executors");
            if (taskOrgSet.contains(taskId_orgId) && !CollectionUtils.isEmpty(executors)){
                Set<Long> executorIds = executors.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toSet());
                // removeAll returns true only if at least one old executor was present. Only then
                // is the receiver added and the list rebuilt. Example: executors {5, 6}, old {5},
                // receiver 9 gives {6, 9}.
                boolean exist = executorIds.removeAll(oldExecutors);
                if(exist){
                    executorIds.add(receiverId);
                    // The rebuilt list comes from a Set, so duplicates collapse and the order of
                    // executors is not kept.
                    executors.clear();
                    for(Long executorId : executorIds){
                        DynamicObject executor = executors.addNew();
                        executor.set("fbasedataid_id", executorId);
                    }
                    needUpdate.add(object);
                }
            }
        }

        if(!needUpdate.isEmpty()){
            // Only records whose executors actually changed are saved.
            SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取任务已下达的组织ID集合；
     * @param subTaskId
     * @return
     */
    public Set<Long> getTaskDispatchOrgIds(Long subTaskId){
        DynamicObjectCollection query = QueryServiceHelper.query("eb_taskprocess", "org",
                new QFilter("task", QCP.equals, subTaskId).toArray());
        if(CollectionUtils.isNotEmpty(query)){
            Set<Long> orgIds = new HashSet<>(query.size());
            for(DynamicObject object : query){
                // Several processes for the same org collapse into one id in the set.
                orgIds.add(object.getLong("org"));
            }
            return orgIds;
        }
        return new HashSet<>(0);
    }

    /**
     * 下达时判断任务生成的任务编制是否超过限制
     * @param taskOrgIdsMap
     */
    public void checkTaskDispatchProcessCountLimit(Map<Long, Set<Long>> taskOrgIdsMap){
        // With no tasks there is nothing to count, so the template lookup is skipped.
        if(taskOrgIdsMap.isEmpty()){
            return;
        }
        // 1. 查询任务和模板的映射关系
        Map<Long, Set<Long>> taskTemplateMap = decomposeService.getTaskTemplateMap(taskOrgIdsMap.keySet());
        // 2. 计算本次任务下达生成的任务编制实例数量
        int willGenerateTaskProcessCount = 0;
        for(Map.Entry<Long, Set<Long>> entry : taskTemplateMap.entrySet()) {
            Long taskId = entry.getKey();
            Set<Long> templateIds = entry.getValue();
            Set<Long> orgIds = taskOrgIdsMap.get(taskId);
            if(CollectionUtils.isNotEmpty(orgIds)){
                // Each task adds its template count times its org count. Example: 3 templates
                // dispatched to 200,000 orgs adds 600,000, which is above the 500,000 limit. Tasks
                // missing from the template map add nothing.
                willGenerateTaskProcessCount = willGenerateTaskProcessCount + templateIds.size() * orgIds.size();
            }
        }
        if(willGenerateTaskProcessCount > TASK_PROCESS_COUNT_LIMIT){
            // The localized message's %d placeholder is filled with the limit value.
            throw new KDBizException(String.format(ResManager.loadKDString("当前任务下达生成的任务实例数量将超过%d，请将任务分批后重试。", "TaskDispatchService_1", "epm-eb-common", new Object[0]),
                    TASK_PROCESS_COUNT_LIMIT));
        }
    }
}
