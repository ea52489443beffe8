/*
 * Links budget task processes to report processes that share model, template, organization, year,
 * data type and version. getTaskProcessIdSetFromRptProcess goes from task lists to their tasks to
 * their task processes, tags each task list with a year#datatype#version string, and keeps only
 * the processes whose combination key matches a given report process. loadReportProcessStatus goes
 * the other way: it reads the task processes picked by the caller's filter, queries report
 * processes with the collected values, and copies each matching report's status onto the task
 * process id. Neither method keeps state between calls; every map is local.
 */
package kd.epm.eb.common.reportprocess.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务进程辅助类
 */

public class BgTaskProcessHelper {

    /**
     * Returns "org#template#task" mapped to task-process id, only for processes whose combination
     * matches a given report process; an empty task-list or report-process set returns an empty
     * map before any query runs.
     */
    public static Map<String/*org.id#template.id#task.id*/, Long> getTaskProcessIdSetFromRptProcess(Set<Long> taskListIdSet, Set<Long> reportProcessIdSet, Long modelId) {
        Map<String, Long> result = new HashMap<>(16);
        if (CollectionUtils.isEmpty(taskListIdSet) || CollectionUtils.isEmpty(reportProcessIdSet)) {
            return result;
        }

        //查询上报记录
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(reportProcessIdSet);
        // The loop below looks up keys made by ReportProcess.buildReportProcessCombination, so
        // those keys must equal the keys of this map for the same combination.
        Map<ReportProcess, ReportProcess> rptProcessMap = ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(reportProcessList);

        //查询任务方案
        QFilter filter2 = new QFilter("id", "in", taskListIdSet);
        DynamicObjectCollection taskListCollection = QueryServiceHelper.query("eb_tasklist",
                "id, datatype,version, year",
                filter2.toArray());
        
        //构建任务方案的 年份datatype版本
        Map<Long, String> taskListPdvMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskListCollection) {
            long id = dynamicObject.getLong("id");
            long datatype = dynamicObject.getLong("datatype");
            long version = dynamicObject.getLong("version");
            long year = dynamicObject.getLong("year");

            // The parts go in year, datatype, version order, e.g. year 10, datatype 20, version 30
            // gives "10#20#30".
            String pdvStr = getPdvStr(year, datatype, version);
            taskListPdvMap.put(id, pdvStr);
        }

