/*
 * Maps a member, given directly or by a nested function, to its parent in the dimension's view. A
 * "childIsFun" entry in the parameter map switches every method between the nested function stored
 * under "dimmember" and a literal member number stored there. genRefMember and analyzeRealMember
 * take the child's member set, design-time scope or run-time members respectively, and replace
 * each member with its parent. genFunctionRefQuote records a quote only for a literal member.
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

public class ParentRuleFunction extends RuleFunction {
    public ParentRuleFunction(String functionName) {
        super(functionName);
    }

    public ParentRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName).append('[').append(functionKey).append(']').append('(');

        dealParentVal(sb);

        sb.append(')');

        return sb.toString();
    }

    private void dealParentVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String)allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        }
        else {
            String memberNumber = (String)allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
    }

    @Override
    public FunctionRefMember genRefMember(final Map<String, Set<String>> leftMemberScope, final IModelCacheHelper modelCache, Map<String, Long> viewMap, final Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String)allVals.get("dimensionlist");

        // With a nested child, the child's own FunctionRefMember object is reused, so its
        // dimension number and flags carry through and only its members are replaced. Otherwise a
        // new object holds the single literal member.
        FunctionRefMember functionRefMember;
        // 参数里面MBR:[MBR:[E10001]|@GETNUM()]这种嵌套，且子成员是固定取-c  还是要存
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        }
        else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String)allVals.get("dimmember");

            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }
        Set<String> childMembers = functionRefMember.getMembers();
        Set<String> members = Sets.newLinkedHashSet();

        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // The view comes from getDimensionViewId, using the "allvals_view_number" key, the model
        // id and this dimension's entry in dimViewMap, found by dimension id.
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        // Each member is replaced by its parent, and members with no parent are dropped. The
        // LinkedHashSet keeps first-seen order and merges siblings, so A and B under P give {P}.
        for (String memNum : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            Member parent = modelCache.getParent(viewId, member);
            if (parent != null) {
                members.add(parent.getNumber());
            }
        }

        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // Without a nested child, this starts from the dimension's current members; with one, it
        // starts from the child's resolved members for the same dimension.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        }

        Set<String> members = Sets.newLinkedHashSet();
        modelCache.getDimension(dimNumber);
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        // Parents are collected the same way as in genRefMember.
        for (String memNum : memNumber) {
            Member member = modelCache.getMember(dimNumber, viewId, memNum);
            Member parent = modelCache.getParent(viewId, member);
            if (parent != null) {
                members.add(parent.getNumber());
            }
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {

        Map<String, Object> allVals = getAllVals();

        // A nested child yields null rather than an empty list.
        if (allVals.containsKey("childIsFun")) {
            return null;
        }

        String dimNumber = (String)allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);

        String memNumber = (String)allVals.get("dimmember");

        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // Unlike the other methods, this passes an empty view map, so only the parameter and
        // dimViewMap entries can supply the view.
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        Member member = dimension.getMember(viewId, memNumber);

        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(),
                member.getId(), MemberQuoteResourceEnum.BizRule, ruleId);

        // Records the view the member was resolved in against the quote.
        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);

        return Lists.newArrayList(memberQuoteDao);
    }

}
