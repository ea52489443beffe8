/*
 * Registers notice jobs for an announcement record with the platform scheduler and records the
 * resulting jobs and plans in an eb_mnt_executeplan record. createNotice builds the job's custom
 * parameters and either runs the notice at once through createRealtimeNotice or hands off to
 * createBizNotice. createBizNotice picks immediate or scheduled sending from the remind offset,
 * creates a job and a one-shot plan, saves the execute-plan record, and adds follow-up jobs for a
 * model-status update and, when an end time exists, a close notice. createJob and createPlan copy
 * entry objects into JobInfo and PlanInfo; createJob runs REALTIME jobs inline and returns an
 * empty id. One timestamp taken in createNotice feeds every job and plan number, so related
 * entries share the same suffix.
 */
package kd.epm.eb.task.notice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.adminmode.PlanStatusEnum;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.enums.adminmode.RemindEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.jetbrains.annotations.NotNull;

public class ScheduleHelper {
    /**
     * Used by createJob and createPlan to log each entry before it is dispatched or run.
     */
    private static final Log log = LogFactory.getLog(ScheduleHelper.class);
    /**
     * Formats the shared timestamp as year, month and day, an underscore, then hour, minute and
     * second, giving a 15-character suffix for plan numbers. The helper methods build a local
     * formatter with the same pattern, so their numbers end in the same suffix.
     */
    private static final SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public ScheduleHelper() {

    }

    /**
     * Forcing REALTIME makes createJob run NoticeScheduleTask in the current request instead of
     * registering a job, so no plan is created and the empty returned id is dropped.
     */
    public static void createRealtimeNotice(JobCreateEntry createEntry) {
        createEntry.setJobType(JobType.REALTIME);
        createJob(createEntry);
    }

