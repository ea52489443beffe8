/*
 * Works out which budget range (data type, version, budget period, business model, org view) the
 * current user's workbench should show, and which ranges, organizations and members the user may
 * pick. Candidates come from two sources: tasks whose process lists the current user as an
 * executor, and scheme assignment records whose scheme is not disabled. getDefaultRangeDimMember
 * layers the configured workbench defaults, the user's own selection and the newest task or
 * assignment, then getTaskListIdAndSchemeListId attaches the matching task list and assignment
 * ids. getCanSelectRangeTypeInfo and getLeftOrgDataByCondition list the selectable ranges and
 * organizations, and getMembers turns collected ids into sorted members. The singleton keeps no
 * mutable state; data moves between methods only through the maps and sets passed in and returned.
 */
package kd.epm.eb.business.workbench;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.workbench.WorkbenchConstant;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class WorkbenchRangeDataService {

    private static final Log log = LogFactory.getLog(WorkbenchRangeDataService.class);

    /**
     * Holder idiom: the JVM initializes this nested class only when getInstance first reads it, so
     * the single instance is created lazily and thread-safely without any locking.
     */
    private static class InnerClass{
        private static final WorkbenchRangeDataService instance = new WorkbenchRangeDataService();
    }

    /**
     * Every caller gets the same shared instance; since the service holds no per-call fields,
     * concurrent callers do not interfere through it.
     */
    public static WorkbenchRangeDataService getInstance(){
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the service.
     */
    private WorkbenchRangeDataService(){


    }

     /**
     * 获取默认选择的维度成员
     * 1. 如果工作台维度有配置，取工作台的
     * 2. 如果工作台维度还没有进行配置，需要去查询批准下达和任务给自己的，达到数据范围
     * 3. 获取最新的任务维度成员
     */
    public Map<String, Object> getDefaultRangeDimMember(Long modelId, Map<String,Object> userSelect) {
        // Filled under the keys rangedatatype, rangeversion, rangeperiod, rangebizmodel,
        // rangeorgview and taskonly, and later possibly assigntime, tasklistids and
        // schemesassignids; an empty map is returned when the model id fails the IDUtils null
        // test.
        Map<String, Object> result = new HashMap<>(16);
        if(IDUtils.isNull(modelId)){
            return result;
        }
        // Each id starts at 0L; the later IDUtils checks decide whether the configuration or the
        // user's selection replaced it, and the query helpers skip a filter for an id that stays
        // unset.
        Long dataType = 0L;
        Long version = 0L;
        Long  period= 0L;
        Long bizmodel = 0L;
        Long orgview = 0L;
        // The parms copies keep only the configured ids, because dataType, version and period may
        // be overwritten by the user's selection below, while the final fallback must return the
        // configured values.
        Long parmsDatatype = 0L;
        Long parmsVersion = 0L;
        Long  parmsPeriod= 0L;
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The workbench dimension configuration is a JSON object from dimension number to member
        // number; it is parsed into an insertion-ordered map so entries are visited in the stored
        // order.
        String workbenchDimSort = CommonUtils.getWorkbenchDimSort(modelId);
        Stopwatch stopwatch = Stopwatch.createStarted();
        if(StringUtils.isNotEmpty(workbenchDimSort)){
            LinkedHashMap<String, String> dimInfo = JSONObject.parseObject(workbenchDimSort, LinkedHashMap.class);
            for(Map.Entry<String, String> entry : dimInfo.entrySet()){
                // A dimension configured with an empty member number is skipped and stays unset.
                if(!StringUtils.isNotEmpty(entry.getValue())){
                    continue;
                }
                // Looks the member up by dimension number and member number; when the member is
                // not found, all three branches below are skipped and the dimension stays unset.
                Member member = cacheHelper.getMember(entry.getKey(), 0L, entry.getValue());
                // Only DataType, Version and BudgetPeriod are taken from the configuration; any
                // other dimension key in it is ignored.
                if(member != null && entry.getKey().equals(SysDimensionEnum.DataType.getNumber())){
                    dataType=member.getId();
                    result.put("rangedatatype",dataType);
                    parmsDatatype = member.getId();
                    continue;
                }
                if(member != null && entry.getKey().equals(SysDimensionEnum.Version.getNumber())){
                    version=member.getId();
                    result.put("rangeversion",version);
                    parmsVersion = member.getId();
                    continue;
                }
                if(member != null && entry.getKey().equals(SysDimensionEnum.BudgetPeriod.getNumber())){
                    period=member.getId();
                    result.put("rangeperiod",period);
                    parmsPeriod = member.getId();
                }
            }
        }
        log.info("dataType:{},version:{},period:{} 耗时：{} ms",dataType,version,period, stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // The user's choices are kept separately so they can fill dimensions the configuration
        // left unset.
        Long selectDataType = 0L;
        Long selectVersion = 0L;
        Long  selectPeriod= 0L;
        Boolean selectTaskOnly =Boolean.FALSE;
        // Configured values win: a selected data type, version or period is added only when the
        // configuration did not already set that key and the selected id passes the not-null test.
        // Business model, org view and taskonly can only come from the user.
        if(userSelect != null){
            if(userSelect.containsKey("rangedatatype")){
                selectDataType = IDUtils.toLong(userSelect.get("rangedatatype"));
                if(!result.containsKey("rangedatatype") && IDUtils.isNotNull(selectDataType)){
                    result.put("rangedatatype",selectDataType);
                }
            }
            if(userSelect.containsKey("rangeversion")){
                selectVersion = IDUtils.toLong(userSelect.get("rangeversion"));
                if(!result.containsKey("rangeversion") && IDUtils.isNotNull(selectVersion)){
                    result.put("rangeversion",selectVersion);
                }
            }
            if(userSelect.containsKey("rangeperiod")){
                selectPeriod = IDUtils.toLong(userSelect.get("rangeperiod"));
                if(!result.containsKey("rangeperiod") && IDUtils.isNotNull(selectPeriod)){
                    result.put("rangeperiod",selectPeriod);
                }
            }
            if(userSelect.containsKey("rangebizmodel")){
                bizmodel = IDUtils.toLong(userSelect.get("rangebizmodel"));
                if(IDUtils.isNotNull(bizmodel)){
                    result.put("rangebizmodel",bizmodel);
                }
            }
            if(userSelect.containsKey("rangeorgview")){
                orgview = IDUtils.toLong(userSelect.get("rangeorgview"));
                if(IDUtils.isNotNull(orgview)){
                    result.put("rangeorgview",orgview);
                }
            }


            if(userSelect.containsKey("taskonly")){
                // Concatenating with an empty string makes a missing value the text "null", which
                // parseBoolean reads as false; only "true" in any letter case gives true.
                selectTaskOnly = Boolean.parseBoolean(userSelect.get("taskonly")+"");
                result.put("taskonly", selectTaskOnly);
            }
        }

        //已经存在后续覆盖即可
        if(result.size() == 6){
            return result;
        }
        // Unset configured ids are filled from the selection before querying; for example a
        // configured version of 0 and a selected version of 42 leave version at 42 for both
        // lookups.
        if(IDUtils.isNull(dataType)){
            dataType = selectDataType;
        }
        if(IDUtils.isNull(version)){
            version = selectVersion;
        }
        if(IDUtils.isNull(period)){
            period = selectPeriod;
        }
        //获取下达维度成员id
        Map<String, Object> schemeMap;
        stopwatch.reset().start();
        // Newest assignment record matching whatever ids are set, with business model and org view
        // taken from the user's selection.
        schemeMap = getSchemeDefaultRange(modelId, dataType, version,  period, bizmodel, orgview, selectTaskOnly);
        log.info("getSchemeDefaultRange result:{}  耗时：{} ms", JSONObject.toJSONString(schemeMap), stopwatch.elapsed(TimeUnit.MILLISECONDS));

        stopwatch.reset().start();
        Map<String, Object> taskDefaultRange;
        // Newest process of a matching task in which the current user is an executor.
        taskDefaultRange = getTaskDefaultRange(modelId, dataType, version, period, bizmodel, orgview, selectTaskOnly);
        log.info("getTaskDefaultRange result:{}  耗时：{} ms", JSONObject.toJSONString(taskDefaultRange), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // When both sources return a record, the one with the later time wins; when only one does,
        // it is used. In each case the result map is replaced, so user-selected business model and
        // org view entries are superseded by those of the chosen record.
        if (!taskDefaultRange.isEmpty() && !schemeMap.isEmpty()) {
            result = getNewRecord(schemeMap, taskDefaultRange);
        }else if(taskDefaultRange.isEmpty() && !schemeMap.isEmpty()) {
                result = schemeMap;
            }else if(schemeMap.isEmpty() &&  !taskDefaultRange.isEmpty()) {
                    result = taskDefaultRange;
                }
                else{
                //排除维度限制

                stopwatch.reset().start();
                // Second attempt when nothing matched: the assignment lookup drops every dimension
                // filter, keeping only the model, scheme status, apply scope and non-zero org view
                // conditions.
                schemeMap = getSchemeDefaultRange(modelId, 0L, 0L , 0L, 0L, 0L, selectTaskOnly);
                log.info("getSchemeDefaultRange result:{}  耗时：{} ms", JSONObject.toJSONString(schemeMap), stopwatch.elapsed(TimeUnit.MILLISECONDS));

                stopwatch.reset().start();
                // The task retry drops only data type and version; period, business model and org
                // view still filter the tasks.
                taskDefaultRange = getTaskDefaultRange(modelId, 0L, 0L, period, bizmodel, orgview, selectTaskOnly);
                log.info("getTaskDefaultRange result:{}  耗时：{} ms", JSONObject.toJSONString(taskDefaultRange), stopwatch.elapsed(TimeUnit.MILLISECONDS));
                if (!taskDefaultRange.isEmpty() && !schemeMap.isEmpty()) {
                    result = getNewRecord(schemeMap, taskDefaultRange);
                }else if(taskDefaultRange.isEmpty() && !schemeMap.isEmpty()) {
                    result = schemeMap;
                }else if(schemeMap.isEmpty() &&  !taskDefaultRange.isEmpty()) {
                    result = taskDefaultRange;
                }else {
                        // Neither source found anything: the three dimensions revert to the
                        // configured ids, which are 0 where nothing was configured, overwriting
                        // any user selection for them; user-selected business model, org view and
                        // taskonly entries stay.
                        result.put("rangedatatype",parmsDatatype);
                        result.put("rangeversion",parmsVersion);
                        result.put("rangeperiod",parmsPeriod);
                }
            }
        //获取任务id集合以及下达的id集合
        stopwatch.reset().start();
        // Adds the id sets in place on result; it does nothing unless all five range keys are
        // present.
        getTaskListIdAndSchemeListId(modelId,result);
        log.info("getTaskListIdAndSchemeListId result:{} 耗时：{}",JSONObject.toJSONString(result), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        return result;
    }

    /**
     * 获取最新时间的范围维
     *
     * @param schemeMap
     * @param taskDefaultRange
     * @return
     */
    public Map<String, Object> getNewRecord(Map<String, Object> schemeMap, Map<String, Object> taskDefaultRange) {
        // modifydate is read from the task map and assigntime from the scheme map; the branches
        // below compare these two.
        Date modifydate = (Date) taskDefaultRange.get("assigntime");
        Date assigntime = (Date) schemeMap.get("assigntime");
        Map<String, Object> result;
        // The scheme map wins only when its time is strictly later; equal times, a missing scheme
        // time or both times missing all return the task map. Example: scheme at 10:05 and task at
        // 10:00 returns the scheme map.
        if (modifydate != null && assigntime != null) {
            //取最新的时间
            if (assigntime.after(modifydate)) {
                result = schemeMap;
            } else {
                result = taskDefaultRange;
            }
        } else if (modifydate == null && assigntime != null) {
            result = schemeMap;
        } else if (modifydate != null && assigntime == null) {
            result = taskDefaultRange;
        } else {
            result = taskDefaultRange;
        }
        return result;
    }
    /**
     * 获取用户最后接收的任务成员id
     *
     * @param modelId
     * @return
     */
    public Map<String, Object> getTaskDefaultRange(Long modelId, Long dataType, Long version, Long period,
                                                   Long bizmodel, Long orgview, Boolean selectTaskOnly) {
        // Stays empty when no task matches or the current user executes none of the matching
        // tasks' processes.
        Map<String, Object> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Tasks whose isclosed value is "2" are excluded here and in every other task query of
        // this service.
        qFilter.and("isclosed","!=","2");
        // A filter is added only for an id that passes the not-null test, so passing 0L for a
        // dimension searches across all its members.
        if(IDUtils.isNotNull(period)){
            qFilter.and(new QFilter(" tasklist.year.id", "=", period));
        }
        if(IDUtils.isNotNull(dataType)){
            qFilter.and(new QFilter(" tasklist.datatype.id", "=", dataType));
        }
        if(IDUtils.isNotNull(version)){
            qFilter.and(new QFilter(" tasklist.version.id", "=", version));
        }
        if(IDUtils.isNotNull(bizmodel)){
            qFilter.and(new QFilter("tasklist.bizmodel.id","=",bizmodel));
        }
        if(IDUtils.isNotNull(orgview)){
            qFilter.and(new QFilter("tasklist.orgview.id","=",orgview));
        }else {
            // Without a requested org view, tasks whose task list has org view 0 are still
            // excluded.
            qFilter.and(new QFilter("tasklist.orgview.id","!=",0));
        }
        Stopwatch started = Stopwatch.createStarted();
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id", qFilter.toArray());
        log.info("getTaskCondition  query eb_task 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        if (CollectionUtils.isNotEmpty(query)) {
            // Distinct ids of all matching tasks, passed to the executor SQL below.
            Set<Long> taskId = query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            //查询当前用户作为执行人的最新任务流程
            Long newTaskId = 0L;
            Date modifyDate = null;
            // Ordering by modify date descending makes the first row the current user's most
            // recently modified process among these tasks.
            SqlBuilder sqlBuilder = getSqlBuilder(taskId,"order by fmodifydate desc");
            try (DataSet ds = getDataSet("queryNewTask", BgBaseConstant.epm, sqlBuilder)) {
                // Only the first row is read; when there is no row newTaskId stays 0 and the
                // result stays empty.
                if (ds != null && ds.hasNext()) {
                    Row next = ds.next();
                    newTaskId = next.getLong("ftaskid");
                    modifyDate = next.getDate("fmodifydate");
                }
            }
            if (IDUtils.isNotNull(newTaskId)) {
                QFilter qFilter1 = new QFilter("id", "=", newTaskId);
                // Second lookup reads the task list's dimension ids for the chosen task, since the
                // process SQL returns only the task id and date.
                DynamicObject task = QueryServiceHelper.queryOne("eb_task", "tasklist.version.id,  tasklist.datatype.id,  tasklist.year.id,tasklist.orgview.id,tasklist.bizmodel.id", new QFilter[]{qFilter1});
                if (task != null) {
                    result.put("rangedatatype", task.getLong("tasklist.datatype.id"));
                    result.put("rangeversion", task.getLong("tasklist.version.id"));
                    result.put("rangeperiod", task.getLong("tasklist.year.id"));
                    result.put("rangebizmodel", task.getLong("tasklist.bizmodel.id"));
                    result.put("rangeorgview", task.getLong("tasklist.orgview.id"));
                    // The process modify date is stored as assigntime so getNewRecord can compare
                    // it directly with an assignment's time.
                    result.put("assigntime", modifyDate);
                    result.put("taskonly",selectTaskOnly);
                }
            }
        }
        return result;
    }
    /**
     * 获取最后下达记录
     *
     * @param modelId
     * @return
     */
    public Map<String, Object> getSchemeDefaultRange(Long modelId, Long dataType, Long version, Long period,
                                                     Long bizmodel, Long orgview, Boolean selectTaskOnly) {
        Map<String, Object> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Assignments of disabled schemes and of schemes with apply scope "2" are excluded, as in
        // every assignment query of this service.
        qFilter.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
        if(IDUtils.isNotNull(period)){
            qFilter.and(new QFilter("year.id", "=", period));
        }
        if(IDUtils.isNotNull(dataType)){
            qFilter.and(new QFilter("datatype.id", "=", dataType));
        }
        if(IDUtils.isNotNull(version)){
            qFilter.and(new QFilter("version.id", "=", version));
        }
        if(IDUtils.isNotNull(bizmodel)){
            qFilter.and(new QFilter("bizrange.id","=",bizmodel));
        }
        if(IDUtils.isNotNull(orgview)){
            qFilter.and(new QFilter("scheme.orgview.id","=",orgview));
        }else {
            qFilter.and(new QFilter("scheme.orgview.id","!=",0));
        }
        log.info("getSchemeCondition", qFilter.toString());
        // Sorted by assignment time descending, so element 0 is the latest matching assignment.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "id,year.id,  datatype.id,  version.id ,scheme.orgview.id,bizrange.id,assigntime", qFilter.toArray(), "assigntime desc");
        if (CollectionUtils.isNotEmpty(query)) {
            DynamicObject dynamicObject = query.get(0);
            result.put("rangedatatype", dynamicObject.getLong("datatype.id"));
            result.put("rangeversion", dynamicObject.getLong("version.id"));
            result.put("rangeperiod", dynamicObject.getLong("year.id"));
            result.put("rangebizmodel", dynamicObject.getLong("bizrange.id"));
            result.put("rangeorgview", dynamicObject.getLong("scheme.orgview.id"));
            // taskonly is echoed from the caller so the flag survives when this map replaces the
            // default result.
            result.put("taskonly",selectTaskOnly);
            result.put("assigntime", dynamicObject.getDate("assigntime"));
        }
        return result;
    }

    /**
     * 获取任务listId和下达id
     *
     * @param modelId
     * @param result
     * @return
     */
    public Map<String,Object> getTaskListIdAndSchemeListId(Long modelId,Map<String, Object> result){
        // All five range keys are required because each becomes an equality filter below; if any
        // is missing the map is returned unchanged. taskonly is not required.
        if(IDUtils.isNull(modelId) || !result.containsKey("rangeperiod") || !result.containsKey("rangeorgview") || !result.containsKey("rangedatatype") || !result.containsKey("rangeversion") || !result.containsKey("rangebizmodel")){
            log.info("getTaskListIdAndSchemeListId condition null: mdoel:{} result:{}", modelId, JSONObject.toJSONString(result));
            return result;
        }
        // Exact-match filters on the chosen range: only open tasks of this very data type,
        // version, period, business model and org view are considered.
        QFilter taskQfilter = new QFilter("model", "=", modelId);
        taskQfilter.and("isclosed","!=","2");
        taskQfilter.and(new QFilter(" tasklist.year.id", "=", result.get("rangeperiod")));
        taskQfilter.and(new QFilter(" tasklist.datatype.id", "=", result.get("rangedatatype")));
        taskQfilter.and(new QFilter(" tasklist.version.id", "=", result.get("rangeversion")));
        taskQfilter.and(new QFilter("tasklist.bizmodel.id","=",result.get("rangebizmodel")));
        taskQfilter.and(new QFilter("tasklist.orgview.id","=",result.get("rangeorgview")));
        DynamicObjectCollection task = QueryServiceHelper.query("eb_task", "id,tasklist.id", taskQfilter.toArray());
        if (CollectionUtils.isNotEmpty(task)) {
            Map<Long, Long> taskAndTaskListIdMap = new HashMap<>(task.size());
            for (DynamicObject dynamicObject : task) {
                taskAndTaskListIdMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("tasklist.id"));
            }
            // No ordering is needed here; every process of these tasks where the current user is
            // an executor is read.
            SqlBuilder sqlBuilder = getSqlBuilder(taskAndTaskListIdMap.keySet(),null);
            Set<Long> taskIdSet = new HashSet<>(16);
            try (DataSet ds = getDataSet("queryNewTask", BgBaseConstant.epm, sqlBuilder)) {
                // Collects the ids of tasks in which the current user has at least one process as
                // executor; a task appearing in several rows is kept once.
                while (ds.hasNext()) {
                    Row next = ds.next();
                    taskIdSet.add(next.getLong("ftaskid"));
                }
            }
            if (CollectionUtils.isNotEmpty(taskIdSet)) {
                // Maps those tasks back to their task lists, dropping tasks without a process for
                // the user. Example: tasks 1 to L1, 2 to L1, 3 to L2, with the user on tasks 1 and
                // 3, gives {L1, L2}.
                Set<Long> taskListIdSet = taskAndTaskListIdMap.entrySet().stream().filter(x -> taskIdSet.contains(x.getKey())).map(x -> x.getValue()).collect(Collectors.toSet());
                result.put("tasklistids",taskListIdSet);
            }
        }
        // Assignment ids are added only when taskonly is absent or false; the cast expects the
        // stored value to be a Boolean.
        Object isOnlyTask = result.get("taskonly");
        if(isOnlyTask == null ||  !(boolean) isOnlyTask) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
            qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
            // Same exact-match range as the task query, applied to assignment records.
            qFilter.and(new QFilter("year.id", "=", result.get("rangeperiod")));
            qFilter.and(new QFilter("datatype.id", "=", result.get("rangedatatype")));
            qFilter.and(new QFilter("version.id", "=", result.get("rangeversion")));
            qFilter.and(new QFilter("bizrange.id","=",result.get("rangebizmodel")));
            qFilter.and(new QFilter("scheme.orgview.id","=",result.get("rangeorgview")));
            DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "id", qFilter.toArray());
            if (CollectionUtils.isNotEmpty(query)) {
                // Stored as a set of assignment record ids under schemesassignids; the key is
                // absent when nothing matches.
                result.put("schemesassignids", query.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
            }
        }

        return result;
    }

    /**
     *
     * @param id 任务id
     * @param orderByString 排序字符串 为null不排序
     * @return
     */
    @NotNull
    public SqlBuilder getSqlBuilder(Set<Long> id,String orderByString) {
        // Builds a query for processes of the given tasks where the current user is an executor;
        // filtering on the joined executor id means processes without a matching executor row drop
        // out despite the left join. A non-empty orderByString is appended as is, so it must be a
        // complete clause.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select tp.ftaskid,tp.fmodifydate from t_eb_taskprocess tp left join t_eb_taskproces_executors tes on tp.fid = tes.fid where ")
                .appendIn("tp.ftaskid", new ArrayList<>(id))
                .append("and tes.fbasedataid = ? ", UserUtils.getUserId());
        if (StringUtils.isNotEmpty(orderByString)) {
            sqlBuilder.append(orderByString);
        }
        return sqlBuilder;
    }

    /**
     * 执行sql
     * @param key
     * @param epm
     * @param sqlBuilder
     * @return
     */
    public DataSet getDataSet(String key,DBRoute epm,SqlBuilder sqlBuilder){
        // Thin wrapper; callers own the returned DataSet and close it through try-with-resources.
        return DB.queryDataSet(key, epm, sqlBuilder);
    }


    /**
     * 获取当前用户在当前模型下关联的任务下的组织数据
     * dataType  维度id
     * version   维度id
     * budgetPeriod 维度id
     * 不能用非任务组织的数据设置成默认选择
     */
    public Set<Map<String, Object>> getCanSelectRangeTypeInfo(Long modelId, boolean isOnlyTask, Map<String, Set<Long>> assignAndTaskListIdMap, Map<String, Long> conditionMap) {
        // Collects one map of range dimension ids per candidate task or assignment; as a side
        // effect assignAndTaskListIdMap receives task list ids under the condition key plus
        // "_task" and assignment ids under the key plus "_scheme".
        Set<Map<String, Object>> queryResult = new HashSet<>(16);
        Stopwatch started = Stopwatch.createStarted();
        getTaskCondition(modelId, queryResult, assignAndTaskListIdMap, conditionMap);
        log.info("getTaskCondition 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        // Assignments are added only when the caller does not restrict the choice to tasks.
        if (!isOnlyTask) {
            started.reset().start();
            getSchemeCondition(modelId, queryResult, assignAndTaskListIdMap, conditionMap);
            log.info("getSchemeCondition 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        }
        // The full dump is logged only when info logging is on and the OPEN_REPORT_LOG parameter
        // is true.
        if (log.isInfoEnabled() && BgParamUtils.loadBooleanParam("OPEN_REPORT_LOG")) {
            log.info("getCanSelectRangeTypeInfo:{} ,assignAndTaskListIdMap:{} ", queryResult.toString(), assignAndTaskListIdMap.toString());
        }
        if(CollectionUtils.isEmpty(queryResult)){
            return queryResult;
        }
        // Grouping by the condition key puts a task and an assignment with the same range
        // dimensions in one group, since the extra modifytime entry is not part of the key.
        Map<String, List<Map<String, Object>>> collect = queryResult.stream().collect(Collectors.groupingBy(this::getConditionKey));
        Set<Map<String, Object>> canReturn = new HashSet<>(16);
        // Keeps, per group, the map with the latest modifytime; for example two maps with the same
        // key and times t1 earlier than t2 reduce to the t2 map.
        Map<String, Map<String, Object>> maxDateMap = collect.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> {
            boolean seen = false;
            Map<String, Object> best = null;
            Comparator<Map<String, Object>> comparator = Comparator.comparing(map -> (Date) map.get("modifytime"));
            for (Map<String, Object> stringObjectMap : entry.getValue()) {
                // The seen flag takes the first map unconditionally; a later map replaces it only
                // when strictly later, so ties keep whichever map the set iterates first.
                if (!seen || comparator.compare(stringObjectMap, best) > 0) {
                    seen = true;
                    best = stringObjectMap;
                }
            }
            return seen ? best : null;
        }));
        // groupingBy never builds an empty group, so every group yields a map; the null check only
        // guards the reducer's fallback.
        maxDateMap.forEach((key, value) -> {
            if (value != null) {
                canReturn.add(value);
            }
        });
        return canReturn;
    }


    /**
     * 获取任务下的组织
     */
    public Set<Map<String, Object>> getTaskCondition(Long model, Set<Map<String, Object>> result, Map<String, Set<Long>> assignAndTaskListIdMap, Map<String, Long> conditionMap) {
        // conditionMap is keyed by dimension number with member ids as values; only BudgetPeriod,
        // DataType and Version keys add filters, and any other key is ignored.
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("isclosed","!=","2");
        if (!conditionMap.isEmpty()) {
            for (Map.Entry<String, Long> entry : conditionMap.entrySet()) {
                if (entry.getKey().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    qFilter.and(new QFilter(" tasklist.year.id", "=", entry.getValue()));
                    continue;
                }
                if (entry.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                    qFilter.and(new QFilter(" tasklist.datatype.id", "=", entry.getValue()));
                    continue;
                }
                if (entry.getKey().equals(SysDimensionEnum.Version.getNumber())) {
                    qFilter.and(new QFilter(" tasklist.version.id", "=", entry.getValue()));
                }
            }
        }
        Stopwatch started = Stopwatch.createStarted();
        // Loads every open task of the model that passes the optional dimension filters, with its
        // task list's five range ids.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,tasklist.id,tasklist.version.id,  tasklist.datatype.id,  tasklist.year.id,tasklist.orgview.id,tasklist.bizmodel.id", qFilter.toArray());
        log.info("getTaskCondition  query eb_task 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));

        if (CollectionUtils.isNotEmpty(query)) {
            Map<Long, Long> taskAndTaskListIdMap = new HashMap<>(16);
            Map<Long, Map<String, Object>> taskMap = new HashMap<>(query.size());
            for (DynamicObject dynamicObject : query) {
                Map<String, Object> temp = new HashMap<>(5);
                long viewId = dynamicObject.getLong("tasklist.orgview.id");
                // Tasks whose task list has no org view are skipped and never enter taskMap, so
                // they cannot become candidates.
                if (IDUtils.isNull(viewId)) {
                    continue;
                }
                temp.put("rangeorgview", viewId);
                temp.put("rangedatatype", dynamicObject.getLong("tasklist.datatype.id"));
                temp.put("rangeversion", dynamicObject.getLong("tasklist.version.id"));
                temp.put("rangeperiod", dynamicObject.getLong("tasklist.year.id"));
                temp.put("rangebizmodel", dynamicObject.getLong("tasklist.bizmodel.id"));
                taskMap.put(dynamicObject.getLong("id"), temp);
                taskAndTaskListIdMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("tasklist.id"));
            }
            started.reset().start();
            // Reads every process of the kept tasks to find each task's latest modify date.
            QFilter qFilter1 = new QFilter("task.id", "in", taskMap.keySet());
            DynamicObjectCollection eb_taskprocess = QueryServiceHelper.query("eb_taskprocess", "task.id,modifydate", qFilter1.toArray());
            log.info("getTaskCondition  query eb_taskprocess 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
            //获取创建最新的工作流   如果为空 代表没有过要处理的任务
            if (CollectionUtils.isNotEmpty(eb_taskprocess)) {
                Set<Long> taskId = eb_taskprocess.stream().map(x -> x.getLong("task.id")).collect(Collectors.toSet());
                // Groups processes by task id and keeps the one with the latest modify date; that
                // date becomes the candidate's modifytime for the per-range comparison in
                // getCanSelectRangeTypeInfo.
                Map<Long, Optional<DynamicObject>> fmodifydate = eb_taskprocess.stream().collect(Collectors.groupingBy(map -> (Long) map.get("task.id"),
                        Collectors.maxBy(Comparator.comparing(map -> (Date) map.get("modifydate")))));
                // Only processes where the current user is an executor come back, so only tasks
                // the user takes part in become candidates.
                try (DataSet ds = getDataSet("queryNewTask", BgBaseConstant.epm, getSqlBuilder(taskId,null))) {
                    if (ds != null) {
                        while (ds.hasNext()) {
                            Row next = ds.next();
                            Long ftaskid = next.getLong("ftaskid");
                            Map<String, Object> stringLongMap = taskMap.get(ftaskid);
                            Long taskListId = taskAndTaskListIdMap.get(ftaskid);
                            // Adds the task's range map to the shared result and records its task
                            // list id under the condition key plus "_task".
                            if (stringLongMap != null) {
                                result.add(stringLongMap);
                                Optional<DynamicObject> dynamicObject = fmodifydate.get(ftaskid);
                                if (dynamicObject.isPresent()) {
                                    stringLongMap.put("modifytime", dynamicObject.get().getDate("modifydate"));
                                }
                                //标记范围为任务的下工作台维度成员
                                String conditionKey = getConditionKey(stringLongMap);
                                //区分任务还是下达
                                conditionKey = conditionKey + "_task";
                                Set<Long> set = assignAndTaskListIdMap.computeIfAbsent(conditionKey, k -> new HashSet<>());
                                set.add(taskListId);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 根据工作台维度来拼接key
     *
     * @param map
     * @param <T>
     * @return
     */
    public <T> String getConditionKey(Map<String, T> map) {
        // Joins the map's values in the order of WorkbenchConstant.RANGEDIMLIST, each followed by
        // "#", and a missing key contributes "null"; for example if that list held a and b, the
        // map {a=1} would give "1#null#". Keys not in the list do not affect the result.
        StringBuilder conditionKey = new StringBuilder();
        for (String s : WorkbenchConstant.RANGEDIMLIST) {
            conditionKey.append(map.get(s)).append("#");
        }
        return conditionKey.toString();
    }

    /**
     * 获取下达的组织
     */
    public Set<Map<String, Object>> getSchemeCondition(Long model, Set<Map<String, Object>> result, Map<String, Set<Long>> assignAndTaskListIdMap, Map<String, Long> conditionMap) {
        // Same base filters as getSchemeDefaultRange; conditionMap keys are handled as in
        // getTaskCondition.
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
        if (!conditionMap.isEmpty()) {
            for (Map.Entry<String, Long> entry : conditionMap.entrySet()) {
                if (entry.getKey().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    qFilter.and(new QFilter(" year.id", "=", entry.getValue()));
                    continue;
                }
                if (entry.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                    qFilter.and(new QFilter(" datatype.id", "=", entry.getValue()));
                    continue;
                }
                if (entry.getKey().equals(SysDimensionEnum.Version.getNumber())) {
                    qFilter.and(new QFilter(" version.id", "=", entry.getValue()));
                }
            }
        }
        log.info("getSchemeCondition", qFilter.toString());
        // No ordering: every matching assignment record becomes its own candidate map.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", " id,year.id,  datatype.id,  version.id ,scheme.orgview.id,bizrange.id,assigntime", qFilter.toArray());

        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                long viewid = dynamicObject.getLong("scheme.orgview.id");
                // Assignments whose scheme has no org view are skipped.
                if (IDUtils.isNull(viewid)) {
                    continue;
                }
                Map<String, Object> temp = new HashMap<>(5);
                temp.put("rangedatatype", dynamicObject.getLong("datatype.id"));
                temp.put("rangeversion", dynamicObject.getLong("version.id"));
                temp.put("rangeperiod", dynamicObject.getLong("year.id"));
                temp.put("rangeorgview", viewid);
                temp.put("rangebizmodel", dynamicObject.getLong("bizrange.id"));
                // The assignment time is stored as modifytime so assignments and tasks can be
                // compared within the same range group.
                temp.put("modifytime", dynamicObject.getDate("assigntime"));
                //标记范围为下达的下工作台维度成员
                String conditionKey = getConditionKey(temp);
                //区分任务还是下达
                conditionKey = conditionKey + "_scheme";
                Set<Long> set = assignAndTaskListIdMap.computeIfAbsent(conditionKey, k -> new HashSet<>());
                // The assignment record id, not the scheme id, is collected under the condition
                // key plus "_scheme".
                set.add(dynamicObject.getLong("id"));
                result.add(temp);
            }
        }
        return result;
    }


    /**
     * 获取当前条件下的组织
     *
     * @param modelId
     * @param dataTypeId
     * @param versionId
     * @param budgetPeriodId
     * @param orgViewId
     * @param isOnlyTask
     * @return
     */
    public Set<Long> getLeftOrgDataByCondition(Long modelId, Long dataTypeId, Long versionId,
                                               Long budgetPeriodId, Long orgViewId, Long bizModelId, boolean isOnlyTask) {
        // All six ids must pass the not-null test; otherwise an empty immutable set is returned.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dataTypeId) || IDUtils.isNull(versionId)
                || IDUtils.isNull(budgetPeriodId) || IDUtils.isNull(orgViewId) || IDUtils.isNull(bizModelId)) {
            return Collections.emptySet();
        }
        Set<Long> taskOrgId = new HashSet<>(16);
        Stopwatch started = Stopwatch.createStarted();
        // Organizations the user executes tasks for, united with organizations reached through
        // assignments unless only tasks are wanted.
        Set<Long> taskOrg = getTaskOrg(modelId, dataTypeId, versionId, budgetPeriodId, orgViewId);
        if (CollectionUtils.isNotEmpty(taskOrg)) {
            taskOrgId.addAll(taskOrg);
        }
        log.info("getLeftOrgDataByCondition  getTaskOrg 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));

        if (!isOnlyTask) {
            started.reset().start();
            Set<Long> reportOrg = getReportOrg(modelId, dataTypeId, versionId, budgetPeriodId, orgViewId);
            if (CollectionUtils.isNotEmpty(reportOrg)) {
                taskOrgId.addAll(reportOrg);
            }
            log.info("getLeftOrgDataByCondition  getReportOrg 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));

        }
        started.reset().start();
        boolean modelManager = ModelServiceHelper.isModelManager(modelId);
        // Model managers keep every collected organization; other users keep only Entity members
        // they may read in this business model and org view. Example: collected {A, B} with
        // readable {B, C} gives {B}; no readable members at all gives an empty set.
        if (!modelManager) {
            //数据权限
            Set<Long> permMemberIds = DimMembPermHelper.getPermMemberIds(UserUtils.getUserId(), SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, orgViewId, DimMembPermType.READ, Boolean.TRUE);
            if (CollectionUtils.isEmpty(permMemberIds)) {
                log.info("getLeftOrgDataByCondition  过滤权限 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
                return Collections.emptySet();
            }
            taskOrgId.retainAll(permMemberIds);
        }
        log.info("getLeftOrgDataByCondition  过滤权限 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        return taskOrgId;
    }

    /**
     * 获取下达的关联组织
     *
     * @return
     */
    public Set<Long> getReportOrg(Long modelId, Long dataTypeId, Long versionId, Long budgetPeriodId, Long orgViewId) {
        Set<Long> schemeSet = new HashSet<>(16);
        Set<Long> taskOrgId = new HashSet<>(16);
        // Exact-match filters on org view, period, data type and version; the business model is
        // not part of this filter.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
        qFilter.and(new QFilter("scheme.orgview", "=", orgViewId));
        qFilter.and(new QFilter("year", "=", budgetPeriodId));
        qFilter.and(new QFilter("datatype", "=", dataTypeId));
        qFilter.and(new QFilter("version", "=", versionId));
        log.info("getLeftOrgDataByCondition", qFilter.toString());
        Stopwatch started = Stopwatch.createStarted();
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "scheme.id", qFilter.toArray());
        log.info("getLeftOrgDataByCondition  查询下达记录 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                schemeSet.add(dynamicObject.getLong("scheme.id"));
            }
        }
        // Cache used to expand an assigned organization into related members according to its
        // range.
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (CollectionUtils.isNotEmpty(schemeSet)) {
            QFilter templateOrgMap = new QFilter("scheme", "in", schemeSet);
            // Only template organization rows with template type "0" are read.
            templateOrgMap.and(new QFilter("templatetype", "=", "0"));
            started.reset().start();
            DynamicObjectCollection record = QueryServiceHelper.query("eb_templateorg", "org.id,orgrange", templateOrgMap.toArray());
            log.info("getLeftOrgDataByCondition  查询分配记录 size:{} 耗时：{} ms", record.size(), started.elapsed(TimeUnit.MILLISECONDS));
            started.reset().start();
            // Pairs of organization id and range value, so a repeated assignment of the same
            // organization with the same range is expanded once.
            Set<Pair<Long, Integer>> memberRangeSet = new HashSet<>(record.size());
            for (DynamicObject dynamicObject : record) {
                int orgrange = dynamicObject.getInt("orgrange");
                long memberId = dynamicObject.getLong("org.id");
                memberRangeSet.add(Pair.of(memberId, orgrange));
            }
            log.info("getLeftOrgDataByCondition  解析分配组织 size:{} 耗时：{} ms", memberRangeSet.size(), started.elapsed(TimeUnit.MILLISECONDS));
            started.reset().start();

            //找出子孙成员
            if (CollectionUtils.isNotEmpty(memberRangeSet)) {
                for (Pair<Long, Integer> pair : memberRangeSet) {
                    Long memberId = pair.getLeft();
                    Integer range = pair.getRight();
                    // RangeEnum.ONLY adds just the organization itself; any other range value is
                    // passed to the cache to fetch the members it covers under this org view.
                    if (RangeEnum.ONLY.getIndex() == range) {
                        taskOrgId.add(memberId);
                    } else {
                        List<Member> member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, memberId, range);
                        if (CollectionUtils.isNotEmpty(member)) {
                            Set<Long> collect = member.stream().map(Member::getId).collect(Collectors.toSet());
                            taskOrgId.addAll(collect);
                        }
                    }
                }
            }
            log.info("getLeftOrgDataByCondition  解析分配记录 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        }


        return taskOrgId;
    }

    /**
     * 获取任务的关联组织
     *
     * @return
     */
    public Set<Long> getTaskOrg(Long modelId, Long dataTypeId, Long versionId, Long budgetPeriodId, Long orgViewId) {
        Set<Long> taskOrgId = new HashSet<>(16);
        Stopwatch started = Stopwatch.createStarted();
        // Finds process ids of open tasks whose task list matches the model, org view, year,
        // version and data type; the five placeholders are bound by queryProcessId in exactly that
        // order.
        String taskOrgSql = "select tet.fid from  \n" +
                "t_eb_taskprocess tet \n" +
                "left join t_eb_task tet2  on tet.ftaskid = tet2.fid \n" +
                "left join t_eb_tasklist tet3 on tet3.fid  = tet2.ftasklistid\n" +
                "where  tet3.fmodelid  =? and tet3.forgview  = ? and \n" +
                "tet3.fyearid  =? and tet3.fversionid = ?  and tet3.fdatetypeid  =? and tet2.fisclosed <> '2'";
        Set<Long> porocessIdSet = queryProcessId(modelId, dataTypeId, versionId, budgetPeriodId, orgViewId, taskOrgSql);
        log.info("getLeftOrgDataByCondition  查询下达记录 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        started.reset().start();
        if (CollectionUtils.isNotEmpty(porocessIdSet)) {
            // Reads every process in the org view where the current user is an executor; the
            // filter function then keeps only processes found by the first query, and their
            // organization ids are returned.
            String sql = "select tp.forgid,tp.fid as fid from t_eb_taskprocess tp left join t_eb_taskproces_executors tes on tp.fid = tes.fid  where  tp.forgviewid = ?  and tes.fbasedataid = ?  ";
            ExecutersFilterFunction executersFilterFunction = new ExecutersFilterFunction(porocessIdSet);
            // Both DataSets are closed by try-with-resources, the filtered one before its source.
            try (DataSet dataSet = getTaskExecutorsDataSet(orgViewId, sql);
                 DataSet filter = dataSet.where(executersFilterFunction)) {
                Iterator<Row> iterator = filter.iterator();
                while (iterator.hasNext()) {
                    Row next = iterator.next();
                    taskOrgId.add(next.getLong("forgid"));
                }
            }
        }
        log.info("getLeftOrgDataByCondition  查询执行人记录 耗时：{} ms", started.elapsed(TimeUnit.MILLISECONDS));
        return taskOrgId;
    }

    /**
     * Binds the org view id and then the current user id to the two placeholders of the given SQL,
     * in that order.
     */
    public DataSet getTaskExecutorsDataSet(Long orgViewId, String sql) {
        return DB.queryDataSet("queryExecutes", DBRoute.of("epm"),
                sql, new Object[]{orgViewId, UserUtils.getUserId()});
    }

    /**
     * Runs the SQL with parameters in the order model, org view, period, version, data type and
     * collects the fid column of every row into a set.
     */
    public Set<Long> queryProcessId(Long modelId, Long dataTypeId, Long versionId, Long budgetPeriodId, Long orgViewId, String taskOrgSql) {
        Set<Long> porocessIdSet = new HashSet<>(16);
        DB.query(DBRoute.of("epm"),
                taskOrgSql, new Object[]{modelId, orgViewId, budgetPeriodId, versionId, dataTypeId}, rs -> {
                    while (rs.next()) {
                        porocessIdSet.add(rs.getLong("fid"));
                    }
                    return null;
                });
        return porocessIdSet;
    }

    /**
     * In-memory row filter for DataSet.where: keeps a row only when its fid is in the given id
     * set.
     */
    private static class ExecutersFilterFunction extends FilterFunction {

        private Set<Long> ids;

        public ExecutersFilterFunction(Set<Long> ids) {
            this.ids = ids;
        }

        @Override
        public boolean test(Row row) {

            return ids.contains(row.getLong("fid"));
        }
    }

    /**
     * 获取当前的维度成员
     * @param canSelectRangeTypeInfo 范围
     * @param dim 维度
     * @param finalKey 请求维度
     * @param modelCacheHelper 缓存
     * @return
     */
    public List<Member> getMembers(Set<Map<String, Object>> canSelectRangeTypeInfo, String dim, String finalKey, IModelCacheHelper modelCacheHelper){
        // Distinct values under finalKey across all candidate ranges; an empty input returns an
        // empty list.
        Set<Object> collect = canSelectRangeTypeInfo.stream().map(x -> x.get(finalKey)).collect(Collectors.toSet());
        Set<Member> members = new HashSet<>(16);
        if(CollectionUtils.isEmpty(collect)){
            return Collections.emptyList();
        }
        for (Object memberId : collect) {
            // Each id is resolved in the dimension named by dim; ids with no member in the cache
            // are skipped.
            Member member = modelCacheHelper.getMember(dim, 0L, IDUtils.toLong(memberId));
            if(member == null){
                continue;
            }
            members.add(member);
        }
        if(CollectionUtils.isEmpty(members)){
            return Collections.emptyList();
        }
        // Sorts by level ascending, then by sequence ascending, except that in the budget period
        // dimension level-2 members run by sequence descending. Example: period members at level 2
        // with sequences 1, 2, 3 come out as 3, 2, 1, after any level-1 members.
        List<Member> sortMember = members.stream().sorted((o1, o2) -> {
            if (o1.getLevel() == o2.getLevel()) {
                //如果是期间维度，第二层级按序号倒序
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                    if (o1.getLevel() == 2) {
                        return o2.getSeq() - o1.getSeq();
                    } else {
                        return o1.getSeq() - o2.getSeq();
                    }
                }
                return o1.getSeq() - o2.getSeq();
            }
            return o1.getLevel() - o2.getLevel();
        }).collect(Collectors.toList());
        return sortMember;
    }
}
