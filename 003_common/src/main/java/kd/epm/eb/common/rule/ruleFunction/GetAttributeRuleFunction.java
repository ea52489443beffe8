/*
 * Models a rule function that reads one property of a dimension member, rendered as
 * `@name[key](dim,member,`attribute`)`. The member is either a literal number or, when a
 * "childIsFun" key is present, a nested function stored as JSON under "dimmember". genRefMember,
 * analyzeRealMember and genFunctionRefQuote each resolve members, either by delegating to the
 * nested function or from the literal value. Each handleAttributeValue method calls one of those
 * three, takes the first member found, and reads the attribute's value for that member from the
 * model's MemberPropCache.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

import org.apache.commons.collections4.CollectionUtils;

public class GetAttributeRuleFunction extends RuleFunction {

    public GetAttributeRuleFunction(String functionName){
        super(functionName);
    }

    public GetAttributeRuleFunction(String functionKey,String functionInfoStr,String functionName) {
        super(functionKey,functionInfoStr,functionName);
    }
    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        dealGetAttributeVal(sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * For dimension D, member m and attribute a this renders D,`m`,`a`. With a nested function it
     * renders D,@…(…),`a` instead.
     */
    private void dealGetAttributeVal(StringBuilder sb){
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        // Only the presence of the "childIsFun" key matters; its value is never read.
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else{
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attribute"));
        sb.append('`');
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope,modelCache,viewMap,dimViewMap);
        } else{
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }
        String attribute = (String) allVals.get("attribute");
        functionRefMember.getRefPropSet().add(attribute);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap,Map<String, String> leftMemberMap ,Long currDataSetId,boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {

        // Without a nested function, this returns the caller's current members of dimNumber, and
        // the literal "dimmember" value is not consulted. The result is null when the map has no
        // entry.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap,currDataSetId,yvRelationHasMem, viewNumberMap);
        }
        return memNumber;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        if(allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmember");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId,bizctrlrangeidLong,ruleId,dimViewMap);
        }
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String) allVals.get("dimmember");
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // An empty map is passed where the handleAttributeValue methods pass the caller's viewMap.
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelId, viewNumberMap);
        Member member = dimension.getMember(viewId,memNumber);
        if(member == null){
            return Lists.newArrayList();
        }
        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleId);
        // The member's view id is recorded for this quote through RuleFunctionUtils before it is
        // returned.
        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(),viewId,memberQuoteDao);
        return Lists.newArrayList(memberQuoteDao);
    }

    /**
     * 处理特殊的属性值，例如@getAttribute(项目,`项目1`.Description,`PCR_5MEM`_xn8Wc)
     */
    @Override
    public CustomPropertyValue handleAttributeValueGenRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                                                Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap){
        // Only the first member in the set's iteration order is used. A literal member gives a
        // single-entry set. A nested CurrMBRRuleFunction that reports all members gives an empty
        // set, so the method returns null. It also returns null when the member is not found in
        // the chosen view.
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        Dimension dimension = modelCache.getDimension(dimNumber);
        String attribute = (String) allVals.get("attribute");
        FunctionRefMember functionRefMember = genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        Set<String> memberNumbers = functionRefMember.getMembers();
        if(CollectionUtils.isEmpty(memberNumbers)){
            return null;
        }
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        Member member = dimension.getMember(viewId,memberNumbers.iterator().next());
        if(member == null){
            return null;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        return memberPropCache.getPropertyValueByMemNumber(dimNumber, attribute, member.getNumber());
    }

    /**
     * 处理特殊的属性值，例如@getAttribute(项目,`项目1`.Description,`PCR_5MEM`_xn8Wc)的统计分析环节的具体值
     */
    @Override
    public CustomPropertyValue handleAttributeValueByAnalyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Set<String> refMembers, Map<String, String> leftMemberMap,
                                                                       Long currDataSetId, Map<String, Set<String>> currMemberMap, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        Dimension dimension = modelCache.getDimension(dimNumber);
        Map<String, Object> allVals = getAllVals();
        String attribute = (String) allVals.get("attribute");
        // Reuses analyzeRealMember, so without a nested function the member comes from
        // currMemberMap's first entry for dimNumber, not from the literal "dimmember" value.
        Set<String> memberNumbers = analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
        if(CollectionUtils.isEmpty(memberNumbers)){
            return null;
        }
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        Member member = dimension.getMember(viewId,memberNumbers.iterator().next());
        if(member == null){
            return null;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        return memberPropCache.getPropertyValueByMemNumber(dimNumber, attribute, member.getNumber());
    }

    /**
     * 处理特殊的属性值，例如@getAttribute(项目,`项目1`.Description,`PCR_5MEM`_xn8Wc)的引用的具体值
     */
    @Override
    public CustomPropertyValue handleAttributeValueGenFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap){
        // Reuses genFunctionRefQuote and reads only the first quote's first member id. It returns
        // null when there is no quote or the quote has no ids.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        Dimension dimension = modelCache.getDimension(dimNumber);
        String attribute = (String) allVals.get("attribute");
        List<MemberQuoteDao> memberQuoteDaos = genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        if(CollectionUtils.isEmpty(memberQuoteDaos) || CollectionUtils.isEmpty(memberQuoteDaos.get(0).getMemberIds())){
            return null;
        }
        Set<Long> memberIds = memberQuoteDaos.get(0).getMemberIds();
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        // The member is looked up by id here, whereas the other two methods look it up by number.
        // The view comes from getDimensionViewId with an empty map, matching genFunctionRefQuote.
        Member member = dimension.getMember(viewId, memberIds.iterator().next());
        if(member == null){
            return null;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
        return memberPropCache.getPropertyValueByMemNumber(dimNumber, attribute, member.getNumber());
    }

}
