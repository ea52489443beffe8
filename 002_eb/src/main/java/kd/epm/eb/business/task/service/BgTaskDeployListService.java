package kd.epm.eb.business.task.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * The dispatched task packages (eb_tasklist) and their sub-tasks (eb_task) as the task list
 * watches them.
 */
public class BgTaskDeployListService {

    private static final BgTaskDeployListService INSTANCE = new BgTaskDeployListService();

    public static BgTaskDeployListService getInstance() {
        return INSTANCE;
    }

    private BgTaskDeployListService() {
    }

    /**
     * The entity view of the task package; 0 when the package does not exist.
     */
    public Long getTaskListOrgViewId(Long taskPackageId) {
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "id,orgview",
                new QFilter("id", "=", taskPackageId).toArray());
        // Returns 0L rather than null, so callers need no null check.
        return taskList == null ? 0L : taskList.getLong("orgview");
    }

    /**
     * 判断任务包监控状态 before an operation on the sub-tasks for an organization: a submit waits until
     * the task each sub-task follows in its flow is done for the organization and the
     * organizations below it (in the view), i.e. all its reports there are audited. Gives the
     * reason why the operation can't go on, or "" when it can.
     */
    public String checkTaskMonitor(Long modelId, Set<Long> subTaskIds, ReportOperationEnum operation, Long orgId,
                                   Long orgViewId) {
        // Only a submit is checked. Every other operation, and a null or empty sub-task set,
        // passes with "".
        if (operation != ReportOperationEnum.SUBMIT || CollectionUtils.isEmpty(subTaskIds)) {
            return "";
        }
        Map<Long, Long> preTaskIds = TaskFlowServiceHelper.getPreTaskIds(subTaskIds);
        if (preTaskIds.isEmpty()) {
            return "";
        }
        Map<Long, DynamicObject> tasks = new HashMap<>(16);
        // Sub-tasks and their preceding tasks are read in one query. The sub-task gives the
        // period, version and data type; the preceding task gives its name.
        List<Long> allTaskIds = new ArrayList<>(subTaskIds);
        allTaskIds.addAll(preTaskIds.values());
        for (DynamicObject task : QueryServiceHelper.query("eb_task",
                "id,name,tasklist.year,tasklist.version,tasklist.datatype", new QFilter("id", "in", allTaskIds).toArray())) {
            tasks.put(task.getLong("id"), task);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Set<Long> orgIds = MemberHelper.getEntityIdSetByView(modelCacheHelper, orgViewId, orgId, RangeEnum.ALL.getIndex());
        // If no organizations are found in the view, the organization alone is checked.
        if (orgIds.isEmpty()) {
            orgIds = Collections.singleton(orgId);
        }
        List<String> notDone = new ArrayList<>(4);
        for (Map.Entry<Long, Long> entry : preTaskIds.entrySet()) {
            DynamicObject task = tasks.get(entry.getKey());
            DynamicObject preTask = tasks.get(entry.getValue());
            // A sub-task or preceding task that no longer exists is not checked.
            if (task == null || preTask == null) {
                continue;
            }
            // The preceding task's report states are read with the sub-task's period, version and
            // data type, for all organizations in one call.
            List<String> states = TaskFlowServiceHelper.getTaskReportStates(Collections.singleton(entry.getValue()), orgIds,
                    modelId, task.getLong("tasklist.year"), task.getLong("tasklist.version"),
                    task.getLong("tasklist.datatype")).get(entry.getValue());
            // a task not dispatched to these organizations has nothing to wait for
            boolean done = states == null || !states.isEmpty()
                    && states.stream().allMatch(BgTaskStateEnum.COMPLETED.getNumber()::equals);
            // Done means there are no processes (null), or at least one report and all reports
            // completed. Processes with no report yet (an empty list) count as not done.
            if (!done) {
                notDone.add(preTask.getString("name"));
            }
        }
        if (notDone.isEmpty()) {
            return "";
        }
        // All unfinished preceding tasks are named in one message, joined by a full-width comma.
        return ResManager.loadResFormat("前置任务“%1”未完成。", "BgTaskDeployListService_0", "epm-eb-business",
                String.join("，", notDone));
    }
}
