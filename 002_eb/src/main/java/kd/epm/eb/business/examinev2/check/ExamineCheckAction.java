/*
 * Evaluates each ExamineBo rule expression over the cells of each CheckRange and collects the
 * failing member combinations into an ExamineCheckReport. The caller fills the model, dataset,
 * ranges, rules and relation parameters through the setters and then calls doExamineCheck. That
 * method sorts the rules, splits ranges that mix float and fixed rows, and pages large ranges. For
 * each page, calcItrScope narrows the range to the dimensions the rule uses, genOlapQueryInfo and
 * createDataReader load cells through OlapCommService, and createCube builds the coordinate space
 * and its iterator. The private doExamineCheck then walks every combination and turns each failure
 * into a result item with detail rows and a JSON panel, while combine merges page results for one
 * rule. The fields currentStats and mainRow carry state between these steps, and one
 * ExamineCheckConfig per run caps result counts and enforces a timeout.
 */
package kd.epm.eb.business.examinev2.check;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.domain.ExamineDataQuery;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.utils.ExamineCheckUtils;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.expr.Coordy;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.CubeIterator;
import kd.epm.eb.business.expr.CubeIteratorByFloat;
import kd.epm.eb.business.expr.DataReader;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.ICubeIterator;
import kd.epm.eb.business.expr.Member;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.AbsoluteCompareExpr;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.RelativeCompareExpr;
import kd.epm.eb.business.expr.expr.StringExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRowNew;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineInfoTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class ExamineCheckAction {

    private static final Log log = LogFactory.getLog(ExamineCheckAction.class);

    private static final Long MAX_VALUE_RANGE = Long.getLong("epm_examine_max_range", 1_000_000L);
    /**
     * Row limit and sampling size handed to ExamineReportRowCutHandler for every rule's merged
     * result. Both come from JVM system properties and default to 10000 and 50 when those are not
     * set.
     */
    private static final Integer REPORT_MAX_ROW = Integer.getInteger("epm_examine_report_max_row", 10000);
    private static final Integer SAMPLING_ROW_SIZE = Integer.getInteger("epm_examine_report_sampling_row", 50);

    private Long modelId;
    /**
     * Obtained from ModelCacheContext in setModelId; every dimension, member and business-model
     * lookup in this class goes through it, so setModelId must run before doExamineCheck.
     */
    private IModelCacheHelper modelCache;
    private Long datasetId;
    /**
     * Dimension numbers of the main dataset. They are recomputed by setModelId and setDatasetId
     * once both the cache and the dataset id are present, so the two setters can be called in
     * either order. genOlapQueryInfo uses this set to keep other datasets' dimensions out of the
     * main query.
     */
    private Set<String> mainDatasetDims;
    private Long templateId;
    private Long reportProcessId;
    private TriggerEventEnum targetEvent;
    private ProcessTypeEnum processTypeEnum;
    private Long executorId;
    /**
     * Ranges to check; each one's relation list is read at index 0 as the row relation and at
     * index 1 as the column relation.
     */
    private List<CheckRange> checkRangeList = new ArrayList<>(1);
    private List<ExamineBo> examineBoList = new ArrayList<>(1);
    /**
     * Passed unchanged to the Evaluator in the private doExamineCheck.
     */
    private Map<Long, String> templateIdToNumMap;

    private Long approveBillId;
    /**
     * Dimensions whose members getFloatPageList takes from each float row's own rowMemberMap; the
     * Entity dimension is removed from this list in place on every call there.
     */
    private List<String> pageDims = new ArrayList<>(1); //分页维度


    //参数
    private Long bizModelId; //业务模型ID
    /**
     * Together with bizModelId, dimRelMap and dimRelList, handed to
     * DimensionRelationUtils.isValidRelation for each iterated combination when dimension
     * relations are switched on.
     */
    private Long currPeriodId; //当前时间维度ID
    private Map<String, Set<String>> dimRelMap; //业务维度->关联维度
    private List<Long> dimRelList; //范围内关联规则

    //变量、校验总范围
    private Stats mainStats;
    //单次审核校验范围
    private Stats currentStats;

    //浮动行分页的计算量基数
    private int floatOptSum = 2000000;
    private int pageSize = 1000000; //单页范围大小

    //是否按笛卡尔积检查勾稽项与行列关系的关联
    private Boolean isCartesian = false;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * mainStats spans the whole run, while currentStats is replaced for every rule and range pair
     * inside doExamineCheck.
     */
    public ExamineCheckAction() {
        mainStats = new Stats("doExamineCheck");
    }

    /**
     * Returns a report whose overall result starts as NoExamine. A rule's result object is
     * appended only when at least one of its pages reached evaluation, because the accumulator
     * stays null until getAndCombineExamineCheckResult runs.
     */
    public ExamineCheckReport doExamineCheck() {

        //读取
        try {
            // The float paging base comes from the eb_global_param metadata default, falling back
            // to the current field value of 2,000,000.
            floatOptSum = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "examinefloatopt", () -> floatOptSum);
        } catch (Exception e) {
            // A failed read is only logged, so floatOptSum keeps its previous value and the check
            // still runs.
            log.warn(e);
        }

        //整体进行校验
        //1.构建审核报告
        ExamineCheckReport examineCheckReport = new ExamineCheckReport();
        {
            examineCheckReport.setModelId(modelId);
            examineCheckReport.setDatasetId(datasetId);
            examineCheckReport.setTargetEvent(targetEvent);
            examineCheckReport.setProcessTypeEnum(processTypeEnum);
            examineCheckReport.setExecutorId(executorId);
            examineCheckReport.setTemplateId(templateId);
            examineCheckReport.setReportProcessId(reportProcessId);
            examineCheckReport.setCheckRangeList(checkRangeList);
            examineCheckReport.setApproveBillId(approveBillId);
        }
        // Logs the identifiers and every range before any evaluation, so the log shows the inputs
        // even if a later step fails.
        mainStats.appendMessage("templateId:" + templateId + "reportProcessId:" + reportProcessId + "checkRangeSize:" + checkRangeList.size());
        for (CheckRange checkRange : checkRangeList) {
            mainStats.appendMessage(checkRange.toLogString());
        }
        //默认是不审核
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);
        // One handler serves the whole run and is applied to each rule's result before it joins
        // the report.
        ExamineReportRowCutHandler rowCutHandler = new ExamineReportRowCutHandler(REPORT_MAX_ROW, SAMPLING_ROW_SIZE);
        Stopwatch sw = Stopwatch.createStarted();
        // Cartesian product sizes keyed by CheckRange seq. Each is computed on the first rule that
        // reaches that range and reused by every later rule.
        Map<Integer, BigInteger> sumMap = Maps.newHashMapWithExpectedSize(1);

        //2.遍历审核范围
        boolean useDimRelation;
        // New-style models read parameter BG080 and older models read BG079 to decide whether
        // combinations are filtered by dimension relations.
        if (modelCache.getModelobj().isModelByNewEB()) {
            useDimRelation = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG080);
        } else {
            useDimRelation = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG079);
        }
        // Created once per run, so its timeout clock covers all rules. config.reset() between
        // rules clears only the result counters.
        ExamineCheckConfig config = new ExamineCheckConfig();
        OlapReadOption olapReadOption = new OlapReadOption();

        //3.按审核行为值对勾稽关系正序排列
        examineBoList.sort(Comparator.comparingInt(e -> Integer.parseInt(e.getExamineDto().getExamineBehaviorEnum().getValue())));

        // Rules were sorted ascending by the integer value of their behavior enum on the previous
        // line, so the report lists them in that order. Ranges that mix float and fixed rows are
        // split once here and the split list is reused by every rule.
        List<CheckRange> splitRangeList = splitCheckRangeList(checkRangeList);

        //4.外层循环，校验结果按勾稽公式进行聚合
        for (ExamineBo examineBo : examineBoList) {

            // One linear stat item per rule inside mainStats.
            mainStats.createLinearStatItem("do examine:" + examineBo.getExamineDto().getNumber());
            //重置结果计数
            config.reset();
            //是否是浮动行报表
            config.setFloatReport(false);
            //审核结果，根据配置，可能是一个整体，也可能是按行分片
            ExamineCheckResultForExamine examineCheckResultForExamine = null;

            // Each range is checked independently; pages within it feed one accumulator per rule,
            // examineCheckResultForExamine.
            for (CheckRange checkRange : splitRangeList) {

                // currentStats must be assigned before calcItrScope runs, because calcItrScope
                // appends the related items and scope dimensions to it.
                currentStats = new Stats("examine:" + examineBo.getExamineDto().getNumber() + ",checkRange:" + checkRange.getSeq());
                currentStats.createLinearStatItem("bindRelateItem");
                log.info(currentStats.toString("budget-examine-check:"));

                // Skips the remaining ranges once non-hint items already in the report total
                // 10,000 or more.
                if (config.checkAllExamineResult(examineCheckReport)) {
                    continue;
                }

                // Sets each item's isRelate flag for this range. calcItrScope keeps only flagged
                // items, so this call has to come before any scope calculation.
                bindRelateItem(checkRange, examineBo);

                // Index 0 of the relation list is the row relation; its float-row list decides
                // between float paging and row paging.
                ReportRelation row = checkRange.getRelationList().get(0);
                //校验范围笛卡尔积总数，按序号缓存
                BigInteger seqSum = sumMap.computeIfAbsent(checkRange.getSeq(), v -> {
                    // For example, dimensions with 10, 200 and 600 members give 1,200,000. That is
                    // not below 1,000,000, so the range is paged instead of read as one page.
                    BigInteger total = BigInteger.ONE;
                    for (Set<String> members : checkRange.getCheckRange().values()) {
                        total = total.multiply(BigInteger.valueOf(members.size()));
                    }
                    return total;
                });

                //分页范围集合
                List<Map<String, Set<String>>> pageRangeList = Lists.newArrayListWithExpectedSize(10);
                //笛卡尔积全集小于100万且没有浮动行，则不分页读取
                if (seqSum.compareTo(BigInteger.valueOf(1000000L)) < 0 && CollectionUtils.isEmpty(row.getFloatRowMemberInfoList())) {
                    //一次分页就是全集
                    pageRangeList = Lists.newArrayList(checkRange.getCheckRange());
                    if (CollectionUtils.isNotEmpty(row.getFloatRowMemberInfoList())) {
                        //浮动行单独处理
                        config.setFloatReport(true);
                    }
                } else {
                    //得到交集范围
                    Map<String, Set<String>> iterateScope = calcItrScope(checkRange.getCheckRange(), examineBo);
                    //交集为空，则跳过该轮审核
                    if (iterateScope == null) {
                        // A null scope means no related item, a scope set wrongly, or an empty
                        // intersection between the report range and the rule scope, so this range
                        // is skipped for the rule.
                        continue;
                    }
                    //若行有浮动行，重新分页
                    if (CollectionUtils.isNotEmpty(row.getFloatRowMemberInfoList())) {
                        // Float pages are cut from the intersected scope, grouping float rows by
                        // count. Without float rows, getRowPageList makes one page per row tuple
                        // taken from the unintersected range.
                        config.setFloatReport(true);
                        //获取浮动分页读取范围
                        pageRangeList = getFloatPageList(iterateScope, row);
                    } else {
                        //获取行维度分页读取范围
                        pageRangeList = getRowPageList(checkRange, row);
                    }
                }

                //行/列对应的成员编码关系
                Map<List<String>, Set<String>> relationMap = new HashMap<>(16);
                // relationMap records, per relation, the allowed member tuples as colon-joined
                // strings. For example, dimensions [Account, Entity] with tuple ["A1","E1"] give
                // key [Account, Entity] and value "A1:E1". The cube later uses it to check
                // membership.
                if (checkRange.getRelationList() != null) {
                    for (ReportRelation reportRelation : checkRange.getRelationList()) {
                        if (reportRelation.getDimNumbers() == null) {
                            log.warn("reportRelation.getDimNumbers() is null");
                            continue;
                        }
                        // Keyed by the list of dimension numbers, so relations over the same
                        // dimensions in the same order share one set.
                        Set<String> memNums = relationMap.computeIfAbsent(Arrays.asList(reportRelation.getDimNumbers()),
                                x -> new HashSet<>(16));
                        memNums.addAll(reportRelation.getMemberRelationList().stream()
                                .map(x -> StringUtils.join(x, ":"))
                                .collect(Collectors.toSet()));
                    }
                }

                //内层循环，对范围内所有行扫描一次进行联机分析运算
                for (Map<String, Set<String>> rowMemberMap : pageRangeList) {
                    //检查审核结果
                    if (config.checkExamineResult(examineCheckResultForExamine)) {
                        // Stops evaluating further pages of this range once the rule's merged
                        // result holds 1,000 items.
                        continue;
                    }

                    //得到交集范围
                    Map<String, Set<String>> iterateScope = calcItrScope(rowMemberMap, examineBo);
                    //交集为空，则跳过该轮审核
                    if (iterateScope == null) {
                        continue;
                    }

                    // The product of the page's scope sizes is used only for the log line below.
                    BigInteger sum = BigInteger.ONE;
                    for (Set<String> members : iterateScope.values()) {
                        sum = sum.multiply(BigInteger.valueOf(members.size()));
                    }
                    log.info("examineCheck:" + examineBo.getExamineDto().getNumber() + ",iterateScopeSize:" + sum + ",time:" + sw.elapsed(TimeUnit.MILLISECONDS));

                    // The first page's result becomes the accumulator and later pages are merged
                    // into it.
                    examineCheckResultForExamine = getAndCombineExamineCheckResult(
                            useDimRelation,
                            config,
                            olapReadOption,
                            examineBo,
                            examineCheckResultForExamine,
                            checkRange,
                            relationMap,
                            iterateScope);
                }
            }

            // Items are ordered by their main row's check-result index, highest first.
            if (examineCheckResultForExamine != null) {
                //审核结果行排序
                List<ExamineCheckResultItem> sortedItem = examineCheckResultForExamine.getExamineCheckResultItemList()
                        .stream()
                        .sorted((a, b) -> {
                            int aIndex = a.getMainRow().getCheckResult().getIndex();
                            int bIndex = b.getMainRow().getCheckResult().getIndex();
                            return -Integer.compare(aIndex, bIndex);
                        }).collect(Collectors.toList());
                examineCheckResultForExamine.setExamineCheckResultItemList(sortedItem);

                // The row cut runs on the merged result before it is added, so the report holds
                // the handler's output for this rule.
                rowCutHandler.handler(examineCheckResultForExamine);
                examineCheckReport.addExamineCheckResultForExamine(examineCheckResultForExamine);
            }
        }
        log.info(mainStats.toString("budget-examine-check:"));
        return examineCheckReport;
    }

    //行上部分为浮动行时，拆分成浮动行和固定行两个校验范围
    private List<CheckRange> splitCheckRangeList(List<CheckRange> checkRangeList) {
        // Splits each range with float rows into a float half and a fixed half. For example, a row
        // relation with tuples R1, R2 and R3, where only R2 is a float row, becomes a float range
        // holding R2 and a fixed range holding R1 and R3. Each half's row dimensions carry only
        // its own members.
        List<CheckRange> list = new ArrayList<>(10);
        for (CheckRange checkRange : checkRangeList) {

            ReportRelation row = checkRange.getRelationList().get(0);

            List<ReportRelation.FloatRowMemberInfo> floatRowMemberInfoList = row.getFloatRowMemberInfoList();
            List<String[]> memberRelationList = row.getMemberRelationList();
            // A range is kept unchanged when it has no float rows or when every row tuple is a
            // float row, since the two counts are then equal.
            if (CollectionUtils.isEmpty(floatRowMemberInfoList) || floatRowMemberInfoList.size() == memberRelationList.size()) {
                list.add(checkRange);
                continue;
            }

            //动态行集合对应的key
            Set<String> flowRowSet = new HashSet<>(16);

            for (ReportRelation.FloatRowMemberInfo flowRow : floatRowMemberInfoList) {
                String[] floatRowRel = flowRow.getMemberRelation();
                // Tuples are compared as comma-joined strings, so a row is float when its joined
                // members equal a float row's joined members.
                flowRowSet.add(String.join(",", floatRowRel));
            }

            //固定行
            List<String[]> fixRelationList = memberRelationList.stream().filter(x -> !flowRowSet.contains(String.join(",", x))).collect(Collectors.toList());
            //浮动行
            List<String[]> floatRelationList = memberRelationList.stream().filter(x -> flowRowSet.contains(String.join(",", x))).collect(Collectors.toList());
            String[] rowDimNumbers = row.getDimNumbers();

            Map<String, Set<String>> floatCheckRange = new HashMap<>(16);
            Map<String, Set<String>> fixCheckRange = new HashMap<>(16);
            // Both maps start with an empty set for every row dimension, so float rows and fixed
            // rows each fill only their own members.
            for (int i = 0; i < rowDimNumbers.length; i++) {
                floatCheckRange.put(rowDimNumbers[i], new HashSet<>(16));
                fixCheckRange.put(rowDimNumbers[i], new HashSet<>(16));
            }

            for (ReportRelation.FloatRowMemberInfo floatRowMemberInfo : floatRowMemberInfoList) {
                String[] floatRowRel = floatRowMemberInfo.getMemberRelation();
                for (int i = 0; i < floatRowRel.length; i++) {
                    floatCheckRange.get(rowDimNumbers[i]).add(floatRowRel[i]);
                }
            }

            for (String[] fixRow : fixRelationList) {
                for (int i = 0; i < fixRow.length; i++) {
                    fixCheckRange.get(rowDimNumbers[i]).add(fixRow[i]);
                }
            }

            // The remaining dimensions are copied from the original range; the same Set objects
            // are placed in both halves.
            checkRange.getCheckRange().forEach((k, v) -> {
                if (!floatCheckRange.containsKey(k)) {
                    floatCheckRange.put(k, v);
                }
                if (!fixCheckRange.containsKey(k)) {
                    fixCheckRange.put(k, v);
                }
            });

            List<ReportRelation> floatReportRelationList = new ArrayList<>(2);
            ReportRelation floatRel = new ReportRelation();
            floatRel.setDimNumbers(row.getDimNumbers());
            floatRel.setMemberRelationList(floatRelationList);
            floatRel.setFloatRowMemberInfoList(floatRowMemberInfoList);
            floatReportRelationList.add(floatRel);
            // The column relation at index 1 is shared by both halves, so the original relation
            // list needs at least two entries.
            floatReportRelationList.add(checkRange.getRelationList().get(1));
            // Both halves keep the original seq and view map, which is why sumMap and result view
            // lookups treat them as the same range.
            CheckRange floatRange = new CheckRange(checkRange.getSeq(), checkRange.getViewMap(), floatCheckRange, floatReportRelationList);


            List<ReportRelation> fixReportRelationList = new ArrayList<>(2);
            ReportRelation fixRel = new ReportRelation();
            fixRel.setDimNumbers(row.getDimNumbers());
            fixRel.setMemberRelationList(fixRelationList);
            fixRel.setFloatRowMemberInfoList(new ArrayList<>(0));
            fixReportRelationList.add(fixRel);
            fixReportRelationList.add(checkRange.getRelationList().get(1));
            CheckRange fixRange = new CheckRange(checkRange.getSeq(), checkRange.getViewMap(), fixCheckRange, fixReportRelationList);

            // The float half is queued before the fixed half, so its result becomes the
            // accumulator when both produce results.
            list.add(floatRange);
            list.add(fixRange);
        }
        return list;
    }

    /**
     * Runs on the calling thread. The first page's result becomes the accumulator, and later
     * pages are merged into it with combine.
     */
    protected ExamineCheckResultForExamine getAndCombineExamineCheckResult(boolean useDimRelation, ExamineCheckConfig config, OlapReadOption olapReadOption, ExamineBo examineBo, ExamineCheckResultForExamine examineCheckResultForExamine, CheckRange checkRange, Map<List<String>, Set<String>> relationMap, Map<String, Set<String>> iterateScope) {

        ExamineCheckResultForExamine examineResult = getExamineCheckResult(useDimRelation, config, olapReadOption, examineBo, checkRange, relationMap, iterateScope);
        if (examineCheckResultForExamine == null) {
            examineCheckResultForExamine = examineResult;
        } else {
            // combine may return either argument, so the returned object, not the old accumulator,
            // has to be kept.
            examineCheckResultForExamine = combine(examineBo, examineCheckResultForExamine, examineResult);
        }
        return examineCheckResultForExamine;
    }

    /**
     * Builds one page's cube and data and evaluates the rule over it. createCube removes fixed
     * single-member dimensions from checkDimMemMap, so the caller's map is changed by this call.
     */
    public ExamineCheckResultForExamine getExamineCheckResult(boolean useDimRelation, ExamineCheckConfig config, OlapReadOption olapReadOption, ExamineBo examineBo, CheckRange checkRange, Map<List<String>, Set<String>> relationMap, Map<String, Set<String>> checkDimMemMap) {

        // Cube members are the page scope plus every member the expression references. The data
        // query uses only the page scope and each item's fixed members.
        Map<String, Set<String>> cubeMembers = calcCubeMembers(checkDimMemMap, examineBo);
        List<ExamineDataQuery> examineDataQueryList = genOlapQueryInfo(checkDimMemMap, examineBo);

        //3.生成卷方
        List<FixMember> fixMemberList = createFixMembers(cubeMembers, examineBo);
        Cube cube = createCube(examineBo, cubeMembers, checkDimMemMap, fixMemberList, checkRange);
        Map<String, String> fixMemberMap = fixMemberList.stream()
                .collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
        cube.setFixMemberMap(fixMemberMap);
        // The relation map is attached only when the range has relations; otherwise the cube gets
        // null.
        if (checkRange.getRelationList() == null) {
            cube.setRelationMap(null);
        } else {
            cube.setRelationMap(relationMap);
        }
        cube.setCartesian(isCartesian);
        DataReader dataReader = createDataReader(cube, examineDataQueryList, olapReadOption);

        //4.整体审核检查
        ExamineCheckResultForExamine examineCheckResult = doExamineCheck(examineBo, dataReader, cube, useDimRelation, config);
        // The view map is copied from the range so the result can be shown against the same report
        // view.
        examineCheckResult.setViewMap(checkRange.getViewMap());
        return examineCheckResult;
    }

    /**
     * Makes one page per row tuple. For example, row dimensions [Account] with tuples ["A1"] and
     * ["A2"] give two pages, {Account:{A1}, ...rest} and {Account:{A2}, ...rest}. Every other
     * dimension references the check range's own set.
     */
    public List<Map<String, Set<String>>> getRowPageList(CheckRange
                                                                 checkRange, ReportRelation rowRel) {
        //按行成员关系逐行拆分
        //分页范围集合
        List<Map<String, Set<String>>> pageRangeList = Lists.newArrayListWithExpectedSize(10);
        for (String[] rowMembers : rowRel.getMemberRelationList()) {
            Map<String, Set<String>> map = new HashMap<>(16);
            for (int i = 0; i < rowMembers.length; i++) {
                map.put(rowRel.getDimNumbers()[i], Sets.newHashSet(rowMembers[i]));
            }
            //其余维度取校验范围
            checkRange.getCheckRange().forEach((k, v) -> map.computeIfAbsent(k, x -> v));
            pageRangeList.add(map);
        }
        return pageRangeList;
    }

    /**
     * Groups float rows into pages of floatOptSum / 200 rows. With the default 2,000,000 that is
     * 10,000 rows per page. Each row contributes its own row members, the scope for other
     * dimensions, and its page-dimension members; all rows of a page are merged into one map by
     * MapUtils.mergeMap.
     */
    public List<Map<String, Set<String>>> getFloatPageList(Map<String, Set<String>> iterateScope, ReportRelation row) {

        List<Map<String, Set<String>>> pageRangeList = Lists.newArrayListWithExpectedSize(10);
        //页码
        int pageIndex;
        int pageSize = Math.floorDiv(floatOptSum, 200);
        int rowIndex = 0;
        Map<Integer, Map<String, Set<String>>> pageMap = Maps.newLinkedHashMap();
        for (ReportRelation.FloatRowMemberInfo rowMemberInfo : row.getFloatRowMemberInfoList()) {
            String[] rowMembers = rowMemberInfo.getMemberRelation();
            Map<String, Set<String>> pageMemberMap = rowMemberInfo.getRowMemberMap();
            Map<String, Set<String>> map = new HashMap<>(16);
            for (int i = 0; i < rowMembers.length; i++) {
                map.put(row.getDimNumbers()[i], Sets.newHashSet(rowMembers[i]));
            }
            //其余维度取迭代范围
            iterateScope.forEach((k, v) -> map.computeIfAbsent(k, x -> v));
            //行的分页范围
            pageDims.removeIf(e -> SysDimensionEnum.Entity.getNumber().equals(e));
            // Page-dimension members come from the float row's own map and overwrite whatever the
            // scope put there; the Entity dimension was taken out of pageDims just before.
            for (String pageDim : pageDims) {
                map.put(pageDim, pageMemberMap.get(pageDim));
            }
            // Integer division of the running row number; with 10,000 rows per page, row 25,000
            // lands on page 2.
            pageIndex = Math.floorDiv(rowIndex, pageSize);
            // A linked map keeps pages in first-seen order, so the returned list follows the order
            // of the float rows.
            Map<String, Set<String>> tempMap = pageMap.computeIfAbsent(pageIndex, f -> Maps.newHashMapWithExpectedSize(iterateScope.size()));
            MapUtils.mergeMap(map, tempMap);
            rowIndex++;
        }
        //按页合并后的范围集合
        pageRangeList.addAll(pageMap.values());
        return pageRangeList;
    }

    /**
     * Merges page result 2 into page result 1. An empty side yields the other result unchanged.
     * When both have the same fixed members and result 1 has no iterated dimension missing from
     * result 2, the items are appended directly. Otherwise every used dimension whose fixed member
     * differs becomes iterated, and both item lists are rebuilt to that layout before appending.
     */
    private ExamineCheckResultForExamine combine(ExamineBo examineBo, ExamineCheckResultForExamine examineCheckResult1, ExamineCheckResultForExamine examineCheckResult2) {
        //两次结果的相同维度成员
        Map<String, String> sameMembers1 = examineCheckResult1.getSameMembers();
        Map<String, String> sameMembers2 = examineCheckResult2.getSameMembers();

        //两次结果差异维度的差集
        Sets.SetView<String> difference = Sets.difference(Sets.newHashSet(examineCheckResult1.getDiffDimensions()), Sets.newHashSet(examineCheckResult2.getDiffDimensions()));
        List<ExamineCheckResultItem> examineCheckResultItemList1 = examineCheckResult1.getExamineCheckResultItemList();
        List<ExamineCheckResultItem> examineCheckResultItemList2 = examineCheckResult2.getExamineCheckResultItemList();
        // Returning early here also skips the worst-result comparison at the end.
        if (examineCheckResultItemList1.isEmpty()) {
            return examineCheckResult2;
        } else if (examineCheckResultItemList2.isEmpty()) {
            return examineCheckResult1;
        } else if (sameMembers1.equals(sameMembers2) && difference.isEmpty()) {
            // Items are deduplicated by their panel JSON, so an item from result 2 whose panel
            // equals one already present is dropped.
            Set<String> panelSet1 = examineCheckResultItemList1.stream().map(ExamineCheckResultItem::getShowPanel).collect(Collectors.toSet());
            for (ExamineCheckResultItem item2 : examineCheckResultItemList2) {
                if (!panelSet1.contains(item2.getShowPanel())) {
                    examineCheckResultItemList1.add(item2);
                }
            }
        } else {
            // A dimension stays fixed only when both results fix it to the same member; a
            // dimension missing from either fixed map counts as iterated.
            List<String> diffDimNumbers = new ArrayList<>(16);
            for (String dimNumber : examineBo.getUsedDimNumbers()) {
                String member1 = sameMembers1.get(dimNumber);
                String member2 = sameMembers2.get(dimNumber);
                if (member1 != null && member1.equals(member2)) {
                    continue;
                } else {
                    diffDimNumbers.add(dimNumber);
                }
            }
            // Both lists have to be rebuilt against the same diffDimNumbers so their member lists
            // line up position by position.
            rebuildExamineCheckResultItemList(sameMembers1, examineCheckResult1.getDiffDimensions(), examineCheckResultItemList1, diffDimNumbers);
            rebuildExamineCheckResultItemList(sameMembers2, examineCheckResult2.getDiffDimensions(), examineCheckResultItemList2, diffDimNumbers);
            examineCheckResult1.setDiffDimensions(diffDimNumbers);

            Set<String> panelSet1 = examineCheckResultItemList1.stream().map(ExamineCheckResultItem::getShowPanel).collect(Collectors.toSet());
            for (ExamineCheckResultItem item2 : examineCheckResultItemList2) {
                if (!panelSet1.contains(item2.getShowPanel())) {
                    examineCheckResultItemList1.add(item2);
                }
            }
            // Dimensions that became iterated are removed from result 1's fixed members, keeping
            // the two views of each dimension exclusive.
            for (String diffDimNumber : diffDimNumbers) {
                sameMembers1.remove(diffDimNumber);
            }
        }
        //取一个最差的结果
        if (ExamineCheckResultEnum.worse(examineCheckResult1.getExamineCheckResultEnum(), examineCheckResult2.getExamineCheckResultEnum())) {
            examineCheckResult1.setExamineCheckResultEnum(examineCheckResult2.getExamineCheckResultEnum());
        }
        return examineCheckResult1;
    }

    /**
     * Rewrites each item's member list into the order of diffDimNumbers. For example, old
     * diffDimensions [Account, Period], new diffDimNumbers [Entity, Account, Period] and fixed
     * {Entity:E1} turn [A1, P1] into [E1, A1, P1]. Fixed values come from sameMembers1 and the
     * rest from the old positions.
     */
    private void rebuildExamineCheckResultItemList(Map<String, String> sameMembers1, List<String> diffDimensions, List<ExamineCheckResultItem> examineCheckResultItemList1, List<String> diffDimNumbers) {
        Map<String, Integer> indexMap = diffDimensions.stream().collect(Collectors.toMap(k -> k, diffDimensions::indexOf));
        for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList1) {
            List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
            List<String> newItrMemberList = Lists.newArrayListWithExpectedSize(diffDimNumbers.size());
            for (String diffDimNumber : diffDimNumbers) {
                if (sameMembers1.containsKey(diffDimNumber)) {
                    newItrMemberList.add(sameMembers1.get(diffDimNumber));
                } else {
                    newItrMemberList.add(itrMemberList.get(indexMap.get(diffDimNumber)));
                }
            }
            examineCheckResultItem.setItrMemberList(newItrMemberList);
        }
    }

    private List<FixMember> createFixMembers(Map<String, Set<String>> cubeMembers, ExamineBo examineBo) {
        List<FixMember> fixMemberList = Lists.newArrayListWithExpectedSize(10);
        cubeMembers.forEach((k, v) -> {
            if (v.size() == 1 && !k.equals(examineBo.getExamineDto().getMainDimension())) {
                fixMemberList.add(new FixMember(k, v.iterator().next()));
            }
        });
        return fixMemberList;
    }

    /*********************************************************
     ************* 审核 执行公式 **************
     *********************************************************/

    private void bindRelateItem(CheckRange checkRange, ExamineBo examineBo) {
        // Flags each rule item as related or not to this range; the flag later drives
        // calcItrScope, the cube filters and the detail rows.
        Map<String, Set<String>> scopes = examineBo.getScopes();
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        for (ExamineItem examineItem : examineItemList) {
            examineItem.setRelate(hasItemRelate(checkRange, dimensionList, scopes, examineItem));
        }
    }

    /**
     * An item relates only when it reads the main dataset and, for every dataset dimension, its
     * fixed member lies in the range or, when it has no fixed member, the range overlaps the rule
     * scope. In cartesian mode, each row and column relation must also have a tuple matching the
     * item's fixed members and scopes.
     */
    private boolean hasItemRelate(CheckRange checkRange, List<Dimension> dimensionList, Map<String, Set<String>> scopes, ExamineItem examineItem) {
        // 数据集不同，肯定不相关，跳过；
        if (!datasetId.equals(examineItem.getDatasetId())) {
            return false;
        }

        Map<String, Set<String>> checkRangeMap = checkRange.getCheckRange();
        Map<String, String> itemMembers = examineItem.getMembers();
        for (Dimension dimension : dimensionList) {
            // The range is expected to cover every dimension of the dataset, since its set is read
            // without a null check.
            Set<String> checkMemNums = checkRangeMap.get(dimension.getNumber());

            String memNum = itemMembers.get(dimension.getNumber());
            if (StringUtils.isNotEmpty(memNum)) {
                if (!checkMemNums.contains(memNum)) {
                    return false;
                }
            } else {
                Set<String> scopeMemNums = scopes.get(dimension.getNumber());
                //与勾稽范围交集为空，则不相关
                if (scopeMemNums != null && checkMemNums.stream().noneMatch(scopeMemNums::contains)) {
                    return false;
                }
            }
        }

        // Each relation is tested on its own; one relation with no matching tuple makes the item
        // unrelated.
        if (isCartesian) {
            List<ReportRelation> relationList = checkRange.getRelationList();
            for (ReportRelation reportRelation : relationList) {
                List<String[]> currMemberRelationList = new LinkedList<>();
                String[] dimNumbers = reportRelation.getDimNumbers();
                List<String[]> memberRelationList = reportRelation.getMemberRelationList();
                for (String[] memberRelation : memberRelationList) {
                    boolean hasRelate = true;
                    for (int i = 0; i < dimNumbers.length; i++) {
                        String memNum = itemMembers.get(dimNumbers[i]);
                        Set<String> scopeMemNums = scopes.get(dimNumbers[i]);
                        String memNumber = memberRelation[i];
                        // A fixed item member must equal the tuple member exactly; otherwise the
                        // tuple member must fall within the rule scope, when one is set.
                        if (StringUtils.isNotEmpty(memNum)) {
                            if (!memNum.equals(memNumber)) {
                                hasRelate = false;
                                break;
                            }
                        } else {
                            if (scopeMemNums != null && !scopeMemNums.contains(memNumber)) {
                                hasRelate = false;
                                break;
                            }
                        }
                    }

                    if (hasRelate) {
                        currMemberRelationList.add(memberRelation);
                    }
                }

                if (currMemberRelationList.isEmpty()) {
                    return false;
                }

                ReportRelation newRelation = new ReportRelation();
                newRelation.setDimNumbers(dimNumbers);
                newRelation.setMemberRelationList(memberRelationList);
            }
        }

        return true;
    }

    /**
     * 计算审核迭代范围：
     * 各勾稽项共同选择的维度取第一个相关勾稽项的成员（未选成员取无效成员）；
     * 相关勾稽项另外选择的维度取勾稽范围；
     * 其余使用到的维度取报表范围与勾稽范围的交集。
     * 没有相关勾稽项、勾稽范围设置错误或交集为空时返回null。
     */
    protected Map<String, Set<String>> calcItrScope(Map<String, Set<String>> checkRangeMap, ExamineBo examineBo) {
        // Null arguments give an empty map, not null, so the caller goes on with an empty scope
        // instead of skipping.
        if (checkRangeMap == null || examineBo == null) {
            return Collections.emptyMap();
        }

        // 相关勾稽
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        // Only items flagged by bindRelateItem take part; with none, the range is skipped for this
        // rule.
        List<ExamineItem> relateExamineItem = examineItemList.stream()
                .filter(ExamineItem::isRelate)
                .collect(Collectors.toList());
        if (relateExamineItem.isEmpty()) {
            return null;
        }

        currentStats.appendMessage("relateItem:" + relateExamineItem.stream().map(ExamineItem::getMemberKey).collect(Collectors.toList()));

        // 当前范围包含模型全部维度
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        // Dimensions come from the business model of the main dataset, so the scope follows that
        // model's dimension set.
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(busModelId);

        //需要保证使用到的维度都存在，缺失的维度用无效成员
        Set<String> usedDimNumbers = examineBo.getUsedDimNumbers();

        // Keeps only the dimensions the rule uses; each round below fills scopes for these
        // dimensions.
        dimensionList = dimensionList.stream().filter(dimension -> usedDimNumbers.contains(dimension.getNumber()))
                .collect(Collectors.toList());

        Map<String, Dimension> currentDimensionMap = dimensionList.stream()
                .collect(Collectors.toMap(BaseCache::getNumber, v -> v));

        // 设置所有维度范围
        Map<String, Set<String>> iterateScope = Maps.newHashMapWithExpectedSize(dimensionList.size());

        // 勾稽范围
        Map<String, Set<String>> examineScope = examineBo.getScopes();

        /*
         * 第一轮，迭代并集包含
         */
        // 交集维度
        Set<String> allSelectDims = null;

        Set<String> itemSelectDim = null;
        // 取各勾稽项选择维度的交集，勾稽项数据集缺失的维度也计入
        for (ExamineItem examineItem : examineItemList) {

            // Round one takes the intersection of the dimensions every item (related or not)
            // selects.
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);

            // When the item's dataset lacks some used dimensions, those missing dimensions count
            // as selected too. For example, used {Account, Entity, Period} and a dataset without
            // Period give {Period} plus the item's member keys.
            HashSet<String> _usedDimNumbers = new HashSet<>(usedDimNumbers);
            _usedDimNumbers.removeAll(dimensionMap.keySet());

            if (_usedDimNumbers.isEmpty()) {
                itemSelectDim = examineItem.getMembers().keySet();
            } else {
                _usedDimNumbers.addAll(examineItem.getMembers().keySet()); //使用到的成员
                itemSelectDim = _usedDimNumbers;
            }

            // 合并当前维度到总维度
            if (allSelectDims == null) {

                // The first item seeds the intersection and later items narrow it through
                // retainAll.
                allSelectDims = new HashSet<>(itemSelectDim);
            } else {
                allSelectDims.retainAll(itemSelectDim);
            }
        }

        // An empty rule item list leaves the intersection null, which is treated as no common
        // dimension.
        if (allSelectDims == null) {
            allSelectDims = new HashSet<>(0);
        }

        // 获取交集维度的规则取值，若不存在，直接取无效
        for (String selectDim : allSelectDims) {

            // Each common dimension takes the first related item's member, or the dimension's none
            // member when that item selects nothing there.
            String memNumber = relateExamineItem.get(0).getMembers().get(selectDim);

            if (memNumber != null) {
                iterateScope.put(selectDim, Sets.newHashSet(memNumber));
            } else {
                // The dimension has to be in the business model's used dimensions here, since the
                // lookup result is not null-checked.
                iterateScope.put(selectDim, Sets.newHashSet(currentDimensionMap.get(selectDim).getNoneNumber()));
            }
        }


        /*
         * 第二轮，迭代范围使用勾稽内范围
         */
        Set<String> useScopeDims = Sets.newHashSetWithExpectedSize(16);

        // 获取使用了范围维度,但未在第一轮取值的维度
        for (ExamineItem examineItem : relateExamineItem) {
            // Round two collects dimensions that related items select but that are not common to
            // all items; those iterate over the rule scope.
            Map<String, String> members = examineItem.getMembers();
            for (String dimNum : members.keySet()) {
                if (!allSelectDims.contains(dimNum)) {
                    useScopeDims.add(dimNum);
                }
            }
        }

        // 获取使用了范围维度
        if (!useScopeDims.isEmpty()) {
            currentStats.appendMessage("useScopeDim:" + useScopeDims);
        }

        for (String useScopeDim : useScopeDims) {

            Set<String> scopeMembers = examineScope.get(useScopeDim);
            //至少有一个勾稽范围；
            if (scopeMembers == null) {
                scopeMembers = new HashSet<>(16);
            }

            // A dimension selected by some item but lacking a rule scope means the rule is set up
            // wrongly, so the whole range is skipped.
            if (CollectionUtils.isEmpty(scopeMembers)) {
                //逻辑报错，这里取不到勾稽范围不是正常流程，维度选择了成员，但是范围为空；
                //右侧使用了勾稽范围，必须设置勾稽范围；
                log.error("勾稽关系（" + examineBo.getExamineDto().getNumber() + "）设置错误，等式右侧维度（" + useScopeDim + "）选了成员，左侧必须选择范围");
                return null;
            }

            iterateScope.put(useScopeDim, scopeMembers);
        }

        /*
         * 第三轮，剩余维度塞入校验范围
         */
        for (Dimension dimension : dimensionList) {
            // Round three fills every remaining used dimension from the report range and the rule
            // scope.
            String dimNumber = dimension.getNumber();

            // 已填充维度，跳过
            if (iterateScope.containsKey(dimNumber)) {
                continue;
            }

            Set<String> reportRange = checkRangeMap.get(dimNumber);
            Set<String> examineScopeRange = examineScope.get(dimNumber);
            //没有勾稽范围也可以进行审核；
            if (examineScopeRange == null) {
                examineScopeRange = new HashSet<>(16);
            }

            if (useScopeDims.contains(dimNumber)) {
                //逻辑报错，这里取不到勾稽范围不是正常流程，不满足等式两边使用规则
                if (CollectionUtils.isEmpty(examineScopeRange)) {

                    log.error("勾稽关系（" + examineBo.getExamineDto().getNumber() + "）设置错误，等式右侧维度（" + dimNumber + "）选了成员，左侧必须选择范围");
                    return null;
                }
                iterateScope.put(dimNumber, examineScopeRange);

            } else {
                // Without a rule scope, the report range is used, or the none member when the
                // range lacks the dimension. With a rule scope but an empty report range, the rule
                // scope is used. Otherwise the two are intersected.
                if (CollectionUtils.isEmpty(examineScopeRange)) {
                    if (reportRange == null) {
                        iterateScope.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                    } else {
                        iterateScope.put(dimNumber, reportRange);
                    }

                } else if (CollectionUtils.isEmpty(reportRange)) {
                    iterateScope.put(dimNumber, examineScopeRange);

                } else {

                    // For example, report range {E1, E2, E3} and rule scope {E2, E4} give {E2};
                    // disjoint sets make the method return null and the range is skipped.
                    Set<String> intersection = reportRange.stream()
                            .filter(examineScopeRange::contains)
                            .collect(Collectors.toSet());
                    if (intersection.isEmpty()) {
                        return null;
                    }
                    iterateScope.put(dimNumber, intersection);
                }
            }
        }

        return iterateScope;
    }

    /**
     * Copies every scope set, so later removals in createCube do not touch the scope's sets. It
     * then adds every member the expression references, grouped by dimension, so the cube has
     * coordinates for referenced cells outside the page.
     */
    private Map<String, Set<String>> calcCubeMembers(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {

        Map<String, Set<String>> cubeMembers = Maps.newHashMapWithExpectedSize(16);
        iterateScope.forEach((dimNum, v) -> cubeMembers.put(dimNum, new HashSet<>(v)));

        //添加表达式引用的成员
        Map<Long, Map<String, Set<String>>> exprRefMembers = examineBo.getExprRefMembers();
        for (Map.Entry<Long, Map<String, Set<String>>> entry : exprRefMembers.entrySet()) {

            for (Map.Entry<String, Set<String>> valueEntry : entry.getValue().entrySet()) {
                cubeMembers.computeIfAbsent(valueEntry.getKey(), v -> new HashSet<>(16)).addAll(valueEntry.getValue());
            }
        }

        return cubeMembers;
    }

    /**
     * Builds one query for the main dataset from the page scope, restricted to main-dataset
     * dimensions, plus the fixed members of main-dataset items. Each item on another dataset gets
     * its own query, taking its fixed member or else the page scope for each of that dataset's
     * dimensions.
     */
    private List<ExamineDataQuery> genOlapQueryInfo(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {

        List<ExamineDataQuery> examineDataQueryList = Lists.newLinkedList();

        // 主卷方
        ExamineDataQuery mainDataSetQuery = new ExamineDataQuery(datasetId);
        iterateScope.forEach((k, v) -> {
            if (mainDatasetDims.contains(k)) {
                mainDataSetQuery.addScope(k, new HashSet<>(v));
            }
        });
        examineDataQueryList.add(mainDataSetQuery);

        // 出现在数据集中的用于查询
        for (ExamineItem examineItem : examineBo.getExamineItemList()) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, String> members = examineItem.getMembers();

            // Members of main-dataset items are added to the single main query instead of creating
            // a new one.
            if (datasetId.equals(itemDatasetId)) {
                for (Map.Entry<String, String> entry : members.entrySet()) {
                    //此处区分是不是主数据集的维度，避免是其他数据集的维度
                    if (mainDatasetDims.contains(entry.getKey())) {
                        mainDataSetQuery.addMember(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // Each item on another dataset adds a separate query, so several items on the same
                // foreign dataset query it separately.
                ExamineDataQuery itemExamineDataQuery = new ExamineDataQuery(itemDatasetId);
                List<Dimension> dimensionList = modelCache.getDimensionList(itemDatasetId);
                for (Dimension dimension : dimensionList) {
                    String memNumber = members.get(dimension.getNumber());
                    if (memNumber != null) {
                        itemExamineDataQuery.addMember(dimension.getNumber(), memNumber);
                    } else {
                        Set<String> itrMemNumber = iterateScope.get(dimension.getNumber());
                        itemExamineDataQuery.addScope(dimension.getNumber(), itrMemNumber);
                    }
                }
                examineDataQueryList.add(itemExamineDataQuery);
            }
        }
        return examineDataQueryList;
    }

    /**
     * Removes fixed dimensions from both maps, then adds cube dimensions in business-model order,
     * numbered from 1. Dimensions absent from cubeMembers are left out. Members are added sorted
     * by number, and those accepted by the dimension also feed the iterator for that dimension.
     */
    private Cube createCube(ExamineBo examineBo, Map<String, Set<String>> cubeMembers,
                            Map<String, Set<String>> iterateScope, List<FixMember> fixMemberList, CheckRange checkRange) {

        for (FixMember fixMember : fixMemberList) {
            cubeMembers.remove(fixMember.getDimNumber());
            iterateScope.remove(fixMember.getDimNumber());
        }

        Cube cube = new Cube();
        List<kd.epm.eb.business.expr.Dimension> cubeDimensionList = Lists.newArrayListWithExpectedSize(16);
        cube.setDimensionList(cubeDimensionList);
        cube.setFixMemberList(fixMemberList);

        // 此处使用业务模型维度顺序排列
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(datasetId));
        // The iterator is created before any dimension is added, because each loop pass below
        // registers its members on cube.getIterator().
        cube.setIterator(getCubeIterator(examineBo, dimensionList, cubeMembers, checkRange, fixMemberList));
        cube.setCheckRange(checkRange);
        int seq = 1;
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> memNumbers = cubeMembers.get(dimNumber);
            Set<String> itrMemNumbers = iterateScope.get(dimNumber);
            if (memNumbers == null) {
                continue;
            }
            //成员按编码排序加入维度和迭代器
            List<Member> itrMemberList = Lists.newArrayListWithExpectedSize(itrMemNumbers.size());
            // seq advances only for dimensions that enter the cube, so the numbering has no gaps.
            kd.epm.eb.business.expr.Dimension cubeDimension = new kd.epm.eb.business.expr.Dimension(dimNumber, seq++, memNumbers.size());

            // Sorting by member number keeps member order stable from one run to the next.
            memNumbers.stream()
                    .sorted()
                    .forEach(memNumber -> {
                        Member member = cubeDimension.addMember(memNumber);
                        if (member != null) {
                            itrMemberList.add(member);
                        }
                    });

            // The none number lets createDataReader map cells whose member is empty.
            cubeDimension.setNoneNumber(dimension.getNoneNumber());

            cubeDimensionList.add(cubeDimension);
            cube.getIterator().addDimension(dimNumber, itrMemberList);
        }

        return cube;
    }

    /**
     * Uses a relation-aware iterator when checkUseRelation allows it; otherwise a plain
     * CubeIterator. The relation-aware one walks row tuples, column tuples and the cross join of
     * every other cube dimension, with fixed dimensions removed.
     */
    private ICubeIterator getCubeIterator(ExamineBo examineBo, List<Dimension> dimensionList,
                                          Map<String, Set<String>> cubeMembers, CheckRange checkRange, List<FixMember> fixMembers) {

        ICubeIterator cubeIterator;
        if (checkUseRelation(examineBo, checkRange)) {
            //根据勾稽公式、行关系维度、列关系维度、固定值维度
            //缺失维度，后面追加，避免后续取值空指针
            Set<String> filter = new LinkedHashSet<>(dimensionList.size());

            // The filter starts with cube dimensions in business-model order; row and column
            // dimensions are appended after them in a LinkedHashSet, so each dimension appears
            // once.
            for (Dimension dimension : dimensionList) {
                Set<String> memNumbers = cubeMembers.get(dimension.getNumber());
                if (memNumbers == null) {
                    continue;
                }
                filter.add(dimension.getNumber());
            }
            // 行列笛卡尔集
            ReportRelation rowRel = checkRange.getRelationList().get(0);
            if (rowRel != null) {
                filter.addAll(kd.epm.eb.common.utils.CollectionUtils.asList(rowRel.getDimNumbers()));
            }
            ReportRelation colRel = checkRange.getRelationList().get(1);
            if (colRel != null) {
                filter.addAll(kd.epm.eb.common.utils.CollectionUtils.asList(colRel.getDimNumbers()));
            }

            // Fixed dimensions are not iterated, so they leave the filter before the iterator is
            // built.
            if (fixMembers != null) {
                fixMembers.forEach(fix -> filter.remove(fix.getDimNumber()));
            }
            //笛卡尔积迭代
            CubeIteratorByFloat _cubeIterator = new CubeIteratorByFloat(new ArrayList<>(filter));

            // 行关系
            if (rowRel != null && rowRel.getDimNumbers() != null && rowRel.getDimNumbers().length > 0) {

                // Row tuples are first narrowed to fixed members and cube members, and the fixed
                // row dimensions are dropped from both the dimension list and the tuples.
                ArrayList<String> rowDims = Lists.newArrayList(rowRel.getDimNumbers());
                List<String[]> rowRelations = filterAndRemove(rowDims, rowRel.getMemberRelationList(), fixMembers, cubeMembers);
                _cubeIterator.setRowRelation(rowDims, rowRelations);

                // Row dimensions are now covered by the row tuples, so they leave the filter; what
                // remains is cross-joined below.
                for (String dimNumber : rowDims) {
                    if (dimNumber != null) {
                        filter.remove(dimNumber);
                    }
                }
            }

            // 列关系
            if (colRel != null && colRel.getDimNumbers() != null && colRel.getDimNumbers().length > 0) {

                ArrayList<String> colDims = Lists.newArrayList(colRel.getDimNumbers());
                List<String[]> colRelations = filterAndRemove(colDims, colRel.getMemberRelationList(), fixMembers, cubeMembers);
                _cubeIterator.setColRelation(colDims, colRelations);

                for (String dimNumber : colDims) {
                    if (dimNumber != null) {
                        filter.remove(dimNumber);
                    }
                }
            }

            // Every dimension left in the filter contributes its full cube member set to the cross
            // join.
            if (!filter.isEmpty()) {
                //其他维度笛卡尔集
                for (String dimNumber : filter) {
                    Set<String> memNumbers = cubeMembers.get(dimNumber);
                    if (memNumbers.isEmpty()) {
                        log.info(dimNumber + ":memNumbers is null.");
                    }
                    _cubeIterator.addRangMembers(dimNumber, new ArrayList<>(memNumbers));
                }
            }

            //所有不与勾稽交集关系的维度剔除
            List<Map<String, String>> scopes = examineBo.getExamineItemList().stream()
                    .map(ExamineItem::getMembers)
                    .collect(Collectors.toList());

            //存在非相交的维度数据，不参与笛卡尔集的交集
            Set<String> noRelDims = kd.epm.eb.common.utils.CollectionUtils.nonIntersectingKeys(scopes);
            // The dimensions that CollectionUtils.nonIntersectingKeys returns for the items'
            // member maps are dropped from the row and column tuples and iterated instead as plain
            // member ranges.
            if (!noRelDims.isEmpty()) {
                filterRelationByNoIntersecting(_cubeIterator, noRelDims);
                addScopeMember(_cubeIterator, noRelDims, cubeMembers);
            }
            cubeIterator = _cubeIterator;
        } else {
            // The plain iterator is used for AND expressions and for ranges without usable row or
            // column relations.
            cubeIterator = new CubeIterator();
        }

        return cubeIterator;
    }

    /**
     * 不相交的维度，不参与笛卡尔集求解
     */
    private void filterRelationByNoIntersecting(CubeIteratorByFloat cubeIterator, Set<String> noRelDims) {
        //行维度过滤勾稽
        filterRelationByNoIntersecting(cubeIterator, noRelDims, cubeIterator.getRowDims(), cubeIterator.getRows(), true);
        //列维度过滤勾稽
        filterRelationByNoIntersecting(cubeIterator, noRelDims, cubeIterator.getColDims(), cubeIterator.getCols(), false);
    }

    /**
     * Collects the positions of the given dimensions in the row or column dimension list and
     * removes those positions from a copy of the list and from every tuple. The result then
     * replaces the iterator's row or column relation.
     */
    private void filterRelationByNoIntersecting(CubeIteratorByFloat cubeIterator, Set<String> noRelDims, List<String> dims, List<String[]> data, boolean isRow) {
        List<Integer> removes = new ArrayList<>(noRelDims.size());
        for (String dimNumber : noRelDims) {
            int index = dims.indexOf(dimNumber);
            if (index >= 0) {
                removes.add(index);
            }
        }
        if (!removes.isEmpty()) {

            ArrayList<String> _filterDims = new ArrayList<>(dims);
            List<String[]> _filterData = removeDims(_filterDims, data, removes);

            if (isRow) {
                cubeIterator.resetRowRelation(_filterDims, _filterData);
            } else {
                cubeIterator.resetColRelation(_filterDims, _filterData);
            }
        }
    }

    /**
     * Registers each dimension as a range of its cube members; a dimension with no members is
     * registered with an empty list, not skipped.
     */
    private void addScopeMember(CubeIteratorByFloat cubeIterator, Set<String> dimNumbers, Map<String, Set<String>> cubeMembers) {
        for (String dimNumber : dimNumbers) {
            Set<String> memNumbers = cubeMembers.get(dimNumber);

            if (memNumbers == null || memNumbers.isEmpty()) {
                //逻辑保护，没有成员时加入空范围；
                log.info(dimNumber + ":memNumbers is null.");
                cubeIterator.addRangMembers(dimNumber, new ArrayList<>());
                continue;
            }
            cubeIterator.addRangMembers(dimNumber, new ArrayList<>(memNumbers));
        }
    }

    /**
     * Relations are used only when the expression allows it, the range has exactly two relations,
     * and at least one of row or column has dimensions.
     */
    private boolean checkUseRelation(@NotNull ExamineBo examineBo, @NotNull CheckRange checkRange) {
        boolean re = checkUseRelation(examineBo);
        if (!re) return re;
        re = checkRange.getRelationList() != null && checkRange.getRelationList().size() == 2;
        if (re) {
            ReportRelation rowRel = checkRange.getRelationList().get(0);
            ReportRelation colRel = checkRange.getRelationList().get(1);
            if ((rowRel.getDimNumbers() == null || rowRel.getDimNumbers().length == 0) && (colRel.getDimNumbers() == null || colRel.getDimNumbers().length == 0)) {
                re = false;
            }
        }
        return re;
    }

    private boolean checkUseRelation(@NotNull ExamineBo examineBo) {

        if (examineBo.getExpr() instanceof FunctionExpr) {
            if (StringUtils.equalsIgnoreCase(((FunctionExpr) examineBo.getExpr()).getFunctionName(), "AND"))
                return false;
        } else {
            String exprStr = examineBo.getExpr().toString();
            if (exprStr.contains("@And")) return false;
        }

        return true;
    }

    /**
     * For each relation dimension, a fixed dimension keeps only tuples holding the fixed member
     * and is marked for removal; any other dimension keeps only tuples whose member is in its cube
     * member set. For example, dims [Entity, Account] with Entity fixed to E1 keep the E1 tuples
     * and return them as one-element Account tuples.
     */
    private List<String[]> filterAndRemove(ArrayList<String> dims, List<String[]> relations, List<FixMember> fixMembers, Map<String, Set<String>> filterMembers) {

        if (dims != null && relations != null && fixMembers != null) {
            List<Integer> removes = Lists.newArrayListWithExpectedSize(dims.size());
            Map<String, FixMember> fixDims = fixMembers.stream().collect(Collectors.toMap(FixMember::getDimNumber, fix -> fix));
            for (int i = 0, in = dims.size(); i < in; i++) {
                String dimNumber = dims.get(i);
                FixMember fixMember = fixDims.get(dimNumber);
                if (fixMember != null) {
                    // 固定值维度按固定成员过滤后移除；
                    relations = kd.epm.eb.common.utils.CollectionUtils.filterElementAt(relations, i, kd.epm.eb.common.utils.CollectionUtils.asSet(fixMember.getMemberNumber()));
                    removes.add(i);
                } else {
                    if (filterMembers.containsKey(dimNumber)) {
                        Set<String> _filterSet = filterMembers.get(dimNumber);
                        relations = kd.epm.eb.common.utils.CollectionUtils.filterElementAt(relations, i, _filterSet);
                    }
                }
            }
            return removeDims(dims, relations, removes);
        }
        return relations;
    }

    /**
     * Positions are removed from the highest down, so earlier removals never shift later ones. For
     * example, removes [0, 2] are applied as 2 then 0.
     */
    private List<String[]> removeDims(ArrayList<String> dims, List<String[]> relations, List<Integer> removes) {
        if (dims != null && !kd.epm.eb.common.utils.CollectionUtils.isEmpty(removes)) {
            removes.sort(Comparator.<Integer>reverseOrder());
            for (int index : removes) {
                dims.remove(index);
                relations = kd.epm.eb.common.utils.CollectionUtils.removeElementAt(relations, index);
            }
            dims.trimToSize();
            return relations;
        }

        return relations;
    }

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared statically across every
     * action, so each use locks it.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Compared with String.matches, so the whole value must match; matching strings are converted
     * by ConvertUtils.from and written in the yyyy/MM/dd pattern.
     */
    private static final String OA_MATCHES = "/OADate\\(\\d+\\)/";

    /**
     * Runs one OLAP query per data query and stores every returned cell in the reader under
     * coordinates in cube dimension order. Cells from all queries share one reader, so the
     * expression can read values from several datasets.
     */
    private DataReader createDataReader(Cube cube, List<ExamineDataQuery> examineDataQueryList,
                                        OlapReadOption olapReadOption) {

        List<kd.epm.eb.business.expr.Dimension> dimensionList = cube.getDimensionList();
        Coordy coordy = new Coordy(dimensionList);
        DataReader dataReader = new DataReader(coordy);

        Map<String, kd.epm.eb.common.cache.impl.Member> metricMemberMap = new HashMap<>(16);
        for (ExamineDataQuery examineDataQuery : examineDataQueryList) {
            Map<String, Set<String>> queryScopes = examineDataQuery.getQueryScopes();
            QueryRequest request = new QueryRequest(modelId, examineDataQuery.getDatasetId(), queryScopes);

            // 读取数据集
            List<BGCell> bgCells = OlapCommService.getInstance().queryList(request, olapReadOption);
            // An empty result adds nothing; the reader may stay empty, which the private
            // doExamineCheck checks.
            if (bgCells.isEmpty()) {
                continue;
            }

            for (BGCell bgCell : bgCells) {
                // Coordinates follow the cube's dimension list, not the cell's own map order.
                Member[] members = new Member[dimensionList.size()];
                for (int i = 0; i < dimensionList.size(); i++) {
                    kd.epm.eb.business.expr.Dimension dimension = dimensionList.get(i);
                    // bgCell中维度成员为空，则取无效成员
                    String memNumber = bgCell.getMemberMap().get(dimension.getNumber());
                    // An empty member on the cell maps to the dimension's none member so the cell
                    // still has a full coordinate.
                    if (StringUtils.isEmpty(memNumber)) {
                        memNumber = dimension.getNoneNumber();
                    }
                    members[i] = dimension.getMember(memNumber);
                }
                Object value = bgCell.getValue();

                // 指标成员按编码缓存
                String metricNumber = bgCell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                // HashMap.computeIfAbsent records nothing when the lookup returns null, so an
                // unknown metric is looked up again on every cell.
                kd.epm.eb.common.cache.impl.Member metricMember = metricMemberMap.computeIfAbsent(metricNumber, k -> modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber));

                // 文本指标的空值按空字符串处理
                if (metricMember != null && MetricDataTypeEnum.TEXT.getIndex().equals(metricMember.getDatatype())) {
                    value = Objects.isNull(value) ? "" : value.toString();
                }

                // 处理日期类型，查询出来后需要转格式
                if (value instanceof String && ((String) value).matches(OA_MATCHES)) {
                    // The shared formatter is locked here, per the note above it.
                    synchronized (simpleDateFormat) {
                        value = simpleDateFormat.format(ConvertUtils.from((String) value));
                    }
                }
                dataReader.addData(members, value);
            }
        }
        return dataReader;
    }

    /**
     * Result row of the item being built. genExamineResultItem assigns it and the BinaryExpr
     * fillExpr writes left, right, symbol and difference into it, so fillExpr must run only after
     * that assignment.
     */
    ExamineCheckResultRow mainRow;

    /**
     * Evaluates the rule over every iterated combination of one page. A combination is skipped
     * when it passes, has an invalid dimension relation, is unrelated in cartesian mode, has
     * all-null values, falls outside the float scope or repeats a member combination. Each
     * remaining failure becomes one item, and the final enum is Pass with no items, otherwise it
     * depends on the rule's behavior.
     */
    private ExamineCheckResultForExamine doExamineCheck(ExamineBo examineBo, DataReader dataReader, Cube cube, boolean useDimRelation, ExamineCheckConfig config) {

        IExpress beginExpr = examineBo.getExpr();

        PanelEnvironment environment = new PanelEnvironment();
        environment.setRuleKey(examineBo.getExamineDto().getNumber());

        IExpress execExpr = beginExpr;
        // 根据公式、各维度成员、数据，得出结果
        Evaluator evaluator = new Evaluator();
        evaluator.setNumber(examineBo.getExamineDto().getNumber());
        evaluator.setExamineItemMap(examineBo.getExamineItemMap());
        evaluator.setDataReader(dataReader);
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        evaluator.setCube(cube);
        evaluator.setMainDim(examineBo.getExamineDto().getMainDimension());
        evaluator.setTemplateIdToNumMap(templateIdToNumMap);
        evaluator.setModelCache(modelCache);
        // The expression is bound to this page's evaluator, cube and data before it is analyzed or
        // rewritten.
        execExpr.init(evaluator);

        //分析表达式中是否包含NOTNULL函数或常量
        boolean hasNumber = analyzeExpr(beginExpr);

        //解析审核容差相关信息，根据不同审核类型替换表达式
        ExamineCheckTypeEnum examineCheckTypeEnum = examineBo.getExamineDto().getExamineCheckTypeEnum();
        BigDecimal tolerance = examineBo.getExamineDto().getTolerance();
        // Only absolute or relative check types get tolerance. replaceExpr rewrites the expression
        // tree in place and may return a new root.
        if (!(examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE
                || examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE)) {
            //do nothing
        } else {
            execExpr = replaceExpr(tolerance, beginExpr, examineCheckTypeEnum, evaluator);
        }

        ICubeIterator cubeIterator = cube.getIterator();
        ExamineCheckResultForExamine examineCheckResultForExamine = new ExamineCheckResultForExamine();
        examineCheckResultForExamine.setExamineNumber(examineBo.getExamineDto().getNumber());
        examineCheckResultForExamine.setExamineId(examineBo.getExamineDto().getId());
        examineCheckResultForExamine.setExamineDto(examineBo.getExamineDto());

        //公共维度（卷方）
        List<FixMember> fixMemberList = cube.getFixMemberList();
        // Fixed members are the common coordinates reported for every item of this page.
        Map<String, String> sameMembers = fixMemberList.stream()
                .collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
        examineCheckResultForExamine.setSameMembers(sameMembers);
        //迭代维度(差异维度)
        examineCheckResultForExamine.setDiffDimensions(cubeIterator.getDimNumbers());
        examineCheckResultForExamine.setMemberKeyUsedDimMap(examineBo.getMemberKeyUsedDimMap());
        // All model dimension numbers, handed to getRowDimMemberInfo for building each item's row
        // description.
        List<String> dimList = modelCache.getDimensionList().stream().map(Dimension::getNumber).collect(Collectors.toList());
        // Maps each iterated dimension to its position in the members returned by the iterator.
        Map<String, Integer> dimIndexMap = cubeIterator.getDimNumbers().stream().collect(Collectors.toMap(str -> str, str -> cubeIterator.getDimNumbers().indexOf(str)));
        evaluator.setDimIndexMap(dimIndexMap);
        // Per-item scopes used by ExamineCheckUtils.checkScope on float iteration.
        Map<String, Map<String, Set<String>>> itemScope = ExamineCheckUtils.getExamineItemScope(examineBo);

        // With no data and no constant or NOTNULL in the expression, no combination is evaluated
        // and the page passes.
        if (!dataReader.isEmpty() || hasNumber) {
            Set<String> examineResultChecks = Sets.newHashSetWithExpectedSize(1024);
            //检查项显示的行以及异常的值
            boolean hasFloat = cube.getIterator() instanceof CubeIteratorByFloat;
            // Each next() yields one member per iterated dimension, in the iterator's dimension
            // order.
            while (cubeIterator.hasNext()) {
                Member[] currentMembers = cubeIterator.next();
                evaluator.setCurrentMembers(currentMembers);

                // The relation check sees the full coordinate: the iterated members plus the fixed
                // members.
                Map<String, String> memMap = Arrays.stream(currentMembers)
                        .collect(Collectors.toMap(x -> x.getDimension().getNumber(), Member::getNumber));
                memMap.putAll(sameMembers);
                // checkOutTime samples the clock only on every 100th call; past the limit the
                // check aborts with a business exception naming the minute limit.
                if (config.checkOutTime()) {
                    throw new KDBizException(ResManager.loadResFormat("勾稽关系检查超时（默认%1分钟），请缩小勾稽关系检查范围，或者调整勾稽关系表达式。", "ExamineCheckAction_0", "epm-eb-business", config.getOutMulti()));
                }
                if (useDimRelation) {
                    boolean validRelation = DimensionRelationUtils.isValidRelation(modelCache, bizModelId, currPeriodId, memMap, dimRelMap, dimRelList);
                    if (!validRelation) {
                        continue;
                    }
                }

                // The evaluator's per-combination caches and flags are cleared so values from the
                // previous combination cannot carry over.
                evaluator.getEvalMembers().clear();
                evaluator.getEvalValues().clear();
                evaluator.getFilterKeys().clear();
                evaluator.getMedianCache().clear();
                evaluator.setAllNull(true);
                evaluator.setRelate(false);

                // The expression yields a Boolean; true means the combination passes and produces
                // no item.
                boolean result = (Boolean) execExpr.calc(evaluator);

                if (result) {
                    continue;
                }

                // In cartesian mode, a failure counts only when the evaluation touched a related
                // item.
                if (isCartesian && !evaluator.isRelate()) {
                    continue;
                }

                //审核成员全部空值，则不进行校验
                if (evaluator.isAllNull()) {
                    continue;
                }
                //浮动行迭代时校验取值成员是否在勾稽范围内
                if (hasFloat && !ExamineCheckUtils.checkScope(evaluator.getEvalMembers(), evaluator.getEvalValues(), evaluator.getFilterKeys(),
                        examineBo.getScopes(), itemScope, cube.getFixMemberMap(),
                        cube.getRelationMap(), evaluator.getDimIndexMap(), cube.getCheckRange(), config.isFloatReport())) {
                    // Float pages merge several rows, so each member the evaluation read has to be
                    // checked against the rule scope and the row and column relations.
                    continue;
                }

                // Items are deduplicated by the combination of members the evaluation actually
                // read, not by the iterated coordinate.
                String memberKey = ExamineCheckUtils.getMemberKeys(evaluator.getEvalMembers());
                if (!examineResultChecks.add(memberKey)) {
                    //按成员组合去重
                    continue;
                }
                // Building the item sets mainRow and fills its detail rows from the same evaluator
                // state.
                ExamineCheckResultItem examineCheckResultItem = genExamineResultItem(examineBo, execExpr, evaluator, result);
                //获取差异行维度中非相同维度信息
                Map<String, String> rowDimMemberInfo = ExamineCheckReportServiceImpl.getInstance().getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(), examineCheckResultForExamine.getDiffDimensions(), examineCheckResultItem.getItrMemberList(), examineCheckResultForExamine.getMemberKeyUsedDimMap().get(examineCheckResultItem.getMainRow().getMemberKey()), dimList);
                // The detail rows with a member key become the member values shown in the panel.
                ReportShowExamineRow reportShowExamineRow = new ReportShowExamineRow();
                getShowExamineMember(examineCheckResultItem.getChildRows(), reportShowExamineRow, datasetId, rowDimMemberInfo);
                //填充审核面板数据
                PanelEnvironment panelEnvironment = new PanelEnvironment();
                panelEnvironment.setRuleKey(examineBo.getExamineDto().getNumber());
                panelEnvironment.setExamineMemberBoMap(reportShowExamineRow.getExamineMemberBoMap());
                // The panel is rendered from the original expression, not the tolerance-wrapped
                // one, and stored as JSON on the item.
                List<ExprPanel> exprPanels = examineBo.getExpr().toPanel(panelEnvironment);
                String jsonString = JSON.toJSONString(exprPanels);

                examineCheckResultItem.setShowPanel(jsonString);
                examineCheckResultForExamine.addExamineCheckResultItem(examineCheckResultItem);

                // Adding stops after the 1,000th non-hint or 100th hint failure for this rule,
                // counted across all its pages.
                if (config.increment(examineBo.getExamineDto())) {
                    break;
                }
            }
        }

        boolean pass = examineCheckResultForExamine.getExamineCheckResultItemList().isEmpty();

        // 校验通过
        if (pass) {
            // No failing item means Pass; otherwise HINT maps to NoPassIgnore, POSTIL to
            // NoPassCanAnnotation and any other behavior to NoPass.
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Pass);
        } else {
            // 校验未通过
            if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.HINT) {
                // 提示阻断
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassIgnore);
            } else if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.POSTIL) {
                // 注释
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassCanAnnotation);
            } else {
                // 错误阻断
                examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPass);
            }
        }
        return examineCheckResultForExamine;
    }

    /**
     * True when the expression contains a NOTNULL call or a date, string or number constant
     * anywhere reachable through AND/OR, conditions, binary operations or the first argument of an
     * absolute comparison. Member references alone give false.
     */
    private boolean analyzeExpr(IExpress beginExpr) {
        if (beginExpr instanceof FunctionExpr) {
            String functionName = ((FunctionExpr) beginExpr).getFunctionName();
            if (functionName.equals("NOTNULL")) {
                return true;
            } else if (functionName.equalsIgnoreCase("AND") || functionName.equalsIgnoreCase("OR")) {
                List<IExpress> params = ((FunctionExpr) beginExpr).getParams();
                for (IExpress param : params) {
                    if (analyzeExpr(param)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            if ((beginExpr instanceof MemberExpr) || (beginExpr instanceof MemberGroupExpr)) {
                return false;
            } else if (beginExpr instanceof ConditionExpr) {
                // Only the first left and first right branch of a condition are inspected.
                return analyzeExpr(((ConditionExpr) beginExpr).getLefts().get(0))
                        || analyzeExpr(((ConditionExpr) beginExpr).getRights().get(0));
            } else if (beginExpr instanceof BinaryExpr) {
                return analyzeExpr(((BinaryExpr) beginExpr).getLeft())
                        || analyzeExpr(((BinaryExpr) beginExpr).getRight());
            } else if ((beginExpr instanceof DateExpr) || (beginExpr instanceof StringExpr) || (beginExpr instanceof NumberExpr)) {
                return true;
            } else if (beginExpr instanceof AbsoluteCompareExpr) {
                return analyzeExpr(((AbsoluteCompareExpr) beginExpr).getArgs()[0]);
            }
        }
        return false;
    }

    /**
     * Wraps each Boolean binary comparison with numeric operands into an absolute or relative
     * comparison that also takes the tolerance. For example, A = B with tolerance 0.5 and the
     * absolute type becomes AbsoluteCompareExpr(A = B, 0.5). It recurses through condition
     * branches and AND/OR parameters and re-initializes each changed parent.
     */
    private IExpress replaceExpr(BigDecimal tolerance, IExpress beginExpr, ExamineCheckTypeEnum examineCheckTypeEnum,
                                 Evaluator evaluator) {
        if (beginExpr instanceof ConditionExpr) {
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getLefts())) {
                ((ConditionExpr) beginExpr).getLefts().set(0,
                        replaceExpr(tolerance, ((ConditionExpr) beginExpr).getLefts().get(0), examineCheckTypeEnum, evaluator));
            }
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getRights())) {
                ((ConditionExpr) beginExpr).getRights().set(0,
                        replaceExpr(tolerance, ((ConditionExpr) beginExpr).getRights().get(0), examineCheckTypeEnum, evaluator));
            }
            ((ConditionExpr) beginExpr).init(evaluator);
        } else if (beginExpr instanceof FunctionExpr) {
            String funName = ((FunctionExpr) beginExpr).getFunctionName();
            if (funName.equals("AND") || funName.equals("OR")) {
                for (int i = 0; i < ((FunctionExpr) beginExpr).getParams().size(); i++) {
                    ((FunctionExpr) beginExpr).getParams().set(i,
                            replaceExpr(tolerance, ((FunctionExpr) beginExpr).getParams().get(i), examineCheckTypeEnum, evaluator));
                }
                ((FunctionExpr) beginExpr).init(evaluator);
            }
        } else if (beginExpr instanceof BinaryExpr) {
            // Type.All counts as numeric, so operands whose type is not fixed still get tolerance.
            if (beginExpr.getReturnType() == Type.Boolean
                    // 数值类型表达式的运算结果才有容差
                    && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getLeft().getReturnType())
                    && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getRight().getReturnType())) {
                IExpress[] params = new IExpress[]{beginExpr, new NumberExpr(tolerance)};
                if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE) {
                    AbsoluteCompareExpr absoluteCompareExpr = new AbsoluteCompareExpr(params);
                    absoluteCompareExpr.init(evaluator);
                    return absoluteCompareExpr;
                } else if (examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
                    RelativeCompareExpr relativeCompareExpr = new RelativeCompareExpr(params);
                    relativeCompareExpr.init(evaluator);
                    return relativeCompareExpr;
                }
            }
        }
        return beginExpr;
    }

    private boolean checkReturnTypeIsNumber(Type type) {
        return type == Type.Number || type == Type.All;
    }

    /**
     * Creates the item with a NoPass or Pass main row and the iterated member numbers, then walks
     * the expression to fill the old and new detail rows. The iterated member list follows the
     * iterator's dimension order, which matches the result's diffDimensions.
     */
    private ExamineCheckResultItem genExamineResultItem(ExamineBo examineBo, IExpress beginExpr, Evaluator evaluator, boolean result) {

        ExamineCheckResultItem examineCheckResultItem = new ExamineCheckResultItem();

        // The shared field is replaced here so the BinaryExpr fillExpr writes this item's values.
        mainRow = new ExamineCheckResultRow();
        mainRow.setName(examineBo.getExamineDto().getName() + "(" + examineBo.getExamineDto().getNumber() + ")");
        mainRow.setCheckResult(result ? ExamineRowCheckResultEnum.Pass : ExamineRowCheckResultEnum.NoPass);
        examineCheckResultItem.setMainRow(mainRow);

        Member[] currentMembers = evaluator.getCurrentMembers();
        List<String> itrMemberList = Arrays.stream(currentMembers)
                .map(Member::getNumber)
                .collect(Collectors.toList());
        examineCheckResultItem.setItrMemberList(itrMemberList);

        List<ExamineCheckResultRowNew> examineCheckResultRowNews = new ArrayList<>(16);
        List<ExamineCheckResultRow> examineCheckResultRows = fillExpr(examineBo, beginExpr, evaluator, true, examineCheckResultRowNews, 0);
        if (beginExpr.getReturnType() == Type.Boolean) {
        }
        examineCheckResultItem.setChildRow(examineCheckResultRows);
        examineCheckResultItem.setNewChildRows(examineCheckResultRowNews);

        return examineCheckResultItem;
    }

    /**
     * Walks the detail-row tree depth first. Every row with a member key becomes a shown member
     * carrying its value; its dimension map is the row description overlaid by the row's own
     * members, or empty when the row has no member map.
     */
    private void getShowExamineMember(List<ExamineCheckResultRow> examineCheckResultRows, ReportShowExamineRow reportShowExamineRow, Long datasetId, Map<String, String> rowDimMemberInfo) {
        examineCheckResultRows.stream().forEach(x -> {
            if (!StringUtils.isEmpty(x.getMemberKey())) {
                ReportShowExamineMemberBo reportShowExamineMemberBo = new ReportShowExamineMemberBo(x.getName(), x.getName(), x.getMemberKey(), datasetId);
                reportShowExamineMemberBo.setValue(x.getLeftValue());

                Map<String, String> dimMemberInfo = new HashMap<>(16);
                if (x.getDiffMembers() != null) {
                    dimMemberInfo.putAll(rowDimMemberInfo);
                    dimMemberInfo.putAll(x.getDiffMembers());
                }
                reportShowExamineMemberBo.setDimToMemMap(dimMemberInfo);
                reportShowExamineRow.addReportShowExamineMemberBo(reportShowExamineMemberBo);
            }
            if (x.getChildRows() != null) {
                getShowExamineMember(x.getChildRows(), reportShowExamineRow, datasetId, rowDimMemberInfo);
            }
        });
    }

    /**
     * Dispatches by expression type; member groups give one leaf row, comparisons recurse into
     * their first argument, and any other type gives no rows.
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, IExpress iExpress, Evaluator evaluator, boolean collectToMainRow, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {

        if (iExpress instanceof ConditionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (ConditionExpr) iExpress, evaluator, collectToMainRow, examineCheckResultRowNews, examineType));
        }
        if (iExpress instanceof BinaryExpr) {
            return fillExpr(examineBo, (BinaryExpr) iExpress, evaluator, collectToMainRow, examineCheckResultRowNews, examineType);
        }
        if (iExpress instanceof FunctionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (FunctionExpr) iExpress, evaluator, collectToMainRow, examineCheckResultRowNews, examineType));
        }
        if (iExpress instanceof MemberGroupExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (MemberGroupExpr) iExpress, evaluator, examineCheckResultRowNews, examineType));
        }
        if (iExpress instanceof AbsoluteCompareExpr
                || iExpress instanceof RelativeCompareExpr) {
            IExpress[] args;
            if (iExpress instanceof AbsoluteCompareExpr) {
                args = ((AbsoluteCompareExpr) iExpress).getArgs();
            } else {
                args = ((RelativeCompareExpr) iExpress).getArgs();
            }
            return fillExpr(examineBo, args[0], evaluator, collectToMainRow, examineCheckResultRowNews, examineType);
        }
        return Collections.emptyList();
    }

    /**
     * Produces a row for the condition with its value, then rows for the condition itself and both
     * branches. At the top level, only the branch the condition selects (left when it is true)
     * collects into mainRow.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, ConditionExpr conditionExpr, Evaluator evaluator, boolean collectToMainRow, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(conditionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(conditionExpr.calc(evaluator)));

        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        //新增
        ArrayList<ExamineCheckResultRowNew> newChildRows = new ArrayList<>(16);

        //计算条件
        childRows.addAll(fillExpr(examineBo, conditionExpr.getCondition(), evaluator, false, newChildRows, examineType));

        currRow.setChildRows(childRows);

        /*
         * 以下逻辑表示，若两边都是成立关系（按或关系处理），则将结果都放到明细行
         * 若两边其中一边是不成立关系（按且关系处理），则成立的一边不输出明细行
         */

        //新增
        ExamineCheckResultRowNew newCurrRow = new ExamineCheckResultRowNew();
        newCurrRow.setName(conditionExpr.getShowString(evaluator));
        newCurrRow.setValue(handValue(conditionExpr.calc(evaluator)));
        newCurrRow.setExaminetype(examineType);

        examineCheckResultRowNews.add(newCurrRow);

        //动态语言特性，这里必然是结果是布尔类型，条件应该都是布尔类型
        Object calc = conditionExpr.getCondition().calc(evaluator);

        // Below the top level, both branches are expanded without writing to mainRow.
        if (!collectToMainRow) {
            IExpress express1 = conditionExpr.getLefts().get(0);
            childRows.addAll(fillExpr(examineBo, express1, evaluator, false, newChildRows, examineType));

            IExpress express2 = conditionExpr.getRights().get(0);
            childRows.addAll(fillExpr(examineBo, express2, evaluator, false, newChildRows, examineType));

        } else {
            // A condition that does not yield a Boolean keeps the caller's flag, so the left
            // branch collects and the right does not.
            boolean leftCollect = collectToMainRow;
            if (calc instanceof Boolean) {
                leftCollect = (Boolean) calc;
            }
            //左树
            IExpress express1 = conditionExpr.getLefts().get(0);
            childRows.addAll(fillExpr(examineBo, express1, evaluator, leftCollect, newChildRows, examineType));

            IExpress express2 = conditionExpr.getRights().get(0);
            childRows.addAll(fillExpr(examineBo, express2, evaluator, !leftCollect, newChildRows, examineType));
        }

        newCurrRow.setChildRows(newChildRows);
        return currRow;
    }

    /**
     * Produces a row for the function and its value, then appends rows for each parameter, passing
     * on the caller's collect flag.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, FunctionExpr functionExpr, Evaluator evaluator, boolean collectToMainRow, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(functionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(functionExpr.calc(evaluator)));

        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        currRow.setChildRows(childRows);
        //新增
        ExamineCheckResultRowNew newCurrRow = new ExamineCheckResultRowNew();
        newCurrRow.setName(functionExpr.getShowString(evaluator));
        newCurrRow.setValue(handValue(functionExpr.calc(evaluator)));

        //新增
        List<ExamineCheckResultRowNew> newchildRows = new ArrayList<>(16);

        List<IExpress> params = functionExpr.getParams();
        if (params != null) {
            for (IExpress param : params) {
                childRows.addAll(fillExpr(examineBo, param, evaluator, collectToMainRow, newchildRows, examineType));
            }
        }

        newCurrRow.setChildRows(newchildRows);
        examineCheckResultRowNews.add(newCurrRow);

        return currRow;
    }

    /**
     * Expands both operands tagged as left and right divisors. When collect is set, it writes left
     * value, right value, operator and difference into mainRow. A Boolean comparison is wrapped in
     * one parent row; an arithmetic expression returns its operand rows directly.
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, BinaryExpr binaryExpr, Evaluator evaluator, boolean collect, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);

        //新增
        List<ExamineCheckResultRowNew> leftChild = new ArrayList<>(16);
        List<ExamineCheckResultRowNew> rightChild = new ArrayList<>(16);

        childRows.addAll(fillExpr(examineBo, binaryExpr.getLeft(), evaluator, false, leftChild, ExamineInfoTypeEnum.LEFT_DIVISOR.getIndex()));
        childRows.addAll(fillExpr(examineBo, binaryExpr.getRight(), evaluator, false, rightChild, ExamineInfoTypeEnum.RIGHT_DIVISOR.getIndex()));

        //左值、右值、差异
        if (collect) {
            // A null operand counts as zero in the difference. For example, left null and right 5
            // give -5.0, shown as -5. A value that cannot be converted is logged and leaves the
            // difference as the text null.
            Object leftCalc = binaryExpr.getLeft().calc(evaluator);
            Object rightCalc = binaryExpr.getRight().calc(evaluator);
            String difference = null;
            try {
                if (leftCalc != null || rightCalc != null) {
                    if (null == leftCalc) {
                        difference = handValue(Convert.toBigDecimal(rightCalc).multiply(BigDecimal.valueOf(-1.0)));
                    } else {
                        if (null == rightCalc) {
                            difference = handValue(Convert.toBigDecimal(leftCalc));
                        } else {
                            difference = handValue(Convert.toBigDecimal(leftCalc).subtract(Convert.toBigDecimal(rightCalc)));
                        }
                    }
                }
            } catch (ConversionException e) {
                log.error("cast is error!", e);
            }

            // The operands are evaluated again here, so mainRow holds their formatted values for
            // the current combination.
            mainRow.setLeftValue(handValue(binaryExpr.getLeft().calc(evaluator)));
            mainRow.setRightValue(handValue(binaryExpr.getRight().calc(evaluator)));
            mainRow.setSymbol(binaryExpr.getOperType().getOper());
            mainRow.setDifference(handValue(difference));
        }

        //新增
        ExamineCheckResultRowNew leftRow = new ExamineCheckResultRowNew();
        leftRow.setName(binaryExpr.getLeft().getShowString(evaluator));
        leftRow.setValue(handValue(binaryExpr.getLeft().calc(evaluator)));
        leftRow.setExaminetype(ExamineInfoTypeEnum.LEFT_VALUE.getIndex());

        leftRow.setChildRows(leftChild);
        examineCheckResultRowNews.add(leftRow);

        ExamineCheckResultRowNew rightRow = new ExamineCheckResultRowNew();
        rightRow.setName(binaryExpr.getRight().getShowString(evaluator));
        rightRow.setValue(handValue(binaryExpr.getRight().calc(evaluator)));
        rightRow.setExaminetype(ExamineInfoTypeEnum.RIGHT_VALUE.getIndex());

        rightRow.setChildRows(rightChild);
        examineCheckResultRowNews.add(rightRow);
        //展示父行
        if (binaryExpr.getReturnType() == Type.Boolean) {

            // Only comparisons get their own parent row with the Boolean result.
            ExamineCheckResultRow currRow = new ExamineCheckResultRow();
            currRow.setName(binaryExpr.getShowString(evaluator));
            currRow.setLeftValue(handValue(binaryExpr.calc(evaluator)));

            currRow.setChildRows(childRows);
            return Lists.newArrayList(currRow);
        }
        return childRows;
    }

    /**
     * Leaf row for one member group: its value, member key, relation flag and the concrete members
     * it resolved to. The member key must be present in the rule's item map.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, MemberGroupExpr memberGroupExpr, Evaluator evaluator, List<ExamineCheckResultRowNew> examineCheckResultRowNews, int examineType) {
        ExamineCheckResultRow childRow = new ExamineCheckResultRow();
        childRow.setName(memberGroupExpr.getShowString(evaluator));
        childRow.setLeftValue(handValue(memberGroupExpr.calc(evaluator)));
        childRow.setMemberKey(memberGroupExpr.getMemberKey());
        childRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());
        Map<String, String> diffMembers = memberGroupExpr.getRealMembers().stream()
                .collect(Collectors.toMap(MemberExpr::getDimNumber, MemberExpr::getNumber));
        childRow.setDiffMembers(diffMembers);

        ExamineCheckResultRowNew newChildRow = new ExamineCheckResultRowNew();
        newChildRow.setName(memberGroupExpr.getShowString(evaluator));
        newChildRow.setValue(handValue(memberGroupExpr.calc(evaluator)));
        newChildRow.setMemberKey(memberGroupExpr.getMemberKey());
        newChildRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());

        newChildRow.setDiffMembers(diffMembers);
        newChildRow.setExaminetype(examineType);

        examineCheckResultRowNews.add(newChildRow);

        return childRow;
    }


    /**
     * Null becomes the text null and a BigDecimal loses trailing zeros in plain notation. For
     * example, 12.500 gives 12.5 and 100.00 gives 100.
     */
    private String handValue(Object calc) {
        if (calc == null) {
            return "null";
        }
        if (calc instanceof BigDecimal) {
            return ((BigDecimal) calc).stripTrailingZeros().toPlainString();
        }
        return calc.toString();
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    /**
     * Changing the model replaces the cache and recomputes the main dataset dimensions.
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
        modelCache = ModelCacheContext.getOrCreate(modelId);
        setMainDatasetDims();
    }


    /**
     * Recomputes the main dataset dimensions when the cache is already present.
     */
    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
        setMainDatasetDims();
    }

    /**
     * Does nothing until both the cache and the dataset id are set.
     */
    private void setMainDatasetDims() {
        if (modelCache != null && datasetId != null) {
            mainDatasetDims = modelCache.getDimensionMap(datasetId).keySet();
        }
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setExamineBoList(List<ExamineBo> examineBoList) {
        this.examineBoList = examineBoList;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    /**
     * @return the executorId
     */
    public Long getExecutorId() {
        return executorId;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }

    public Boolean getCartesian() {
        return isCartesian;
    }

    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public void setDimRelList(List<Long> dimRelList) {
        this.dimRelList = dimRelList;
    }

    public void setPageDims(List<String> pageDims) {
        this.pageDims = pageDims;
    }

    public List<String> getPageDims() {
        return pageDims;
    }


    /**
     * Per-run limits: counters that cap failing items per rule, a report-wide cap on non-hint
     * items, and a timeout measured from construction. It also carries the float-report flag that
     * doExamineCheck resets for each rule.
     */
    public static class ExamineCheckConfig {
        public static final int MAX_ALL_RESULT_SIZE = 10_000;
        public static final int MAX_RESULT_SIZE = 1_000;
        public static final int MAX_HINT_RESULT_SIZE = 100;

        /**
         * Separate counters for non-hint and hint rules; increment picks one by the rule's
         * behavior.
         */
        private final AtomicInteger prohibit = new AtomicInteger(0);
        private final AtomicInteger hint = new AtomicInteger(0);
        /**
         * Fixed at construction, so the timeout covers everything done with this instance.
         */
        private final long beginTime = System.currentTimeMillis();
        //超时时间
        private final long outTime;
        private final long outMulti;
        //记录执行循环数
        private long count = 0;

        private static final int DEFAULT_OUT_TIME = 5;
        private static final int MIN_OUT_TIME = 1;
        private static final int MAX_OUT_TIME = 15;

        /**
         * The timeout in minutes is read with default 5 and bounds 1 and 15; 5 minutes gives
         * 300,000 ms.
         */
        public ExamineCheckConfig() {
            //多少分钟 秒*毫秒
            outMulti = BgParamUtils.loadIntParam("EPM_EXAMINE_CHECK_TIME_OUT_SIZE", DEFAULT_OUT_TIME, MIN_OUT_TIME, MAX_OUT_TIME);
            outTime = outMulti * 60L * 1000L;
        }

        public long getOutMulti() {
            return outMulti;
        }

        /**
         * Returns true when the counter for the rule's behavior has just reached its cap, 1,000
         * for non-hint rules and 100 for HINT rules.
         */
        public boolean increment(ExamineDto dto) {
            if (dto.getExamineBehaviorEnum() != ExamineBehaviorEnum.HINT) {
                return prohibitCheck();
            } else {
                return hintCheck();
            }
        }

        private boolean prohibitCheck() {
            return prohibit.incrementAndGet() >= MAX_RESULT_SIZE;
        }

        private boolean hintCheck() {
            return hint.incrementAndGet() >= MAX_HINT_RESULT_SIZE;
        }

        /**
         * Clears only the two counters; beginTime and the call count keep running.
         */
        private void reset() {
            prohibit.set(0);
            hint.set(0);
        }

        /**
         * True once one rule's merged result holds at least 1,000 items, whatever its behavior.
         */
        public boolean checkExamineResult(ExamineCheckResultForExamine result) {
            return result != null && result.getExamineCheckResultItemList().size() >= MAX_RESULT_SIZE;
        }

        /**
         * Sums items over every non-hint rule already in the report; true at 10,000 or more.
         */
        public boolean checkAllExamineResult(ExamineCheckReport result) {
            int size = 0;
            for (ExamineCheckResultForExamine examine : result.getExamineCheckResultForExamineList()) {
                if (examine.getExamineDto().getExamineBehaviorEnum() != ExamineBehaviorEnum.HINT) {
                    size += examine.getExamineCheckResultItemList().size();
                }
            }
            return size >= MAX_ALL_RESULT_SIZE;
        }

        /**
         * Counts every call but reads the clock only on multiples of 100. For example, with a
         * 5-minute limit, calls 1 to 99 never time out and call 100 times out only once 300,000 ms
         * have passed.
         */
        public boolean checkOutTime() {
            count += 1;
            boolean isOutTime = false;
            //100次检查一下
            if (count % 100 == 0) {
                isOutTime = beginTime + outTime <= System.currentTimeMillis();
            }
            return isOutTime;
        }

        /**
         * Set by doExamineCheck before each rule and set again when a range uses float rows;
         * passed to ExamineCheckUtils.checkScope.
         */
        private boolean floatReport = false;

        /**
         * 是否为浮动行报表
         *
         * @param floatReport
         */
        public void setFloatReport(boolean floatReport) {
            this.floatReport = floatReport;
        }

        public boolean isFloatReport() {
            return floatReport;
        }
    }
}
