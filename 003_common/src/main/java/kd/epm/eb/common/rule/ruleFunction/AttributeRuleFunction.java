/*
 * Builds a rule function that takes a range of members in one dimension and keeps only those whose
 * custom property equals a given value. It renders the function as a parse string, resolves the
 * referenced members, and records member-quote entries. All inputs come from getAllVals(). The
 * member range is either a nested function (flag "childIsFun", JSON under "dimmemberrange") or a
 * Base64-serialized list of MemberCondition under the same key. The property value is either the
 * literal under ATTRIBUTEVAL or a nested function (flag "childIsFunByAttributeVal"). genRefMember
 * and analyzeRealMember first gather candidate members, then hand them to a filterByAttribute
 * overload, which intersects them with the members carrying that property value in
 * MemberPropCache.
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

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AttributeRuleFunction extends RuleFunction{

    public AttributeRuleFunction(String functionName) {
        super(functionName);
    }

    public AttributeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(this.functionName);
        sb.append('[').append(this.functionKey).append(']').append('(');
        dealAttributeVal(sb);    // 遍历字表填充子函数
        sb.append(')');
        return sb.toString();
    }

    /**
     * Appends the four comma-separated arguments in a fixed order: dimension, member range,
     * attribute, then attribute value.
     */
    private void dealAttributeVal(StringBuilder sb){
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');
        // 判断是否函数
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            // When the range is not a nested function, a fixed token is written instead of the
            // serialized member conditions.
            sb.append("RangeMemberSetFun");
        }
        sb.append(',');
        sb.append('`');
        sb.append(allVals.get("attribute"));
        sb.append('`');
        sb.append(',');
        // 判断是否函数
        String funStr = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        if (allVals.containsKey("childIsFunByAttributeVal")){
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            // A literal value is wrapped in backquotes like the attribute; a missing key makes
            // StringBuilder append the text "null".
            sb.append('`');
            sb.append(allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey()));
            sb.append('`');
        }
    }

    @Override
    public FunctionRefMember genRefMemberFirst(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<String, Set<String>> dimViewMemberMap, Map<Long, Map<String, Long>> dimViewMap){
        // The base class resolves the members first; the attribute filter then narrows them, using
        // the dimension number carried by that result.
        FunctionRefMember functionRefMember = super.genRefMemberFirst(leftMemberScope, modelCache, viewMap, dimViewMemberMap, dimViewMap);
        // 处理属性值
        filterByAttribute(modelCache, functionRefMember.getDimNumber(), functionRefMember, leftMemberScope, viewMap, dimViewMap);
        return functionRefMember;
    }


    /**按属性值过滤成员*/
    private void filterByAttribute(IModelCacheHelper modelCache, String dimNumber, FunctionRefMember functionRefMember,
                                   Map<String, Set<String>> leftMemberScope,
                                   Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        // Without a model object, no property cache can be reached, so members and filterMembers
        // are left as they are.
        if (modelCache.getModelobj() == null){
            // 没有模型，直接返回
            return;
        }
        Map<String, Object> allVals = this.getAllVals();
        long modelId = modelCache.getModelobj().getId();
        String attribute =  (String) allVals.get("attribute");
        String attributeVal = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        // The set is captured so it can be re-set at the end; the outcome of filtering is held
        // only in filterMembers.
        Set<String> members = functionRefMember.getMembers();// 当前满足成员条件的集合
        // An empty or null member set skips filtering entirely, so filterMembers keeps its prior
        // value.
        if (CollectionUtils.isNotEmpty(members)){// 判断是否需要做属性过滤
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(dimNumber);
            CustomPropertyValue propertyValue = null;
            if (allVals.containsKey("childIsFunByAttributeVal")){
                // 属性值字段中包含函数，由子函数取属性值
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(attributeVal);
                // 子函数需跳过时，当前函数也跳过
                FunctionRefMember getAttributeFunctionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
                // The nested function is evaluated once only to learn whether it must be skipped;
                // if it is, propertyValue stays null and this function is marked skipped too.
                boolean getAttitudeSkip = getAttributeFunctionRefMember.isSkip();
                if(getAttitudeSkip){
                    functionRefMember.setSkip(true);
                } else {
                    // Only when the nested function is not skipped does it supply the property
                    // value object.
                    propertyValue = childFun.handleAttributeValueGenRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
                }

            } else {
                // Looks up the property value by dimension number, attribute and the literal
                // value.
                propertyValue = memberPropCache.getPropertyValue(dimNumber,
                        attribute,
                        attributeVal);// 根据属性和属性值查询属性值对象
            }
            // An unknown property value narrows to no member, as the set-returning overload
            // returns an empty set in that case.
            if (propertyValue != null) {
                // Lists the members of this dimension, in the view mapped to its number in
                // viewMap, that carry the property value.
                List<Member> propMembers = memberPropCache.getMembersByPropValues(dimension.getId(), viewMap.get(dimension.getNumber()), propertyValue.getId());
                Set<String> propMemNumbers = propMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
                // Intersects with the existing filterMembers when there are any, otherwise with
                // the full member set. For example, members {A,B,C}, no filter, and property
                // members {B,C,D} give {B,C}; with filter {A,B} the result is {B}.
                if (CollectionUtils.isNotEmpty(functionRefMember.getFilterMembers())){
                    propMemNumbers.retainAll(functionRefMember.getFilterMembers());
                } else {
                    propMemNumbers.retainAll(functionRefMember.getMembers());
                }
                functionRefMember.setFilterMembers(propMemNumbers);
            } else if (!functionRefMember.isSkip()) {
                functionRefMember.setFilterMembers(new HashSet<>());
            }
        }
        // Re-sets the member set captured at entry on the result, whether or not filtering ran.
        functionRefMember.setMembers(members);// 恢复
    }

    /**按属性值过滤成员*/
    private Set<String> filterByAttribute(IModelCacheHelper modelCache, String dimNumber, Set<String> refMembers,
                                          Map<String, Long> viewMap, Set<String> currMembers, Map<String, String> leftMemberMap,
                                          Long currDataSetId, Map<String, Set<String>> currMemberMap, boolean yvRelationHasMem,
                                          Map<String, Long> viewNumberMap) {
        // Without a model object the candidates are returned as given, unfiltered.
        if (modelCache.getModelobj() == null){
            // 没有模型，直接返回
            return refMembers;
        }
        Map<String, Object> allVals = this.getAllVals();
        String attribute =  (String) allVals.get("attribute");
        String attributeVal = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        // Narrows refMembers in place and returns the same instance; the only case that returns a
        // different set is an unknown property value.
        if (CollectionUtils.isNotEmpty(refMembers)) {// 判断是否需要做属性过滤
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
            Dimension dimension = modelCache.getDimension(dimNumber);
            CustomPropertyValue propertyValue;
            if (allVals.containsKey("childIsFunByAttributeVal")){
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(attributeVal);
                // The nested function resolves the property value against the current members of
                // the dimension (currMembers) and the left-hand member map.
                propertyValue = childFun.handleAttributeValueByAnalyzeRealMember(modelCache, viewMap, dimNumber, currMembers, leftMemberMap,
                        currDataSetId, currMemberMap, yvRelationHasMem, viewNumberMap);
            } else {
                propertyValue = memberPropCache.getPropertyValue(dimNumber,
                        attribute,
                        attributeVal);// 根据属性和属性值查询属性值对象
            }
            if (propertyValue == null) {// 属性值找不到,返回空
                // A fresh empty set is returned and refMembers itself is left unchanged.
                return Sets.newHashSetWithExpectedSize(16);
            }
            List<Member> propMembers = memberPropCache.getMembersByPropValues(dimension.getId(), viewMap.get(dimension.getNumber()), propertyValue.getId());
            Set<String> propMemNumbers = propMembers.stream().map(Member::getNumber).collect(Collectors.toSet());
            // retainAll mutates the caller's set. For example, refMembers {A,B} and property
            // members {B,D} leave refMembers as {B}.
            refMembers.retainAll(propMemNumbers);
        }
        return refMembers;
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        // With a nested range, the candidate members come from the child function, but the
        // dimension number used for filtering is still this function's "dimensionlist".
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            Dimension dimension = modelCache.getDimension(dimNumber);
            // The per-dimension view map is looked up by dimension id and passed on so
            // getDimensionViewId can resolve the view under "allvals_view_number".
            Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
            Long viewIdLong = getDimensionViewId(allVals,dimNumber, viewMap,"allvals_view_number",modelCache.getModelobj().getId(),viewNumberMap);
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> memberNumberStringSet = getMemberNumberSet(modelCache, dimNumber, viewIdLong);
            functionRefMember.setMembers(memberNumberStringSet);
        }
        String attribute =  (String) allVals.get("attribute");
        // Records the attribute in the result's referenced-property set before filtering, so it is
        // recorded even when filtering leaves no members.
        functionRefMember.getRefPropSet().add(attribute);
        // 处理属性值
        filterByAttribute(modelCache, dimNumber, functionRefMember, leftMemberScope, viewMap, dimViewMap);
        return functionRefMember;
    }

    /**按成员条件取成员编码，去掉标记为排除的成员*/
    private Set<String> getMemberNumberSet(IModelCacheHelper modelCache, String dimNumber, Long viewIdLong) {
        return LambdaUtils.get(()->{
            Map<String, Object> allVals = this.getAllVals();
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            // The range value is a Base64-serialized List of MemberCondition.
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
            // Splits the conditions into two lists. Conditions whose removeBoolean is not TRUE
            // (including null) go to the left, include list; conditions flagged TRUE go to the
            // right, removal list.
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                    LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, memberCondition -> !Boolean.TRUE.equals(memberCondition.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Each include condition is expanded by its number and range, parsed from a string
            // with Integer.parseInt, and the expansions are unioned. A non-numeric range throws
            // NumberFormatException.
            Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream().map(memberCondition ->
                            modelCache.getMember(dimNumber, viewIdLong, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange())).stream()
                                    .map(Member::getNumber).collect(Collectors.toSet()))
                    .flatMap(Set::stream).collect(Collectors.toSet());
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            // With no removal conditions, the union is the result.
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalMemberNumberStringSet;
            }
            Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream().map(memberCondition ->
                            modelCache.getMember(dimNumber, viewIdLong, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange())).stream()
                                    .map(Member::getNumber).collect(Collectors.toSet()))
                    .flatMap(Set::stream).collect(Collectors.toSet());
            // Removal expansions are subtracted after the union. For example, includes giving
            // {A,A1,A2} and a removal giving {A2} yield {A,A1}.
            normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
            return normalMemberNumberStringSet;
        });
    }

    /***
     * 解析当前维度下所有成员
     * */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber,
                                         Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap,
                                         Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // The current members of this dimension are passed on as currMembers, for use by a nested
        // attribute-value function.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Set<String> refMembers = new HashSet<>(16);
        Map<String, Object> allVals = this.getAllVals();
        if (allVals.containsKey("childIsFun")){
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // A nested range replaces the candidate set entirely with the child function's
            // resolved members.
            refMembers = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap, leftMemberMap,
                    currDataSetId, yvRelationHasMem, viewNumberMap);
        } else {
            modelCache.getDimension(dimNumber);
            // The view id comes from viewMap and viewNumberMap through getDimensionViewId, using
            // the same key as genRefMember.
            Long viewIdLong = getDimensionViewId(allVals,dimNumber, viewMap,"allvals_view_number",modelCache.getModelobj().getId(),viewNumberMap);
            Set<String> memberNumberStringSet = getMemberNumberSet(modelCache, dimNumber, viewIdLong);
            refMembers.addAll(memberNumberStringSet);
        }
        // 核验属性值
        return filterByAttribute(modelCache, dimNumber, refMembers, viewMap, memNumber,
                leftMemberMap, currDataSetId, currMemberMap, yvRelationHasMem, viewNumberMap);
    }

    /**
     * Returns quotes for the member range, for the attribute, and for the property value, in that
     * order; the last two are added only when found.
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        // 生成公式的成员引用
        List<MemberQuoteDao> memberQuoteList = Lists.newLinkedList();
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        // A nested range contributes the child's quotes; a null result from the child adds
        // nothing.
        if (allVals.containsKey("childIsFun")){// 嵌套了函数，取子函数的引用
            String funStr = (String) allVals.get("dimmemberrange");
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            List<MemberQuoteDao> childQuote = childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
            if (childQuote != null){
                memberQuoteList.addAll(childQuote);
            }
        } else {
            String dimmemberrangeString = (String) allVals.get("dimmemberrange");
            // Every serialized condition, including those flagged for removal, contributes its
            // member id here. Each member is looked up in its own condition's view.
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimmemberrangeString);
            List<Long> memberIds = Lists.newArrayListWithExpectedSize(memberConditionList.size());
            for (MemberCondition memberCondition : memberConditionList) {
                Member member = dimension.getMember(IDUtils.toLong(memberCondition.getViewId()),
                        memberCondition.getNumber());
                memberIds.add(member.getId());
            }
            Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
            // Passes an empty view map, so the resolved view depends only on allVals and the
            // per-dimension viewNumberMap.
            Long viewIdLong = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(),
                    "allvals_view_number",modelCache.getModelobj().getId(),
                    viewNumberMap);
            // One quote record holds all the range's member ids for the dimension.
            MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId,
                    bizctrlrangeidLong, dimension.getId(), memberIds,
                    MemberQuoteResourceEnum.BizRule,
                    ruleId);
            // Each member id is associated with the resolved view id inside that quote record.
            for(Long memberId: memberIds){
                RuleFunctionUtils.putMemberQuoteViewMap(memberId, viewIdLong, memberQuoteDao);
            }
            memberQuoteList.add(memberQuoteDao);
        }

        //计算属性引用
        String attribute =  (String) allVals.get("attribute");
        String attributeVal = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // The attribute is quoted only when the property cache knows it for this dimension.
        CustomProperty property = memberPropCache.getProperty(dimNumber, attribute);
        if(property != null){
            memberQuoteList.add(new MemberQuoteDao(modelId,
                    bizctrlrangeidLong,
                    dimension.getId(),
                    property.getId(),
                    MemberTypeEnum.ATTRIBUTE,
                    MemberQuoteResourceEnum.BizRule,
                    ruleId));
        }
        CustomPropertyValue propertyValue = null;
        // The property value is resolved the same way as when filtering: from the nested function
        // when flagged, otherwise by literal lookup.
        if (allVals.containsKey("childIsFunByAttributeVal")){
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(attributeVal);
            propertyValue = childFun.handleAttributeValueGenFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        } else {
            propertyValue = memberPropCache.getPropertyValue(dimNumber,
                    attribute,
                    attributeVal);
        }
        if (propertyValue != null) {
            memberQuoteList.add(new MemberQuoteDao(modelId,
                    bizctrlrangeidLong, dimension.getId(), propertyValue.getId(),
                    MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule,
                    ruleId));
        }
        return memberQuoteList;
    }

}
