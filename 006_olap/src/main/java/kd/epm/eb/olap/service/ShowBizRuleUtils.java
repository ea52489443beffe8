/*
 * Works out which business rule produces a report cell and gathers the values on both sides of
 * that rule for display. getReportShowBizRuleBo finds the cell's dataset from its account member,
 * scans the business model's cached rules and takes the first one whose left members and leaf
 * feature fit the cell. createReportShowBizRuleBo and appendInMemberBo then build one object for
 * the left member and one for each right-side item. Right-side members come from
 * analyzeRealMemberMap, which mixes referenced members, left-cell members, budget-period offsets
 * and reference-function results, and convertToBo turns each member map into a display object that
 * records whether it can be traced back. Values are read by a plain query, by a query that runs
 * template rules, or by a single algorithm calculation over a rewritten formula; whenever an
 * AnalysisContext is supplied, OlapContext is given a dataset-specific context before the call and
 * cleared in a finally block.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.ruleFunction.MemberRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.AbstractFun;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.IfExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.OtherFun;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisit;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitContext;
import kd.epm.eb.olap.impl.execute.impl.visit.FormulaVisitResult;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 计算相关工具类
 */
public class ShowBizRuleUtils {

    /**
     * 根据科目成员定位数据集后获取业务规则展示对象
     * @param dimensionAndMemberNumberMap
     * @param modelIdLong
     * @param analysisContext
     * @return
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long modelIdLong, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The account member is looked up by the number stored under the account dimension, and
        // the dataset it belongs to decides which dimensions and rules apply to the cell.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));

        // Without an account member no dataset can be found, so no rule is shown.
        if (accountMember == null) {
            return null;
        }

        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
        // Only the count is compared, not the dimension numbers: a dataset with 8 dimensions needs
        // exactly 8 map entries, and a partial cell of 7 entries returns null at once.
        if (dimensionList.size() != dimensionAndMemberNumberMap.size()) {
            return null;
        }

        return getReportShowBizRuleBo(dimensionAndMemberNumberMap, accountMember.getDatasetId(), modelIdLong, analysisContext);
    }

    /**
     * Unlike the overload above, this one takes the dataset id as given and doesn't compare the
     * dimension count.
     */
    public static ReportShowBizRuleBo getReportShowBizRuleBo(Map<String, String> dimensionAndMemberNumberMap, Long dataSetIdLong, Long modelIdLong, AnalysisContext analysisContext) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        String budgetPeriodMemberNumberString = dimensionAndMemberNumberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // The blank test adds nothing beyond equals("_"). A map without a budget period entry
        // passes this check, and the cell is still matched against the rules.
        if (StringUtils.isNotBlank(budgetPeriodMemberNumberString) && budgetPeriodMemberNumberString.equals("_")) {
            // 预算期间为"_"成员时不展示业务规则
            return null;
        }

        // Rules are grouped per business model, so the dataset is first mapped to its business
        // model before the local rule cache is read.
        Long busModelIdLong =  modelCacheHelper.getBusModelByDataSet(dataSetIdLong);
        List<RuleDto> ruleDtoList = RuleCacheService.getInstance().listRuleFromLocalCache(busModelIdLong)
                .getRuleDtoList();
        // Computed once for the whole cell. It is true only if every dimension member resolves
        // under the business model to a leaf whose source isn't COSMIC_INVISIBLE, and it is then
        // compared with each rule's leaf feature.
        boolean leafBoolean = leafBoolean(dimensionAndMemberNumberMap, modelCacheHelper, busModelIdLong);

        // List order decides the result: the first matching rule is returned, and any later
        // matching rule is not shown.
        for(RuleDto ruleDto : ruleDtoList) {
            kd.epm.eb.algo.olap.LeafFeature leafFeature = ruleDto.getLeafFeature();
            Map<String, Set<String>> leftDimensionAndMemberNumberMap = ruleDto.getLeftMembers();
            // A rule matches when the cell lies in its left-member scope with a fitting leaf
            // state. A LEAF rule is still skipped when any cell member is one of its dimension's
            // view members.
            if (hasRelationBoolean(dimensionAndMemberNumberMap, leftDimensionAndMemberNumberMap, leafBoolean, leafFeature)
                    && !(ruleDto.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF && containVirtualMemberBoolean(dimensionAndMemberNumberMap, modelCacheHelper))) {
                // No template id is known at this point, so the left-value rule query later runs
                // with a null template id.
                return createReportShowBizRuleBo(modelIdLong, null, dimensionAndMemberNumberMap, ruleDto, analysisContext);
            }
        }

