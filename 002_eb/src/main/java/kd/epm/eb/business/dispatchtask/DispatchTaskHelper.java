/*
 * Builds and drives background dispatch jobs. getJobFormInfo packs a serialized dispatch context
 * into a real-time scheduled job whose task class is named by the context. getTaskDispatchContext
 * fills a new context with ids read from one "eb_task" record. asynTaskCallBack reads the job
 * result when the progress form closes, then either shows an error or runs the caller's follow-up.
 * The context travels as a Base64 string under the "context" key, which
 * AbstractDispatchTask.execute reads back under the same key.
 */
package kd.epm.eb.business.dispatchtask;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.dispatchtask.context.AbstractDispatchContext;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.UserUtils;

public class DispatchTaskHelper {

    /**
     * Key shared with AbstractDispatchTask.execute, which looks up the serialized context under
     * this name in the job params.
     */
    public static final String ParamContext = "context";
    /**
     * Job timeout in milliseconds: 10 * 60 * 1000 = 600000, i.e. ten minutes.
     */
    private static final int defaultTimeout = 10 * 60 * 1000;

    public static JobFormInfo getJobFormInfo(String jobName, AbstractDispatchContext context, CloseCallBack closeCallBack) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setlName(new LocaleString(jobName));
        jobInfo.setTaskClassname(context.getTaskClassName());
        // A fresh random id on every call, so two jobs built with the same name are still distinct
        // jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(jobName);
        jobInfo.setFailNotify(true);
        jobInfo.setTimeout(defaultTimeout);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        // The whole context goes into the params as a Base64 string, and the task rebuilds it from
        // that string, so every field it holds must survive serialization.
        jobInfo.setParams(Collections.singletonMap(ParamContext, SerializationUtils.serializeToBase64(context)));

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        // 10*1000 = 10000 ms on the form, separate from the 600000 ms job timeout set above.
        jobFormInfo.setTimeout(10*1000);
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * If no eb_task row matches subTaskId, the new context is returned with none of its id setters
     * called.
     */
    public static <T extends AbstractDispatchContext> T getTaskDispatchContext(Long subTaskId,Class<T> contextClass ) {
        T ctx = createInstance(contextClass);

        // The dotted names read fields of the linked task package (tasklist) in the same single
        // query.
        DynamicObject dyTask = QueryServiceHelper.queryOne("eb_task", "model,tasklist,tasklist.bizmodel,tasklist.orgview"
                + ",tasklist.year,tasklist.version,tasklist.datatype"
        ,new QFilter("id", "=",subTaskId).toArray());
        if (dyTask != null) {
            ctx.setModelId(dyTask.getLong("model"));
            ctx.setTaskPackageId(dyTask.getLong("tasklist"));
            ctx.setBizModelId(dyTask.getLong("tasklist.bizmodel"));
            ctx.setOrgViewId(dyTask.getLong("tasklist.orgview"));
            ctx.setYearId(dyTask.getLong("tasklist.year"));
            ctx.setVersionId(dyTask.getLong("tasklist.version"));
            ctx.setDataTypeId(dyTask.getLong("tasklist.datatype"));
        }

        return ctx;
    }

    /**
     * Needs an accessible no-argument constructor; reflection failures are rethrown unchecked,
     * wrapped in a RuntimeException.
     */
    public static <T> T createInstance(Class<T> clazz){
        T obj;
        try {
            obj = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return obj;
    }

    /**
     * Acts only when the return data is a Map holding "taskinfo". If the task reported custom
     * data, an "error" entry in it is shown as a notification and backExecute does not run.
     * backExecute runs only when there is no data and the task is not marked failed; data without
     * "error" runs nothing.
     */
    public static void asynTaskCallBack(ClosedCallBackEvent closedCallBackEvent, Runnable backExecute, IFormView view) {
        Object source = closedCallBackEvent.getReturnData();
        if(source instanceof Map && ((Map<?, ?>) source).containsKey("taskinfo")){
            TaskInfo taskInfo = SerializationUtils.fromJsonString((String)((Map<?,?>)source).get("taskinfo"), TaskInfo.class);
            String data = taskInfo.getData();
            if(data != null){
                Map<String, Object> msg = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                if(msg.containsKey("error")){
                    view.showErrorNotification(String.valueOf(msg.get("error")));
                }
            }else if(!taskInfo.isFailure()){
                backExecute.run();
            }
        }
    }

    /**
     * Hands the runnable to the shared common pool from getThreadPools and returns without waiting
     * for it.
     */
    public static void asyExecute(Runnable runnable){
        getThreadPools().execute(runnable);
    }

    public static ThreadPool getThreadPools() {
        return EpmThreadPools.CommPools;
    }
}
