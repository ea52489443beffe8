/*
 * Undoes dispatch of subtasks to orgs. It first deletes report processes reached through the
 * related decomposition records, then task processes, dispatch data and decomposition dispatch
 * records for the subtask and org sets, and finally marks the package's dispatch save records back
 * to SAVE. Progress goes 20, 40, 60, 80, 90; the base class then updates flow nodes for
 * executeSubTaskIds and reports 100.
 */
package kd.epm.eb.business.dispatchtask.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.epm.eb.business.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.business.dispatchtask.context.TaskCancelDispatchContext;
import kd.epm.eb.common.enums.task.TaskDispatchStatusEnum;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.common.utils.task.TaskDispatchService;

public class TaskCancelDispatchTask extends AbstractDispatchTask {
    @Override
    public void doExecute(RequestContext requestContext, AbstractDispatchContext context) {
        // The cast holds when the job was built from a TaskCancelDispatchContext, whose
        // getTaskClassName names this class.
        TaskCancelDispatchContext ctx = (TaskCancelDispatchContext) context;
        executeTaskCancelDispatch(ctx);
    }

    private void executeTaskCancelDispatch(TaskCancelDispatchContext context) {
        Long modelId = context.getModelId();
        Long packageId = context.getTaskPackageId();
        Set<Long> orgIds = context.getOrgIds();
        Set<Long> executeSubTaskIds = context.getExecuteSubTaskIds();

        ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();
        TaskDispatchService taskDispatchService = TaskDispatchService.getInstance();
        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

        //getDispatchedRequest
        Map<Long, Set<Long>> dispatchRelDecomposeIdMap = decomposeService
            .getDispatchRelDecomposeIds(executeSubTaskIds, orgIds);
        List<BaseRptProcessRequest> reportProcess = decomposeService
            .getBaseRptProcessRequest(dispatchRelDecomposeIdMap, null, modelId, true);
        // Each request is marked as a task-level cancel before deletion.
        reportProcess.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));
        feedbackProgress(20);
        reportProcessAggService.deleteReportProcess(reportProcess, modelId);

        //deleteTaskProcess
        feedbackProgress(40);
        taskDispatchService.deleteTaskProcess(executeSubTaskIds, orgIds);

        //taskDispatchData
        feedbackProgress(60);
        taskDispatchService.deleteTaskDispatchData(executeSubTaskIds, orgIds);

        //taskDecomposeDispatchRecord
        feedbackProgress(80);
        taskDispatchService.deleteTaskDecomposeDispatchRecord(executeSubTaskIds, orgIds);
        feedbackProgress(90);
        // Runs last, after every delete, setting the save records of the package, subtasks and
        // orgs back to SAVE.
        taskDispatchService
            .updateTaskDispatchSaveRecord(TaskDispatchStatusEnum.SAVE, packageId, executeSubTaskIds, orgIds, null);
    }

}
