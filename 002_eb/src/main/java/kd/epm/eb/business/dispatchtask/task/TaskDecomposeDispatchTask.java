/*
 * Runs the decomposition dispatch for one task. It loads the selected decomposition rows and
 * collects their organizations, leaving out the target organization. The run is rejected if
 * another already-decomposed row of the same task covers one of those organizations. Otherwise it
 * adds templates, marks the rows decomposed, distributes the task process to the collected
 * organizations and saves report-process logs, reporting progress in fixed steps from 20 to 90.
 */
package kd.epm.eb.business.dispatchtask.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.business.dispatchtask.context.TaskDecomposeDispatchContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.task.TaskDecomposeService;

public class TaskDecomposeDispatchTask extends AbstractDispatchTask {

    @Override
    public void doExecute(RequestContext rc, AbstractDispatchContext abstractDispatchContext) {
        // The cast expects a TaskDecomposeDispatchContext here; any other context type fails with
        // a ClassCastException before any work starts.
        doDecompose((TaskDecomposeDispatchContext) abstractDispatchContext);
    }

    /**
     * 任务分解下发
     * @param context 上下文
     */
    private void doDecompose(TaskDecomposeDispatchContext context) {
        Long modelId = context.getModelId();
        Long taskId = context.getTaskId();
        Long toOrgId = context.getToOrgId();
        Set<Long> needDecomposeIds = context.getNeedDecomposeIds();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();

        // 子组织存在目标组织
        boolean existToOrgEqualsOrg = false;
        // 子组织列表
        List<Long> decomposeOrgIds = new ArrayList<>(10);
        // 运行任务分解组织关系
        Map<String, TaskDecomposeRecord> taskDecomposeRecordMap = new HashMap<>(16);
        // 查询选中的分解任务
        String selectFields ="id,org,task,status,modifier,modifydate,manager,supervisors,executors,parentdecompose,model,orgview,longnumber";
        DynamicObject[] decomposeRecords = BusinessDataServiceHelper.load("eb_taskdecompose_entity", selectFields,
                new QFilter("id", "in",needDecomposeIds).toArray());
        // Rows for the target organization only set the flag and are kept out of both the org list
        // and the record map, so they are not redistributed below, yet they are still marked
        // decomposed and saved later.
        for (DynamicObject object : decomposeRecords){
            long orgId = object.getLong("org.id");
            if (IDUtils.equals(orgId, toOrgId)) {
                existToOrgEqualsOrg = true;
                continue;
            }
            decomposeOrgIds.add(orgId);
            // The key joins task id and org id with an underscore, so task 100 and org 7 give
            // "100_7"; distributionTaskProcess receives this map together with the org list.
            taskDecomposeRecordMap.put(taskId + "_" +orgId, decomposeService.buildTaskDecomposeRecord(object, modelCacheHelper));
        }
        // Looks for rows of the same model and task, outside the current selection, that already
        // have DECOMPOSED status for one of the collected organizations; finding any stops the run
        // before templates are added or anything is saved.
        if (QueryServiceHelper.exists("eb_taskdecompose_entity",
                new QFilter("model", "=", modelId)
                        .and("task", "=", taskId)
                        .and("id", "not in", needDecomposeIds)
                        .and("org", "in", decomposeOrgIds)
                        .and("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue())
                        .toArray())) {
            throw new KDBizException(ResManager.loadKDString("同一个子任务下存在多个相同的组织，请联系管理员。", "BgTaskDecomposePlugin_24", "epm-eb-formplugin", new Object[0]));
        }
        // 进度反馈20%
        feedbackProgress(20);

        decomposeService.dispatchTaskAddTemplate(context.getModelId(), Collections.singleton(taskId));

        feedbackProgress(30);

        // 1、设置所选分解元素的状态已拆解
        Date date = new Date();
        // Every loaded row gets the same timestamp and status, the target-organization row
        // included.
        for (DynamicObject ob : decomposeRecords) {
            // 状态'已拆解'
            ob.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
            ob.set("modifydate",date);
        }
        // 保存分解实体
        SaveServiceHelper.save(decomposeRecords);

        feedbackProgress(40);

        // Runs after the save, so the selected rows are already stored as DECOMPOSED when
        // processes are distributed to the collected organizations.
        decomposeService.distributionTaskProcess(modelId, Lists.newArrayList(taskId), decomposeOrgIds, taskDecomposeRecordMap);

        feedbackProgress(60);

        // 目标组织分解为递交组织 -> 处理日志更新责任人与审核人
        if (existToOrgEqualsOrg) {
            // Only when the target organization was among the selected rows, since those rows were
            // kept out of the distribution above and need their log users updated here instead.
            decomposeService.updateProcessRelUserOfLeafDeSelf(taskId, toOrgId, true, true);
        }

        feedbackProgress(70);

        // Requests are built from every selected decomposition id under this task, the
        // target-organization row included, not from the filtered org list.
        List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.getBaseRptProcessRequest(Collections.singletonMap(taskId, needDecomposeIds), toOrgId, modelId, false);

        feedbackProgress(90);
        // 保存处理日志
        ReportProcessAggService.getInstance().saveReportProcess(baseRptProcessRequests, modelId, null);
    }

}