        //构建任务的ID与方案ID的映射关系
        QFilter filter = new QFilter("tasklist", "in", taskListIdSet);
        DynamicObjectCollection taskIdList = QueryServiceHelper.query("eb_task",
                "id,tasklist",
                filter.toArray());
        Map<Long, Long> taskListIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : taskIdList) {
            long id = dynamicObject.getLong("id");
            long tasklist = dynamicObject.getLong("tasklist");
            taskListIdMap.put(id, tasklist);
        }

        //查询任务进程
        QFilter filter1 = new QFilter("task", "in", taskListIdMap.keySet());
        DynamicObjectCollection taskProcessList = QueryServiceHelper.query("eb_taskprocess",
                "id, task, org, orgview, template",
                filter1.toArray());

        // One builder is shared by all rows; the setLength(0) below clears it before each key,
        // else the previous row's text would leak into the next key.
        StringBuilder stringBuilder = new StringBuilder(100);
        for (DynamicObject dynamicObject : taskProcessList) {
            long id = dynamicObject.getLong("id");
            long task = dynamicObject.getLong("task");
            long org = dynamicObject.getLong("org");
            long template = dynamicObject.getLong("template");
            // Every task process here was selected by a task from taskListIdMap, so this finds its
            // task list and, through it, the year#datatype#version string.
            Long taskListId = taskListIdMap.get(task);
            String pdvStr = taskListPdvMap.get(taskListId);

            stringBuilder.setLength(0);
            ReportProcess reportProcessKey = ReportProcess.buildReportProcessCombination(modelId, template, org, pdvStr, stringBuilder);
            ReportProcess reportProcess = rptProcessMap.get(reportProcessKey);
            if (reportProcess != null) {
                // For org 1, template 2, task 3 the key is "1#2#3"; a later process with the same
                // three ids replaces the earlier id.
                result.put(org + "#" + template + "#" + task, id);
            }
        }

        return result;
    }

    private static String getPdvStr(Long year, Long dataType, Long version) {
        return year + "#" + dataType + "#" + version;
    }


    /**
     * 将上报记录的状态加载到对应的任务进程中，结果以任务进程ID为键写入taskProcessStatusMap。
     *
     * @return 参数无效或没有可匹配的任务进程时返回true，否则返回false
     */
    public static boolean loadReportProcessStatus(Long modelId, QFBuilder builder, final Map<Long, String> taskProcessStatusMap) {
        // A null model id, filter or output map returns true and writes nothing.
        if (IDUtils.isNull(modelId) || builder == null || taskProcessStatusMap == null) {
            return true;
        }
        // tmpMap maps model#template#org#year#datatype#version#task to task-process id; the sets
        // gather the distinct values that narrow the report query.
        Map<String, Long> tmpMap = Maps.newLinkedHashMap();
        Set<Long> taskIdSet = Sets.newLinkedHashSet();
        Set<Long> orgSet = Sets.newLinkedHashSet();
        Set<Long> yearSet = Sets.newLinkedHashSet();
        Set<Long> dtSet = Sets.newLinkedHashSet();
        Set<Long> versionSet = Sets.newLinkedHashSet();
        Set<Long> tempIdSet = Sets.newLinkedHashSet();
        String selectFields = "id,org.id as orgId,task.id as taskId,task.tasklist.year as yearId,task.tasklist.datatype as dataTypeId,task.tasklist.version as versionId,template";
        // The query joins each task process through its task and task list to read year, data type
        // and version.
        try (DataSet ds = QueryServiceHelper.queryDataSet("BgTaskExecuteHelper", "eb_taskprocess", selectFields, builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    Long id = row.getLong("id");
                    Long orgId = row.getLong("orgId");
                    Long yearId = row.getLong("yearId");
                    Long dataTypeId = row.getLong("dataTypeId");
                    Long versionId = row.getLong("versionId");
                    Long tempId = row.getLong("template");
                    Long taskId = row.getLong("taskId");
                    taskIdSet.add(taskId);
                    tempIdSet.add(tempId);
                    orgSet.add(orgId);
                    yearSet.add(yearId);
                    versionSet.add(versionId);
                    dtSet.add(dataTypeId);
                    // For model 1, template 2, org 3, year 4, datatype 5, version 6, task 7 the
                    // key is "1#2#3#4#5#6#7"; a duplicate key keeps the last id read.
                    String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId + "#" + taskId;
                    tmpMap.put(unionKey, id);
                }
            }
        }
        //读取任务进程记录的实例以及对应的ID信息。
        if (orgSet.isEmpty() || tempIdSet.isEmpty()) {
            return true;
        }

        // Each set filters on its own, so reports with a mix of values that no task process has
        // can come back; the exact-key lookup below drops them. The report's period is matched
        // against the task list's year.
        QFBuilder _builder = new QFBuilder();
        _builder.add("model", "=", modelId);
        _builder.add("period", "in", yearSet);
        _builder.add("version", "in", versionSet);
        _builder.add("datatype", "in", dtSet);
        _builder.and("entity", "in", orgSet);
        _builder.and("template", "in", tempIdSet);
        String reportFields = "status,entity,submitentity.id,datatype.id,period.id,version.id,template.id as templateId";
        try (DataSet ds = QueryServiceHelper.queryDataSet("loadReportProcessStatus", "eb_reportprocess", reportFields, _builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    String status = row.getString("status");
                    Long orgId = row.getLong("entity");
                    Long yearId = row.getLong("period.id");
                    Long dataTypeId = row.getLong("datatype.id");
                    Long versionId = row.getLong("version.id");
                    Long tempId = row.getLong("templateId");
                    // Report rows hold no task, so each row is tried with every task id seen. One
                    // report status can thus reach the processes of several tasks that share
                    // template, org, year, data type and version.
                    for (Long _taskId : taskIdSet) {
                        String unionKey = modelId + "#" + tempId + "#" + orgId + "#" + yearId + "#" + dataTypeId + "#" + versionId + "#" + _taskId;
                        Long taskProcessId = tmpMap.get(unionKey);
                        if (IDUtils.isNotNull(taskProcessId)) {
                            // When several report rows hit the same task process, the row read
                            // last decides its status.
                            taskProcessStatusMap.put(taskProcessId, status);
                        }
                    }
                }
            }
        }
        tmpMap.clear();
        // Returns false once the report query has run, even when no key matched and nothing was
        // written.
        return false;
    }
}
