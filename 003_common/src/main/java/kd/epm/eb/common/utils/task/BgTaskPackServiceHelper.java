/*
 * Deletes budget task packs together with the records that point at them, and creates or refreshes
 * task process rows for tasks across org units. distributionTaskProcess reads task/template entry
 * rows, keeps the templates allowed per task, resolves the org units and loads existing
 * eb_taskprocess rows keyed "taskId_orgId_templateId". Each missing combination is built by
 * createTaskProcessDyObject. Existing rows are reloaded in chunks by updateTaskProcess, which
 * stamps the modifier and fills empty executor and supervisor lists. disOrgData entries are
 * matched to processes by the key "taskId_orgId", and new rows are saved only after the updates
 * have run.
 */
package kd.epm.eb.common.utils.task;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OrgMemberUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskPackServiceHelper {
    /**
     * 根据指定任务方案id，删除指定的任务方案。
     */
    public static boolean delete(Long taskPackId) {
        boolean re = false;
        // A null or zero id returns false without touching the database.
        if (taskPackId == null || taskPackId == 0) {
            return re;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("id", "=", taskPackId));
        // When no eb_tasklist row has this id, nothing is deleted and false is returned.
        if (QueryServiceHelper.exists("eb_tasklist", builder.toArrays())) {
            try {
                // Dependent rows go first: dispatch saves linked through "task", then tasks linked
                // through "tasklist", then the pack itself, then its member references; the
                // builder is cleared between steps so earlier conditions do not pile up.
                DeleteServiceHelper.delete("eb_taskdispatchsave", new QFilter[]{new QFilter("task", "=", taskPackId)});
                builder.clear();
                builder.add(new QFilter("tasklist", "=", taskPackId));
                DeleteServiceHelper.delete("eb_task", builder.toArrays());
                builder.clear();
                builder.add(new QFilter("id", "=", taskPackId));
                DeleteServiceHelper.delete("eb_tasklist", builder.toArrays());
                deleteMemberQuote(taskPackId);
                // Reached only when every delete and the member reference call finished without an
                // exception; an exception at any step returns false, and this method does not undo
                // the steps that already ran.
                re = true;
            } catch (Exception e) {
                // failure is reported through the return value
            }
        }
        return re;
    }

    /**
     * Removes the member reference records of the pack through the remote MemberQuoteService
     * "delete" call, passing the TaskList resource type and a one-element id set.
     */
    private static void deleteMemberQuote(Long taskPackId) {
        if (IDUtils.isNull(taskPackId)) {
            return;
        }
        Set<Long> resourceIds = new HashSet<>();
        resourceIds.add(taskPackId);
        DispatchServiceHelper.invokeBizService("epm",
                "eb",
                "MemberQuoteService",
                "delete",
                new Object[]{MemberQuoteResourceEnum.TaskList.getType(), resourceIds});
    }


    /**
     * templateIds may be null, which keeps every template; orgUnitMap may be null, which makes it
     * resolve from selOrgs; disOrgData maps "taskId_orgId" to distribution data that overrides the
     * org unit defaults.
     */
    public static void distributionTaskProcess(Long modelId,
                                               Set<Long> taskIds,
                                               List<Object[]> selOrgs,
                                               Map<Long, DynamicObject> orgUnitMap,
                                               Set<Long> templateIds,
                                               Map<String, DynamicObject> disOrgData) {
        // With no model, no task ids or no selected orgs, nothing is queried or saved.
        if (modelId == null || modelId == 0
                || taskIds.isEmpty()
                || selOrgs == null
                || selOrgs.isEmpty()) {
            return;
        }
        DynamicObjectCollection saveProcesss = new DynamicObjectCollection();
        DynamicObject process = null;
        Set<Long> tempalteIds = new HashSet<Long>(16);
        QFBuilder builder;

        String key = null;
        Map<String, DynamicObject> processMap = new HashMap<>();

        builder = new QFBuilder();
        // Selecting entry fields returns one row per task entry, so a task with three template
        // entries yields three rows sharing the same id.
        String sl = "id, tasklist, number, name, description, begintime, time, deadline, entryentity.templateid, entryentity.seq";
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task", sl, builder.add(new QFilter("id", "in", taskIds)).toArrays());
        Map<Long, Set<Long>> templateMap = new HashMap<>();//任务方案关联模板
        if (CollectionUtils.isEmpty(tasks)) {
            return;
        }
        // Builds task id to allowed templates; entries with template 0 or outside templateIds are
        // dropped, e.g. task 10 with templates 5, 0, 7 and templateIds {5} gives {10: {5}}.
        for (DynamicObject task : tasks) {
            Long templateId = task.getLong("entryentity.templateid");
            if (templateId == 0) {
                continue;
            }
            if (templateIds != null) {
                if (!templateIds.contains(templateId)) {
                    continue;
                }
            }
            tempalteIds = templateMap.get(task.getLong("id"));
            if (tempalteIds == null) {
                tempalteIds = new HashSet<>();
                templateMap.put(task.getLong("id"), tempalteIds);
            }
            tempalteIds.add(templateId);
        }
        // When no task has an allowed template, nothing is created or updated.
        if (templateMap.isEmpty()) {
            return;
        }
        // A supplied map is used as given; each value must provide the id, executor and owner
        // fields read below.
        if (orgUnitMap == null) {
            orgUnitMap = OrgMemberUtils.getSelectOrgUnits(modelId, selOrgs);
        }
        if (orgUnitMap.isEmpty()) {
            return;
        }
        Set<Long> orgIdSet = orgUnitMap.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        Set<Long> templateIdSet = new HashSet<Long>(16);
        for (Set<Long> set : templateMap.values()) {
            templateIdSet.addAll(set);
        }
        // The builder still holds the task id filter, so it is cleared before the process query
        // reuses it.
        builder.clear();
        builder.add(new QFilter("task", "in", taskIds));
        builder.add(new QFilter("org", "in", orgIdSet));
        builder.add(new QFilter("template", "in", templateIdSet));
        // The three in-filters form a cross product, so rows whose template belongs to another of
        // the tasks are also returned and later updated.
        DynamicObjectCollection exists = QueryServiceHelper.query("eb_taskprocess", "id, task.id, org.id, template.id", builder.toArrays());
        if ((exists != null) && (exists.size() > 0)) {
            int in = exists.size();
            for (int i = 0; i < in; i++) {
                process = exists.get(i);
                // Rows with an empty task, org or template never enter processMap, so they cannot
                // stop a new row from being created; they stay in exists and are still updated.
                if (IDUtils.isEmptyLong(process.getLong("task.id")) || IDUtils.isEmptyLong(process.getLong("org.id")) || IDUtils.isEmptyLong(process.getLong("template.id"))) {
                    continue;
                }
                // e.g. task 10, org 200, template 5 gives "10_200_5", the same form built for new
                // combinations below.
                key = process.getLong("task.id") + "_" + process.getLong("org.id") + "_" + process.getLong("template.id");
                processMap.put(key, process);
            }
        }

        // One timestamp and user are shared by every created and updated row of this call.
        Date date = new Date();
        Long userId = UserUtils.getUserId();

        // Each queried row is one task and template entry pair, so one process row is built per
        // entry kept in the template map and org unit.
        for (DynamicObject task : tasks) {
            long taskId = task.getLong("id");
            long templateId = task.getLong("entryentity.templateid");
            Set<Long> allowedTemplates = templateMap.get(taskId);
            // Entries dropped while building templateMap are skipped here too.
            if (allowedTemplates == null || !allowedTemplates.contains(templateId))
                continue;
            int seq = task.getInt("entryentity.seq");
            for (DynamicObject orgUnit : orgUnitMap.values()) {
                long orgId = orgUnit.getLong("id");
                key = taskId + "_" + orgId + "_" + templateId;
                // A combination that already has a process is left to the update step.
                if (processMap.containsKey(key))
                    continue;
                String mapKey = taskId + "_" + orgId;
                // With a disOrgData entry, executors come from its "executors" collection,
                // supervisors from its "entryentity" rows and the view from "distorgview"; without
                // one, the org unit's executor and owner are used and the view is 0L.
                DynamicObject distOrg = disOrgData.get(mapKey);
                Set<Long> disOrgDataExecutors = distOrg != null ? distOrg.getDynamicObjectCollection("executors").stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toSet()) : Collections.singleton(orgUnit.getLong("executor"));
                Set<Long> disOrgDataSupervisors = distOrg != null ? distOrg.getDynamicObjectCollection("entryentity").stream().map(d -> d.getLong("supervisor")).collect(Collectors.toSet()) : Collections.singleton(orgUnit.getLong("owner"));
                Object orgView = distOrg != null ? distOrg.get("distorgview") : 0L;
                process = createTaskProcessDyObject(disOrgDataExecutors, disOrgDataSupervisors, date, userId, taskId, templateId, seq, orgId, orgView);
                saveProcesss.add(process);
            }
        }

        if ((exists != null) && !exists.isEmpty()) {
            // Every existing id, including rows skipped for empty references, is updated in chunks
            // of HugeInConfig.inMaxSize, e.g. 2500 ids with a limit of 1000 gives calls of 1000,
            // 1000 and 500.
            List<Long> idList = exists.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            int inMaxSize = HugeInConfig.inMaxSize();
            if (idList.size() > inMaxSize) {
                List<List<Long>> partition = Lists.partition(idList, inMaxSize);
                for (List<Long> ids : partition) {
                    updateTaskProcess(disOrgData, builder, date, userId, ids);
                }
            } else {
                updateTaskProcess(disOrgData, builder, date, userId, idList);
            }
        }

        // Nothing is saved when every combination already had a process.
        if (!saveProcesss.isEmpty()) {
            DynamicObjectUtils.save(saveProcesss);
        }
    }

    /**
     * Returns an unsaved eb_taskprocess object with a fixed template type and UNSTARTED state, the
     * same user and date as creator and modifier, and executor or supervisor rows only when those
     * sets are non-empty; the caller saves it.
     */
    public static DynamicObject createTaskProcessDyObject(Set<Long> disOrgDataExecutors, Set<Long> disOrgDataSupervisors, Date date, Long userId, long taskId, long templateId, int seq, long orgId, Object orgView) {
        DynamicObject process;
        process = BusinessDataServiceHelper.newDynamicObject("eb_taskprocess");
        process.set("task", taskId);
        process.set("org", orgId);
        process.set("templatetype", "eb_templateentity");
        process.set("template", templateId);
        process.set("tempseq", seq);
        process.set("orgview", orgView);
        if (CollectionUtils.isNotEmpty(disOrgDataExecutors)) {
            DynamicObjectCollection executors = process.getDynamicObjectCollection("executors");
            for (Object executor : disOrgDataExecutors) {
                DynamicObject object = executors.addNew();
                object.set("fbasedataid_id", executor);
            }
        }
        if (CollectionUtils.isNotEmpty(disOrgDataSupervisors)) {
            DynamicObjectCollection dynamicObjects = process.getDynamicObjectCollection("entryentity");
            for (Object supervisor : disOrgDataSupervisors) {
                DynamicObject d = dynamicObjects.addNew();
                d.set("supervisor", supervisor);
            }
        }
        process.set("state", BgTaskStateEnum.UNSTARTED.getNumber());
        process.set("creater", userId);
        process.set("createdate", date);
        process.set("modifier", userId);
        process.set("modifydate", date);
        return process;
    }

    /**
     * Loads full objects rather than query rows so the collections can be changed and saved; a
     * null disOrgData, null builder or empty id list returns without loading.
     */
    private static void updateTaskProcess(Map<String, DynamicObject> disOrgData, QFBuilder builder, Date date, Long userId, List<Long> ids) {
        if (disOrgData == null || builder == null || CollectionUtils.isEmpty(ids)) {
            return;
        }

        // The builder belongs to the caller and is overwritten here, so the caller must not rely
        // on its filters afterwards.
        builder.clear();
        builder.add(new QFilter("id", "in", ids));
        DynamicObject[] processArr = BusinessDataServiceHelper.load("eb_taskprocess", "id, task, org, executors, modifier, modifydate,entryentity.supervisor", builder.toArrays());
        for (DynamicObject pro : processArr) {
            if (pro.get("task") == null || pro.get("org") == null)
                continue;
            String mapKey = pro.getLong("task.id") + "_" + pro.getLong("org.id");
            // The modifier and date are set before the disOrgData lookup, so rows without
            // distribution data are still saved with new audit fields.
            pro.set("modifier", userId);
            pro.set("modifydate", date);

            DynamicObject distOrg = disOrgData.get(mapKey);
            if (distOrg == null)
                continue;
            DynamicObjectCollection executors = pro.getDynamicObjectCollection("executors");
            DynamicObjectCollection disExecutors = distOrg.getDynamicObjectCollection("executors");
            // Executors are copied only into an empty list; existing executors are neither merged
            // nor replaced.
            if (CollectionUtils.isEmpty(executors)) {
                for (DynamicObject disExecutor : disExecutors) {
                    DynamicObject _executor = executors.addNew();
                    _executor.set("fbasedataid_id", disExecutor.getLong("fbasedataid_id"));
                }
            }

            DynamicObjectCollection dcs = (DynamicObjectCollection) distOrg.get("entryentity");
            DynamicObjectCollection supervisors = pro.getDynamicObjectCollection("entryentity");
            // Supervisors follow the same rule, filled only when the process has none.
            if (CollectionUtils.isEmpty(supervisors)) {
                for (DynamicObject dc : dcs) {
                    DynamicObject _row = supervisors.addNew();
                    _row.set("supervisor", (Long) dc.get("supervisor"));
                }
            }
        }
        // The whole loaded batch is saved, including rows skipped for a missing task or org.
        SaveServiceHelper.save(processArr);
    }
}
