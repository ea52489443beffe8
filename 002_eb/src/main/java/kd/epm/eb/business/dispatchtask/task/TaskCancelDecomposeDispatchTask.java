/*
 * Cancels the decomposition records of one task for a target org. It finds the orgs those records
 * reach, refuses if any matching report process has an approval bill, deletes those report
 * processes, task processes and linked decomposition records, then resets the records to SAVE with
 * the current time. The org map is gathered before any delete and reused by later steps. Progress
 * goes 10, 30, 50, 70, 80, 90, and the base class adds 100.
 */
package kd.epm.eb.business.dispatchtask.task;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.business.dispatchtask.context.TaskCancelDecomposeDispatchContext;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.utils.task.TaskDecomposeService;

public class TaskCancelDecomposeDispatchTask extends AbstractDispatchTask {

    @Override
    public void doExecute(RequestContext requestContext, AbstractDispatchContext context) {
        // The cast holds when the job was built from a TaskCancelDecomposeDispatchContext, whose
        // getTaskClassName names this class.
        TaskCancelDecomposeDispatchContext ctx = (TaskCancelDecomposeDispatchContext) context;
        doCancelDecompose(ctx);
    }

    private void doCancelDecompose(TaskCancelDecomposeDispatchContext context) {

        Long modelId = context.getModelId();
        Long taskId = context.getTaskId();
        Long toOrgId = context.getToOrgId();
        Set<Long> needCancelIds = context.getNeedCancelIds();

        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

        feedbackProgress(10);
        //toOrgId 包含的分解记录
        Set<Long> toOrgEqualsOrgDecomposeIds = new HashSet<>(16);
        // Called with a one-entry map from taskId to the ids to cancel; the result feeds both the
        // report-process requests and deleteTaskProcess.
        Map<Long, Set<Long>> taskDecomposeDispatchedOrgIds = decomposeService
            .getTaskDecomposedOrgIds(Collections.singletonMap(taskId, needCancelIds), toOrgId, toOrgEqualsOrgDecomposeIds);

        feedbackProgress(30);
        List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.createReportProcess(taskDecomposeDispatchedOrgIds);
        // The check runs before any delete, so a refusal leaves everything unchanged; the base
        // class turns the KDBizException into an "error" message.
        if (ReportProcessAggService.getInstance().checkRequestHasApproveBill(baseRptProcessRequests, modelId)) {
            throw new KDBizException(ResManager.loadKDString("选中的任务含有已生成报表记录任务。", "BgTaskDispatchPlugin_63", "epm-eb-formplugin", new Object[0]));
        }

        // Each request is marked as a task-level cancel before deletion.
        baseRptProcessRequests.forEach(v -> v.setCancelType(BaseRptProcessRequest.CancelType.TASK));
        ReportProcessAggService.getInstance().deleteReportProcess(baseRptProcessRequests, modelId);

        feedbackProgress(50);
        decomposeService.deleteTaskProcess(Sets.newHashSet(taskId), taskDecomposeDispatchedOrgIds);

        feedbackProgress(70);
        decomposeService.deleteToLinkDecomposeRecord(Collections.singletonMap(taskId, needCancelIds), false);

        feedbackProgress(80);
        //刷新eb_taskdecompose_entity的状态和修改时间
        DynamicObject[] objects = BusinessDataServiceHelper
            .load("eb_taskdecompose_entity",
                "status,modifydate",
                new QFilter("id", "in", needCancelIds).toArray());
        Date d = new Date();
        for (DynamicObject object : objects) {
            object.set("status", TaskDecomposeStatus.SAVE.getValue());
            object.set("modifydate", d);
        }
        SaveServiceHelper.save(objects);

        feedbackProgress(90);
        // Process users for toOrgId are updated only when the lookup above added at least one id
        // to the collector.
        if (!toOrgEqualsOrgDecomposeIds.isEmpty()) {
            decomposeService.updateProcessRelUserOfLeafDeSelf(taskId, toOrgId ,true, true);
        }

    }
}
