/*
 * Serves as the scheduler entry point shared by the dispatch tasks: it decodes the Base64 context
 * from the job params, holds a reentrant distributed lock per task package while running doExecute
 * and then afterExecute, and reports 100% progress. Business errors go back to the job as custom
 * data under "error", which DispatchTaskHelper.asynTaskCallBack shows; any other exception is
 * rethrown. Subclasses override doExecute.
 */
package kd.epm.eb.business.dispatchtask.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.eb.business.dispatchtask.DispatchTaskHelper;
import kd.epm.eb.business.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.epbs.common.util.MapInitHelper;

public class AbstractDispatchTask extends AbstractTask {

    protected static final Log log = LogFactory.getLog(AbstractDispatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> values) throws KDException {
        Object pre = values.get(DispatchTaskHelper.ParamContext);
        // If the param is missing or not a String, the job does nothing and reports no progress.
        if (pre instanceof String) {
            AbstractDispatchContext context = SerializationUtils.<AbstractDispatchContext>deSerializeFromBase64((String) pre);
            log.info("dispatchTask ParamContext:{}", SerializationUtils.toJsonString(context));

            // The key includes the package id, so two dispatch jobs on the same package exclude
            // each other while jobs on different packages run side by side.
            DLock lock = DLock.createReentrant("bgmd/task/dispatch/" + context.getTaskPackageId());
            lock.fastMode();
            boolean locked = false;
            try {
                // Waits at most 3000 ms; on timeout the KDBizException thrown here is caught below
                // and reported as an "error" message.
                if (!lock.tryLock(3000L)) {
                    throw new KDBizException(ResManager.loadKDString("当前任务包存在任务正在下达，请稍后重试。", "AbstractDispatchTask_1", "epm-eb-business",
                        new Object[0]));
                }
                locked = true;

                doExecute(requestContext, context);
                // Reached only if doExecute did not throw, so flow nodes are not updated after a
                // failed dispatch.
                afterExecute(requestContext, context);
                feedbackProgress(100);
            } catch (Exception ex) {
                log.error(
                    "fail to executeDispatch : " + requestContext.getTraceId() + ex.getMessage(),
                    ex);
                // A KDBizException is not rethrown after reporting, so the callback sees data
                // holding "error" and skips backExecute.
                if (ex instanceof KDBizException) {
                    feedbackCustomdata(MapInitHelper.ofMap("error", ex.getMessage()));
                } else {
                    throw ex;
                }
            } finally{
                // Unlocks only when tryLock succeeded and the lock was taken.
                if (locked) {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Empty by default; subclasses put the dispatch work here.
     */
    public void doExecute(RequestContext requestContext, AbstractDispatchContext context){

    }

    /**
     * Updates report flow nodes for the context's dispatch task ids using its model, year, version
     * and data type ids.
     */
    public void afterExecute(RequestContext requestContext, AbstractDispatchContext context){

        //报表流程状态改变
        TaskFlowServiceHelper.executeTaskFlowNodeUpdate(context.getDispatchTaskIds(), context.getModelId(),
            context.getYearId(), context.getVersionId(), context.getDataTypeId());
    }
}
