/*
 * Works out which data type, version and budget period combinations a report workbench can offer,
 * and builds the task-list query filters and the modal picker form used to choose a default task.
 * Combinations come from two sources: scheme assignments are appended first, then budget tasks
 * that have a task process. Each combination is a map from a system dimension number to a member
 * id. Budget period members are resolved through the model cache, together with their ancestors,
 * to build an ordered year list. The task-list filter matches on that year dimension, and
 * optionally on its descendants, alongside a full-text search key.
 */
package kd.epm.eb.business.paramssetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Search;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.lang.BooleanUtils;

/**
 * Holds no per-call state beyond the logger, so one shared instance serves all callers.
 */
public class ReportWorkBenchParamsHelper {
    private static final Log log = LogFactory.getLog(ReportWorkBenchParamsHelper.class);

    private static final ReportWorkBenchParamsHelper instance = new ReportWorkBenchParamsHelper();
    private static final String BGM_TASKLIST_SELECT = "bgm_tasklist_select";

    /**
     * The nested holder creates its instance only when getInstance first touches it, and the JVM's
     * class initialisation makes that creation happen once.
     */
    private static class InnerClass {
        private static final ReportWorkBenchParamsHelper instance = new ReportWorkBenchParamsHelper();
    }

    public static ReportWorkBenchParamsHelper getInstance() {
        return InnerClass.instance;
    }

    private ReportWorkBenchParamsHelper() {
    }



    /**
     * Gives a list in which scheme-derived maps come before task-derived maps, with nothing merged
     * or deduplicated; a combination found in both sources appears twice.
     */
    public List<Map<String, Long>> queryCanSelectDimmeberMap(Long model, Map<String, String> selectMember) {
        List<Map<String, Long>> result = new ArrayList<>(16);
        getSchemeCondition(model, selectMember, result);
        getTaskCondition(model, selectMember, result);
        return result;
    }

    /**
     * Entries in selectMember are matched by key against the data type, version and budget period
     * numbers; any other key is ignored, and each matched value must equal the member number on
     * the task list.
     */
    public void getTaskCondition(Long model, Map<String, String> selectMember, List<Map<String, Long>> result) {
        QFilter qFilter = new QFilter("model", "=", model);
        // Tasks whose isclosed value is "2" are excluded.
        qFilter.and("isclosed", "!=", "2");
        if (selectMember != null && !selectMember.isEmpty()) {
            for (Map.Entry<String, String> entry : selectMember.entrySet()) {
                String dim = "";
                if (entry.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                    dim = "tasklist.datatype.number";
                } else if (entry.getKey().equals(SysDimensionEnum.Version.getNumber())) {
                    dim = "tasklist.version.number";
                } else if (entry.getKey().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    dim = "tasklist.year.number";
                }
                if (StringUtils.isNotEmpty(dim)) {
                    qFilter.and(new QFilter(dim, QCP.equals, entry.getValue()));
                }
            }
        }

        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,tasklist.version.id,  tasklist.datatype.id,  tasklist.year.id", qFilter.toArray());

        if (CollectionUtils.isNotEmpty(query)) {
            // Indexed by task id so that the process query below can be joined back to each task's
            // dimension ids without another query.
            Map<Long, Map<String, Long>> taskMap = new HashMap<>(query.size());
            for (DynamicObject dynamicObject : query) {
                Map<String, Long> temp = new HashMap<>(3);
                // Every map has exactly these three keys, the same ones getSchemeCondition writes,
                // so callers can treat rows from both sources alike.
                temp.put(SysDimensionEnum.DataType.getNumber(), dynamicObject.getLong("tasklist.datatype.id"));
                temp.put(SysDimensionEnum.Version.getNumber(), dynamicObject.getLong("tasklist.version.id"));
                temp.put(SysDimensionEnum.BudgetPeriod.getNumber(), dynamicObject.getLong("tasklist.year.id"));
                taskMap.put(dynamicObject.getLong("id"), temp);
            }
            // only tasks that have a task process contribute their dimension combination
            QFilter qFilter1 = new QFilter("task.id", QCP.in, taskMap.keySet());
            DynamicObjectCollection eb_taskprocess = QueryServiceHelper.query("eb_taskprocess", "task.id",qFilter1.toArray());
            if(CollectionUtils.isNotEmpty(eb_taskprocess)){
                for (DynamicObject ebTaskprocess : eb_taskprocess) {
                     // The same map object is added once for each process row of a task, so a task
                     // with three process rows contributes three references to one map.
                     Map<String, Long> taskDims = taskMap.get(ebTaskprocess.getLong("task.id"));
                    if(taskDims!=null){
                        result.add(taskDims);
                    }
                }
            }

        }
    }


    /**
     * Filters scheme assignments to the model, skipping disabled schemes and those whose
     * applyscope is "2", then narrows by selectMember the same way getTaskCondition does but on
     * the assignment's own fields.
     */
    public void getSchemeCondition(Long model, Map<String, String> selectMember, List<Map<String, Long>> result) {
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
        qFilter.and(new QFilter("scheme.applyscope", "!=", "2"));
        if (selectMember != null && !selectMember.isEmpty()) {
            for (Map.Entry<String, String> entry : selectMember.entrySet()) {
                String dim = "";
                if (entry.getKey().equals(SysDimensionEnum.DataType.getNumber())) {
                    dim = "datatype.number";
                } else if (entry.getKey().equals(SysDimensionEnum.Version.getNumber())) {
                    dim = "version.number";
                } else if (entry.getKey().equals(SysDimensionEnum.BudgetPeriod.getNumber())) {
                    dim = "year.number";
                }
                if (StringUtils.isNotEmpty(dim)) {
                    qFilter.and(new QFilter(dim, QCP.equals, entry.getValue()));
                }
            }
        }
        log.info("getSchemeCondition",qFilter.toString());
        // Each returned row becomes one map and is appended to result with no deduplication.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", " year.id,  datatype.id,  version.id", qFilter.toArray());

        if (CollectionUtils.isNotEmpty(query)) {
            for (DynamicObject dynamicObject : query) {
                Map<String, Long> temp = new HashMap<>(3);
                temp.put(SysDimensionEnum.DataType.getNumber(), dynamicObject.getLong("datatype.id"));
                temp.put(SysDimensionEnum.Version.getNumber(), dynamicObject.getLong("version.id"));
                temp.put(SysDimensionEnum.BudgetPeriod.getNumber(), dynamicObject.getLong("year.id"));
                result.add(temp);
            }
        }
    }

