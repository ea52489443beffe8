/*
 * Implements the ancestor rule function, which maps each member of a dimension to the parent entry
 * at a configured level. Its settings come from getAllVals: dimensionlist names the dimension, the
 * level key gives the depth, and dimmember holds either a member number or, when childIsFun is
 * present, the JSON of a nested function. When nested, each method first builds the child through
 * RuleFunctionFactory, takes its output and then applies the ancestor step to it. Only a literal
 * member produces a quote record.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

import org.apache.commons.collections4.CollectionUtils;

public class AncestorRuleFunction extends RuleFunction {

    public AncestorRuleFunction(String functionName) {
        super(functionName);
    }

    public AncestorRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealAncestorVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealAncestorVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        // The child renders itself recursively, so each level of nesting in the settings becomes
        // another nested pair of parentheses in the output.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
        sb.append(',');
        Integer level = (Integer) allVals.get(FunctionItemEnum.LEVEL.getKey());
        // With no level set, the text ends with a comma and an empty third argument.
        if (level != null) {
            sb.append(level);
        }
    }

    /**
     * For a nested child, the child's result object is reused and only its member set is replaced;
     * otherwise a new result holds the single configured member.
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }
        Set<String> childMembers = functionRefMember.getMembers();
        // A linked set keeps ancestors in the order their source members were visited and drops
        // duplicates when several members share one ancestor.
        Set<String> members = Sets.newLinkedHashSet();
        int levelNum = (Integer) allVals.get(FunctionItemEnum.LEVEL.getKey());
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // A single view id is resolved from the settings, viewMap and this dimension's view-number
        // map, and it is used for every member and parent lookup in the loop.
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String memNum : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            List<Member> parents = modelCache.getParents(viewId, member, false);
            // take the ancestor at the configured level, if the member has one that far up
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= levelNum) {
                // Level is 1-based: with level 2 and three parent entries, index 1 is taken, while
                // a member with only one parent entry contributes nothing.
                members.add(parents.get(levelNum - 1).getNumber());
            }
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // The starting members are those currently selected for the dimension, and a nested child
        // replaces them with its own resolved set.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        }
        Set<String> members = Sets.newLinkedHashSet();
        int levelNum = (Integer) allVals.get(FunctionItemEnum.LEVEL.getKey());
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String memNum : memNumber) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            List<Member> parents = modelCache.getParents(viewId, member, false);
            if (CollectionUtils.isNotEmpty(parents) && parents.size() >= levelNum) {
                members.add(parents.get(levelNum - 1).getNumber());
            }
        }
        // Members without an ancestor at that level are dropped, so the result can be empty even
        // when the input is not.
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        // A nested function references no fixed member, so no quote is recorded and null, not an
        // empty list, is returned.
        if (allVals.containsKey("childIsFun")) {
            return null;
        }

        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String) allVals.get("dimmember");
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // An empty view map is passed, so the view is resolved only from the settings and the
        // dimension's view-number map.
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        Member member = dimension.getMember(viewId, memNumber);
        Long memberId = member.getId();
        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberId, MemberQuoteResourceEnum.BizRule, ruleId);
        // The view the member was looked up in is registered against the quote through
        // RuleFunctionUtils before the single record is returned.
        RuleFunctionUtils.putMemberQuoteViewMap(memberId, viewId, memberQuoteDao);
        return Lists.newArrayList(memberQuoteDao);
    }
}
