package kd.epm.eb.business.taskflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.CollectionUtils;

/**
 * Task flows (报表流程): the sub-tasks (eb_task) of a flow are its nodes (eb_taskflownode: model,
 * taskflow, task, and pretask, the task whose reports must be done before this one can start; 0
 * for a first node). A node's status follows the reports (t_eb_reportprocess) of its task's
 * processes (eb_taskprocess: task, org, template): UNSTARTED while there is none, COMPLETED once
 * all are audited, UNDERWAY once one is being worked on, else UNPREPARED.
 */
public class TaskFlowServiceHelper {

    private static final Log log = LogFactory.getLog(TaskFlowServiceHelper.class);

    public static final String NODE = "eb_taskflownode";

    /** report states that mean somebody works on the report, or it is done */
    private static final List<String> STARTED_STATES = Arrays.asList(BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber());

    private TaskFlowServiceHelper() {
    }

    /**
     * 报表流程状态改变: the flow nodes of the tasks take the state of the tasks' reports in the
     * period, version and data type.
     */
    public static void executeTaskFlowNodeUpdate(Collection<Long> taskIds, Long modelId, Long yearId, Long versionId,
                                                 Long dataTypeId) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return;
        }
        QFilter nodeFilter = new QFilter("task", "in", taskIds);
        // Without a model, the nodes of these tasks in every model are updated.
        if (modelId != null) {
            nodeFilter.and("model", "=", modelId);
        }
        DynamicObject[] nodes = BusinessDataServiceHelper.load(NODE, "id,task,status,modifydate", nodeFilter.toArray());
        if (nodes.length == 0) {
            return;
        }
        // Only tasks that have a node are asked for report states.
        Set<Long> nodeTaskIds = new HashSet<>(nodes.length);
        for (DynamicObject node : nodes) {
            nodeTaskIds.add(node.getLong("task.id"));
        }
        // There is no organization filter, so reports of all organizations count for the node.
        Map<Long, List<String>> taskReportStates = getTaskReportStates(nodeTaskIds, null, modelId, yearId, versionId, dataTypeId);
        Date now = TimeServiceHelper.now();
        for (DynamicObject node : nodes) {
            List<String> states = taskReportStates.get(node.getLong("task.id"));
            // A node whose task has no processes gets null states and becomes UNSTARTED.
            node.set("status", getNodeStatus(states));
            node.set("modifydate", now);
        }
        // All nodes are saved together, with the same modify date.
        SaveServiceHelper.save(nodes);
        log.info("executeTaskFlowNodeUpdate taskIds=" + taskIds + ", nodes=" + nodes.length);
    }

    private static String getNodeStatus(List<String> reportStates) {
        // The order of checks matters: all-completed is tested before any-started, because
        // COMPLETED is itself a started state.
        if (reportStates == null || reportStates.isEmpty()) {
            return BgTaskStateEnum.UNSTARTED.getNumber();
        }
        // For example, [COMPLETED, COMPLETED] gives COMPLETED and [COMPLETED, UNPREPARED] gives
        // UNDERWAY. States outside STARTED_STATES only give UNPREPARED.
        if (reportStates.stream().allMatch(BgTaskStateEnum.COMPLETED.getNumber()::equals)) {
            return BgTaskStateEnum.COMPLETED.getNumber();
        }
        if (reportStates.stream().anyMatch(STARTED_STATES::contains)) {
            return BgTaskStateEnum.UNDERWAY.getNumber();
        }
        return BgTaskStateEnum.UNPREPARED.getNumber();
    }

    /**
     * Whether the approval bill can be unaudited: no task that follows one of the bill's tasks may
     * be in progress or done for the bill's organization.
     */
    public static boolean canUnaudit(Long approveBillId) {
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
                "id,modelid,source,eborgid,dim_period,dim_version,dim_datatype",
                new QFilter("id", "=", approveBillId).toArray());
        // A missing bill does not block the unaudit.
        if (bill == null) {
            return true;
        }
        Long orgId = bill.getLong("eborgid");
        Set<Long> templateIds = new HashSet<>(8);
        // Templates are read in a second query because the entry field gives one row per entry.
        QueryServiceHelper.query("eb_approvebill", "entryentity.tempid as tempid",
                new QFilter("id", "=", approveBillId).toArray()).forEach(row -> templateIds.add(row.getLong("tempid")));
        QFilter processFilter = new QFilter("task.tasklist", "=", bill.getLong("source"));
        processFilter.and("org", "=", orgId);
        processFilter.and("template", "in", templateIds);
        Set<Long> billTaskIds = new HashSet<>(8);
        QueryServiceHelper.query("eb_taskprocess", "task", processFilter.toArray())
                .forEach(row -> billTaskIds.add(row.getLong("task")));
        // Only tasks that directly follow the bill's tasks are checked, not tasks further along
        // the flow.
        Set<Long> postTaskIds = getPostTaskIds(billTaskIds);
        if (postTaskIds.isEmpty()) {
            return true;
        }
        // Only the bill's own organization counts, not the organizations below it.
        Map<Long, List<String>> states = getTaskReportStates(postTaskIds, Collections.singleton(orgId),
                bill.getLong("modelid"), bill.getLong("dim_period"), bill.getLong("dim_version"), bill.getLong("dim_datatype"));
        for (List<String> taskStates : states.values()) {
            // A single report in TEMPSAVE, UNDERWAY, COMPLETED or INCOMPLETE state blocks the
            // unaudit.
            if (taskStates.stream().anyMatch(STARTED_STATES::contains)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The tasks of the flow nodes that follow one of the tasks.
     */
    public static Set<Long> getPostTaskIds(Collection<Long> taskIds) {
        Set<Long> postTaskIds = new HashSet<>(8);
        if (CollectionUtils.isEmpty(taskIds)) {
            return postTaskIds;
        }
        QueryServiceHelper.query(NODE, "task", new QFilter("pretask", "in", taskIds).toArray())
                .forEach(row -> postTaskIds.add(row.getLong("task")));
        return postTaskIds;
    }

    /**
     * The task each of the tasks has to wait for (tasks of first nodes and tasks in no flow are
     * left out).
     */
    public static Map<Long, Long> getPreTaskIds(Collection<Long> taskIds) {
        Map<Long, Long> preTaskIds = new HashMap<>(8);
        if (CollectionUtils.isEmpty(taskIds)) {
            return preTaskIds;
        }
        QFilter filter = new QFilter("task", "in", taskIds);
        // First nodes store 0 as pretask and are filtered out here.
        filter.and("pretask", "!=", 0L);
        QueryServiceHelper.query(NODE, "task,pretask", filter.toArray())
                .forEach(row -> preTaskIds.put(row.getLong("task"), row.getLong("pretask")));
        return preTaskIds;
    }

    /**
     * The flows (taskflow) that have a node of one of the tasks.
     */
    public static Set<Long> getFlowIds(Collection<Long> taskIds) {
        Set<Long> flowIds = new HashSet<>(4);
        if (CollectionUtils.isEmpty(taskIds)) {
            return flowIds;
        }
        QueryServiceHelper.query(NODE, "taskflow", new QFilter("task", "in", taskIds).toArray())
                .forEach(row -> flowIds.add(row.getLong("taskflow")));
        return flowIds;
    }

    /**
     * For each task, the states of the reports of its processes (only those of orgIds, when given)
     * in the model, period, version and data type; a task whose processes have no report yet has
     * an empty list, a task without processes none.
     */
    public static Map<Long, List<String>> getTaskReportStates(Collection<Long> taskIds, Collection<Long> orgIds, Long modelId,
                                                              Long yearId, Long versionId, Long dataTypeId) {
        Map<Long, List<String>> result = new HashMap<>(16);
        QFilter processFilter = new QFilter("task", "in", taskIds);
        if (orgIds != null) {
            processFilter.and("org", "in", orgIds);
        }
        DynamicObjectCollection processes = QueryServiceHelper.query("eb_taskprocess", "task,org,template",
                processFilter.toArray());
        // With no processes the map is empty, so callers read null for every task.
        if (processes.isEmpty()) {
            return result;
        }
        Set<Long> processOrgIds = new HashSet<>(16);
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject process : processes) {
            processOrgIds.add(process.getLong("org"));
            templateIds.add(process.getLong("template"));
            // Every task with a process gets a list here, so it maps to an empty list rather than
            // null when none of its reports exist.
            result.computeIfAbsent(process.getLong("task"), k -> new ArrayList<>(8));
        }
        // All org and template ids go into one statement. This can match pairs that no process
        // has; the lookup below drops them.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fentity, ftemplate, fstatus from t_eb_reportprocess where fmodel = ? and fperiod = ?"
                + " and fversion = ? and fdatatype = ? and ", modelId, yearId, versionId, dataTypeId);
        sql.appendIn("fentity", processOrgIds.toArray());
        sql.append(" and ");
        sql.appendIn("ftemplate", templateIds.toArray());
        Map<String, String> reportStates = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("getTaskReportStates", BgFormConstant.DBROUTE, sql)) {
            for (Row row : ds) {
                // The key is entity!template, for example 101!202. If two rows share a key, the
                // last row read wins.
                reportStates.put(row.getLong("fentity") + "!" + row.getLong("ftemplate"), row.getString("fstatus"));
            }
        }
        for (DynamicObject process : processes) {
            String state = reportStates.get(process.getLong("org") + "!" + process.getLong("template"));
            if (state != null) {
                // Two processes of one task with the same org and template add the same state
                // twice.
                result.get(process.getLong("task")).add(state);
            }
        }
        return result;
    }
}
