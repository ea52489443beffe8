/*
 * Describes a rule function with two dimension/member pairs, read through the FunctionItemEnum
 * keys DIMENSIONLIST/DIMEMBER and DIMENSIONLIST2/DIMEMBER2. Each pair holds either a literal
 * member number or, when "childIsFun" or "childIsFun2" respectively is present, a nested function
 * as JSON rebuilt by RuleFunctionFactory. genNewFunParseStr renders both pairs as four arguments,
 * and genRefMember returns the first pair's reference with the second attached. analyzeRealMember
 * takes a nested function's members only for the dimension that matches, and genFunctionRefQuote
 * gathers quote records from both pairs. Literal members are used as given, with no expansion.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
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

public class XRangeRuleFunction extends RuleFunction {

    public XRangeRuleFunction(String functionName) {
        super(functionName);
    }

    public XRangeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {

        StringBuilder sb = new StringBuilder();

        sb.append('@').append(functionName).append('[').append(functionKey).append(']').append('(');

        dealXRangeVal(sb);

        sb.append(')');
        return sb.toString();
    }

    /**
     * Renders "dim1,member1,dim2,member2", each member as a backquoted literal or a nested
     * function's text. For example, Account/A01 and Period/P01 give "Account,`A01`,Period,`P01`".
     */
    private void dealXRangeVal(StringBuilder sb) {

        Map<String, Object> allVals = getAllVals();

        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        sb.append(dimNumber);

        sb.append(',');

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            sb.append('`').append(memberNumber).append('`');
        }

        sb.append(',');
        String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
        sb.append(dimNumber2);

        sb.append(',');

        if (allVals.containsKey("childIsFun2")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            sb.append('`').append(memberNumber).append('`');
        }
    }

    /**
     * The first pair's reference, either the child's or a new one holding the single literal
     * member, becomes the returned object. The dimension number is set only for a literal.
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());

        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }

        // The skip check is done separately for each pair, so a skipped second reference does not
        // stop the first from looping.
        if (functionRefMember.isSkip()) {
            functionRefMember.setLoop(false);
        }

        // The second pair is resolved the same way but with its own flag and keys. It is then
        // attached through setOtherFuncRefMem rather than merged into the first pair's members.
        FunctionRefMember otherFunctionRefMember;
        String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());

        if (allVals.containsKey("childIsFun2")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            otherFunctionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            otherFunctionRefMember = new FunctionRefMember();
            otherFunctionRefMember.setDimNumber(dimNumber2);
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            otherFunctionRefMember.setMembers(members);
        }

        if (otherFunctionRefMember.isSkip()) {
            otherFunctionRefMember.setLoop(false);
        }

        functionRefMember.setOtherFuncRefMem(otherFunctionRefMember);

        return functionRefMember;
    }

    /**
     * Returns the current members of dimNumber from currMemberMap, which may be null if the map
     * has no entry for it. The result is replaced only when dimNumber matches a pair whose member
     * is a nested function. A literal member on the matching pair leaves the current members
     * unchanged. dimNumber must be non-null because equals is called on it.
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = this.getAllVals();

        String dimNum1 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        String dimNum2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());

        if (dimNumber.equals(dimNum1) && allVals.containsKey("childIsFun")) {
            // @XRANGE['ACCTID']( SIBLING[DEPTID]( ATTR('提报者') ), 'ACC02_GI01','RPTYEAR', '@FY')
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        }

        // Checked after the first pair, so if both pairs name dimNumber and both are nested, the
        // second function's result wins.
        if (dimNumber.equals(dimNum2) && allVals.containsKey("childIsFun2")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        }
        return memNumber;
    }

    /**
     * Collects records in a fixed order, the first pair's and then the second's. A nested function
     * contributes whatever it returns, and an empty or null result adds nothing. A literal member
     * gives one BizRule record after being resolved in its view.
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {

        List<MemberQuoteDao> memberQuoteDaos = new ArrayList<>(16);
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<String, Object> allVals = getAllVals();

        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            List<MemberQuoteDao> quoteDaos = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
            if (CollectionUtils.isNotEmpty(quoteDaos)) {
                memberQuoteDaos.addAll(quoteDaos);
            }
        } else {
            String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());

            Dimension dimension = modelCache.getDimension(dimNumber);
            String memNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
            // The first pair reads its view setting from "allvals_view_number" and the second from
            // "allvals_view_number_2", so the two pairs can resolve members in different views.
            Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
            Member member = dimension.getMember(viewId, memNumber);

            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId,
                    bizctrlrangeidLong,
                    dimension.getId(),
                    member.getId(),
                    MemberQuoteResourceEnum.BizRule,
                    ruleId);

            // Registers the view the member was resolved in against the record, so later handling
            // of the quote knows which view it came from.
            RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);

            memberQuoteDaos.add(memberQuoteDao);
        }

        if (allVals.containsKey("childIsFun2")) {
            String funStr = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            List<MemberQuoteDao> quoteDaos = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
            if (CollectionUtils.isNotEmpty(quoteDaos)) {
                memberQuoteDaos.addAll(quoteDaos);
            }
        } else {
            String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
            Dimension dimension2 = modelCache.getDimension(dimNumber2);
            String memNumber2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
            Map<String, Long> viewNumberMap = dimViewMap.get(dimension2.getId());
            Long viewId2 = getDimensionViewId(allVals, dimNumber2, Collections.emptyMap(), "allvals_view_number_2", modelCache.getModelobj().getId(), viewNumberMap);
            Member member2 = dimension2.getMember(viewId2, memNumber2);

            MemberQuoteDao memberQuoteDao2 = new MemberQuoteDao(modelId,
                    bizctrlrangeidLong,
                    dimension2.getId(),
                    member2.getId(),
                    MemberQuoteResourceEnum.BizRule,
                    ruleId);

            RuleFunctionUtils.putMemberQuoteViewMap(member2.getId(), viewId2, memberQuoteDao2);

            memberQuoteDaos.add(memberQuoteDao2);
        }
        // Returns a new list copied from the accumulated one.
        return Lists.newArrayList(memberQuoteDaos);
    }
}
