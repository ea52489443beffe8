/*
 * Turns a member reference on one dimension into the members that modelCache.getBrother returns
 * for it, which are its siblings in the chosen dimension view. Settings come from getAllVals():
 * "dimensionlist" names the dimension, and "dimmember" holds either a member number or, when the
 * key "childIsFun" is present, a nested function as JSON. In that case RuleFunctionFactory
 * rebuilds the nested function and every method delegates to it first. genNewFunParseStr renders
 * the expression text. genRefMember and analyzeRealMember expand the source members to their
 * siblings, and genFunctionRefQuote builds the member-reference records for a rule.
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
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

public class SiblingRuleFunction extends RuleFunction {

    public SiblingRuleFunction(String functionName) {
        super(functionName);
    }

    public SiblingRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {

        StringBuilder sb = new StringBuilder();

        // Opens the expression, so a function named SIBLING with key DEPTID starts as
        // "@SIBLING[DEPTID](". The arguments and the closing parenthesis follow.
        sb.append('@').append(functionName).append('[').append(functionKey).append(']').append('(');

        dealSiblingVal(sb);

        sb.append(')');
        return sb.toString();
    }

    private void dealSiblingVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();

        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);

        sb.append(',');

        // Only the presence of the "childIsFun" key matters; its value is never read.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`').append(memberNumber).append('`');
        }
    }

    /**
     * Takes the source members from the nested function's reference, or from a single literal
     * member. It then replaces that reference's members with the union of their siblings and
     * returns the same object. In the nested case the child's dimension number is kept.
     * leftMemberScope is only passed on to the child.
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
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

        // A reference marked as skipped must not be looped over, so the loop flag is cleared
        // before the members are expanded.
        if (functionRefMember.isSkip()) {
            functionRefMember.setLoop(false);
        }

        Set<String> childMembers = functionRefMember.getMembers();

        // The linked set keeps sibling numbers in the order they are first seen. Two source
        // members that share a parent, E01 and E02 for example, produce the same siblings, and the
        // duplicates collapse into one entry.
        Set<String> members = Sets.newLinkedHashSet();

        Dimension dimension = modelCache.getDimension(dimNumber);
        // The view map for this dimension is looked up by dimension id and may be null when
        // dimViewMap has no entry for it; it is passed on to getDimensionViewId unchanged.
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String childMember : childMembers) {
            Member member = modelCache.getMember(dimNumber, viewId, childMember);

            List<Member> brother = modelCache.getBrother(viewId, member, false);

            // 科目维只保留与当前成员同一数据集的兄弟成员
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                Long datasetId = member.getDatasetId();
                brother.removeIf(e -> !datasetId.equals(e.getDatasetId()));
            }
            // Collecting into a plain set loses the order of each member's siblings; only the
            // order across source members survives in the linked set.
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    /**
     * Starts from the current members of dimNumber in currMemberMap, or from the nested function's
     * result when "childIsFun" is set, and returns the union of their siblings. Unlike
     * genRefMember, this path applies no dataset filter to account siblings, and it uses
     * viewNumberMap as given.
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = this.getAllVals();
        if (allVals.containsKey("childIsFun")) {
            // @XRANGE['ACCTID']( SIBLING[DEPTID]( ATTR('提报者') ), 'ACC02_GI01','RPTYEAR', '@FY')
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        }

        Set<String> members = Sets.newLinkedHashSet();

        modelCache.getDimension(dimNumber);
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String childMember : memNumber) {
            Member member = modelCache.getMember(dimNumber, viewId, childMember);

            List<Member> brother = modelCache.getBrother(viewId, member, false);

            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }

    /**
     * A nested function fully replaces this function's own quotes. Otherwise one BizRule record is
     * built for the literal member itself, not for its siblings, and the view it was resolved in
     * is registered through RuleFunctionUtils.putMemberQuoteViewMap. An empty map stands in for
     * the caller's viewMap here.
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        }

        String dimNumber = (String) allVals.get("dimensionlist");

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String) allVals.get("dimmember");

        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        Member member = dimension.getMember(viewId, memNumber);

        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId,
                bizctrlrangeidLong,
                dimension.getId(),
                member.getId(),
                MemberQuoteResourceEnum.BizRule,
                ruleId);

        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
        return Lists.newArrayList(memberQuoteDao);
    }
}
