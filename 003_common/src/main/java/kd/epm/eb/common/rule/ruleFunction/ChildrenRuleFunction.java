/*
 * Resolves a rule function that replaces a set of selected members with their direct children,
 * using RangeEnum.DIRECTSUB_EXCLUDE. The selection comes from "dimmember": either a
 * comma-separated list of member numbers, or, when "childIsFun" is present, the JSON of a nested
 * function. genNewFunParseStr renders it, and genRefMember and analyzeRealMember expand the
 * selection into children. genFunctionRefQuote records quotes for the selected members themselves,
 * not their children.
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
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 取直接下级成员的函数
 */
public class ChildrenRuleFunction extends RuleFunction{

    public ChildrenRuleFunction(String functionName) {
        super(functionName);
    }

    public ChildrenRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(this.functionName);
        sb.append('[').append(this.functionKey).append(']').append('(');
        dealChildrenVal(sb);    // 遍历字表填充子函数
        sb.append(')');
        return sb.toString();
    }

    private void dealChildrenVal(StringBuilder sb){
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        // 判断是否函数
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            // The listed member numbers are not written; only this placeholder token is.
            sb.append("SimpleMemberSetFun");
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        // The dimension is resolved before branching so its per-view map is available for both
        // view-id lookups below.
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            Long viewId = getDimensionViewId(allVals,dimNumber, viewMap,"allvals_view_number",modelCache.getModelobj().getId(),viewNumberMap);
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> members = new HashSet<>(16);
            functionRefMember.setMembers(members);
            String memberNumbers = (String) allVals.get("dimmember");
            // The list is split on commas without trimming, and numbers that resolve to no member
            // are skipped.
            String[] split = memberNumbers.split(",");
            for (String memberNumber : split){
                Member member = modelCache.getMember(dimNumber,viewId, memberNumber);
                if(member != null){
                    members.add(member.getNumber());
                }
            }
        }
        // The selection comes either from the nested function or from the list; it is replaced
        // below by the children.
        Set<String> childMembers = functionRefMember.getMembers();
        // The insertion-ordered set keeps children in parent order and collapses duplicates. For
        // example, selection {P,Q} with P's children {P1,P2} and Q's {Q1} gives {P1,P2,Q1}; order
        // among one parent's children follows an unordered set.
        Set<String> members = Sets.newLinkedHashSet();
        // Recomputed with the same arguments as above, so in the nested case the expansion uses
        // this function's view rather than the child's.
        Long viewId = getDimensionViewId(allVals,dimNumber, viewMap,"allvals_view_number",modelCache.getModelobj().getId(),viewNumberMap);
        //计算选中成员的直接下级成员
        for (String childMember : childMembers){
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        // The result carries only the children; the selected members themselves are not kept.
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    /***
     * 解析当前维度下所有成员
     * */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                         Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap,
                                         Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // Without a nested function, the parents are the current members of this dimension from
        // currMemberMap, not the "dimmember" list.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = this.getAllVals();
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // A nested function's resolved members become the parents instead.
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem,viewNumberMap);
        }
        Set<String> members = Sets.newLinkedHashSet();
        modelCache.getDimension(dimNumber);
        // The view id is resolved through getDimensionViewId with viewMap and viewNumberMap, under
        // "allvals_view_number".
        Long viewId = getDimensionViewId(allVals,dimNumber, viewMap,"allvals_view_number",modelCache.getModelobj().getId(),viewNumberMap);
        //计算选中成员的直接下级成员
        for (String childMember : memNumber){
            List<Member> leafMembers = modelCache.getMember(dimNumber, viewId, childMember, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
            Set<String> memNumbers = leafMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong,
                                                    Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        // A nested function's quotes are returned as they are, with nothing added for this
        // function.
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        } else {
            String dimNumber = (String) allVals.get("dimensionlist");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);
            String memberNumbers = (String) allVals.get("dimmember");
            String[] split = memberNumbers.split(",");
            List<Long> memberIds = Lists.newArrayListWithExpectedSize(split.length);
            Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
            // The view is resolved with an empty view map, so only allVals and the per-dimension
            // viewNumberMap decide it.
            Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(),
                    "allvals_view_number",modelCache.getModelobj().getId(),
                    viewNumberMap);
            for (String memberNumber : split) {
                // Every listed number is looked up in that one view to collect member ids.
                Member member = dimension.getMember(
                        viewId,
                        memberNumber);
                memberIds.add(member.getId());
            }
            // One quote record covers all selected member ids for the dimension.
            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId,
                    bizctrlrangeidLong,dimension.getId(), memberIds,
                    MemberQuoteResourceEnum.BizRule, ruleId);
            // Each member id is tied to the resolved view id inside the quote record.
            for(Long memberId: memberIds){
                RuleFunctionUtils.putMemberQuoteViewMap(memberId, viewId, memberQuoteDao);
            }
            return Lists.newArrayList(memberQuoteDao);
        }
    }


}