        return null;
    }


    /**
     * 虚拟成员隐藏穿透
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> dimensionAndMemberNumberMap,
                                                      IModelCacheHelper modelCacheHelper) {
        // Each entry's dimension is fetched by number and its view members (getViewMember) are
        // collected by number. The first cell member found among them returns true; an empty map
        // returns false.
        for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
            // The number set is rebuilt for every entry, so the cost grows with the number of view
            // members in each dimension.
            Set<String> virtualMemberNumberStringSet = modelCacheHelper.getDimension(entry.getKey()).getViewMember().stream()
                    .map(BaseCache::getNumber).collect(Collectors.toSet());
            if (virtualMemberNumberStringSet.contains(entry.getValue())) {
                return true;
            }
        }
        return false;
    }



    /**
     * 分析业务规则
     *
     * @param modelId
     * @param templateId
     * @param ruleDto
     * @return
     */
    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:EmptyBlock"})
    public static ReportShowBizRuleBo createReportShowBizRuleBo(Long modelId, Long templateId, Map<String, String> leftMemberMap,
                                                                RuleDto ruleDto, AnalysisContext analysisContext) {
        // The model cache comes from modelId and not from the rule, so the rule and the member map
        // must belong to that model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ReportShowBizRuleBo reportShowBizRuleBo = new ReportShowBizRuleBo();
        reportShowBizRuleBo.setId(ruleDto.getId());
        reportShowBizRuleBo.setName(ruleDto.getName());
        reportShowBizRuleBo.setFormulaString(ruleDto.getFormulaString());
        reportShowBizRuleBo.setNumber(ruleDto.getNumber());
        // The rule stores the main dimension by id. The number is needed because convertToBo
        // compares dimension numbers.
        reportShowBizRuleBo.setMainDimensionNum(modelCache.getDimension(ruleDto.getMainDimensionId()).getNumber());
        reportShowBizRuleBo.setFunction(ruleDto.getFunctions());

        // This is a database read on every call; see getLeftMemberKey.
        String leftMemberKey = getLeftMemberKey(ruleDto);
        // Throws KDBizException when the left map's account member can't be resolved, so
        // leftMemberMap must hold an account entry.
        Long leftDataSetId = getCurrentDataSetId(modelCache, leftMemberMap);
        // These are the views of the left dataset. Right-side items in other datasets look up
        // their own views in analyzeRealMemberMap.
        Map<String,Long> viewMap = modelCache.getViewsByDataSet(leftDataSetId);

        appendInMemberBo(ruleDto, reportShowBizRuleBo, templateId, modelCache, leftMemberKey, leftDataSetId, viewMap, leftMemberMap
                , analysisContext);
        return reportShowBizRuleBo;
    }

    /**
     * 组装reportShowBizRuleBo的左右成员属性
     *
     * @param ruleDto
     * @param reportShowBizRuleBo
     * @param templateId
     * @param modelCache
     * @param leftMemberKey
     * @param leftDataSetId
     * @param viewMap
     * @param leftMemberMap
     */
    private static void appendInMemberBo(RuleDto ruleDto, ReportShowBizRuleBo reportShowBizRuleBo, Long templateId
            , IModelCacheHelper modelCache, String leftMemberKey, Long leftDataSetId, Map<String, Long> viewMap
            , Map<String, String> leftMemberMap, AnalysisContext analysisContext) {
        //封装left对象
        Map<String, Set<String>> leftMemberCollect = leftMemberMap.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getKey, v -> Sets.newHashSet(v.getValue())));
        // Each single left member is wrapped in a one-element set, so {Entity=E1} becomes
        // {Entity=[E1]}. This is the shape that convertToBo and the algorithm request expect.
        reportShowBizRuleBo.setLeftMemberCollect(leftMemberCollect);
        //设置左边数据集
        reportShowBizRuleBo.setLeftDataSetId(leftDataSetId);
        reportShowBizRuleBo.setViewMap(viewMap);
        reportShowBizRuleBo.setAnalysisContext(analysisContext);

        // A null right item marks this as the left side, which gives it SUM aggregation and the
        // BigDecimal data type.
        ReportShowBizRuleMemberBo leftMemberBo = convertToBo(leftDataSetId, reportShowBizRuleBo.getMainDimensionNum(), modelCache, leftMemberKey, leftMemberCollect,
                null);
        Long modelId = modelCache.getModelobj().getId();

        Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();

        // bizCtrlRangeId is passed as the business-model id for the member lookup. If any left
        // member there is not a leaf, the value is read by a query that runs the template's rules;
        // otherwise a plain query on the left dataset is used.
        if(!leafBoolean(modelId, leftMemberBo.getDimNumberToMemberNumber(),bizCtrlRangeId)){
            // Only the first returned cell becomes the left value. An empty result leaves the left
            // value unset.
            List<CellPojo> cellPojo = getCellPojo(modelId, templateId, ruleDto, viewMap, leftMemberBo.getDimToMemMap(), analysisContext);
            if(!cellPojo.isEmpty()) {
                leftMemberBo.addValue(cellPojo.get(0).getValueString());
            }
        } else{
            // The plain path uses the dataset recorded on the left member object, which is the
            // left dataset.
            List<CellPojo> cellPojo = getCellPojo(leftMemberBo.getDimToMemMap(), modelId, leftMemberBo.getDataSetId(), analysisContext);
            if(!cellPojo.isEmpty()) {
                leftMemberBo.addValue(cellPojo.get(0).getValueString());
            }
        }

        reportShowBizRuleBo.setLeftMember(leftMemberBo);
        // 获取右侧成员
        reportShowBizRuleBo.setRightMembers(new ArrayList<>(16));
        //封装right对象
        List<RuleRightItemDto> ruleRightItemDtoList = ruleDto.getRuleRightItemDto();
        // Offsets are keyed by member key, and analyzeRealMemberMap applies them only to the
        // budget period dimension.
        Map<String, Integer> offsetMap = ruleDto.getOffsetMap();
        // Collectors.toMap throws IllegalStateException if two functions share a function key, so
        // keys must be unique within a rule.
        Map<String, RuleFunction> functionMap = ruleDto.getFunctions().stream()
                .collect(Collectors.toMap(RuleFunction::getFunctionKey, v -> v));
        // Items are handled in the rule's order, and right members are appended to the result in
        // that same order.
        for (RuleRightItemDto itemDto : ruleRightItemDtoList) {
            // The filtered reference map takes precedence. The plain reference map is used only
            // when no filtered map exists.
            Map<String, Set<String>> dimToMemberPair = itemDto.getFilterRefMemberMap();
            if (dimToMemberPair == null) {
                dimToMemberPair = itemDto.getRefMemberMap();
            }

            // The item's dataset is the dataset of its first account member, or the left dataset
            // when the item references no account.
            Long currDataSetId = getCurrentDataSetId(modelCache, dimToMemberPair, leftDataSetId);
            //计算引用维
            Map<String, Set<String>> currMemberMap = analyzeRealMemberMap(modelCache, itemDto, offsetMap, functionMap, currDataSetId, leftMemberMap,
                    dimToMemberPair, leftDataSetId, ruleDto.getViewMap());
            ReportShowBizRuleMemberBo rightMemberBo = convertToBo(currDataSetId, reportShowBizRuleBo.getMainDimensionNum(), modelCache, itemDto.getMemberKey(), currMemberMap,
                    itemDto);

            // 带聚集方式的右侧返回值获取
            if (AggType.needAlgoCalc(rightMemberBo.getAggType())) {
                // Items whose aggregation type needs algorithm calculation get their value from a
                // calculation of that item alone. All other items are read by a direct query in
                // the else branch.
                try {
                    // 拼接查询条件
                    AlgoCalcRequest request = new AlgoCalcRequest();
                    request.setModelId(modelId);
                    request.setDatasetId(leftDataSetId);
                    // The formula is cut down to its left side and the expression that encloses
                    // this item, so the calculation yields only this item's part.
                    // getMockFormulaString shows the exact rewrite.
                    String mockFormulaStr = getMockFormulaString(ruleDto.getFormulaString(), itemDto.getMemberKey(), functionMap);
                    // FormulaStrProxyHandler is bound to the rule with the rewritten formula. The
                    // bound object is cast to RuleDto and becomes the only rule in the request.
                    RuleDto mockRuleDto = (RuleDto) new FormulaStrProxyHandler(ruleDto, mockFormulaStr).bind();
                    request.setRules(Lists.newArrayList(mockRuleDto));
                    // The member info is the left cell's scope, because the calculation targets
                    // the left cell.
                    request.setMemberInfo(leftMemberCollect);
                    request.setViewMap(ruleDto.getViewMap());
                    // With an analysis context, the request switches to analysis mode with
                    // algorithm aggregation turned off. OlapContext receives the context of the
                    // canvas dataset that matches the left dataset, and that context may be null.
                    if (analysisContext!= null){
                        Options options = new Options();
                        options.setUseAnalysis(true);
                        options.setUseAlgoAgg(false);
                        request.setOptions(options);
                        AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, leftDataSetId);
                        OlapContext.setAnalysisContext(newAnalysisContext);
                    }
                    List<BGCell> bgCells;
                    // 按规则范围过滤成员
                    AlgoCalcRequest newRequest = new AlgoCalcRequest(
                            request.getModelId(), request.getDatasetId(), request.getViewMap(),
                            request.getMemberInfo(), request.getRules(), request.getOptions());
                    // A separate request is built for the rule-range filter, and only its member
                    // info is inspected after filtering.
                    OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);
                    // If the rule range leaves any dimension with no members, the left cell falls
                    // outside the rule. The value is then read by a plain query instead of a
                    // calculation.
                    boolean hasEmptyMem = false;
                    for (Map.Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet()) {
                        if (entry.getValue().isEmpty()) {
                            hasEmptyMem = true;
                            break;
                        }
                    }
                    if (hasEmptyMem) {
                        QueryRequest queryRequest = new QueryRequest(
                                request.getModelId(), request.getDatasetId(), request.getMemberInfo());
                        // A fresh Options object is set here, so the analysis options chosen above
                        // don't apply to this fallback query.
                        queryRequest.setOptions(new Options());
                        bgCells = OlapManager.getInstance().queryList(queryRequest);
                    } else {
                        // Rules are regenerated for year values and only the first returned rule
                        // is kept, so the returned list must not be empty.
                        List<RuleDto> newRules = CalcBizTemplate.newInstance()
                                .getNewRulesByYearValue(request, request.getRules());
                        request.setRules(Lists.newArrayList(newRules.get(0)));
                        bgCells = OlapManager.getInstance().singleCalc(request);
                    }
                    // As on the left side, only the first returned cell supplies the value.
                    List<CellPojo> cellPojo = trans(bgCells);
                    if(!cellPojo.isEmpty()) {
                        rightMemberBo.addValue(cellPojo.get(0).getValueString());
                    }
                } finally {
                    // Clearing in finally keeps the context from reaching later queries even when
                    // the calculation throws. It also runs when no context was set.
                    OlapContext.clearAnalysisContext();
                }

            } else {
                // A non-aggregated item may return several cells, and each cell's value is
                // appended in query order.
                List<CellPojo> cellPojo = getCellPojo(rightMemberBo.getDimToMemMap(), modelId, rightMemberBo.getDataSetId(), analysisContext);
                if (!cellPojo.isEmpty()) {
                    for (CellPojo pojo : cellPojo) {
                        // Assumes the item's member map has a metric entry. Only the first metric
                        // member decides the formatting, and it is looked up again for every cell.
                        Optional<String> first = rightMemberBo.getDimToMemMap().get(SysDimensionEnum.Metric.getNumber())
                                .stream().findFirst();
                        if (first.isPresent()) {
                            Member member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, first.get());
                            // For a date-typed metric, the raw value is converted with
                            // ConvertUtils.from and formatted with ConvertUtils.toDateString.
                            // Other types show the raw string.
                            if (MetricDataTypeEnum.isDate(member.getDatatype())) {
                                rightMemberBo.addValue(ConvertUtils.toDateString(ConvertUtils.from(pojo.getValueString())));
                            } else {
                                rightMemberBo.addValue(pojo.getValueString());
                            }
                        } else {
                            // Without a metric member the raw string is shown.
                            rightMemberBo.addValue(pojo.getValueString());
                        }
                    }
                }
            }
            reportShowBizRuleBo.getRightMembers().add(rightMemberBo);

        }
    }

    /**
     * Rewrites a formula as its left side, " = ", and the node that directly encloses the first
     * right-side expression matching funKey. For "X = A + B * C" with C matched, the parent list
     * gets B * C and the result is "X = B * C". The original string is returned unchanged when an
     * input is null, when nothing matches, or when the match is the whole right side.
     */
    private static String getMockFormulaString(String formulaString, String funKey, Map<String, RuleFunction> functionMap) {
        if (formulaString == null || funKey == null) {
            return formulaString;
        }
        // Parsing must yield a BinaryExpr at the root (the assignment); otherwise the casts below
        // throw ClassCastException.
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        IExpress right = ((BinaryExpr) expr).getRight();
        IExpress currExpress = dfs(right, funKey, functionMap);
        if (currExpress == null) {
            return formulaString;
        }
        List<IExpress> parent = new ArrayList<>();
        // An OtherFun match keeps itself instead of its parent, so the right side becomes just
        // that function call.
        if (currExpress instanceof OtherFun) {
            parent.add(currExpress);
        } else {
            // getParent adds only the direct parent to the list. When the match is the right side
            // itself, the list stays empty.
            getParent(right, currExpress, parent);
        }
        if (parent.isEmpty()) {
            return formulaString;
        }
        FormulaVisit formulaVisit = new FormulaVisit();
        // Both sides are rendered back to text with fresh visit contexts, so no visit state
        // carries over from one side to the other.
        FormulaVisitResult leftResult = formulaVisit.visit(((BinaryExpr) expr).getLeft(), new FormulaVisitContext());
        FormulaVisitResult rightResult = formulaVisit.visit(parent.get(0), new FormulaVisitContext());
        return leftResult.getFormulaStr() + " = " + rightResult.getFormulaStr();
    }

    /**
     * With an empty function map, an OtherFun node can match only when its base string contains
     * funKey.
     */
    public static String getMockFormulaString(String formulaString, String funKey) {
        return getMockFormulaString(formulaString, funKey, new HashMap<>(16));
    }

    /**
     * Returns true only when express is the very node being sought (identity comparison). So only
     * the node's immediate parent adds itself to the list, and higher ancestors see false and add
     * nothing. Node types other than binary, if and function can't contain the target.
     */
    private static boolean getParent(IExpress express, IExpress needFindExpr, List<IExpress> parent) {
        if (needFindExpr == express) {
            return true;
        } else if (express instanceof BinaryExpr) {
            if (getParent(((BinaryExpr) express).getLeft(), needFindExpr, parent) ||
                    getParent(((BinaryExpr) express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof IfExpr) {
            if (getParent(((IfExpr) express).getCondition(), needFindExpr, parent) ||
                    getParent(((IfExpr) express).getLeft(), needFindExpr, parent) ||
                    getParent(((IfExpr) express).getRight(), needFindExpr, parent)) {
                parent.add(express);
            }
        } else if (express instanceof AbstractFun) {
            if (((AbstractFun) express).getChildren() != null) {
                for (IExpress child : ((AbstractFun) express).getChildren()) {
                    if (getParent(child, needFindExpr, parent)) {
                        parent.add(express);
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search that returns the first node referring to funKey, or null. Binary nodes
     * try left before right; if nodes try the condition, then left, then right; functions check
     * their own key before their children, in child order.
     */
    @SuppressWarnings("unchecked")
    private static IExpress dfs(IExpress express, String funKey, Map<String, RuleFunction> functionMap) {
        if (express instanceof BinaryExpr) {
            // orElseGet evaluates the right branch only when the left branch found nothing, so the
            // search stops at the first hit.
            return Optional.ofNullable(dfs(((BinaryExpr) express).getLeft(), funKey, functionMap))
                    .orElseGet(() -> dfs(((BinaryExpr) express).getRight(), funKey, functionMap));
        } else if (express instanceof IfExpr) {
            return Optional.ofNullable(
                            Optional.ofNullable(dfs(((IfExpr) express).getCondition(), funKey, functionMap))
                                    .orElseGet(() -> dfs(((IfExpr) express).getLeft(), funKey, functionMap)))
                    .orElseGet(() -> dfs(((IfExpr) express).getRight(), funKey, functionMap));
        } else if (express instanceof AbstractFun) {
            // funKey can't be null here, because getMockFormulaString returns early when it is
            // null.
            if (funKey.equals(((AbstractFun) express).getFunKey())) {
                return express;
            }
            if (((AbstractFun) express).getChildren() != null) {
                for (IExpress child : ((AbstractFun) express).getChildren()) {
                    IExpress ex = dfs(child, funKey, functionMap);
                    if (ex != null) {
                        return ex;
                    }
                }
            }
        } else if (express instanceof MdxMemberExpr) {
            // A member reference matches only when its name equals funKey exactly.
            if (funKey.equals(((MdxMemberExpr) express).getName())) {
                return express;
            }
        } else if (express instanceof OtherFun) {
            // An OtherFun matches through its rule function's accountmemberkey value, when that
            // function is present in functionMap.
            String functionKey = ((OtherFun) express).getFunctionKey();
            RuleFunction ruleFunction = functionMap.get(functionKey);
            if (ruleFunction != null) {
                Map<String, Object> allVal = ruleFunction.getAllVals();
                String memberKey = (String) allVal.get("accountmemberkey");
                if (funKey.equals(memberKey)) {
                    return express;
                }
            }
            // Failing that, any occurrence of funKey inside the base string counts as a match.
            // Because this is a substring test, key K1 also matches a base string that contains
            // K12.
            String baseStr = ((OtherFun) express).getBaseStr();
            if (baseStr.contains(funKey)) {
                return express;
            }
        }
        return null;
    }

    /**
     * 分析右侧成员
     *
     * @param modelCache        缓存helper
     * @param itemDto
     * @param offsetMap         偏移Map
     * @param functionMap       函数Map
     * @param currDataSetId     当前数据集id
     * @param leftMemberMap     左侧维度成员map
     * @param dimToMemberPair   维度成员Map
     * @param leftDataSetId     左侧数据集id
     * @param viewMap           维度视图id Map
     * @return
     */
    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:NestedIfDepth"})
    public static Map<String, Set<String>> analyzeRealMemberMap(IModelCacheHelper modelCache, RuleRightItemDto itemDto,
                                                                Map<String, Integer> offsetMap,
                                                                Map<String, RuleFunction> functionMap,
                                                                Long currDataSetId, Map<String, String> leftMemberMap,
                                                                Map<String, Set<String>> dimToMemberPair, Long leftDataSetId,
                                                                Map<String,Long> viewMap) {
        // A null offset means the item has no period offset, and the budget period is then treated
        // like any other dimension.
        String memberKey = itemDto.getMemberKey();
        Integer offsetSize = offsetMap.get(memberKey);

        // The result has at most one entry per dimension of the item's dataset. Left-cell
        // dimensions outside that dataset are dropped.
        List<Dimension> currentDimensionList = modelCache.getDimensionList(currDataSetId);
        Map<String, Set<String>> currMemberMap = new HashMap<>(16);
        // Dimensions in this list are resolved by the item's reference function in the second
        // pass. A null list means no dimension is resolved that way.
        List<String> needAnalyzeDim = LambdaUtils.get(() -> {
            if (itemDto.getSkipDimList() == null) {
                return Collections.<String>emptyList();
            }
            return itemDto.getSkipDimList();
        });

        for (Dimension dimension : currentDimensionList) {
            // 偏移 只处理预算期间
            String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
            // With an offset, the budget period is derived from the left cell's period. It uses
            // either the year-offset lookup with the item's period offset and defined period, or
            // getMemberOffset with offsetSize.
            if (bpDimNumber.equals(dimension.getNumber()) && offsetSize != null) {
                String memberNumber = leftMemberMap.get(dimension.getNumber());
                Member memberOffset;
                if (itemDto.isYearOffsetVar()) {
                    memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, memberNumber,
                            itemDto.getPeriodOffset(), itemDto.getDefinePeriod());
                } else {
                    memberOffset = modelCache.getMemberOffset(bpDimNumber, memberNumber, offsetSize);
                }
                // An offset that finds no member leaves the budget period without an entry, and
                // convertToBo then marks the item as not traceable.
                if (memberOffset != null) {
                    currMemberMap.put(dimension.getNumber(), Sets.newHashSet(memberOffset.getNumber()));
                }
            } else {
                Set<String> memberNumber = dimToMemberPair.get(dimension.getNumber());
                // 本维不需解析且有引用成员时取引用成员, 否则默认左侧
                if (!needAnalyzeDim.contains(dimension.getNumber()) && memberNumber != null) {
                    // For example, with reference map {Entity=[E1]} and an empty list of
                    // dimensions to resolve, Entity becomes [E1]. An unreferenced Version takes
                    // the left cell's member, or the dimension's none member when the left cell
                    // has none.
                    currMemberMap.put(dimension.getNumber(), new HashSet<>(memberNumber));
                } else {//左侧的成员
                    String leftMember = leftMemberMap.get(dimension.getNumber());
                    if (StringUtils.isBlank(leftMember)) {
                        leftMember = dimension.getNoneNumber();
                    }
                    currMemberMap.put(dimension.getNumber(), Sets.newHashSet(leftMember));

                }
            }
        }

        // A deep copy of the first-pass result is handed to the reference functions, so the
        // members they see are not changed by the edits this second pass makes to currMemberMap.
        Map<String, Set<String>> newCurrMemberMap = new HashMap<>(16);
        currMemberMap.forEach((k, v) -> newCurrMemberMap.put(k, new HashSet<>(v)));
        Long modelId = modelCache.getModelobj().getId();
        // Dimension views are queried once per call for the whole model and are indexed by
        // dimension id below.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(modelId);
        for (Dimension dimension : currentDimensionList) {
            // 需解析的维度按引用函数计算成员
            if (needAnalyzeDim.contains(dimension.getNumber())) {
                String refFunctionKey = itemDto.getRefFunctionKey();
                RuleFunction ruleFunction = functionMap.get(refFunctionKey);
                // Such a dimension keeps the left member it received in the first pass.
                if (ruleFunction == null) {
                    // 没有函数则不处理该维度
                } else {
                    Map<String, Long> currViewMap;
                    // Items in the left dataset use the rule's view map. Items in other datasets
                    // use the views of their own dataset.
                    if (currDataSetId.equals(leftDataSetId)) {
                        currViewMap = viewMap;
                    } else {
                        currViewMap = modelCache.getViewsByDataSet(currDataSetId);
                    }
                    // 遍历给定维度成员
                    String dimensionNumber = dimension.getNumber();
                    // 成员函数的子函数维度不做解析, 取公式成员或左侧成员
                    if (checkMemberChildFunctionDimNum(ruleFunction, dimensionNumber) == true) {
                        // Formula members are indexed by dimension number, and toMap throws if two
                        // of them share a dimension. The index is rebuilt for each dimension that
                        // reaches this branch.
                        Map<String, FormulaMemberDto> formulaMemberMap = itemDto.getFormulaMemberList().stream()
                                .collect(Collectors.toMap(FormulaMemberDto::getDimNumber, x -> x));
                        FormulaMemberDto formulaMemberDto = formulaMemberMap.get(dimensionNumber);
                        if (formulaMemberDto != null) {
                            currMemberMap.put(dimensionNumber, Sets.newHashSet(formulaMemberDto.getNumber()));
                        } else {
                            String leftMember = leftMemberMap.get(dimensionNumber);
                            if (StringUtils.isBlank(leftMember)) {
                                leftMember = dimension.getNoneNumber();
                            }
                            currMemberMap.put(dimensionNumber, Sets.newHashSet(leftMember));
                        }
                        continue;
                    }
                    // May be null when the dimension id has no entry in the model's view map; the
                    // value is passed on as is.
                    Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
                    // The function works on the snapshot, so a dimension resolved earlier in this
                    // loop doesn't change what later dimensions see.
                    Set<String> analyzeRealMember = ruleFunction.analyzeRealMember(modelCache, currViewMap, dimensionNumber,
                            newCurrMemberMap, leftMemberMap, currDataSetId, itemDto.isYvRelationHasMem(), viewNumberMap);
                    // Once the entry is removed, convertToBo finds no members for this dimension
                    // and marks the item as not traceable.
                    if(analyzeRealMember.isEmpty()){
                        // 成员函数计算结果为空的话,则去掉这个维度条件
                        currMemberMap.remove(dimensionNumber);
                    }else{
                        currMemberMap.put(dimensionNumber, analyzeRealMember);
                    }
                }
            }
        }
        return currMemberMap;
    }

    /**
     * Returns true only for a MemberRuleFunction whose nested STRINGFUN child targets dimNumber,
     * and only when that dimension differs from the outer function's dimension. For example, with
     * outer dimension Entity and a child on Account, Account gives true while Entity and Version
     * give false. Any other function type gives false.
     */
    private static boolean checkMemberChildFunctionDimNum(RuleFunction ruleFunction, String dimNumber) {
        if ((Object) ruleFunction instanceof MemberRuleFunction) {
            Map<String, Object> allVals = ruleFunction.getAllVals();
            String memFuncDimNum = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            if (dimNumber.equals(memFuncDimNum)) {
                return false;
            }
            if (allVals.containsKey(FunctionItemEnum.STRINGFUN.getKey())) {
                String funStr = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
                // The child function is parsed from its JSON string on every call.
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                Map<String, Object> _allVals = childFun.getAllVals();
                String _childFuncDimNum = (String)_allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                if (memFuncDimNum.equals(_childFuncDimNum)) {
                    return false;
                }
                if(dimNumber.equals(_childFuncDimNum)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a member map into the display object for one side of the rule. It walks the dataset's
     * dimensions in the order that getDimensionNums returns them.
     */
    private static ReportShowBizRuleMemberBo convertToBo(Long dataSetId, String mainDimensionNum,
                                                         IModelCacheHelper modelCache, String memberKey, Map<String, Set<String>> memberMap,
                                                         RuleRightItemDto ruleRightItemDto) {
        ReportShowBizRuleMemberBo reportShowBizRuleMemberBo = new ReportShowBizRuleMemberBo();
        reportShowBizRuleMemberBo.setDataSetId(dataSetId);
        reportShowBizRuleMemberBo.setDimensionNums(modelCache.getDimensionNums(dataSetId));
        Map<String, String> dimNumberToMemberNumberMap = new HashMap<>(16);
        Long busModelByDataSet = modelCache.getBusModelByDataSet(dataSetId);
        for (String dimensionNum : reportShowBizRuleMemberBo.getDimensionNums()) {
            Set<String> currentMemberNumberSet = memberMap.get(dimensionNum);
            if (mainDimensionNum.equals(dimensionNum)) {
                // Requires a non-empty member set for the main dimension. The name of its first
                // member, found under any view of the dataset's business model, names the object.
                String memberName = modelCache.getMemberByAnyView(busModelByDataSet, dimensionNum, currentMemberNumberSet.iterator().next()).getName();
                reportShowBizRuleMemberBo.setName(memberName);
            } else if (SysDimensionEnum.Account.getNumber().equals(dimensionNum) &&
                    (currentMemberNumberSet != null && currentMemberNumberSet.size() > 0)) {
                // Because of the else-if, the account name is set only when account isn't the main
                // dimension.
                String memberName = modelCache.getMember(dimensionNum, null, currentMemberNumberSet.iterator().next()).getName();
                reportShowBizRuleMemberBo.setAccountName(memberName);
            }
            //维度成员一一对应才可穿透
            if (currentMemberNumberSet != null && currentMemberNumberSet.size() == 1) {
                dimNumberToMemberNumberMap.put(dimensionNum, currentMemberNumberSet.iterator().next());
            } else {
                // A dimension with no members or with several members, such as Entity=[E1,E2], is
                // left out of the single-member map and turns trace-back off. One such dimension
                // is enough.
                reportShowBizRuleMemberBo.setCanTraceBack(false);
            }
        }
        //封装成员取值条件
        reportShowBizRuleMemberBo.setDimNumberToMemberNumber(dimNumberToMemberNumberMap);
        // The full map, including multi-member sets, is what later queries use.
        reportShowBizRuleMemberBo.setDimToMemMap(memberMap);
        reportShowBizRuleMemberBo.setMemberKey(memberKey);
        if (ruleRightItemDto != null) {
            // The stored aggregation index is mapped to an AggType, and an XRange reference below
            // overrides it.
            AggType byIndex = AggType.getByIndex(ruleRightItemDto.getAggType());
            String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
            // 引用XRange函数时按XRANGE聚集方式处理
            if (StringUtils.isNotEmpty(refFunctionKey) && refFunctionKey.contains(RuleFunctionEnum.XRange.getName())) {
                // The check is a substring test of the function key against the XRange enum name.
                byIndex = AggType.XRANGE;
            }
            reportShowBizRuleMemberBo.setAggType(byIndex);
            reportShowBizRuleMemberBo.setDataType(ruleRightItemDto.getDataType());
            reportShowBizRuleMemberBo.setRefFunctionKey(refFunctionKey);
        } else {
            reportShowBizRuleMemberBo.setLeft(true);
            reportShowBizRuleMemberBo.setAggType(AggType.SUM);
            reportShowBizRuleMemberBo.setDataType(RealDataType.BigDecimal);
        }
        return reportShowBizRuleMemberBo;
    }

    /**
     * 获取科目成员所在数据集
     * @param modelCache
     * @param dimensionAndMemberNumberMap
     * @return 数据集Id
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, String> dimensionAndMemberNumberMap) {
        // Only the account entry of the map is used. The other dimensions don't affect the
        // dataset.
        Member accountMemb = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber()));
        if (accountMemb == null) {
            // The unresolved account member number is inserted into the localized message.
            throw new KDBizException(ResManager.loadResFormat("获取科目成员%1失败。", "BizRuleOptimizePlugin_2",
                    "epm-eb-formplugin", dimensionAndMemberNumberMap.get(SysDimensionEnum.Account.getNumber())));
        }
        return accountMemb.getDatasetId();
    }

    /**
     * 获取当前数据集id, 无科目成员时取左侧数据集
     * @param modelCache
     * @param cellScope
     * @param leftDataSetId
     * @return 数据集Id
     */
    private static Long getCurrentDataSetId(IModelCacheHelper modelCache, Map<String, Set<String>> cellScope, Long leftDataSetId ) {
        // With several account members, only the first one the set's iterator yields decides the
        // dataset.
        Long currentDataSetId = leftDataSetId;
        Set<String> accountMembers = cellScope.get(SysDimensionEnum.Account.getNumber());
        if(CollectionUtils.isNotEmpty(accountMembers)) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountMembers.iterator().next());
            currentDataSetId = accountMember.getDatasetId();
        }
        return currentDataSetId;
    }

    /**
     * 查询业务规则左侧成员的key
     *
     * @param ruleDto
     * @return
     */
    private static String getLeftMemberKey(RuleDto ruleDto) {
        // Looks up the rule's left-side row in eb_bizrulesetacc. queryOne expects that row to
        // exist, and its memberkey is returned.
        DynamicObject leftObj = QueryServiceHelper.queryOne("eb_bizrulesetacc", "memberkey", new QFilter[]{new QFilter("isleft", "=", true), new QFilter("ruleid", "=", ruleDto.getId())});
        return leftObj.getString("memberkey");
    }

    /**
     * 判断维值对象是否为最底级成员，且成员来源不为COSMIC_INVISIBLE
     * @param allDimensionAndMemberNumberMap
     * @param modelCacheHelper
     * @param busModelIdLong
     * @return
     */
    public static boolean leafBoolean(Map<String, String> allDimensionAndMemberNumberMap, IModelCacheHelper modelCacheHelper,
                                      Long busModelIdLong) {
        // An empty map yields true. The first member that is missing, is not a leaf, or has
        // COSMIC_INVISIBLE source yields false.
        for(Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            Member member = modelCacheHelper.getMemberByAnyView(busModelIdLong, entry.getKey(), entry.getValue());
            if (member != null && member.isLeaf() && !MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断维值对象是否为最底级成员
     * @param modelIdLong
     * @param allDimensionAndMemberNumberMap
     * @param bizCtrlRangeId
     * @return
     */
    public static boolean leafBoolean(Long modelIdLong, Map<String, String> allDimensionAndMemberNumberMap, Long bizCtrlRangeId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        for(Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            // bizCtrlRangeId is passed where the other overload passes a business-model id. Unlike
            // that overload, the member source is not checked here.
            Member member = modelCacheHelper.getMemberByAnyView(bizCtrlRangeId, entry.getKey(), entry.getValue());
            if (member != null && member.isLeaf()) {
                continue;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断维度成员集合是否满足侧边关系
     *
     * @param allDimensionAndMemberNumberMap
     * @param leftDimensionAndMemberNumberMap
     * @param leafBoolean
     * @param leafFeature
     * @return
     */
    public static boolean hasRelationBoolean(Map<String, String> allDimensionAndMemberNumberMap,
                                             Map<String, Set<String>> leftDimensionAndMemberNumberMap,
                                             Boolean leafBoolean, kd.epm.eb.algo.olap.LeafFeature leafFeature) {
        // The leaf checks sit inside the loop, so an empty map yields true whatever the leaf
        // state.
        for(Map.Entry<String, String> entry : allDimensionAndMemberNumberMap.entrySet()) {
            // A LEAF rule rejects non-leaf cells and a NOTLEAF rule rejects leaf cells; any other
            // feature accepts both.
            if (!leafBoolean && leafFeature == kd.epm.eb.algo.olap.LeafFeature.LEAF) {
                return false;
            }
            if (leafBoolean && leafFeature == kd.epm.eb.algo.olap.LeafFeature.NOTLEAF) {
                return false;
            }

            // A dimension that is absent from the rule's left map, or whose set is empty, doesn't
            // restrict the cell. For example, cell Entity=E1 passes left {Entity=[E1,E2]} and
            // fails {Entity=[E3]}.
            Set<String> formulaMemberStringSet = leftDimensionAndMemberNumberMap.get( entry.getKey() );
            if (CollectionUtils.isNotEmpty(formulaMemberStringSet) && !formulaMemberStringSet.contains( entry.getValue() )) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据维度及维度成员查询单元格数据
     *
     * @param dimensionAndMemberStringSetMap 维度及维度成员对应的map
     * @param modelIdLong                    模型id
     * @return 查询后的单元格数据集合
     */
    private static List<CellPojo> getCellPojo(Map<String, Set<String>> dimensionAndMemberStringSetMap, Long modelIdLong, Long dataSetId, AnalysisContext analysisContext) {
        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(dimensionAndMemberStringSetMap);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // When checkDimensionNoError returns true, no query runs and an empty list is returned.
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        List<BGCell> bgCellList;
        // Without an analysis context, the plain queryList is used. With one, a rule-less
        // queryByRule runs in analysis mode.
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                // The context is re-derived for this dataset and may be null when the canvas has
                // no matching dataset. It is set either way and cleared in finally.
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);

                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId,
                        Collections.emptyMap(), dimensionAndMemberStringSetMap, Collections.emptyList());

                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }

        return trans(bgCellList);
    }

    /**
     * Maps the caller's canvas and box to the analysis cube that holds datasetId. It keeps the
     * canvas and box ids and takes the cube id and sequence from the canvas dataset; it returns
     * null when that canvas has no such dataset.
     */
    public static AnalysisContext getAnalysisContext(AnalysisContext analysisContext, long datasetId) {
        Long canvasId = analysisContext.getAnalysisCanvasId();
        Long boxId = analysisContext.getAnalysisBoxId();
        AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
        if (canvasDataset != null) {
            return new AnalysisContext(canvasDataset.getAnalysisCubeId(), canvasId, boxId, canvasDataset.getSeq());
        }
        return null;
    }

    private static AlgoCalcRequest buildAnalysisRequest(AnalysisContext analysisContext, long modelId, long datasetId,
                                                        Map<String, Long> viewMap, Map<String, Set<String>> queryDim, List<RuleDto> requestRules) {
        AlgoCalcRequest request = new AlgoCalcRequest();
        request.setModelId(modelId);
        request.setDatasetId(datasetId);
        request.setRules(requestRules);
        request.setMemberInfo(queryDim);
        request.setViewMap(viewMap);
        // Analysis mode with algorithm aggregation off is set only for a non-null context. With a
        // null context, this method sets no options at all.
        if (analysisContext!= null){
            Options options = new Options();
            options.setUseAnalysis(true);
            options.setUseAlgoAgg(false);
            request.setOptions(options);
        }
        return request;
    }

    /**
     * 根据维度及维度成员按业务规则查询单元格数据
     *
     * @param dimensionAndMemberStringSetMap 维度及维度成员对应的map
     * @param modelIdLong                    模型id
     * @return 查询后的单元格数据集合
     */
    public static List<CellPojo> getCellPojo(Long modelIdLong, Long templateIdLong, RuleDto ruleDto, Map<String, Long> viewMap, Map<String, Set<String>> dimensionAndMemberStringSetMap, AnalysisContext analysisContext){
        // An empty account set returns an empty list before any lookup, because the dataset is
        // found from the first account member.
        Set<String> accountNums = dimensionAndMemberStringSetMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(accountNums)) {
            return Collections.emptyList();
        }

        Dataset dataset = OlapUtils.getDatasetByAccountMember(modelIdLong, accountNums.iterator().next());
        Long datasetId = dataset.getId();

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, dimensionAndMemberStringSetMap)) {
            return Collections.emptyList();
        }

        // Rules attached directly to the template are loaded, then narrowed to those whose left
        // members overlap the query scope.
        Set<Long> templateRuleIdLongSet = RuleService.getInstance().getDirectRuleByTempId(templateIdLong);
        List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, true, templateRuleIdLongSet);
        // filterRuleByScope returns a new ArrayList, so adding the shown rule below doesn't change
        // the list returned by listRule.
        ruleDtoList = filterRuleByScope(dimensionAndMemberStringSetMap, ruleDtoList);
        //非本业务模板业务规则
        if (!templateRuleIdLongSet.contains(ruleDto.getId())){
            // The shown rule is added only when it isn't one of the template's own rules. A
            // template rule that the scope filter dropped is not added back.
            ruleDtoList.add(ruleDto);
        }
        List<BGCell> bgCellList;
        if (analysisContext == null) {
            AlgoCalcRequest algoCalcRequest;
            // A null or empty view map selects the constructor without views.
            if (MapUtils.isNotEmpty(viewMap)) {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
            } else {
                algoCalcRequest = new AlgoCalcRequest(modelIdLong, datasetId, dimensionAndMemberStringSetMap, ruleDtoList);
            }
            bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, datasetId);
                OlapContext.setAnalysisContext(newAnalysisContext);

                // Unlike the plain path, the analysis path passes the view map through even when
                // it is empty.
                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, datasetId, viewMap, dimensionAndMemberStringSetMap, ruleDtoList);
                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }


        return trans(bgCellList);
    }

    /**
     * 通过维度及维度成员查询单元格数据
     *
     * @param olapPojo 查询数据的对象
     * @return 查询后的单元格数据集合
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        Long modelIdLong = olapPojo.getModelIdLong();
        Map<String, Set<String>> dimensionAndMemberNumberSetMap = olapPojo.getDimensionAndMemberNumberSetMap();
        //如果维度及对应维度成员的集合为空。将其set进有序的map中
        if (dimensionAndMemberNumberSetMap == null) {
            // A missing set map is built from the single-member map in that map's iteration order
            // and stored back into olapPojo.
            dimensionAndMemberNumberSetMap = new LinkedHashMap<>(16);
            olapPojo.setDimensionAndMemberNumberSetMap(dimensionAndMemberNumberSetMap);
            //获取维度及对应维度成员
            Map<String, String> dimensionAndMemberNumberMap = olapPojo.getDimensionAndMemberNumberMap();
            //遍历处理set进有序的map中
            for (Map.Entry<String, String> entry : dimensionAndMemberNumberMap.entrySet()) {
                Set<String> memberNumberStringSet = new LinkedHashSet<>(1);
                memberNumberStringSet.add(entry.getValue());
                dimensionAndMemberNumberSetMap.put(entry.getKey(), memberNumberStringSet);
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        Set<String> accountMemberSet = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Account.getNumber());
        if (CollectionUtils.isEmpty(accountMemberSet)) {
            return Collections.emptyList();
        }
        // Only the first account member is used to find the dataset.
        String oneAccountMember = accountMemberSet.iterator().next();
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, oneAccountMember);
        if (accountMember == null) {
            return Collections.emptyList();
        }

        // Assumes a metric entry is present. A metric that isn't found, or has no aggregation,
        // yields no data.
        String oneMetricMember = dimensionAndMemberNumberSetMap.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, oneMetricMember);
        if (metricMember == null || !metricMember.hasAgg()) {
            return Collections.emptyList();
        }
        // 校验维度是否都存在
        Long dataSetId = accountMember.getDatasetId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        // Every dimension of the dataset needs at least one member; otherwise nothing is queried.
        for (Dimension dimension : dimensionList) {
            Set<String> strings = dimensionAndMemberNumberSetMap.get(dimension.getNumber());
            if (CollectionUtils.isEmpty(strings)) {
                return Collections.emptyList();
            }
        }
        Map<String, Set<String>> memberInfo = new HashMap<>(dimensionList.size());
        Long busModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        // In leaf mode each member is replaced by its leaves, and members that can't be found are
        // dropped. Weighted dimensions skip subtrees rooted at a SKIP-aggregated member; other
        // dimensions take the leaf members returned by getAllMembers.
        dimensionAndMemberNumberSetMap.forEach((dimensionNumberString, memberNumberStringSet1) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
                Set<String> finalMemberNumberStringSet = new LinkedHashSet<>(16);
                for (String memberNumberString : memberNumberStringSet1) {

                    Member member = modelCacheHelper.getMemberByAnyView(busModelId, dimensionNumberString, memberNumberString);
                    if (member == null) {
                        continue;
                    }
                    if (dimension.hasWeight()) {
                        getLeafExcludeSkipAggType(finalMemberNumberStringSet, member, member.getNumber());
                    } else {
                        addLeafMember(finalMemberNumberStringSet, member);
                    }
                }
                if (CollectionUtils.isNotEmpty(finalMemberNumberStringSet)) {
                    memberInfo.put(dimensionNumberString, finalMemberNumberStringSet);
                }
            } else {
                if (CollectionUtils.isNotEmpty(memberNumberStringSet1)) {
                    memberInfo.put(dimensionNumberString, memberNumberStringSet1);
                }
            }
        });
        // Every input dimension must still have members. With 6 input dimensions and one that
        // expands to no leaves, memberInfo has 5 entries and an empty list is returned.
        if (memberInfo.size() != dimensionAndMemberNumberSetMap.size()) {
            return Collections.emptyList();
        }

        QueryRequest request = new QueryRequest();
        request.setModelId(modelIdLong);
        request.setDatasetId(dataSetId);
        request.setMemberInfo(memberInfo);

        // This check runs on the expanded members, after the dataset check above.
        if (OlapManager.getInstance().checkDimensionNoError(dimensionList, memberInfo)) {
            return Collections.emptyList();
        }

        List<BGCell> bgCellList;
        if (analysisContext == null) {
            bgCellList = OlapCommService.getInstance().queryList(request);
        } else {
            try {
                AnalysisContext newAnalysisContext = getAnalysisContext(analysisContext, dataSetId);
                OlapContext.setAnalysisContext(newAnalysisContext);

                AlgoCalcRequest algoCalcRequest = buildAnalysisRequest(newAnalysisContext, modelIdLong, dataSetId,
                        Collections.emptyMap(), memberInfo, Collections.emptyList());

                bgCellList = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            } finally {
                OlapContext.clearAnalysisContext();
            }
        }

        return trans(bgCellList);
    }

    /**
     * Keeps the leaf members found among getAllMembers. A null or empty list adds nothing.
     */
    private static void addLeafMember(Set<String> finalMemberNumberStringSet, Member member) {
        List<Member> memberList = member.getAllMembers();
        if (CollectionUtils.isEmpty(memberList)) {
            return;
        }
        for (Member itemMember : memberList) {
            if (itemMember.isLeaf()) {
                finalMemberNumberStringSet.add(itemMember.getNumber());
            }
        }
    }

    /**
     * Collects the leaves under member by recursing through its children, and prunes any
     * descendant whose aggregation type is SKIP together with its subtree. number stays fixed at
     * the start member's number throughout the recursion, so the start member is never pruned. For
     * example, A with children B (SKIP, with leaves B1 and B2) and leaf C gives {C}.
     */
    public static void getLeafExcludeSkipAggType(Set<String> finalMemberNumberStringSet, Member member, String number) {
        if (!number.equals(member.getNumber()) && AggOprtEnum.SKIP.getSign().equals(member.getAggType())) {
            return;
        }
        if (member.isLeaf()) {
            finalMemberNumberStringSet.add(member.getNumber());
        } else {
            for (Member child : member.getChildren()) {
                getLeafExcludeSkipAggType(finalMemberNumberStringSet, child, number);
            }
        }
    }

    /**
     * bg缓存返回转化CellPojo
     *
     * @param bgCellList
     * @return
     */
    @NotNull
    public static List<CellPojo> trans(List<BGCell> bgCellList) {
        // Keeps the input order. Each value is turned into a string with ObjUtils.getString, and
        // each member map is passed on as the cell returns it.
        List<CellPojo> cellPojoList = new ArrayList<>(16);
        for (BGCell bgCell : bgCellList) {
            CellPojo cellPojo = new CellPojo();
            cellPojo.setDimensionAndMemberStringMap(bgCell.getMemberMap());
            cellPojo.setValueString(ObjUtils.getString(bgCell.getValue()));
            cellPojoList.add(cellPojo);
        }
        return cellPojoList;
    }


    /**
     * 根据query的信息查询范围过滤业务规则
     *
     * @param queryInfoScope query的信息进行
     * @param rules          业务规则
     * @return 过滤后的业务规则
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules) {
        // A rule passes only if the query scope shares at least one member with each dimension in
        // the rule's left members. For example, left {Entity=[E1,E2], Account=[A1]} passes scope
        // {Entity=[E2], Account=[A1,A2]} but fails a scope without Account. A rule with no left
        // members always passes, and list order is kept.
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            boolean checked = true;
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if (queryMembers != null) {
                    // Sets.intersection returns a view; only its emptiness is checked, so nothing
                    // is copied.
                    intersection = Sets.intersection(leftMembers, queryMembers);
                }
                // A dimension with an empty left set, or with no entry in the scope, rejects the
                // rule.
                if (intersection.isEmpty()) {
                    checked = false;
                    break;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }
        return newRules;
    }

}
