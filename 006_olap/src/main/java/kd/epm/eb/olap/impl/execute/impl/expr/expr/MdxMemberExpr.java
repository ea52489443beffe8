/*
 * Models one member reference on the right-hand side of a budget rule and renders it in several
 * forms: MDX text for calculation, a Shrek query string, a display panel, a trimmed member range
 * for execution planning, and parse-time validation. The MDX, Shrek and panel paths find their
 * rule data through the `name` field, which keys the environment's right-item, rule-member and
 * formula maps. The range and enlarge paths instead match `name` against each right item's member
 * key. `name` must be set before any of these calls. An instance also keeps a per-dimension cache
 * of leaf-member sets that lives for its whole lifetime.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;
import kd.epm.eb.olap.service.AlgoCalcUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Evaluation object for a single rule member reference; each public conversion method reads the
 * rule context passed in, and the only state it keeps is `name` and the leaf-member cache.
 */
public class MdxMemberExpr implements IExpress
{
    /**
     * Used only to record a failure while reading the hash-join global parameter in toShrekString.
     */
    private static final Log log = LogFactory.getLog(MdxMemberExpr.class);

    /**
     * Key of this reference, matched against the right-item map, the rule member map, the formula
     * map and each right item's member key.
     */
    private String name = null;

    public MdxMemberExpr() {
    }

