/*
 * Turns the YearValue rule function into MDX, editor panels, validation checks and range analysis,
 * and always reports a numeric result. toMdx finds the right-hand rule item whose reference
 * function key equals functionKey. If that item carries a left-side budget period, a concrete
 * offset period member is resolved from the model cache; otherwise a relative expression walks
 * ParallelPeriod and Ancestor from the current budget period member. Both paths take the account
 * range from the RuleFunction stored under functionKey, append default members of other datasets
 * and, when relationfun is set, a FirstMember clause. doCheck, toPanel and getReturnType read the
 * same function-map entry, so functionKey must be set before any of them runs.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

import org.apache.commons.collections4.CollectionUtils;

public class YearValueFun extends SetFun{

    private String functionName = null;

    /**
     * Key shared by both lookups in toMdx: it is matched against each rule item's reference
     * function key and used as the key into the function map. It must be non-null, because toMdx
     * calls equals on it.
     */
    private String functionKey = null;

    // 成员表达式
    private MdxMemberExpr memberExpr;

    /**
     * Kept as text and parsed with Integer.parseInt where it is used, so non-numeric text raises
     * NumberFormatException. The relative path negates it, while the split path passes it
     * unchanged.
     */
    private String yearoffset;

    /**
     * Key resolved through PeriodEnum.getEnumByKey. The MDX paths accept Y, HF1, HF2, Q1 to Q4 and
     * M01 to M12.
     */
    private String specifiedperiod;

    /**
     * Optional third argument. When null, no FirstMember clause, no panel and no extra range or
     * enlarge dimensions are produced.
     */
    private SetFun relationfun;


    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }

    public MdxMemberExpr getMemberExpr() {
        return memberExpr;
    }

    public void setMemberExpr(MdxMemberExpr memberExpr) {
        this.memberExpr = memberExpr;
    }

    public String getYearoffset() {
        return yearoffset;
    }

    public void setYearoffset(String yearoffset) {
        this.yearoffset = yearoffset;
    }

    public String getSpecifiedperiod() {
        return specifiedperiod;
    }

    public void setSpecifiedperiod(String specifiedperiod) {
        this.specifiedperiod = specifiedperiod;
    }

    public SetFun getRelationfun() {
        return relationfun;
    }

    public void setRelationfun(SetFun relationfun) {
        this.relationfun = relationfun;
    }

    @Override
    public FunReturnType getReturnType() {
        return FunReturnType.Numeric;
    }

    @Override
    public String toMdx(Environment env) {
        RuleRightItemDto ruleRightItemDto = null;
        Map<String, RuleRightItemDto> ruleRightItemDtoMap = env.getRuleRightItemDtoMap();
        // The first matching entry in the map's iteration order wins, and the loop stops there.
        for (Map.Entry<String, RuleRightItemDto> itemDtoEntry : ruleRightItemDtoMap.entrySet()) {
            RuleRightItemDto itemDto = itemDtoEntry.getValue();
            if (functionKey.equals(itemDto.getRefFunctionKey())) {
                ruleRightItemDto = itemDto;
                break;
            }
        }

        if (ruleRightItemDto == null) {
            throw new KDBizException("not have YearValue ruleRightItem");
        } else {
            String yearBp = ruleRightItemDto.getYvLeftYearBp();
            // 拼接mdx
            StringBuilder stringBuilder = new StringBuilder();
            // A non-empty left budget period selects the split path, which names an absolute
            // period member. An empty or null one selects the path that is relative to the current
            // member.
            if (!StringUtils.isEmpty(yearBp)) {
                stringBuilder.append(getYearValueMdx2Split(env, ruleRightItemDto, yearBp));
            } else {
                stringBuilder.append(getYearValueMdx2NoSplit(env, ruleRightItemDto));
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Builds a period reference relative to `BP`.CurrentMember. ParallelPeriod shifts the member
     * at the level of the first child of BudgetPeriod, Ancestor lifts the result to that level,
     * and the switch then walks down to the requested half, quarter or month.
     */
    private String getYearValueMdx2NoSplit(Environment env, RuleRightItemDto ruleRightItemDto) {
        // 构建函数mdx
        RuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        // Without a registered RuleFunction, no account range is available, so a fixed expression
        // built only from memberExpr is returned.
        if (ruleFunction == null) {
            return "Value(Tail(ParallelPeriod(BP.BudgetPeriod.FY2022.Level,0 , `BP`.CurrentMember*" + memberExpr.toMdx(env) + ").Children,1).Item(0))";
        }
        Map<String, Object> allVal = ruleFunction.getAllVals();
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), ',', false, env);
        accountRangeMembStr = getAcrossDatasetDimMemberMdx(env, ruleRightItemDto, env.getModelCache(), accountRangeMembStr);
        PeriodEnum enumByKey = PeriodEnum.getEnumByKey(specifiedperiod);

        StringBuilder stringBuilder = new StringBuilder("Value(Ancestor(ParallelPeriod(BP.BudgetPeriod.FirstChild.Level,");
        // The offset is negated, so yearoffset "1" gives
        // ParallelPeriod(BP.BudgetPeriod.FirstChild.Level,-1, `BP`.CurrentMember).
        stringBuilder.append(-Integer.parseInt(yearoffset)).append(", `BP`.CurrentMember), BP.BudgetPeriod.FirstChild.Level)");
        // 补齐到该级/月
        switch (enumByKey) {
            case Y:
                break;
            case HF1: stringBuilder.append(".FirstChild"); break;
            case HF2: stringBuilder.append(".LastChild"); break;
            case Q1: stringBuilder.append(".FirstChild.FirstChild"); break;
            case Q2: stringBuilder.append(".FirstChild.FirstChild.Lead(1)"); break;
            case Q3: stringBuilder.append(".FirstChild.FirstChild.Lead(2)"); break;
            case Q4: stringBuilder.append(".FirstChild.FirstChild.Lead(3)"); break;
            case M01: stringBuilder.append(".FirstChild.FirstChild.FirstChild"); break;
            case M02: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(1)"); break;
            case M03: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(2)"); break;
            case M04: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(3)"); break;
            case M05: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(4)"); break;
            case M06: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(5)"); break;
            case M07: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(6)"); break;
            case M08: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(7)"); break;
            case M09: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(8)"); break;
            case M10: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(9)"); break;
            case M11: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(10)"); break;
            case M12: stringBuilder.append(".FirstChild.FirstChild.FirstChild.Lead(11)"); break;
            default:
                throw new IllegalStateException("Unexpected value: " + specifiedperiod);
        }

        // accountRangeMembStr is already comma-separated and may end with default members of other
        // datasets.
        stringBuilder.append(",").append(accountRangeMembStr);
        if (relationfun != null) {
            // YearValue第三个参数表达式
            String relationFunMdx = relationfun.toMdx(env);
            // A single member is wrapped in braces so that FirstMember always receives a set.
            if (relationfun instanceof SingleMemberExpr) {
                relationFunMdx = "{" + relationFunMdx + "}";
            }
            String dimNumber = relationfun.getDimNumber();
            IModelCacheHelper modelCacheHelper = env.getModelCache();
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            // Emits FirstMember(set,`short number`), using the short number of the dimension that
            // relationfun belongs to. That dimension must exist in the model cache.
            stringBuilder.append(",").append("FirstMember(").append(relationFunMdx).append(",`").append(dimension.getShortNumber()).append("`)");
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Resolves an absolute period: starting from the left budget period, it offsets by yearoffset
     * through the model cache and names the resulting member by its long number. When either the
     * function or the offset member is missing, it returns the literal "0", so the expression
     * evaluates to zero.
     */
    private String getYearValueMdx2Split(Environment env, RuleRightItemDto ruleRightItemDto, String yearBp) {
        // 构建函数mdx
        RuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        if (ruleFunction == null) {
            // 默认返回0
            return "0";
        }
        IModelCacheHelper modelCacheHelper = env.getModelCache();

        Member offsetYearMember = modelCacheHelper.getMemberOffsetByLevel(SysDimensionEnum.BudgetPeriod.getNumber(), null, yearBp, Integer.parseInt(yearoffset),
                2);
        if (offsetYearMember == null) {
            // 默认返回0
            return "0";
        }
        Map<String, Object> allVal = ruleFunction.getAllVals();
        String accountRangeMembStr = getDimRangeInfoToString(allVal, FunctionItemEnum.ACCOUNT.getKey(), ',', false, env);
        accountRangeMembStr = getAcrossDatasetDimMemberMdx(env, ruleRightItemDto, modelCacheHelper, accountRangeMembStr);
        PeriodEnum enumByKey = PeriodEnum.getEnumByKey(specifiedperiod);
        // An unknown period key stops here with a business exception before any MDX is built.
        if (enumByKey == null) {
            throw new KDBizException("Unexpected value: " + specifiedperiod);
        }
        StringBuilder stringBuilder = new StringBuilder("Value(");

        // 补齐到该级/月
        String bpMemNum;
        // Y uses the offset year member itself. Any other key is appended after a dot: a year
        // member numbered FYA with Q2 gives FYA.Q2, which must exist as a BudgetPeriod member
        // number.
        if (enumByKey == PeriodEnum.Y) {
            bpMemNum = offsetYearMember.getNumber();
        } else {
            bpMemNum = offsetYearMember.getNumber() + "." + enumByKey.getKey();
        }
        Member offsetBpMember = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpMemNum);

        Dimension bpDimension = modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        // The long-number form of the period member is followed by the account range, so the
        // period and account coordinates are passed to Value together.
        stringBuilder.append(ParseUtils.genLongNumberMdx(bpDimension.getShortNumber(), offsetBpMember.getLongNumber()))
                .append(",").append(accountRangeMembStr);
        if (relationfun != null) {
            String relationFunMdx = relationfun.toMdx(env);
            if (relationfun instanceof SingleMemberExpr) {
                relationFunMdx = "{" + relationFunMdx + "}";
            }
            String dimNumber = relationfun.getDimNumber();
            Dimension refDimension = modelCacheHelper.getDimension(dimNumber);
            stringBuilder.append(",").append("FirstMember(").append(relationFunMdx).append(",`").append(refDimension.getShortNumber()).append("`)");
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    /**
     * Appends the default member of each dimension registered for the rule item's dataset.
     * Tree-keeping dimensions use the member's long number and others use its plain number. With
     * accounts "A" and two defaults, the result is "A,<m1>,<m2>". A null outer map or a missing
     * dataset entry returns the input unchanged.
     */
    private String getAcrossDatasetDimMemberMdx(Environment env, RuleRightItemDto ruleRightItemDto, IModelCacheHelper modelCacheHelper, String accountRangeMembStr) {
        // 补充：如果函数涉及跨数据集
        Map<Long, Map<String, Member>> fillInDefaultMap = env.getFillInDefaultMap();
        if (fillInDefaultMap != null) {
            Map<String, Member> memberMap = fillInDefaultMap.get(ruleRightItemDto.getDataSetId());
            if (memberMap != null) {
                StringBuilder memberStr = new StringBuilder();
                // The leading comma separates the defaults from the account range. For an empty
                // member map, this single comma is removed by deleteCharAt below, so nothing is
                // appended.
                memberStr.append(',');
                for (Map.Entry<String, Member> entry : memberMap.entrySet()) {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                    Member member = entry.getValue();
                    if (dimension.isKeepTree()) {
                        memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber()));
                    } else {
                        memberStr.append(ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getNumber()));
                    }
                    memberStr.append(',');
                }
                memberStr.deleteCharAt(memberStr.length() - 1);
                accountRangeMembStr = accountRangeMembStr + memberStr;
            }
        }
        return accountRangeMembStr;
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // The panels are built in order: the "@YearValue(" text, the account member, the offset
        // and period text, any relationfun panels, and ")". The RuleFunction must exist for
        // functionKey.
        List<ExprPanel> panels = Lists.newLinkedList();
        IRuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        Map<String, Object> allVal = ruleFunction.getAllVals();
        yearValueFuncToPanel(env, panels, allVal);
        return panels;
    }

    private void yearValueFuncToPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        ExprPanel panel;
        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue("@YearValue(", null);
        panels.add(panel);

        addAccountPanel(env, panels, allVal);

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        // These locals shadow the fields. The panel text comes from the stored function values,
        // not from the parsed expression.
        String yearoffset = (String) allVal.get("yearoffset");
        String specifiedperiod = (String) allVal.get("specifiedperiod");
        // Offset "1" and a period whose name is N give ",1,N,". An unknown period key makes
        // getName fail on a null enum.
        String showString = "," + yearoffset + "," + PeriodEnum.getEnumByKey(specifiedperiod).getName() + ",";
        panel.addShowStringAndValue(showString, null);
        panels.add(panel);

        // YearValue第三个参数表达式
        if (relationfun != null) {
            panels.addAll(relationfun.toPanel(env));
        }

        panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
        panel.addShowStringAndValue(")", null);
        panels.add(panel);
    }

    private void addAccountPanel(PanelEnvironment env, List<ExprPanel> panels, Map<String, Object> allVal) {
        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        // The value stored under "accountmemberkey" becomes the panel key and is also the lookup
        // key for the displayed rule member value.
        String key = (String) allVal.get("accountmemberkey");
        addAccountPanel(env, key, panels, formulaMemberPojo);
    }

    private void addAccountPanel(PanelEnvironment env, String memberKey, List<ExprPanel> panels, FormulaMemberPojo formulaMemberPojo) {
        ExprPanel panel;
        panel = new ExprPanel(memberKey, ExprPanelType.Member, true);
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        StringBuilder stringBuilder = new StringBuilder();
        // Member names are joined with "|", so two referenced members named X and Y show as "X|Y".
        for (DimMemberPojo refDimMember : refDimMembers) {
            stringBuilder.append(refDimMember.getName()).append("|");
        }
        // Removes the trailing "|" separator. If refDimMembers is empty the string stays empty.
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = env.getRuleMemberMap();
        ReportShowBizRuleMemberBo ruleMemberBo = ruleMemberMap.get(memberKey);
        // A ReportShowBizRuleMemberBo must exist for memberKey. Its value is passed as text, or as
        // null when it has none.
        String val = ruleMemberBo.getValue() == null ? null : ruleMemberBo.getValue().toString();
        panel.addShowStringAndValue(stringBuilder.toString(), val);
        panels.add(panel);
    }

    @Override
    public String toShrekString(Environment env) {
        return null;
    }

    @Override
    public void doCheck(CheckEnvironment env) {
        // 区分父节点，为后来节点分类：引用
        env.setParentToolEnum(ToolEnum.YearValueFun);
        IRuleFunction ruleFunction = env.getFunctionMap().get(functionKey);
        Map<String, Object> allVal = ruleFunction.getAllVals();
        String keyInfo = (String) allVal.get(FunctionItemEnum.ACCOUNT.getKey());
        // The relation dimension number is derived from the stored third-argument value and
        // exempts that dimension from the completeness check below.
        String relationDimNumber = RuleFunctionUtils.getRelationDimNumber((String) allVal.get(FunctionItemEnum.RELATIONFUN.getKey()));
        FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(keyInfo, FormulaMemberPojo.class);
        checkDateSetDim(env, formulaMemberPojo.getRefDimMembers(), relationDimNumber);
        // Records which account member key this function references, for later checks keyed by
        // function.
        env.addFunKeyRefMemKey(functionKey, formulaMemberPojo.getMemberKey());

        env.setParentToolEnum(null);
    }

    /**
     * Ensures that an account taken from another dataset has every dimension of that dataset set,
     * unless the dimension is shared with the current dataset or covered by the relation
     * dimension. Collectors.toMap throws IllegalStateException if two referenced members share a
     * dimension number.
     */
    private void checkDateSetDim(CheckEnvironment env, List<DimMemberPojo> refDimMembers, String relationDimNumber) {
        // YearValue（科目, 年, 时间期间, 维度）。
        Map<String, String> funMemMap = refDimMembers.stream().collect(
                Collectors.toMap(x -> x.getDimNumber(),
                        x -> x.getNumber()));
        String account = funMemMap.get(SysDimensionEnum.Account.getNumber());
        // An empty account means every node is counted, so nothing is validated.
        if (StringUtils.isEmpty(account)) {
            // 不填默认统计全节点，为人给规则，不对其进行校验
            return;
        }
        Member member = env.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, account);
        if (member == null) {
            throw new KDBizException(ResManager.loadResFormat("YearValue的%1维度的成员%2不存在。", "YearValueFun_02", "epm-eb-formplugin",
                    SysDimensionEnum.Account.getNumber(), account));
        }
        // An account in the current dataset needs no cross-dataset completeness check.
        if (member.getDatasetId().equals(env.getDataSetId())) {
            // 科目在现在数据集中，无需校验
            return;
        }
        // 此时科目不在现在数据集中；则进行规则中维度判定；
        // 规则：YearValue第3个参数集合，需要补全元公式的全部维度；
        // 元素据ID为左侧数据集ID；
        Set<String> leftList = env.getModelCache().getDimensionList(env.getDataSetId()).stream().map(x -> x.getNumber())
                .collect(Collectors.toSet());
        // 取科目所在的数据集维度；
        List<Dimension> rightList = env.getModelCache().getDimensionList(member.getDatasetId());
        Set<String> funDims = rightList.stream().map(x -> x.getNumber()).collect(Collectors.toSet());

        // The check runs only when the function map has at least one entry. The entry itself is
        // not used.
        Optional<IRuleFunction> first = env.getFunctionMap().values().stream().findFirst();
        if (!first.isPresent()) {
            // 没有函数时不校验
            return;
        }
        // 相交为 左侧表达式及函数维度 的交集；
        Collection<String> intersectionNumberStringSet = CollectionUtils.intersection(leftList, funDims);
        if (funDims.size() > intersectionNumberStringSet.size()) {
            // self 较多；
            // [YearValue维度] - [左侧表达式及函数维度交集];
            Collection<String> subtractNumberStringSet = CollectionUtils.subtract(funDims, intersectionNumberStringSet);
            if (StringUtils.isNotEmpty(relationDimNumber)){
                // 移除relationDimNumber
                subtractNumberStringSet.removeIf(e->e.equals(relationDimNumber));
            }
            // [YearValue维度 - [左侧表达式及函数维度交集] - YearValue设置的维度]= YearValue未设置 ；
            Collection<String> unsetDimensionNumberStringSet = CollectionUtils.subtract(subtractNumberStringSet, funMemMap.keySet());
            if (unsetDimensionNumberStringSet.size() > 0) {
                // Missing dimensions are listed as name(number), sorted and joined with commas,
                // for the error message.
                String dimensionString = rightList.stream().filter(x -> unsetDimensionNumberStringSet.contains(x.getNumber())).map(x -> StrUtils.format("{}({})", x.getName(), x.getNumber())).sorted().collect(Collectors.joining(","));
                String formulaPojoString = StrUtils.format("{}({})", member.getName(), member.getNumber());
                throw new KDBizException(ResManager.loadResFormat("规则中右等式YearValue函数中“%1”成员范围未设置“%2”，请设置。", "YearValueFun_01", "epm-eb-formplugin",
                        formulaPojoString, dimensionString));
            }
        }

    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // The adjusted left range is passed to both child expressions, so the two child ranges use
        // the same base.
        Map<String, Set<String>> newLeftRange = getNewLeftRange(leftRange);
        Map<String, Set<String>> childMap = memberExpr.analyzeRange(newLeftRange, evaluator);
        // 合并第三个参数表达式的范围
        if(relationfun != null){
            Map<String, Set<String>> child2Map = relationfun.analyzeRange(newLeftRange, evaluator);
            // Members of relationfun are merged into the memberExpr result dimension by dimension,
            // creating a set when a dimension is absent. If memberExpr returns null, the relation
            // range is dropped and null is returned.
            if(childMap != null && child2Map != null && !child2Map.isEmpty()){
                for (Map.Entry<String, Set<String>> entry : child2Map.entrySet()) {
                    Set<String> members = childMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                    members.addAll(entry.getValue());
                }
            }
        }
        return childMap;
    }


    @Override
    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // Enlarge dimensions from memberExpr and relationfun are combined and then limited to the
        // evaluator's dataset dimensions. A null or empty combination is returned without
        // filtering.
        Set<String> accountSet = memberExpr.checkRuleEnlarge(evaluator);
        Set<String> relationSet = new HashSet<>(16);
        if(relationfun != null){
            relationSet = relationfun.checkRuleEnlarge(evaluator);
        }
        Set<String> ruleEnlarge = getRuleEnlarge(accountSet, relationSet);
        // 取数据集的维度， 取交集
        Set<String> dimNumbers = evaluator.getDimNumbers();
        if(CollectionUtils.isNotEmpty(ruleEnlarge)){
            ruleEnlarge.retainAll(dimNumbers);
        }
        return ruleEnlarge;
    }

    @Override
    public FunReturnType getReturnType(CheckEnvironment env) {
        // Takes the third sub-formula, at index 2, of this function's formula and registers it
        // under its own key before delegating to memberExpr. The formula therefore needs at least
        // three sub-formulas.
        FormulaPojo formulaPojo = env.getFormulaPojoMap().get(getFunctionKey());
        FormulaPojo formulaPojo1 = formulaPojo.getSubFormulaPojoList().get(2);
        env.getFormulaPojoMap().put(formulaPojo1.getKeyString(), formulaPojo1);
        return memberExpr.getReturnType(env);
    }

    @Override
    public List<IExpress> getChildren() {
        // The children are memberExpr followed by relationfun when present, the same order used by
        // the other traversals.
        List<IExpress> childrenList = new ArrayList<>(16);
        childrenList.add(memberExpr);
        if(relationfun != null){
            childrenList.add(relationfun);
        }
        return childrenList;
    }
}
