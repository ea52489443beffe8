/*
 * Loads stored examine check results, hides expression values the current user may not read, and
 * orders the rows for display, optionally grouped per examine. queryCrossData and
 * queryCrossDataByPage share one path. They read rows with EXAMINE_FIELDS, build a read-permission
 * checker for each distinct dataset of the model, and turn each row into an ExamineCheckReportV2.
 * For member panels that fail the check, the value is replaced by "***". sort puts rows in result
 * order, and sortAndGroup collapses rows of the same examine under a summary parent row. The
 * remaining methods count, list ids, read statuses, delete rows and load annotations in the same
 * result entity.
 */
package kd.epm.eb.business.examinev2.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.examine.domain.report.ExamineAnnotation;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExamineCheckDataServiceImpl {
    public static final Log log = LogFactory.getLog(ExamineCheckReportServiceImpl.class);

    private ExamineCheckDataServiceImpl() {

    }

    /**
     * One shared instance serves every caller; the class has no mutable instance fields, so calls
     * share no state.
     */
    private final static ExamineCheckDataServiceImpl INSTANCE = new ExamineCheckDataServiceImpl();

    public static ExamineCheckDataServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Both loading paths use this column list, so reports built by queryCrossData and by
     * queryCrossDataByPage start from identical rows. dataset.id, model.id and showpanel are also
     * read directly in this class.
     */
    private static final String EXAMINE_FIELDS = "id," +
            "examine.id," +
            "examine.name," +
            "examine.number," +
            "examine.explain," +
            "examine.checkinfluence," +
            "status," +
            "leftvalue," +
            "rightvalue," +
            "symbol," +
            "difference," +
            "entity.id," +
            "period.id," +
            "datatype.id," +
            "account.id," +
            "version.id," +
            "dimrange," +
            "examinetime," +
            "model.id," +
            "creater.id," +
            "creater.name," +
            "reportprocess.id," +
            "template.id," +
            "template.name," +
            "annotation.id," +
            "annotation.remark," +
            "annotation.modifier.name," +
            "annotation.modifydate," +
            "annotation.modifier.id," +
            "dataset.id," +
            "showpanel," +
            "dimview,detailentity.id,detailperiod.id";


    /**
     * 组装整合数据
     *
     * @param filter
     * @return
     */
    public List<ExamineCheckReportV2> queryGroupCrossData(List<?> filter) {
        // Sorting happens inside queryCrossData, and sortAndGroup then groups that already sorted
        // list.
        return sortAndGroup(queryCrossData(filter));
    }

    /**
     * 组装整合数据
     *
     * @param filter
     * @return
     */
    public List<ExamineCheckReportV2> queryCrossData(List<?> filter) {
        // The filter list must hold only QFilter elements; toArray into a QFilter[] throws
        // ArrayStoreException for any other element type.
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report", EXAMINE_FIELDS,
                filter.toArray(new QFilter[0]));
        if (doj == null || doj.isEmpty()) {
            return Collections.emptyList();
        }
        DynamicObject[] dynamicObjects = doj.toArray(new DynamicObject[0]);
        //数据结果
        List<ExamineCheckReportV2> examineCheckReports = new ArrayList<>(dynamicObjects.length);
        //需要捞取权限的数据集Ids
        Set<String> datasetIds = Arrays.stream(dynamicObjects).
                map(x -> x.getString("dataset.id")).collect(Collectors.toSet());
        // The model is taken from the first row only, so one cache helper and one model id serve
        // the checkers and conversions of every row.
        long modelId = dynamicObjects[0].getLong("model.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, DimMemberPermChecker> dimMemberPermCheckerHashMap = new HashMap<>(datasetIds.size());
        //获取数据集权限
        datasetIds.stream().filter(StringUtils::isNotEmpty).forEach(x ->{
            DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, Long.valueOf(x));
            dimMemberPermCheckerHashMap.put(x,readPermChecker);
        });
        //循环处理数据结果
        for (DynamicObject object : dynamicObjects) {
            ExamineCheckReportV2 examineCheckReportV2 = ExamineCheckReportV2.of(object, modelCacheHelper);
            // A row without a dataset id has no checker to consult, so it is returned with its
            // panels unmasked.
            if (org.apache.commons.lang3.StringUtils.isBlank(examineCheckReportV2.getDataSetId())) {
                examineCheckReports.add(examineCheckReportV2);
                continue;
            }
            //预置对象数据-后续比对，是否有无权限的情况
            Long busModelId = modelCacheHelper.getBusModelByDataSet(Long.parseLong(examineCheckReportV2.getDataSetId()));
            String showpanel = object.getString("showpanel");
            // A null or empty showpanel parses to null, and the row is kept as stored.
            List<ExprPanel> exprPanels = JSON.parseArray(showpanel, ExprPanel.class);
            //设置没有权限的只需要更改指定的请求 组装维度-对应的其实成员，根据情况是否更改对应结果
            DimMemberPermChecker readPermChecker = dimMemberPermCheckerHashMap.get(examineCheckReportV2.getDataSetId());
            // A row with no panels, no checker for its dataset, or full read permission needs no
            // masking and is added as built by of.
            if (exprPanels == null || readPermChecker == null || readPermChecker.hasAllPerm()) {
                examineCheckReports.add(examineCheckReportV2);
                continue;
            }
            exprPanels.stream().filter(Objects::nonNull).forEach(panel -> {
                //如果是成员的情况处理
                if (ExprPanelTypeEnum.Member == panel.getType()) {
                    Map<String, MemberItem> memberGroup = Maps.newHashMap();
                    panel.getDimMemberInfo().forEach((dim, mem) -> {
                        // Each dimension's member number is resolved to a member id, giving one
                        // MemberItem per dimension for a single combined permission check.
                        MemberItem mi = new MemberItem(true,
                                modelCacheHelper.getMemberByAnyView(busModelId, dim, mem).getId());
                        memberGroup.put(dim, mi);
                    });
                    // The check covers all dimensions of the panel together. If any combination is
                    // refused, the whole panel value becomes "***"; the per-dimension details are
                    // not masked separately.
                    if (!readPermChecker.check(memberGroup)) {
                        panel.setValue("***");
                    }
                }
            });
            // The panels are serialized and parsed back into JSONObjects, so the masked values
            // replace the show panel produced by of.
            examineCheckReportV2.setShowPanel(JSONObject.parseArray(JSON.toJSONString(exprPanels), JSONObject.class));
            examineCheckReports.add(examineCheckReportV2);
        }
        // The result is sorted by result and id but not grouped; callers that need grouping go
        // through queryGroupCrossData.
        return sort(examineCheckReports);
    }

    /**
     * 查询批注 按照时间排序的时候
     *
     * @param filter
     * @param orderBy 排序条件--时间排序
     * @return
     */
    public List<ExamineAnnotation> queryExamineAnnotation(List<?> filter, String orderBy) {
        // Only ids are queried here, so the caller's orderBy fixes the sequence before full
        // objects are loaded.
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_annotatio_v1", "id",
                filter.toArray(new QFilter[0]), orderBy);
        if (doj == null || doj.size() == 0) {
            return Collections.emptyList();
        }
        //按照排序ID查询数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(doj.stream().map(x -> x.getLong("id")).toArray(),
                EntityMetadataCache.getDataEntityType("eb_examine_annotatio_v1"));
        List<ExamineAnnotation> examineAnnotations = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            ExamineAnnotation examineAnnotation = ExamineAnnotation.of(object);
            examineAnnotations.add(examineAnnotation);
        }
        return examineAnnotations;
    }

    /**
     * 分页 整合数据
     *
     * @param filter
     * @return
     */
    public List<ExamineCheckReportV2> queryGroupCrossDataByPage(List<?> filter, int page, int pageSize) {
        return sortAndGroup(queryCrossDataByPage(filter, page, pageSize));
    }

    public List<ExamineCheckReportV2> queryCrossDataByPage(List<?> filter, int page, int pageSize) {
        ORM orm = ORM.create();
        // Paging is done on a lightweight id-only query ordered by id, with a 1-based page. For
        // example, page 3 with pageSize 20 skips 40 rows and returns rows 41 to 60.
        DataSet ds = orm.queryDataSet("eb_examine_result_report", "eb_examine_result_report", "id",
                filter.toArray(new QFilter[0]), "id", (page - 1) * pageSize, pageSize);
        if (ds == null) {
            return Collections.emptyList();
        }

        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        // The DataSet is closed right after its rows are copied into a plain collection, because
        // nothing below reads it again.
        ds.close();
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyList();
        }

        // The second query loads the full columns only for the ids of this page. Its row order is
        // not relied on, because sortAndGroup reorders the list at the end.
        QFilter _IdFilter = new QFilter("id", "in", rows.stream().map(x -> x.getLong("id")).toArray());

        DynamicObjectCollection objects = QueryServiceHelper.query("eb_examine_result_report", EXAMINE_FIELDS,
                _IdFilter.toArray());

        DynamicObject[] dynamicObjects = objects.toArray(new DynamicObject[0]);

        //获取缓存信息
        long modelId = dynamicObjects[0].getLong("model.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //需要捞取权限的数据集Ids
        Set<String> datasetIds = Arrays.stream(dynamicObjects).map(x -> x.getString("dataset.id")).collect(Collectors.toSet());
        Map<String, DimMemberPermChecker> dimMemberPermCheckerHashMap = new HashMap<>(datasetIds.size());
        //获取数据集权限
        datasetIds.stream().filter(StringUtils::isNotEmpty).forEach(x -> {
            DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, Long.valueOf(x));
            dimMemberPermCheckerHashMap.put(x, readPermChecker);
        });
        List<ExamineCheckReportV2> examineCheckReports = new ArrayList<>(dynamicObjects.length);
        //给数据赋值
        for (DynamicObject object : dynamicObjects) {
            ExamineCheckReportV2 examineCheckReportV2 = ExamineCheckReportV2.of(object, modelCacheHelper);
            String showpanel = object.getString("showpanel");
            List<ExprPanel> exprPanels = JSON.parseArray(showpanel, ExprPanel.class);
            String dataSetIdStr = examineCheckReportV2.getDataSetId();
            if (org.apache.commons.lang3.StringUtils.isBlank(dataSetIdStr)) {
                examineCheckReports.add(examineCheckReportV2);
                continue;
            }
            Long busModelId = modelCacheHelper.getBusModelByDataSet(Long.parseLong(dataSetIdStr));
            //设置没有权限的只需要更改指定的请求 组装维度-对应的其实成员，根据情况是否更改对应结果
            DimMemberPermChecker readPermChecker = dimMemberPermCheckerHashMap.get(dataSetIdStr);
            // The same skip rules as in queryCrossData apply: no panels, no checker or full
            // permission leave the row unmasked.
            if (exprPanels == null || readPermChecker == null || readPermChecker.hasAllPerm()) {
                examineCheckReports.add(examineCheckReportV2);
                continue;
            }
            exprPanels.stream().filter(Objects::nonNull).forEach(panel -> {
                //如果是成员的情况处理
                if (ExprPanelTypeEnum.Member == panel.getType()) {
                    Map<String, MemberItem> memberGroup = Maps.newHashMap();
                    panel.getDimMemberInfo().forEach((dim, mem) -> {
                        MemberItem mi = new MemberItem(true,
                                modelCacheHelper.getMemberByAnyView(busModelId, dim, mem).getId());
                        memberGroup.put(dim, mi);
                    });
                    if (!readPermChecker.check(memberGroup)) {
                        panel.setValue("***");
                    }
                }
            });
            examineCheckReportV2.setShowPanel(JSONObject.parseArray(JSON.toJSONString(exprPanels), JSONObject.class));
            examineCheckReports.add(examineCheckReportV2);
        }
        //分组处理
        return sortAndGroup(examineCheckReports);
    }

    /**
     * 计算数据数量
     *
     * @param filter
     * @return
     */
    public int queryTotal(List<?> filter) {
        ORM orm = ORM.create();
        // Counts every row that matches the filter, ignoring paging. It pairs with
        // queryCrossDataByPage to work out the number of pages.
        return orm.count("eb_examine_result_report", "eb_examine_result_report", filter.toArray(new QFilter[0]));
    }

    /**
     * 根据流程ID 获取检查报告状态
     *
     * @param ProcessIds
     * @return
     */
    public DynamicObjectCollection getReportStatus(List<Long> ProcessIds) {
        QFilter filter = new QFilter("reportprocess", "in", ProcessIds);
        // Only the process reference and status columns are returned, one row per stored result,
        // so a process can appear several times.
        return QueryServiceHelper.query("eb_examine_result_report", "reportprocess, status", filter.toArray());
    }

    /**
     * 根据报告Ids 删除报告
     *
     * @param ids
     */
    public void deleteReport(List<Long> ids) {
        QFilter qFilter = new QFilter("id", "in", ids);
        // Deletion goes through DeleteServiceHelper with an id-in filter; ids that match no row
        // are simply not deleted.
        DeleteServiceHelper.delete("eb_examine_result_report", qFilter.toArray());
    }

    /**
     * 查询报告ids
     * @return
     */
    public List<Long> queryCrossDataIds(List<?> filter) {

        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report", "id",
                filter.toArray(new QFilter[0]));

        // Ids come back in the order the query returns them; no sorting is applied.
        return doj.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

    }

    /**
     * Two passes: first by id descending, then by result. Stream sorting of an ordered list is
     * stable, so rows with equal results keep the descending-id order from the first pass.
     */
    private List<ExamineCheckReportV2> sort(List<ExamineCheckReportV2> examineCheckReports) {
        return examineCheckReports.stream().sorted(Comparator.comparing(ExamineCheckReportV2::getId).reversed())
                .sorted((o1, o2) -> {
                    // Result 60 always sorts after every other value, and the other results go in
                    // descending order. For example, results 60, 10 and 30 come out as 30, 10, 60.
                    if (o2.getResult() == 60 || o1.getResult() == 60) {
                        if (o1.getResult() == 60 && o2.getResult() == 60) {
                            return 0;
                        }
                        if (o1.getResult() == 60 && o2.getResult() != 60) {
                            return 1;
                        }
                        return -1;
                    }
                    return Integer.compare(o2.getResult(), o1.getResult());
                }).collect(Collectors.toList());
    }

    /**
     * Grouping by examine id after sorting keeps each group's children in sorted order. groupingBy
     * collects into a HashMap, so the order of the groups themselves follows the map's iteration,
     * not the sort.
     */
    public List<ExamineCheckReportV2> sortAndGroup(List<ExamineCheckReportV2> examineCheckReports) {
        List<ExamineCheckReportV2> sort = sort(examineCheckReports);
        List<ExamineCheckReportV2> sortAndGroup = new ArrayList<>(10);
        Map<String, List<ExamineCheckReportV2>> collect = sort.stream().
                collect(Collectors.groupingBy(ExamineCheckReportV2::getExamineId));
        for (Map.Entry<String, List<ExamineCheckReportV2>> entry : collect.entrySet()) {
            String examineId = entry.getKey();
            List<ExamineCheckReportV2> reportV2List = entry.getValue();
            if (CollectionUtils.isEmpty(reportV2List)) {
                continue;
            }
            // An examine with a single row is added as-is, without a parent wrapper.
            if (reportV2List.size() == 1) {
                sortAndGroup.addAll(reportV2List);
                continue;
            }
            // A synthetic parent row is created for an examine with several rows. Its id is the
            // examine id, its descriptive fields are copied from the first child, and all rows
            // become its children.
            ExamineCheckReportV2 collectRowReport = new ExamineCheckReportV2();
            collectRowReport.setId(examineId);
            collectRowReport.setExamineId(examineId);
            collectRowReport.setExamineNumber(reportV2List.get(0).getExamineNumber());
            collectRowReport.setExamineName(reportV2List.get(0).getExamineName());
            collectRowReport.setTemplateId(reportV2List.get(0).getTemplateId());
            collectRowReport.setTemplateName(reportV2List.get(0).getTemplateName());
            collectRowReport.setExamineExplain(reportV2List.get(0).getExamineExplain());

            collectRowReport.setChildren(reportV2List);
            Set<Integer> results = reportV2List.stream().
                    map(ExamineCheckReportV2::getResult).collect(Collectors.toSet());
            // Precedence of the parent result: NoPassCanAnnotation if any child has it, then
            // Annotation. Otherwise the first child's result is used, which after sorting is the
            // highest non-60 result, or 60 only when every child has 60.
            if (results.contains(ExamineCheckResultEnum.NoPassCanAnnotation.getIndex())) {
                collectRowReport.setResult(ExamineCheckResultEnum.NoPassCanAnnotation.getIndex());
            } else if (results.contains(ExamineCheckResultEnum.Annotation.getIndex())) {
                collectRowReport.setResult(ExamineCheckResultEnum.Annotation.getIndex());
            } else {
                // Example: children with results 30, 10 and 60 (none of the two enum values) give
                // the parent the result 30.
                collectRowReport.setResult(reportV2List.get(0).getResult());
            }
            sortAndGroup.add(collectRowReport);
        }
        return sortAndGroup;
    }
}