    public MdxMemberExpr(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Used as the fallback type in getReturnType(CheckEnvironment) whenever no metric member can
     * be resolved.
     */
    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    /**
     * Builds the MDX in fixed stages: an opening prefix, then the account member, the budget
     * period expression, the remaining formula members and the fill-in default members, each
     * followed by a separator. Finally the last separator is removed and a closer matching the
     * prefix is appended. With memberCollectionBoolean true the members are joined with "*" and
     * the prefix is a bare "(". Otherwise they are joined with "," and wrapped in LinkValue,
     * ToNumber or Value.
     */
    public String toMdx(Environment env, boolean memberCollectionBoolean) {
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        Set<String> fixDimension = env.getFixDimension();
        IModelCacheHelper modelCache = env.getModelCache();
        Long currentMemberBizModelId = rightItemDto.getDataSetId();
        Map<String, Long> ruleViewMap = env.getRuleDto().getViewMap();

        // Collectors.toMap without a merge function throws IllegalStateException if two formula
        // members share a dimension number, so the right item may hold at most one member per
        // dimension.
        Map<String, FormulaMemberDto> formulaMemberMap = rightItemDto.getFormulaMemberList().stream().collect(Collectors.toMap(x -> x.getDimNumber(), x -> x));

        StringBuilder mdxSb = new StringBuilder();
        if (currentMemberBizModelId != null) {

            // Cross-cube case: the right item reads another data set and linking is requested. The
            // fixed-dimension set is swapped for that cube's set, and the text opens with the data
            // set id in quotes. For id 42 this gives LinkValue("42"," and the closer later appends
            // the matching quote and parenthesis.
            if (!currentMemberBizModelId.equals(env.getBizModelId()) && env.getNeedLink()) {
                fixDimension = env.getOtherCubeFixDimension().get(currentMemberBizModelId);
                mdxSb.append("LinkValue(\"").append(currentMemberBizModelId).append("\",\"");
            }
            else if (memberCollectionBoolean) {
                mdxSb.append("(");
            }
            else if (env.getToNumber()) {
                mdxSb.append("ToNumber((");
            }
            else {
                mdxSb.append("Value(");
            }

            // The account is written first, and only when it is not a fixed dimension; the member
            // is looked up with a null view, unlike the other dimensions, which use the rule's
            // view map.
            if (!fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                FormulaMemberDto accountMemberDto = formulaMemberMap.get(SysDimensionEnum.Account.getNumber());
                if (accountMemberDto != null) {
                    String dimShortNumber = accountMemberDto.getDimShortNumber();
                    Member accountMember = modelCache.getMember(accountMemberDto.getDimNumber(), null, accountMemberDto.getNumber());
                    String longNumber = accountMember.getLongNumber();
                    mdxSb.append(ParseUtils.genLongNumberMdx(dimShortNumber, longNumber));
                    if (memberCollectionBoolean) {
                        mdxSb.append("*");
                    }
                    else {
                        mdxSb.append(",");
                    }
                }

            }
        }
        else {
            // No data set on the right item: a fixed account, or a calculation over a dimension
            // other than account, just opens Value( without writing an account member.
            if (fixDimension.contains(SysDimensionEnum.Account.getNumber())) {
                mdxSb.append("Value(");
            }

            else if (!SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber())) {
                mdxSb.append("Value(");
            }

            else if (env.getToNumber()) {
                mdxSb.append("ToNumber((");
            }

            else {
                // With no data set on the right item, account is the dimension being calculated
                // and is not fixed, so the "${account}" placeholder is emitted once as the first
                // member; some caller is expected to replace it.
                mdxSb.append("Value(");
                mdxSb.append("${account}");
                if (memberCollectionBoolean) {
                    mdxSb.append("*");
                }
                else {
                    mdxSb.append(",");
                }
            }
        }

        // A period shift from the environment is applied on top of any right-side offset. For
        // offset 2 and shift 1 this writes the backquoted budget period short number followed by
        // .CurrentMember.Lead(2).Lag(1). Without an offset, an explicit budget period member is
        // shifted instead, and without that the current member is shifted.
        if (env.getPeriodShift() != null) {

            if (rightItemDto.getPeriodOffset() != null) {
                mdxSb.append('`')
                        .append(SysDimensionEnum.BudgetPeriod.getShortNumber())
                        .append('`')
                        .append('.')
                        .append("CurrentMember.Lead(").append(rightItemDto.getPeriodOffset()).append(")")
                        .append(".Lag(").append(env.getPeriodShift()).append(")");
            }

            else {
                // Uses the long number held on the DTO itself, not a model-cache lookup, to build
                // the explicit period path.
                FormulaMemberDto formulaMemberDto = formulaMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (formulaMemberDto != null) {
                    mdxSb.append(ParseUtils.genLongNumberMdx(SysDimensionEnum.BudgetPeriod.getShortNumber(), formulaMemberDto.getLongNumber())).append(".Lag(").append(env.getPeriodShift()).append(")");
                }
                else {

                    mdxSb.append('`')
                            .append(SysDimensionEnum.BudgetPeriod.getShortNumber())
                            .append('`')
                            .append('.')
                            .append("CurrentMember.Lag(").append(env.getPeriodShift()).append(")");
                }
            }
            if (memberCollectionBoolean) {
                mdxSb.append("*");
            }
            else {
                mdxSb.append(",");
            }
        }

        else if (rightItemDto.getPeriodOffset() != null) {

            mdxSb.append('`')
                    .append(SysDimensionEnum.BudgetPeriod.getShortNumber())
                    .append('`')
                    .append('.')
                    .append("CurrentMember.Lead(").append(rightItemDto.getPeriodOffset()).append(")");


            if (memberCollectionBoolean) {
                mdxSb.append("*");
            }
            else {
                mdxSb.append(",");
            }
        }


        // Writes every remaining formula member. Fixed dimensions are skipped, and so is the
        // budget period when it was already expressed through an offset or shift above. The
        // account is always skipped here because it is either fixed, already written, or replaced
        // by the placeholder.
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            if (fixDimension.contains(dimNumber)) {
                continue;
            }

            if (rightItemDto.getPeriodOffset() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }

            if (env.getPeriodShift() != null && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                continue;
            }

            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                continue;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);
            // Members are resolved in the view the rule maps to their dimension; a missing member
            // stops generation with an exception that includes the DTO.
            Member member = modelCache.getMember(dimNumber, ruleViewMap.get(dimNumber), formulaMemberDto.getNumber());
            if (member == null) {
                throw new KDBizException("member not found" + formulaMemberDto);
            }
            mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
            if (memberCollectionBoolean) {
                mdxSb.append("*");
            }
            else {
                mdxSb.append(",");
            }
        }

        // Appends each fill-in default member registered for this right item's data set id, using
        // the same separator as the other members.
        if (MapUtils.isNotEmpty(env.getFillInDefaultMap()) && MapUtils.isNotEmpty(env.getFillInDefaultMap().get(currentMemberBizModelId))) {
            Map<String, Member> defaultMemberMap = env.getFillInDefaultMap().get(currentMemberBizModelId);
            for (Map.Entry<String, Member> entry : defaultMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                Dimension dimension = modelCache.getDimension(dimNumber);
                Member member = entry.getValue();
                mdxSb.append(genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
                if (memberCollectionBoolean) {
                    mdxSb.append("*");
                }
                else {
                    mdxSb.append(",");
                }
            }
        }

        // Drops the trailing separator left by the last member. Every branch above writes a
        // prefix, so the builder is never empty at this point.
        mdxSb.setLength(mdxSb.length() - 1);
        if (mdxSb.length() > 0) {
            // The closer is chosen from the first character: 'L' for LinkValue needs the closing
            // quote and parenthesis, 'T' for ToNumber(( needs two parentheses, and Value( or (
            // needs one. For example, Value(`a`.`b`,`c`.`d` becomes Value(`a`.`b`,`c`.`d`).
            if (mdxSb.charAt(0) == 'L') {
                mdxSb.append("\")");
            }
            else if (mdxSb.charAt(0) == 'T') {
                mdxSb.append("))");
            }
            else {
                mdxSb.append(")");
            }
        }

        return mdxSb.toString();
    }

    /**
     * Interface entry point; always produces the comma-separated, value-wrapped form.
     */
    @Override
    public String toMdx(Environment env) {
        return toMdx(env, false);
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();

        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
        ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(getName());

        // A rule whose stored member key no longer resolves cannot be displayed, so parsing stops
        // with a localized message naming the key and the rule.
        if (ruleMemberBo == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]", "", "epm-eb-formplugin"
                    , getName(), env.getRuleKey()));
        }

        ExprPanel panel = new ExprPanel(getName(), ExprPanelType.Member, true);
        String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
        panel.addShowStringAndValue(ruleMemberBo.getName(), val);

        panels.add(panel);
        return panels;
    }

    /*
    以左树主维度的第一个成员生成MDX
     */
    public String toLeftMdx(Environment env) {
        // Returns the "${account}" placeholder when the account is being calculated but is not the
        // main dimension. Otherwise it uses the first element that the main dimension's left set
        // yields, so that set must be non-empty and its iteration order decides which member is
        // picked.
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        IModelCacheHelper modelCache = env.getModelCache();
        Map<String, Long> ruleViewMap = env.getRuleDto().getViewMap();

        Set<String> leftMember = leftMembers.get(env.getMainDimNumber());
        if (SysDimensionEnum.Account.getNumber().equals(env.getCalcDimNumber()) && !env.getMainDimNumber().equals(env.getCalcDimNumber())) {
            return "${account}";
        }
        else {

            Dimension dimension = modelCache.getDimension(env.getMainDimNumber());

            Member member = modelCache.getMember(env.getMainDimNumber(), ruleViewMap.get(env.getMainDimNumber()), leftMember.iterator().next());
            if (member == null) {
                throw new KDBizException("member not found" + leftMember.iterator().next());
            }
            // Dimensions that keep their tree are addressed by the full long-number path, others
            // by the bare member number.
            if (dimension.isKeepTree()) {
                return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
            }
            else {
                return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber());
            }
        }
    }

    /**
     * Produces "dimension@member" from the first left member of the main dimension; for dimension
     * X with first member M1 the result is X@M1.
     */
    public String toLeftShrekString(Environment env) {
        Map<String, Set<String>> leftMembers = env.getLeftMembers();
        String dimNumber = env.getMainDimNumber();

        Set<String> leftMember = leftMembers.get(dimNumber);
        String memberNumber = leftMember.iterator().next();

        return dimNumber + "@"+memberNumber;
    }

    @Override
    public String toShrekString(Environment env) {
        RuleRightItemDto rightItemDto = getRightItemDto(env);
        Long datasetId = rightItemDto.getDataSetId();
        StringBuilder mdxSb = new StringBuilder();
        boolean kuaCube =datasetId != null && !datasetId.equals(env.getBizModelId());
        if (kuaCube) {

            // 沙盘跨模型
            AnalysisContext analysisContext = OlapContext.getAnalysisContext();
            // In a sandbox analysis, every cross-cube data set must map to a sandbox cube name; a
            // blank name stops the call.
            if (analysisContext != null) {
                Map<Long, String> analysisCubeMap = analysisContext.getAnalysisCubeMap();
                String sanBoxCubeName = MapUtils.getString(analysisCubeMap, datasetId);
                if (StringUtils.isBlank(sanBoxCubeName)) {
                    throw new KDBizException("sanBox cubeName cannot be null");
                }
                mdxSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','").append(sanBoxCubeName).append("','").append("','");
            }
            else {
                mdxSb.append("cube('").append(env.getModelCache().getDataSet(datasetId).getCubeNumber()).append("','");
            }
        }
        else {
            mdxSb.append("v('");
        }
        for (FormulaMemberDto formulaMemberDto : rightItemDto.getFormulaMemberList()) {
            String dimNumber = formulaMemberDto.getDimNumber();
            mdxSb.append(dimNumber).append("@").append(formulaMemberDto.getNumber()).append(",");
        }
        // Removes the comma after the last member before the closing quote is written.
        mdxSb.setLength(mdxSb.length() - 1);

        boolean useHashJoin = false;
        // Hash join stays off unless the global parameter reads true; a failed read is logged and
        // leaves it false.
        try {
            useHashJoin = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "use_hashjoin",
                    ()->{return false;});
        }catch (Exception ex){
            log.warn("get-use_hashjoin-error:",ex);
        }
        // The trailing 'hashjoin' argument is added only for cross-cube reads, and only when both
        // the environment and the global parameter allow it.
        if (kuaCube && env.isHashJoin() && useHashJoin) {
            mdxSb.append("','").append("hashjoin").append("')");
        }else {
            mdxSb.append("')");
        }

        return mdxSb.toString();
    }

    /**
     * Looks up the right item by `name`; a missing entry means the stored rule no longer matches
     * its member keys, so a localized error naming the key and rule number is thrown.
     */
    private RuleRightItemDto getRightItemDto(Environment env) {
        RuleRightItemDto ruleRightItemDto = env.getRuleRightItemDtoMap().get(name);
        if (ruleRightItemDto == null) {
            throw new KDBizException(ResManager.loadResFormat("规则解析错误，无法找到key[%1]对应的数据库对象，请重新编制该规则[%2]"
                    , "", "epm-eb-formplugin", getName(), env.getRuleDto().getNumber()));
        }

        return ruleRightItemDto;
    }

    /**
     * 1、左树取值
     * 2、在获取左树取值，替换右边对应的维度
     * 3、执行右树公式，拿到成员
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        // A range already collected by the evaluator under this name is returned at once, skipping
        // all right-side trimming.
        if (evaluator.hasCollect(name)) {
            return evaluator.getCollect(name);
        }
        Dataset dataSet = evaluator.getDataSet();
        String[] dimensionNum = evaluator.getDimensionNum();
        IModelCacheHelper modelCache = evaluator.getModelCache();
        RuleDto ruleDto = evaluator.getRuleDto();
        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name)).findFirst();
        Integer offset = ruleDto.getOffsetMap().get(name);//获取到偏移量
        boolean hasPeriodOffSet = offset != null;//判断是否有期间偏移

        if (!first.isPresent()) {
            //右边没有
            return ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), dataSet, null, newLeftRange);
        }
        RuleRightItemDto ruleRightItemDto = first.get();
        // The account member's data set decides which data set the right side is trimmed against.
        // When it differs from the evaluator's data set, that data set and its dimension list are
        // loaded. Without an account member the evaluator's own data set is used.
        Optional<FormulaMemberDto> accountOptional = ruleRightItemDto.getFormulaMemberList().stream().filter(item -> SysDimensionEnum.Account.getNumber().equals(item.getDimNumber())).findFirst();

        Dataset currentDataSet;
        String[] currentDimensionNum;
        if (accountOptional.isPresent()) {
            FormulaMemberDto formulaMemberDto = accountOptional.get();
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaMemberDto.getNumber());
            Long currentDataSetId = accountMember.getDatasetId();
            if (dataSet.getId().equals(currentDataSetId)) {
                currentDataSet = dataSet;
                currentDimensionNum = dimensionNum;
            }
            else {
                currentDataSet = DatasetServiceHelper.getInstance().getDataSet(currentDataSetId);
                currentDimensionNum = modelCache.getDimensionNums(currentDataSetId);
            }
        }
        else {
            currentDataSet = dataSet;
            currentDimensionNum = dimensionNum;
        }

        // Whether the metric aggregates decides if right members are expanded to leaves. The right
        // item's metric member is used when present, otherwise the first left metric member. When
        // neither resolves, the value stays true.
        boolean metricHasAgg = true;
        Member metricMember = null;
        Optional<FormulaMemberDto> metricOptional = ruleRightItemDto.getFormulaMemberList().stream().filter(item -> SysDimensionEnum.Metric.getNumber().equals(item.getDimNumber())).findFirst();
        String metricDimNumber = SysDimensionEnum.Metric.getNumber();
        if (metricOptional.isPresent()) {
            FormulaMemberDto formulaMemberDto = metricOptional.get();
            metricMember = modelCache.getMember(metricDimNumber, null, formulaMemberDto.getNumber());
        }
        else {
            Set<String> leftR = newLeftRange.get(metricDimNumber);
            if (CollectionUtils.isNotEmpty(leftR)) {
                String number = leftR.iterator().next();
                metricMember = modelCache.getMember(metricDimNumber, null, number);
            }
        }
        if (metricMember != null) {
            metricHasAgg = metricMember.hasAgg();
        }



        // Builds the range to execute on the right data set. Each dimension takes the right item's
        // referenced members when it has them, and the left range otherwise. Dimensions with
        // neither are left out.
        Map<String, Set<String>> rightRefMemberMap = ruleRightItemDto.getRefMemberMap();
        Map<String, Set<String>> rightExecuteMap = new HashMap<>(16);
        //加入自选集之间的交集
        for (String dimNumber : currentDimensionNum) {
            Set<String> leftR = newLeftRange.get(dimNumber);
            Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
            if (CollectionUtils.isEmpty(leftR) && rightRefMembers == null) {
                continue;
            }

            if (rightRefMembers != null) {

                // With an aggregating metric, a parent member stands for its leaves, so referenced
                // members are replaced by their leaf set; a non-aggregating metric keeps them as
                // written.
                if (metricHasAgg) {
                    Set<String> leafMembers = getLeafMembers(modelCache, currentDataSet, dimNumber, rightRefMembers, evaluator);

                    rightExecuteMap.put(dimNumber, leafMembers);
                }
                else {
                    rightExecuteMap.put(dimNumber, rightRefMembers);
                }
            }
            else {
                rightExecuteMap.put(dimNumber, leftR);
            }
        }

        // Replaces the budget periods in rightExecuteMap with their offset periods when an offset
        // exists, and returns the dimensions the trim must not touch (null when there is no
        // offset).
        Set<String> skipDim = getSkipDim(evaluator, modelCache, ruleDto, offset, hasPeriodOffSet, rightExecuteMap);

        Map<String, Set<String>> hasTrimRightMap = ShrekExecuteServiceHelper.analyzeRange(modelCache.getModelobj(), currentDataSet, skipDim, rightExecuteMap);

        // An empty trim result means no right-side data intersects the range, so an empty map is
        // returned.
        if (hasTrimRightMap.isEmpty()) {

            return new HashMap<>(1);
        }

        // Maps the trimmed result back onto the evaluator's own dimensions. The offset budget
        // period and dimensions pinned by right-side references keep their left range. Every other
        // dimension takes the trimmed set, falling back to the left range when the right data set
        // lacks that dimension. It is an error when neither exists.
        Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(dimensionNum.length);

        for (String dimNumber : dimensionNum) {
            Set<String> rightRefMembers = rightRefMemberMap.get(dimNumber);
            if (hasPeriodOffSet && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {

                returnBackLeftTrimRange.put(dimNumber, newLeftRange.get(dimNumber));
            }
            else if (rightRefMembers != null) {
                returnBackLeftTrimRange.put(dimNumber, newLeftRange.get(dimNumber));
            }

            else {

                Set<String> value = hasTrimRightMap.get(dimNumber);
                if (value == null) {
                    value = newLeftRange.get(dimNumber);
                }
                if (value == null) {
                    throw new KDBizException("rule(" + ruleDto.getNumber() + ")'s dim(" + dimNumber + "is null ,please reedit this rule.");
                }
                returnBackLeftTrimRange.put(dimNumber, value);
            }
        }

        if (rightRefMemberMap.containsKey(evaluator.getPartDimension())) {
        }

        return returnBackLeftTrimRange;

    }

    /**
     * Only acts when a period offset exists. The budget period is then skipped during trimming,
     * and its right range is replaced by the shifted periods. A year offset uses the rule's
     * defined period and the evaluator's period-year map, otherwise a plain offset by the integer
     * value. An empty period range is left unchanged. The map passed in is modified in place.
     */
    private Set<String> getSkipDim(Evaluator evaluator, IModelCacheHelper modelCache, RuleDto ruleDto, Integer offset, boolean hasPeriodOffSet, Map<String, Set<String>> rightExecuteMap) {
        if (ruleDto == null || rightExecuteMap == null) {
            throw new KDBizException("Invalid input parameters.");
        }

        Set<String> skipDim = null;
        if (hasPeriodOffSet) {
            skipDim = Sets.newHashSet(SysDimensionEnum.BudgetPeriod.getNumber());
            Set<String> leftBps = rightExecuteMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            if (CollectionUtils.isNotEmpty(leftBps)) {
                Boolean isYearOffset = ruleDto.getYearOffsetMap().getOrDefault(name, false);
                Set<String> offSetMembers;
                if (isYearOffset) {
                    String definePeriod = ruleDto.getDefinePeriodMap().get(name);
                    offSetMembers = AlgoCalcUtils.calcBpByYearOffsetVar(modelCache, leftBps, offset, definePeriod, false, evaluator.getBpMemberYearMap());
                }
                else {
                    offSetMembers = AlgoCalcUtils.calcBp(leftBps, modelCache, offset.intValue());
                }
                rightExecuteMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), offSetMembers);
            }
        }
        return skipDim;
    }

    /**
     * Leaf sets cached per dimension number for the lifetime of this instance; the key ignores the
     * data set and referenced members, so the first set computed for a dimension is reused by
     * later calls.
     */
    private Map<String, Set<String>> leafRightRefMemberMap = Maps.newHashMapWithExpectedSize(4);

    /**
     * Expands referenced members to leaves in the rule's view for the dimension, defaulting the
     * view to 0. For {P, L1}, where P has leaves L2 and L3 and L1 is a leaf, the result is {L1,
     * L2, L3}.
     */
    private Set<String> getLeafMembers(IModelCacheHelper modelCache, Dataset currentDataSet, String dimNumber, Set<String> rightRefMembers, Evaluator evaluator) {
        return leafRightRefMemberMap.computeIfAbsent(dimNumber, v -> {
            Set<String> leafMembers = new HashSet<>(16);
            Long viewId = evaluator.getRuleDto().getViewMap().getOrDefault(dimNumber, 0L);
            for (String rightRefMember : rightRefMembers) {
                Member member = modelCache.getMember(dimNumber, viewId, rightRefMember);
                if (member.isLeaf()) {
                    leafMembers.add(member.getNumber());
                }
                else {
                    leafMembers.addAll(modelCache.getLeafOfNumbers(member));
                }
            }
            return leafMembers;
        });
    }

    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        Long dataSetId = evaluator.getRuleDto().getDataSetId();
        Set<String> dimNumbers = evaluator.getDimNumbers();
        RuleDto ruleDto = evaluator.getRuleDto();
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        List<RuleRightItemDto> rightItems = ruleDto.getRuleRightItemDto();
        Optional<RuleRightItemDto> first = rightItems.stream().filter(item -> item.getMemberKey().equals(name)).findFirst();
        Set<String> collect = Sets.newLinkedHashSet();
        if (!first.isPresent()) {
            return collect;
        }
        RuleRightItemDto ruleRightItemDto = first.get();
        List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
        // Unlike toMdx, duplicate dimension numbers are tolerated here: the first member for a
        // dimension is kept.
        Map<String, FormulaMemberDto> formulaMemberDtoMap = formulaMemberList.stream().collect(Collectors.toMap(FormulaMemberDto::getDimNumber, v -> v, (v1, v2) -> v1));
        Long currentDataSetId = dataSetId;
        IModelCacheHelper modelCache = evaluator.getModelCache();
        FormulaMemberDto accFormulaMemberDto = formulaMemberDtoMap.get(SysDimensionEnum.Account.getNumber());
        // As in analyzeRange, the account member's data set is treated as the data set the right
        // side reads.
        if (accFormulaMemberDto != null) {
            Member accountMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accFormulaMemberDto.getNumber());
            currentDataSetId = accountMember.getDatasetId();
        }
        Set<String> rightDims = modelCache.getDimensionList(currentDataSetId).stream().map(BaseCache::getNumber).collect(Collectors.toSet());

        for (String dimNumber : dimNumbers) {
            FormulaMemberDto formulaMemberDto = formulaMemberDtoMap.get(dimNumber);
            if (formulaMemberDto != null) {
                addRuleEnlargeDim(leftMembers, collect, dimNumber);
                continue;
            }
            // Dimensions absent from a foreign data set cannot be narrowed by the right side, so
            // they count only when the data sets differ.
            if (!dataSetId.equals(currentDataSetId) && !rightDims.contains(dimNumber)) {
                addRuleEnlargeDim(leftMembers, collect, dimNumber);
            }
        }
        return collect;
    }

    /**
     * A dimension fixed to exactly one left member cannot widen. For example {A} is skipped while
     * {A, B} or an empty set is collected.
     */
    private void addRuleEnlargeDim(Map<String, Set<String>> leftMembers, Set<String> collect, String dimNumber) {
        Set<String> leftMember = leftMembers.get(dimNumber);
        if (CollectionUtils.isEmpty(leftMember) || leftMember.size() > 1) {
            collect.add(dimNumber);
        }
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper modelCache = env.getModelCache();

        // The main dimension is registered first, then each non-main member's dimension, all under
        // this reference's name.
        env.addMemberRefDimension(name, env.getMainDimNumber());
        List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();

        boolean isYearOffsetVar = false;
        String offsetBpVarNum = "";

        if (notMainMemberList != null) {
            for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                env.addMemberRefDimension(name, formulaMembPojo.getDimNumber());
                // If several budget period variables appear, the last one in the list sets the
                // year-offset flag and the number used in the message.
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(formulaMembPojo.getDimNumber()) && formulaMembPojo.isVariable()) {
                    isYearOffsetVar = formulaMembPojo.isYearOffsetVar();
                    offsetBpVarNum = formulaMembPojo.getNumberString();
                }
            }
        }

        if (isYearOffsetVar && !env.isIfCondition()) {
            throw new ParseException(ResManager.loadResFormat("年偏移的期间变量“%1”仅用于IF语句中的判断条件，请选择自适应的期间变量。", "RuleManagePlugin2_133", "epm-eb-formplugin", offsetBpVarNum));
        }

        env.addRightMemberKeys(getName());

        // Inside range functions the account must belong to the rule's data set. It is read from
        // the main member by number when the account is the main dimension, and otherwise from the
        // non-main list by member id.
        if (ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())) {
            if (SysDimensionEnum.Account.getNumber().equals(env.getMainDimNumber())) {
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, formulaPojo.getNumberString());
                if (!(member != null && member.getDatasetId().equals(env.getDataSetId()))) {
                    throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                }
            }

            else if (notMainMemberList != null) {
                for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                    String dimNumber = formulaMembPojo.getDimNumber();
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        String memberIdString = formulaMembPojo.getMemberIdString();
                        // The stored member id is parsed with Long.valueOf, which throws
                        // NumberFormatException for a non-numeric string.
                        Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, Long.valueOf(memberIdString));
                        if (!(member != null && member.getDatasetId().equals(env.getDataSetId()))) {
                            throw new ParseException(ParseExceptionCatcher.loadNotDataSetString());
                        }
                    }
                }

            }
        }

        if (!env.isIfCondition() && !env.isYearOrMonth() && FunReturnType.Date == (getReturnType(env))) {
            throw new ParseException(ResManager.loadKDString("日期类型的度量只能用于if函数的条件判断或者month、year、DateDif函数中", "RuleManagePlugin2_92", "epm-eb-formplugin", new Object[0]));
        }

        // Any type other than numeric or date is treated as text or enum and is allowed only
        // inside an IF condition.
        if (!env.isIfCondition() && FunReturnType.Numeric != (getReturnType(env)) && FunReturnType.Date != (getReturnType(env))) {
            throw new ParseException(ResManager.loadKDString("文本和枚举类型的度量只能用于if函数的条件判断中", "RuleManagePlugin2_91", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getName());
        if (formulaPojo == null) {
            throw new ParseException(ResManager.loadKDString("输入的公式有错误。", "RuleManagePlugin2_98", "epm-eb-formplugin", new Object[0]));
        }
        Member member;
        if (SysDimensionEnum.Metric.getNumber().equals(env.getMainDimNumber())) {
            IModelCacheHelper modelCache = env.getModelCache();
            member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, formulaPojo.getNumberString());
        }
        else {
            List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
            if (notMainMemberList == null || notMainMemberList.isEmpty()) {
                return getReturnType();
            }

            Optional<FormulaMembPojo> optional = notMainMemberList.stream().filter(membPojo -> SysDimensionEnum.Metric.getNumber().equals(membPojo.getDimNumber())).findFirst();
            if (!optional.isPresent()) {
                return getReturnType();
            }

            FormulaMembPojo formulaMembPojo = optional.get();
            String numberString = formulaMembPojo.getNumberString();
            IModelCacheHelper modelCache = env.getModelCache();
            member = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, numberString);
        }

        if (member == null) {
            return getReturnType();
        }

        return FunReturnType.getType(member.getDatatype());
    }

    /**
     * Joins the dimension short number and each "!"-separated segment of the long number in
     * backquotes with dots. For short number A and long number P!C the result is `A`.`P`.`C`.
     */
    private String genLongNumberMdx(String dimShortNumber, String longNumber) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("`").append(dimShortNumber).append("`");
        String[] split = longNumber.split("!");

        for (String number : split) {
            stringBuilder.append(".").append("`").append(number).append("`");
        }
        return stringBuilder.toString();
    }

}