    /**
     * 新增定时公告任务
     * @param dynamicObject
     * @param createEntry
     */
    public static void createBizNotice(DynamicObject dynamicObject, JobCreateEntry createEntry, Date date, Long id, Boolean isClose, PurposeTypeEnum purposeTypeEnum, Long planId) {
        // Collects job and plan pairs for the execute plan's job_entry rows; the private helpers
        // append their own entries to this same list.
        List<ExecutePlanJobEntry> jobEntryList = new ArrayList<>(16);

        // Default start of the plan; it is replaced by the reminder time when that time is still
        // in the future.
        Date starttime = dynamicObject.getDate("starttime");
        boolean isRealtime = false;
        // A BEGIN remind schedules the job at the start time itself, with plantype "3" in the job
        // parameters.
        if(RemindEnum.BEGIN.getIndex().equals(dynamicObject.getString("remind"))){
            //任务
            Map<String,Object> customParams = createEntry.getCustomParams();
            customParams.put("plantype","3");
            createEntry.setJobType(JobType.BIZ);
        }else {
            // Other remind codes move the send time earlier by the enum's offset: a 10:00 start
            // with a 30-minute offset gives 09:30. An unknown code returns null, which leaves the
            // start time and the entry's job type unchanged.
            RemindEnum remind = RemindEnum.getRemindEnumByIndex(dynamicObject.getString("remind"));
            if (remind != null) {
                Date messageDate = new Date(starttime.getTime() - remind.getMillis());
                Map<String,Object> customParams = createEntry.getCustomParams();
                // A send time equal to now counts as already reached, so the notice goes out at
                // once with plantype "1"; a later time keeps a BIZ job with plantype "2" that
                // starts at that time.
                if (messageDate.compareTo(TimeServiceHelper.now()) <= 0) {
                    createEntry.setJobType(JobType.REALTIME);
                    //立即执行
                    customParams.put("plantype","1");
                    isRealtime = true;
                } else {
                    createEntry.setJobType(JobType.BIZ);
                    starttime = messageDate;
                    customParams.put("plantype","2");
                }
            }
        }
        //创建schedule作业
        String job = createJob(createEntry);

        ExecutePlanJobEntry executePlanJobEntry = new ExecutePlanJobEntry();
        executePlanJobEntry.setJobId(job);
        //创建schedule计划
        PlanCreateEntry planCreateEntry = new PlanCreateEntry();
        planCreateEntry.setJobId(job);
        planCreateEntry.setPlanName(dynamicObject.getString("title"));
        // Uses the same timestamp as the job number built in createNotice, with a plan-specific
        // prefix.
        planCreateEntry.setPlanNumber("bgm_notice_plan_"+sf.format(date));
        // No repeat with period 1 gives a single scheduled run.
        planCreateEntry.setRepeatModeEnum(RepeatModeEnum.NONE);
        planCreateEntry.setPeriod(1);
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(starttime.getTime()));
        planCreateEntry.setStartTime(startCalendar);
        // When isClose is null, only the job above is created, with no plan and no execute-plan
        // record; createNotice calls this method only when isClose is false.
        if(isClose != null){ // 有勾选关闭体系的时候
            // The plan window ends at the record's end time, or 120000 ms (two minutes) after the
            // plan start when no end time is set.
            if(dynamicObject.getDate("endtime")!=null){
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date(dynamicObject.getDate("endtime").getTime()));
                planCreateEntry.setEndTime(endCalendar);
            }else {
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(new Date(starttime.getTime() + (1000*60*2)));
                planCreateEntry.setEndTime(endCalendar);
            }
            // A realtime job has already run, so it gets no plan and its entry stays out of
            // jobEntryList.
            if(!isRealtime){
                String plan = createPlan(planCreateEntry);
                executePlanJobEntry.setPlanId(plan);
                jobEntryList.add(executePlanJobEntry);
            }
            // The plan type is set after the entry may already be in the list; because the list
            // holds the same object, the value still reaches the saved row.
            if(RemindEnum.BEGIN.getIndex().equals(dynamicObject.getString("remind"))){
                //公告
                executePlanJobEntry.setPlanType("0");
            }else {
                //目标方案任务
                executePlanJobEntry.setPlanType("1");
                // Non-BEGIN reminders add a second BIZ job that runs at the unshifted start time
                // to update the model status.
                createUpdateModelStatusNotice(dynamicObject, createEntry, date, purposeTypeEnum, id, jobEntryList);
            }
            // A new record is used unless planId loads an existing one, which is then overwritten
            // with the fields below.
            DynamicObject executePlan = BusinessDataServiceHelper.newDynamicObject("eb_mnt_executeplan");
            // Zero is treated like null, so no lookup happens.
            if(planId != null && planId != 0){
                DynamicObject history = BusinessDataServiceHelper.loadSingle(planId, "eb_mnt_executeplan");
                if(history != null){
                    executePlan = history;
                }
            }
            executePlan.set("mntscheme", dynamicObject.get("mntscheme"));
            executePlan.set("announcementcontent", id);
            executePlan.set("model", dynamicObject.get("model"));
            executePlan.set("purpose", purposeTypeEnum.getValue());
            if(isRealtime){
                executePlan.set("status", PlanStatusEnum.EXECUTING.getIndex());
            } else {
                executePlan.set("status", PlanStatusEnum.WAIT.getIndex());
            }
            executePlan.set("createuser", dynamicObject.get("createrfield"));
            executePlan.set("createtime", dynamicObject.get("createdatefield"));
            // The first save supplies the record id that the close job receives as planId; the
            // job_entry rows are written by the second save below.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{executePlan});

            // The close job is created only for a real end time; the two-minute fallback end above
            // does not trigger it.
            if(dynamicObject.getDate("endtime")!=null){
                //关闭公告任务
                createEndNotice(dynamicObject, createEntry, date, ((DynamicObject)save[0]).getLong("id"), purposeTypeEnum, id, jobEntryList);
            }

