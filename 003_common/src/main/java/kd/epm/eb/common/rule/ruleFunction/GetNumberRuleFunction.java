/*
 * Implements a rule function whose argument is a dimension number plus either a literal member
 * number or a nested rule function, both taken from getAllVals. When the childIsFun key exists,
 * the DIMEMBER value is JSON that RuleFunctionFactory turns into the child function, and
 * parse-string building, reference building and member analysis are handed to it. Otherwise the
 * member number is used directly. analyzeRealMember returns at most one cached member number, and
 * genFunctionRefQuote yields a single member quote for the literal case or null for a nested one.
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

/**
 * getNumberRule规则
 */
public class GetNumberRuleFunction extends RuleFunction {
    public GetNumberRuleFunction(String functionName) {
        super(functionName);
    }

    public GetNumberRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        // Example: functionName getNumber, functionKey k2, dimension Account and member A100 give
        // @getNumber[k2](Account,`A100`).
        sb.append('[').append(functionKey).append(']').append('(');
        dealGetNumberVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealGetNumberVal(StringBuilder sb) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        sb.append(dimNumber);
        sb.append(',');
        //如果成员中嵌套了函数
        if (allVals.containsKey("childIsFun")) {
            // Here the DIMEMBER value is the child's JSON; the key childIsFun only needs to be
            // present.
            String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // The child appends its own @name[key](...) form, so nesting depth is unbounded and
            // follows the JSON.
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            // The literal member is enclosed in backticks, while the dimension number stays bare.
            sb.append('`').append(memberNumber).append('`');
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope,
                                          IModelCacheHelper modelCache, Map<String, Long> viewMap,Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // The child's FunctionRefMember is returned unchanged; dimNumber from this function is
            // not applied to it.
            functionRefMember = childFun.genRefMember(leftMemberScope,modelCache,viewMap,dimViewMap);
        } else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            // For a literal member the set holds just that number as stored, unchecked against the
            // cache.
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }
        return functionRefMember;
    }


    /***
     * 解析getNumber 相关参数
     * @param modelCache
     * @param viewMap key 维度编码 viewNumber
     * @param dimNumber
     * @param currMemberMap
     * @return
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // The set obtained here is owned by currMemberMap; the literal branch requires that
        // dimNumber already has an entry.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = this.getAllVals();
        String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBER.getKey());
        //如果成员中嵌套了函数
        if (allVals.containsKey("childIsFun")) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        } else {
            // The literal branch overwrites the caller's set in place, so currMemberMap keeps only
            // this member for the dimension afterwards.
            memNumber.clear();
            memNumber.add(funStr);
        }
        Set<String> members = Sets.newLinkedHashSet();
        if (CollectionUtils.isNotEmpty(memNumber)) {
            // Only one member is resolved; with several from a nested function, the first in
            // iteration order wins.
            String _memberNum = memNumber.iterator().next();
            // View id 0 is used when viewMap has no view for the dimension; an unknown member
            // gives an empty set rather than an error.
            Member member = modelCache.getMember(dimNumber, viewMap.getOrDefault(dimNumber, 0L), _memberNum);
            if (member != null) {
                // The result holds the number from the cached Member, not the raw string.
                members.add(member.getNumber());
            }
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        if (allVals.containsKey("childIsFun")) {
            // Nested functions are not quoted and the method returns null instead of an empty
            // list.
            return null;
        }
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
        // The view map for this dimension comes from dimViewMap by dimension id and may be null;
        // getDimensionViewId gets an empty default map and the allvals_view_number key.
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        // member.getId() is read below without a check, so the member must be found in that view.
        Member member = dimension.getMember(viewId, memNumber);
        return Lists.newArrayList(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), member.getId(),
                MemberQuoteResourceEnum.BizRule, ruleId));
    }
}
