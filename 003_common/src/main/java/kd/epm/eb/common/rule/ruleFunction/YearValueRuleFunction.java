/*
 * Implements a rule function that reads an account member's value at a year-shifted budget period,
 * optionally wrapping a nested relation function. All its settings come from getAllVals(), where
 * "account" holds JSON for a FormulaMemberPojo and the RELATIONFUN key may hold a child function's
 * JSON. genNewFunParseStr writes the function as parse text, and genRefMember then
 * genRefMemberFirst work out the budget-period members and child-function members it refers to.
 * analyzeRealMember resolves the concrete member for one dimension, and genFunctionRefQuote builds
 * member-quote records. Each method that finds a child function rebuilds it through
 * RuleFunctionFactory and recurses into the same method on it.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class YearValueRuleFunction extends RuleFunction {


    public YearValueRuleFunction(String functionName) {
        super(functionName);
    }

    public YearValueRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }


    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        // Produces text of the form @name[key](args), with the arguments filled in by
        // dealYearValueVal.
        sb.append('@').append(functionName).append('[')
                .append(functionKey).append(']').append('(');
        dealYearValueVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealYearValueVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String account = (String) allVals.get("account");
        FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        // With member key K, year offset -1 and specified period P and no child, the arguments
        // read MBR:[K],'-1','P','' so the fourth argument is always quoted, even when empty.
        sb.append("MBR:[").append(accountMemberPojo.getMemberKey()).append("]").append(',')
                .append('\'').append(allVals.get("yearoffset")).append('\'').append(',')
                .append('\'').append(allVals.get("specifiedperiod")).append('\'').append(',')
                .append('\'');
        String funStr = ((String) allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
        // The child's own parse string is nested inside the quotes of the fourth argument.
        if (StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        }
        sb.append('\'');
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        // The reference always targets the budget period dimension and is marked as not looped and
        // skipped.
        FunctionRefMember functionRefMember = super.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        functionRefMember.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
        functionRefMember.setLoop(false);
        functionRefMember.setSkip(true);
        Map<String, Object> allVals = getAllVals();
        Set<String> memberNums = leftMemberScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
        // With no budget-period entry in the left scope, the reference covers every member and
        // holds an empty explicit set.
        if (memberNums == null) {
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        } else {
            // The helper maps the left periods to the year-value period numbers that the settings
            // in allVals select.
            Set<String> _bpSet = RuleFunctionUtils.getYearValueBpNumberSet(modelCache, allVals, memberNums);
            boolean metHasAgg = isMetHasAgg(leftMemberScope, modelCache, allVals);
            HashSet<String> memSets = new HashSet<>(16);
            // Collecting into a set means periods that share children add each child only once.
            for (String bpNumber : _bpSet) {
                // an aggregating metric refers to all periods below each budget period
                if(metHasAgg){
                    Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpNumber);
                    memSets.addAll(modelCache.getChildren(bpMember, true).stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }else {
                    memSets.add(bpNumber);
                }
            }
            functionRefMember.setMembers(memSets);
        }
        String funStr = ((String) allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
        // A child whose reference has no members is flagged as all members without an explicit
        // reference, and genRefMemberFirst later fills in its member set.
        if (StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            FunctionRefMember otherFuncRefMem = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
            otherFuncRefMem.setLoop(false);
            otherFuncRefMem.setSkip(true);
            if (CollectionUtils.isEmpty(otherFuncRefMem.getMembers())) {
                otherFuncRefMem.setAllMember(true);
                otherFuncRefMem.setHasRefMember(false);
            } else {
                otherFuncRefMem.setHasRefMember(true);
            }
            functionRefMember.setOtherFuncRefMem(otherFuncRefMem);
        }
        return functionRefMember;
    }

    private boolean isMetHasAgg(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Object> allVals) {
        // Starts as true, so it stays true when the chosen metric is not found in the cache.
        boolean metHasAgg = true;
        String account = (String) allVals.get("account");
        FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        // A metric given explicitly on the account takes precedence over the left scope's metric.
        Optional<DimMemberPojo> findMet = refDimMembers.stream().filter(dimMemberPojo1 -> SysDimensionEnum.Metric.getNumber().equals(dimMemberPojo1.getDimNumber())).findFirst();
        if (findMet.isPresent()) {
            DimMemberPojo dimMemberPojo = findMet.get();
            Member rightMetricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, dimMemberPojo.getNumber());
            if (rightMetricMember != null) {
                metHasAgg = rightMetricMember.hasAgg();
            }
        } else {
            // This branch needs the left scope to hold at least one metric member, and it uses
            // only the first one.
            Member leftMetricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, leftMemberScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next());
            if (leftMetricMember != null) {
                metHasAgg = leftMetricMember.hasAgg();
            }
        }
        return metHasAgg;
    }

    @Override
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<String, Set<String>> dimViewMemberMap, Map<Long, Map<String, Long>> dimViewMap) {
        FunctionRefMember functionRefMember = super.genRefMemberFirst(leftMemberScope, modelCache, viewMap, dimViewMemberMap, dimViewMap);
        FunctionRefMember otherFuncRefMem = functionRefMember.getOtherFuncRefMem();
        // Only a child reference flagged as all members gets its set filled here; explicit child
        // sets are kept.
        if (otherFuncRefMem != null && otherFuncRefMem.isAllMember()) {
            String dimNumber = otherFuncRefMem.getDimNumber();
            // A dimension with no view entry uses view id 0.
            Long viewId = viewMap.getOrDefault(dimNumber, 0L);
            // The key is the dimension number and view id joined by an underscore, such as X_0, so
            // each dimension and view list is built once and shared through dimViewMemberMap by
            // every reference that asks for it.
            Set<String> memberSet = dimViewMemberMap.computeIfAbsent(dimNumber + '_' + viewId, v -> {
                List<Member> members = modelCache.getMembers(viewId, dimNumber);
                return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            });
            otherFuncRefMem.setMembers(memberSet);
        }
        return functionRefMember;
    }


    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap,
                                         String dimNumber, Map<String, Set<String>> currMemberMap,
                                         Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        Set<String> memNumber = currMemberMap.get(dimNumber);
        boolean isBudgetPeriod = SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber);
        Map<String, Object> allVals = getAllVals();
        // The childIsFun key sends any dimension other than budget period to the child function,
        // but only when a relation has members.
        if (!isBudgetPeriod && allVals.containsKey("childIsFun")) {
            String funStr = ((String) allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            if(BooleanUtils.isFalse(yvRelationHasMem)){
                return Sets.newHashSetWithExpectedSize(16);
            }
            Set<String> refMembers = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
            // An empty child result falls back to the current members unchanged.
            if(CollectionUtils.isEmpty(refMembers)){
                return memNumber;
            }
            // The view id is looked up from the child's settings, not from this function's.
            Long viewId = getDimensionViewId(childFun.getAllVals(), dimNumber, viewMap, "allvals_view_number",
                    modelCache.getModelobj().getId(), viewNumberMap);

            List<Member> members = modelCache.getMembers(dimNumber,viewId, refMembers);
            // Sorting numbers in descending order and keeping the first picks the highest number,
            // so A1, A3, A2 gives A3. This needs at least one of the child's numbers to be found
            // in the cache.
            List<Member> sortMembers = members.stream().sorted(Comparator.comparing(BaseCache::getNumber).reversed()).collect(Collectors.toList());
            // The child's returned set is cleared and reused as the result.
            refMembers.clear();
            refMembers.add(sortMembers.get(0).getNumber());
            return refMembers;
        }
        // Budget period uses only the first current member and moves it by the year offset at
        // level 2. The offset text must parse as an integer, for example "-1" moves back one year.
        if (isBudgetPeriod && CollectionUtils.isNotEmpty(memNumber)) {
            String yearOffset = (String) allVals.get(FunctionItemEnum.YEAROFFSET.getKey());
            String next = memNumber.iterator().next();
            Member memberOffset = modelCache.getMemberOffsetByLevel(SysDimensionEnum.BudgetPeriod.getNumber(), null, next, Integer.parseInt(yearOffset),2);
            // An offset that lands outside the period tree yields an empty set, not the original
            // member.
            if(memberOffset == null){
                return Sets.newHashSetWithExpectedSize(16);
            }
            Set<String> refMembers = new HashSet<>(16);
            // The settings in allVals then turn the shifted period into the single referenced
            // number.
            refMembers.add(RuleFunctionUtils.getYearValueBpNumber(allVals , memberOffset));
            return refMembers;
        }
        // Other dimensions, and a budget period with no current members, pass through unchanged.
        return memNumber;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        String account = (String) allVals.get("account");
        FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(account, FormulaMemberPojo.class);
        List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();
        List<MemberQuoteDao> memberQuoteDaoList = Lists.newArrayListWithExpectedSize(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Each dimension member that the account refers to gets one BizRule quote carrying the
        // rule id, with its view id recorded through the helper.
        for (DimMemberPojo refDimMember : refDimMembers) {
            Dimension dimension = modelCache.getDimension(refDimMember.getDimNumber());
            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(),
                    refDimMember.getId(), MemberQuoteResourceEnum.BizRule, ruleId);
            RuleFunctionUtils.putMemberQuoteViewMap(refDimMember.getId(), refDimMember.getViewId(), memberQuoteDao);
            memberQuoteDaoList.add(memberQuoteDao);
        }
        String funStr = ((String) allVals.get(FunctionItemEnum.RELATIONFUN.getKey()));
        if (StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // The child's quotes are appended after the account's own, so the list holds this
            // function's quotes first.
            List<MemberQuoteDao> relFuncMemQuoDaoList = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
            if (CollectionUtils.isNotEmpty(relFuncMemQuoDaoList)) {
                memberQuoteDaoList.addAll(relFuncMemQuoDaoList);
            }
        }
        return memberQuoteDaoList;
    }
}
