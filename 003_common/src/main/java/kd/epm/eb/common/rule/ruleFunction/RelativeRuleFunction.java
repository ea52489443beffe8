/*
 * Expands a dimension member set into all of its detail members, at every level. The function is
 * configured with a dimension number under "dimensionlist". When the "childIsFun" key is present,
 * "dimmember" holds a nested function serialized as JSON; otherwise it holds a comma-separated
 * list of member numbers. Each operation reads the decoded config from getAllVals. When a nested
 * function exists, the operation rebuilds it through RuleFunctionFactory and delegates to it
 * first. The operations render parse text, resolve member numbers for references and for real
 * analysis, and record the members the rule quotes.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

public class RelativeRuleFunction extends RuleFunction {
    public RelativeRuleFunction(String functionName) {
        super(functionName);
    }

    public RelativeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');

        dealRelativeVal(sb);

        sb.append(')');
        return sb.toString();
    }

    /**
     * Only the presence of "childIsFun" is tested, not its value. In that case "dimmember" must
     * hold function JSON, which is rendered recursively, so nested functions nest their parse
     * text. A plain member list is written as the fixed token SimpleMemberSetFun rather than as
     * the member numbers.
     */
    private void dealRelativeVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            sb.append("SimpleMemberSetFun");
        }
    }


    /**
     * Takes the starting members either from the nested function or from the configured list. It
     * then expands each of them with the ALL_DETAIL range, in the view resolved from the config,
     * viewMap and this dimension's entry in dimViewMap. The expanded set replaces the members on
     * the returned object. The dimension always comes from "dimensionlist", even when a nested
     * function supplies the members.
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        // 获取表达式配置的值
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // 获取内部值，如果是函数则重新生成值
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            // allVal中获取视图编码对应的视图id
            Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> members = new HashSet<>(16);
            functionRefMember.setMembers(members);
            String memberNumbers = (String) allVals.get("dimmember");
            // The split does no trimming, so "A, B" looks up " B" with its leading space.
            String[] split = memberNumbers.split(",");
            for (String memberNumber : split) {
                List<Member> member = modelCache.getMember(dimNumber,viewId,memberNumber,RangeEnum.ALL_DETAIL.getIndex());
                // 按视图加载成员
                Set<String> collect = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                members.addAll(collect);
            }
        }
        // Whichever branch ran, its members are expanded again below.
        Set<String> childMembers = functionRefMember.getMembers();
        // 只取各级叶子节点
        Set<String> members = Sets.newLinkedHashSet();
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String childMember : childMembers) {
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }


    /**
     * Starts from the caller's members for dimNumber in currMemberMap, or from the nested
     * function's result, and expands each one to its ALL_DETAIL members. Unlike genRefMember, the
     * dimension here is the dimNumber argument, not the configured one. Without a nested function,
     * currMemberMap must contain dimNumber; otherwise memNumber stays null and the loop throws a
     * NullPointerException.
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                         Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        }
        Set<String> members = Sets.newLinkedHashSet();
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String childMember : memNumber) {
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.ALL_DETAIL.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }

        /**
         * With a nested function, the quotes come entirely from it. Otherwise one MemberQuoteDao
         * is built for the configured dimension, listing the id of each member number in the list,
         * in list order.
         */
        @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap){
        Map<String, Object> allVals = this.getAllVals();
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        }
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memberNumbers = (String) allVals.get("dimmember");
        String[] split = memberNumbers.split(",");
        List<Long> memberIds = Lists.newArrayListWithExpectedSize(split.length);
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // An empty map is passed instead of a caller's view map, so the lookup has only the config
        // and this dimension's view-number map to go on.
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String Number : split){
            Member member = dimension.getMember(viewId, Number);
            memberIds.add(member.getId());
        }
        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds, MemberQuoteResourceEnum.BizRule, ruleId);
        // Each member id is also tied, inside the DAO, to the view it was looked up in. The result
        // is always a one-element list.
        for (Long memberId: memberIds){
            RuleFunctionUtils.putMemberQuoteViewMap(memberId, viewId, memberQuoteDao);
        }
        return Lists.newArrayList(memberQuoteDao);
    }
}
