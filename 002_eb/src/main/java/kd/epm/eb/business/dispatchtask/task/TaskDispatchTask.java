/*
 * Dispatches a task package's sub-tasks to a set of executing organizations. It adds templates,
 * deletes earlier dispatch data for those sub-tasks and organizations, then saves the records held
 * in the context, root decomposition links and the dispatch status. Task-process rows are updated
 * in batches of 500 organizations, and report-process logs are saved in one call. After execution,
 * rule-to-template reassignment for the package runs asynchronously on another thread that carries
 * the caller's trace id.
 */
package kd.epm.eb.business.dispatchtask.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dispatchtask.DispatchTaskHelper;
import kd.epm.eb.business.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.business.dispatchtask.context.TaskDispatchContext;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.OrgMemberUtils;
import kd.epm.eb.common.utils.task.BgTaskPackServiceHelper;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;

public class TaskDispatchTask extends AbstractDispatchTask {

    @Override
    public void doExecute(RequestContext rc, AbstractDispatchContext context) {
        // The cast expects a TaskDispatchContext; any other context type fails with a
        // ClassCastException.
        doDispatch((TaskDispatchContext) context);
    }

    /**
     * @param context 上下文
     * @description 任务包下发任务
     */
    private void doDispatch(TaskDispatchContext context) {
        Long modelId = context.getModelId();
        Long taskPackageId = context.getTaskPackageId();
        Set<Long> subTaskIds = context.getSubTaskIds();
        Set<Long> executeOrgIds = context.getExecuteOrgIds();
        Map<String, DynamicObject> taskDispatchRecord = context.getTaskDispatchRecord();
        Set<Long> selDispatchedOrgIds = context.getSelDispatchedOrgIds();
        boolean taskPackageEntryRow = context.isTaskPackageEntryRow();

        TaskDispatchService taskDispatchService = TaskDispatchService.getInstance();
        TaskDecomposeService taskDecomposeService = TaskDecomposeService.getInstance();
        ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();

        taskDecomposeService.dispatchTaskAddTemplate(context.getModelId(), subTaskIds);

        // Order below: the delete for these sub-task and organization ids runs before the
        // context's records are saved, and the root links and status update follow on top of the
        // saved records.
        feedbackProgress(10);
        // 一、保存
        // 1、删除重复任务下发数据
        taskDispatchService.deleteTaskDispatchData(subTaskIds, executeOrgIds);

        // 2、保存任务下发记录
        SaveServiceHelper.save(taskDispatchRecord.values().toArray(new DynamicObject[0]));

        feedbackProgress(15);

        // 3、保存根节点关联记录
        taskDispatchService.saveTaskDecomposeRootRecord(modelId,subTaskIds,executeOrgIds);

        feedbackProgress(20);

        // 4.1、更新任务分解或任务包下发状态
        taskDispatchService.updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.DISPATCHED, taskPackageId, subTaskIds, executeOrgIds, taskPackageEntryRow ? taskDispatchRecord : null);

        // The status update above receives the dispatch record map only for a package entry row
        // and null otherwise.
        feedbackProgress(25);
        // 4.2、修改任务处理日志为可填报
        // 对下发组织进行切分,每次只处理500条记录
        List<Collection<Long>> splitOrgIdList = DynamicObjectUtils.getBatchObjects(executeOrgIds, 500);

        // Each batch holds at most 500 organizations, so 1200 organizations give 3 batches.
        for (int i = 0; i< splitOrgIdList.size();i++) {
            // Integer division: with 3 batches the step is 60 / 3 = 20, reporting 25, 45 and 65;
            // with 7 batches 60 / 7 = 8 gives 25, 33, ... up to 73, so progress stays below the
            // fixed 85 that follows.
            feedbackProgress(25+(60 / splitOrgIdList.size()*i));
            // Each batch is copied into a new HashSet because the helper takes a Set.
            updateAllocateTaskProcess(modelId, subTaskIds, new HashSet<>(splitOrgIdList.get(i)), taskDispatchRecord);
        }

        feedbackProgress(85);

        // 5、修改处理进度,一次性处理
        List<BaseRptProcessRequest> saveRptProcessRequests = taskDispatchService.createReportProcess(subTaskIds,selDispatchedOrgIds);
        // Uses selDispatchedOrgIds rather than executeOrgIds, and runs once after all batches
        // instead of per batch.
        reportProcessAggService.saveReportProcess(saveRptProcessRequests, modelId, null);

        feedbackProgress(90);

    }

    /**
     * Handles one batch: each organization becomes a row of its id and the fixed string "10", the
     * rows are resolved to org units through OrgMemberUtils, and both go to
     * BgTaskPackServiceHelper along with the shared dispatch record map.
     */
    private void updateAllocateTaskProcess(Long modelId, Set<Long> subTaskIds,
                                           Set<Long> executeOrgIds, Map<String, DynamicObject> taskDispatchRecord) {
        // 4.2、修改任务处理日志为可填报
        List<Object[]> distOrg = new ArrayList<>(executeOrgIds.size());
        for (Long executeOrgId : executeOrgIds) {
            distOrg.add(new Object[]{executeOrgId, "10"});
        }
        Map<Long, DynamicObject> orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, distOrg);
        BgTaskPackServiceHelper.distributionTaskProcess(modelId, subTaskIds, distOrg, orgUnitMap, null, taskDispatchRecord);
    }

    @Override
    public void afterExecute(RequestContext rc, AbstractDispatchContext context) {
        super.afterExecute(rc, context);
        // Runs after super.afterExecute, so the base post-processing finishes before the rule job
        // is submitted.
        asynDealRule(rc, context);
    }

    private void asynDealRule(RequestContext rc, AbstractDispatchContext context) {
        // The trace id is read on the calling thread because the lambda runs on another thread,
        // where a RequestContext is obtained or created and then given the same id.
        String traceId = rc.getTraceId();
        DispatchTaskHelper.asyExecute(() -> {
            RequestContext.getOrCreate()
                    .setTraceId(traceId);
            // The lambda captures the context, so its model, task package and business model ids
            // are read when the job runs.
            RuleRelationService.getInstance().reassignRuleToTemplateByTasklist(context.getModelId(), context.getTaskPackageId(), context.getBizModelId());
        });
    }
}