    /**
     * Returns an empty list when the model has no tasks that are not closed; otherwise it returns
     * every task year plus the ancestors named in its long number.
     */
    public List<Member> getTaskYear(Long model, IModelCacheHelper modelCacheHelper) {
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and("isclosed", "!=", "2");
        DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "tasklist.year.id as  year", qFilter.toArray());
        if (org.apache.commons.collections.CollectionUtils.isEmpty(query)) {
            return Collections.emptyList();
        }
        Set<Member> members = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            // Looks up the year member by id under the BudgetPeriod dimension, passing 0L as the
            // second argument.
            Member member = modelCacheHelper.getMember(kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod.getNumber(), 0L, Long.valueOf(dynamicObject.getLong("year")));
            members.add(member);
            String longNumber = member.getLongNumber();
            // The long number lists the path with '!' separators; for a path with three segments,
            // the segment equal to the dimension number is skipped and the other two are each
            // looked up by number and added.
            String[] split = longNumber.split("!");
            for (String num : split) {
                if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(num)) {
                    Member parent = modelCacheHelper.getMember(kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod.getNumber(), 0L, num);
                    members.add(parent);
                }
            }
        }
        // Members on the same level sort by seq ascending, except level 2, which sorts by seq
        // descending; for example seqs 1 and 3 at level 2 give 3 then 1. Members on different
        // levels are ordered by seq alone.
        List<Member> collect = members.stream().sorted((Comparator<Member>) (o1,o2)->{
            int level1 = o1.getLevel();
            int level2 = o2.getLevel();
            if(level1==level2){
                int seq1 = o1.getSeq();
                int seq2 = o2.getSeq();
                if(o1.getLevel()==2){
                    return seq2-seq1;
                }else {
                    return seq1-seq2;
                }
            }else {
                return o1.getSeq()-o2.getSeq();
            }
        }).collect(Collectors.toList());
        return collect;
    }

    /**
     * The returned parameters open the task-list picker as a 900 by 520 pixel modal without a
     * title, and the model id is passed as a custom parameter.
     */
    public FormShowParameter getDefaultTaskForm(Long model, IFormPlugin formPlugin, DynamicObject histroy) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(BGM_TASKLIST_SELECT);
        formShowParameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("900px");
        css.setHeight("520px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.setCustomParam("model", model);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // When the picker closes, the callback id "defaulttask" is delivered to the given plugin,
        // which must handle that id to receive the selection.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "defaulttask"));
        // A previous selection, if any, is passed as "id" so the picker can start from it.
        if (histroy != null) {
            formShowParameter.setCustomParam("id", histroy.getLong("id"));
        }
        return formShowParameter;
    }

    /**
     * The result always limits tasks to the model and excludes isclosed "2". The year filter is
     * added only when currentId is non-empty and does not resolve to the dimension's root member.
     */
    public QFilter getTaskListSelectQfilter(Long model, String currentId, Boolean cbChildren, Search control, IModelCacheHelper modelCacheHelper) {
        QFilter qFilter = new QFilter("model", "=", model);
        qFilter.and(new QFilter("isclosed", "!=", "2"));
        if (org.apache.commons.lang.StringUtils.isNotEmpty(currentId)) {
            Member member = modelCacheHelper.getMember(kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod.getNumber(), 0L, IDUtils.toLong(currentId));
            if (!kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getNumber())) {
                if (BooleanUtils.isTrue(cbChildren)) {
                    // With cbChildren true, the filter uses the ids of all members returned by
                    // getAllMembers; otherwise it matches only the selected year's id.
                    List<Member> allMembers = member.getAllMembers();
                    QFilter qFilter1 = new QFilter("tasklist.year", QCP.in, allMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                    qFilter.and(qFilter1);
                } else {
                    qFilter.and(new QFilter("tasklist.year", QCP.equals, member.getId()));
                }
            }
        }
        // Every non-empty search key must full-text match at least one of seven task-list, year,
        // version or data type name and number fields. These alternatives are ANDed onto the
        // filter built above.
        String searchKey = control.getSearchKey();
        if (org.apache.commons.lang.StringUtils.isNotEmpty(searchKey)) {
            QFilter qFilter2 = new QFilter("tasklist.name", "ftlike", searchKey).or(new QFilter("tasklist.year.name", "ftlike", searchKey))
                    .or(new QFilter("tasklist.year.number", "ftlike", searchKey))
                    .or(new QFilter("tasklist.version.name", "ftlike", searchKey))
                    .or(new QFilter("tasklist.version.number", "ftlike", searchKey))
                    .or(new QFilter("tasklist.datatype.name", "ftlike", searchKey))
                    .or(new QFilter("tasklist.datatype.number", "ftlike", searchKey));
            qFilter.and(qFilter2);
        }
        return qFilter;
    }
}