            // Rows are appended to the existing collection, so a reloaded record keeps its earlier
            // job_entry rows as well.
            if(CollectionUtils.isNotEmpty(jobEntryList)){
                DynamicObjectCollection plan_entry = executePlan.getDynamicObjectCollection("job_entry");
                for(ExecutePlanJobEntry entry : jobEntryList){
                    // Each row is created from the collection's own entity type so it fits the
                    // entry table.
                    DynamicObject temp = new DynamicObject(plan_entry.getDynamicObjectType());
                    temp.set("job", entry.getJobId());
                    temp.set("plan", entry.getPlanId());
                    temp.set("plantype", entry.getPlanType());
                    plan_entry.add(temp);
                }
                executePlan.set("job_entry", plan_entry);
                SaveServiceHelper.save(new DynamicObject[]{executePlan});
            }
        }

    }

    /**
     * @Description： 创建更新业务模型状态任务
     */
    private static void createUpdateModelStatusNotice(DynamicObject dynamicObject, JobCreateEntry createEntry, Date date, PurposeTypeEnum purposeTypeEnum, Long contentId, List<ExecutePlanJobEntry> jobEntryList) {
        // Builds an independent BIZ job that takes only the app id from the caller's entry; its
        // parameters carry isClose false and plantype "3".
        JobCreateEntry endJobEntry = new JobCreateEntry();
        endJobEntry.setAppId(createEntry.getAppId());
        endJobEntry.setJobName(dynamicObject.getString("title"));
        // Same pattern as the caller, so this job and its plan share the caller's timestamp
        // suffix.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        endJobEntry.setJobNumber("bgm_notice_update_" + sf.format(date));
        endJobEntry.setTaskClassName("kd.epm.eb.task.notice.NoticeScheduleTask");
        Map<String,Object> customParams = new HashMap<>(16);
        customParams.put("modelId", dynamicObject.getLong("model"));
        customParams.put("time", 1);
        customParams.put("purpose", purposeTypeEnum.getValue());
        customParams.put("title", dynamicObject.getString("title"));
        customParams.put("content", dynamicObject.getString("content"));
        customParams.put("contentId", contentId);
        customParams.put("mntscheme",  dynamicObject.getLong("mntscheme"));
        customParams.put("instantpush", false);
        customParams.put("createuser", dynamicObject.get("createrfield"));
        customParams.put("isClose", false);
        customParams.put("plantype", "3");

        // The flag is copied only when the record's type declares the property, so records without
        // that field still work.
        if (dynamicObject.containsProperty("pushmessagecenter")) {
            customParams.put("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
        }
        endJobEntry.setCustomParams(customParams);
        endJobEntry.setJobType(JobType.BIZ);
        //创建schedule作业
        String endJobId = createJob(endJobEntry);

        ExecutePlanJobEntry executePlanJobEntry = new ExecutePlanJobEntry();
        executePlanJobEntry.setJobId(endJobId);
        PlanCreateEntry endPlanCreateEntry = new PlanCreateEntry();
        endPlanCreateEntry.setJobId(endJobId);
        endPlanCreateEntry.setPlanName(dynamicObject.getString("title"));
        endPlanCreateEntry.setPlanNumber("bgm_notice_updateplan_"+sf.format(date));
        endPlanCreateEntry.setRepeatModeEnum(RepeatModeEnum.NONE);
        endPlanCreateEntry.setPeriod(1);
        // Scheduled at the record's own start time, not the reminder time, with a 600000 ms
        // (ten-minute) window.
        Date startTime = dynamicObject.getDate("starttime");
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(startTime.getTime()));
        endPlanCreateEntry.setStartTime(startCalendar);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date(startTime.getTime() + (1000*60*10)));
        endPlanCreateEntry.setEndTime(endCalendar);
        String plan = createPlan(endPlanCreateEntry);
        executePlanJobEntry.setPlanId(plan);
        // The caller writes this entry into job_entry with plantype "3".
        executePlanJobEntry.setPlanType("3");
        jobEntryList.add(executePlanJobEntry);
    }

    /**
     * @Description： 创建关闭体系公告任务
     */
    private static void createEndNotice(DynamicObject dynamicObject, JobCreateEntry createEntry, Date date, Long palnId, PurposeTypeEnum purposeTypeEnum, Long contentId, List<ExecutePlanJobEntry> jobEntryList) {
        // Builds a BIZ job that runs at the record's end time with isClose and autoClose true;
        // planId carries the saved execute-plan id passed in as palnId.
        JobCreateEntry endJobEntry = new JobCreateEntry();
        endJobEntry.setAppId(createEntry.getAppId());
        endJobEntry.setJobName(dynamicObject.getString("title"));
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        endJobEntry.setJobNumber("bgm_notice_close_" + sf.format(date));
        endJobEntry.setTaskClassName("kd.epm.eb.task.notice.NoticeScheduleTask");
        Map<String,Object> customParams = new HashMap<>(16);
        customParams.put("modelId", dynamicObject.getLong("model"));
        customParams.put("planId", palnId);
        customParams.put("time", 1);
        customParams.put("isClose", true);
        customParams.put("purpose", purposeTypeEnum.getValue());
        customParams.put("autoClose", true);
        customParams.put("title", dynamicObject.getString("title"));
        customParams.put("content", dynamicObject.getString("content"));
        customParams.put("contentId", contentId);
        customParams.put("mntscheme", dynamicObject.getLong("mntscheme"));
        customParams.put("instantpush", false);
        customParams.put("createuser", dynamicObject.get("createrfield"));
        customParams.put("plantype", "4");
        if (dynamicObject.containsProperty("pushmessagecenter")) {
            customParams.put("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
        }
        //自动关闭体系任务 内容需要进行处理，由于当时始终是使用当时的内容，是更新不了的，于是直接在这个地方判断当提交人修改了关闭体系的内容，
        // 那么生成一个新的公告内容；当然临时覆盖了定时任务里面的传参
        DynamicObject defaultScheme = getDefaultScheme();
        DynamicObject model = getModelInfo(dynamicObject.getLong("model"));
        if(defaultScheme != null && model != null){

            ILocaleString titlelocelString = defaultScheme.getLocaleString("title");
            String title = titlelocelString.getLocaleValue();
            // An empty scheme title falls back to a resource string.
            if(StringUtils.isEmpty(title)){
                title = ResManager.loadKDString("体系公告| 体系运维结束通知", "AdminModeClosePlugin_1", "epm-eb-formplugin");
            }
            // The resolved title is written back into the locale string so the saved announcement
            // carries it.
            titlelocelString.setLocaleValue(title);
            customParams.put("title", title);

            ILocaleString contentString = defaultScheme.getLocaleString("content");
            String content = contentString.getLocaleValue();
            // The manager names are fetched once and used both for the default text and for the
            // placeholder below.
            Set<String> managerNameSet = ModelServiceHelper.getModelManagerName((dynamicObject.getLong("model")));
            // The default text is filled with shownumber, the localized model name and the
            // comma-joined manager names, or an empty string when there are none.
            if(StringUtils.isEmpty(content) && model != null && model.getLocaleString("name")!=null){
                content = ResManager.loadResFormat("尊敬的用户当前体系（%1$s:%2$s）已完成运维工作。现在可以正常登陆体系，进行查看或者保存数据等操作。如有其他疑问，请联系管理员：%3$s", "AdminModeClosePlugin_2", "epm-eb-formplugin"
                        , new Object[]{model.getString("shownumber"), model.getLocaleString("name").getLocaleValue(), CollectionUtils.isEmpty(managerNameSet) ? "" : String.join(",", managerNameSet)});
            }
            // Scheme text may hold placeholders; each one is replaced with the model's shownumber
            // or localized name.
            if(content != null && content.contains("@model_number@")){
                content = content.replace("@model_number@", model.getString("shownumber"));
            }
            if(content != null && content.contains("@model_name@")){
                content = content.replace("@model_name@", model.getLocaleString("name").getLocaleValue());
            }
            // With no managers, only the sequence of a full-width colon followed by XXX is
            // removed, and any other XXX stays. With managers A and B, XXX becomes "A,B".
            if(content != null && content.contains("XXX")) {
                if(CollectionUtils.isEmpty(managerNameSet)){
                    content = content.replace("：XXX","");
                }else{
                    content = content.replace("XXX", String.join(",", managerNameSet));
                }
            }
            contentString.setLocaleValue(content);
            customParams.put("content", content);

            // The new content record is tied to the default scheme's id rather than the record's
            // scheme, and is marked as a close announcement.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_announcement_content");
            object.set("mntscheme",defaultScheme.getLong("id"));
            object.set("model",dynamicObject.getLong("model"));
            object.set("title",titlelocelString);
            object.set("content",contentString);
            object.set("isclose",true);
            object.set("createrfield", dynamicObject.get("createrfield"));
            object.set("createdatefield", dynamicObject.get("createdatefield"));
            if(dynamicObject.containsProperty("pushmessagecenter")){
                object.set("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
            }

            DynamicObject[] dynamicObjects = {object};
            Object[] save = SaveServiceHelper.save(dynamicObjects);
            // contentId is switched to the new record's id only when the save returns a row.
            if(save.length > 0){
                customParams.put("contentId", ((DynamicObject)save[0]).getLong("id"));
            }
        }
        endJobEntry.setCustomParams(customParams);
        endJobEntry.setJobType(JobType.BIZ);
        //创建schedule作业
        String endJobId = createJob(endJobEntry);

        ExecutePlanJobEntry executePlanJobEntry = new ExecutePlanJobEntry();
        executePlanJobEntry.setJobId(endJobId);
        PlanCreateEntry endPlanCreateEntry = new PlanCreateEntry();
        endPlanCreateEntry.setJobId(endJobId);
        endPlanCreateEntry.setPlanName(dynamicObject.getString("title"));
        endPlanCreateEntry.setPlanNumber("bgm_notice_endplan_"+sf.format(date));
        endPlanCreateEntry.setRepeatModeEnum(RepeatModeEnum.NONE);
        endPlanCreateEntry.setPeriod(1);
        // The plan starts at the record's end time, which the caller has checked is non-null, and
        // runs in a ten-minute window with plantype "4".
        Date startTime = dynamicObject.getDate("endtime");
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(startTime.getTime()));
        endPlanCreateEntry.setStartTime(startCalendar);
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date(startTime.getTime() + (1000*60*10)));
        endPlanCreateEntry.setEndTime(endCalendar);
        String plan = createPlan(endPlanCreateEntry);
        executePlanJobEntry.setPlanId(plan);
        executePlanJobEntry.setPlanType("4");
        jobEntryList.add(executePlanJobEntry);
    }

    public static void createNotice(DynamicObject dynamicObject, Long id, String appId, Boolean isClose, PurposeTypeEnum purposeTypeEnum, Long planId) {
        // The base entry; createRealtimeNotice or createBizNotice later fills in the job type.
        JobCreateEntry createEntry = new JobCreateEntry();
        createEntry.setAppId(appId);
        createEntry.setJobName(dynamicObject.getString("title"));
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Taken once and passed down so every job and plan number built from it shares one suffix.
        Date date = new Date();
        createEntry.setJobNumber("bgm_notice_" + sf.format(date));
        createEntry.setTaskClassName("kd.epm.eb.task.notice.NoticeScheduleTask");
        Map<String,Object> customParams = new HashMap<>(16);
        // senderId is the current user, while createuser is the record's creator.
        customParams.put("senderId", UserUtils.getUserId());
        customParams.put("title", dynamicObject.getString("title"));
        customParams.put("content", dynamicObject.getString("content"));
        customParams.put("modelId", dynamicObject.getLong("model"));
        customParams.put("createuser", dynamicObject.get("createrfield"));
        customParams.put("mntscheme", dynamicObject.get("mntscheme"));
        customParams.put("contentId", id);
        if (dynamicObject.containsProperty("pushmessagecenter")) {
            customParams.put("pushmessagecenter", dynamicObject.get("pushmessagecenter"));
        }
        //自动关闭体系任务
        if(purposeTypeEnum == PurposeTypeEnum.OPERATION){
            customParams.put("isClose", isClose);
            customParams.put("time", 1);
            customParams.put("purpose", purposeTypeEnum.getValue());
            if(isClose){
                customParams.put("issendmessage", dynamicObject.getBoolean("issendmessage"));
            }else {
                customParams.put("mntscheme", dynamicObject.getLong("mntscheme"));
            }
        }
        boolean isInstantpush = dynamicObject.getBoolean("instantpush");
        //创建schedule作业
        createEntry.setCustomParams(customParams);

        // Instant push or a close request sends the notice now through the realtime path;
        // otherwise createBizNotice schedules it.
        if (isInstantpush || isClose) {
            customParams.put("instantpush", true);
            createRealtimeNotice(createEntry);
        } else {
            customParams.put("instantpush", false);
            createBizNotice(dynamicObject, createEntry,date,id,isClose, purposeTypeEnum, planId);
        }
    }

    /**
     * 创建作业
     * @param jobCreateEntry JobCreateEntry
     * @return String
     */
    public static String createJob(JobCreateEntry jobCreateEntry) {
        log.info("createJob:{}", jobCreateEntry);
        // JobInfo is filled for both branches, but only the dispatcher branch uses it.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId(jobCreateEntry.getAppId());
        jobInfo.setJobType(jobCreateEntry.getJobType());
        jobInfo.setName(jobCreateEntry.getJobName());
        jobInfo.setNumber(jobCreateEntry.getJobNumber());
        // A random UUID id makes each call register a distinct job even when job numbers collide.
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        // The job runs as the current user and in the current language.
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setTaskClassname(jobCreateEntry.getTaskClassName());
        jobInfo.setParams(jobCreateEntry.getCustomParams());
        jobInfo.setCanStop(true);
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        // REALTIME jobs run NoticeScheduleTask synchronously with the current RequestContext and
        // the entry's parameters; any exception reaches the caller, and "" is returned in place of
        // a job id.
        if (JobType.REALTIME.equals(jobCreateEntry.getJobType())) {
            NoticeScheduleTask noticeScheduleTask = new NoticeScheduleTask();
            noticeScheduleTask.execute(RequestContext.get(), jobCreateEntry.getCustomParams());
            return "";
        } else {
            return jobDispatcherProxy.createJob(jobInfo);
        }
    }

    /**
     * 创建计划
     * @param planCreateEntry PlanCreateEntry
     * @return String
     */
    public static String createPlan(PlanCreateEntry planCreateEntry) {
        log.info("createPlan:{}", planCreateEntry);
        // Copies each entry field into PlanInfo, including the cron expression, and returns the
        // plan id issued by the dispatcher.
        PlanInfo planInfo = new PlanInfo();
        planInfo.setJobId(planCreateEntry.getJobId());
        planInfo.setName(planCreateEntry.getPlanName());
        planInfo.setNumber(planCreateEntry.getPlanNumber());
        planInfo.setStartTime(planCreateEntry.getStartTime());
        planInfo.setEndTime(planCreateEntry.getEndTime());
        planInfo.setRepeatMode(planCreateEntry.getRepeatModeEnum());
        planInfo.setPeriod(planCreateEntry.getPeriod());
        planInfo.setCronExpression(planCreateEntry.getCornExpression());
        JobDispatcherProxy jobDispatcherProxy = new JobDispatcherProxy();
        return jobDispatcherProxy.createPlan(planInfo);
    }

    /**
     * 更新计划
     * @param dynamicObjects DynamicObject[]
     */
    public static void updatePlan(DynamicObject[] dynamicObjects) {
        // An empty array is rejected with a KDBizException before anything is saved.
        if (dynamicObjects.length < 1) {
            throw new KDBizException(ResManager.loadKDString("更新计划错误，数据为空。", "ScheduleHelper_3", "epm-eb-business"));
        }
        SaveServiceHelper.save(dynamicObjects);
    }

    /**
     * @Description： 获取关闭体系方案
     * @return：kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject getDefaultScheme(){
        // Matches the scheme numbered defaultclose with OPERATION purpose and schemetype "1",
        // loading only id, title and content; returns the first match, or null when none is found.
        QFilter filter = new QFilter("number", "=", "defaultclose");
        filter.and("purpose", "=", PurposeTypeEnum.OPERATION.getValue());
        filter.and("schemetype", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_mntscheme", "id,title,content", new QFilter[]{filter});
        if(load != null && load.length > 0){
            return load[0];
        }
        return null;
    }

    /**
     * 模型编码名称
     * @return 模型新增的字段值
     */
    private static DynamicObject getModelInfo(@NotNull Long modelId) {
        // Loads from cache only the model fields createEndNotice reads, name and shownumber; the
        // result may be null, and the caller checks for that.
        return BusinessDataServiceHelper
                .loadSingleFromCache("epm_model", "id,name,number,shownumber",
                        new QFilter[]{new QFilter("id", "=", modelId)});
    }
}
