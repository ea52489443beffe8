/*
 * Resolves a rule function that picks members of one dimension, reading the dimension number and
 * member range from the values returned by getAllVals. When those values contain the key
 * "childIsFun", the range holds a JSON string for a nested RuleFunction, which RuleFunctionFactory
 * rebuilds and every override hands the call to. Otherwise the range is a Base64-serialized List
 * of MemberCondition. Conditions not flagged for removal are expanded through the model cache, and
 * members from flagged ones are subtracted. The same list also yields member ids for one member
 * quote record.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ListRuleFunction extends RuleFunction{

    public ListRuleFunction(String functionName) {
        super(functionName);
    }

    public ListRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        Map<String, Object> allVals = this.getAllVals();
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[');
        sb.append(functionKey);
        sb.append(']');
        sb.append('(');
        LambdaUtils.run(()->{
            String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
            sb.append(dimNumber);
            sb.append(',');
            // Only the presence of the key matters here; its value is never read in this class.
            if (allVals.containsKey("childIsFun"))
            {
                String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                sb.append(childFun.genNewFunParseStr());
            }else {
                sb.append("RangeMemberSetFun");
            }
        });
        sb.append(')');
        return sb.toString();
    }

    /**
     * leftMemberScope and dimViewMap are only forwarded to a nested function. The local branch
     * takes the view id from viewMap by dimension number and uses 0L when the dimension has no
     * entry.
     */
    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope,
                                          IModelCacheHelper modelCache,
                                          Map<String, Long> viewMap,
                                          Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());

        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun"))
        {
            String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        }else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            Set<String> memberNumberStringSet =
                    LambdaUtils.get(()->{
                        // The range value must be Base64 text that deserializes to a List of
                        // MemberCondition; the cast is unchecked, so a different type fails only
                        // when elements are used.
                        String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
                        // 先找取消成员
                        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                        LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                            item -> !Boolean.TRUE.equals(item.getRemoveBoolean())
                        );

                        // Left holds conditions whose removeBoolean is false or null, and right
                        // holds those set to TRUE, so an unset flag counts as an include.
                        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
                        // Each condition's range string is parsed as an int before getMember is
                        // called, so a non-numeric range throws NumberFormatException. Members
                        // matched by several conditions collapse into one number in the set.
                        Set<String> normalMemberNumberStringSet = normalMemberConditionList
                                .stream().map(item ->
                                        modelCache.getMember(dimNumber, viewMap.getOrDefault(dimNumber, 0L), item.getNumber(), Integer.parseInt(item.getRange()))
                                                .stream()
                                                .map(BaseCache::getNumber)
                                                .collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());



                        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
                        // With no removal conditions, the include set is returned as built,
                        // without a second cache pass.
                        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                            return normalMemberNumberStringSet;
                        }
                        Set<String> removeMemberNumberStringSet = removeMemberConditionList
                                .stream().map(item ->
                                        modelCache.getMember(dimNumber, viewMap.getOrDefault(dimNumber, 0L), item.getNumber(), Integer.parseInt(item.getRange()))
                                                .stream()
                                                .map(BaseCache::getNumber)
                                                .collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
                        // Removal is applied after all includes, whatever the order of conditions
                        // in the list. For example, an include set {A, A1, A2} and a removal set
                        // {A2} leave {A, A1}.
                        normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
                        return normalMemberNumberStringSet;
                    });
            functionRefMember.setMembers(memberNumberStringSet);
        }
        return functionRefMember;
    }

    /**
     * Works like the local branch of genRefMember, except that each condition's own view id,
     * through IDUtils.toLong, picks the view. viewMap and the other context parameters reach only
     * a nested function.
     */
    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache,
                                         Map<String, Long> viewMap,
                                         String dimNumber, Map<String, Set<String>> currMemberMap,
                                         Map<String, String> leftMemberMap,
                                         Long currDataSetId, boolean yvRelationHasMem,
                                         Map<String, Long> viewNumberMap) {
        Map<String, Object> allVals = this.getAllVals();

        if (allVals.containsKey("childIsFun"))
        {
            String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.analyzeRealMember(modelCache,
                    viewMap, dimNumber, currMemberMap, leftMemberMap,
                    currDataSetId, yvRelationHasMem, viewNumberMap);
        }else {
            String memberNumber = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
            // 先找取消成员
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                    LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                            item -> !Boolean.TRUE.equals(item.getRemoveBoolean())
                    );

            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            // Conditions may name different views, so members of one dimension can come from
            // several views in one result.
            Set<String> normalMemberNumberStringSet = normalMemberConditionList
                    .stream().map(item ->
                            modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange()))
                                    .stream()
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());



            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalMemberNumberStringSet;
            }
            // The removal conditions are resolved with their own view ids in the same way, so a
            // member is removed only if the cache returns it for that view.
            Set<String> removeMemberNumberStringSet = removeMemberConditionList
                    .stream().map(item ->
                            modelCache.getMember(dimNumber, IDUtils.toLong(item.getViewId()), item.getNumber(), Integer.parseInt(item.getRange()))
                                    .stream()
                                    .map(BaseCache::getNumber)
                                    .collect(Collectors.toSet())).flatMap(Collection::stream).collect(Collectors.toSet());
            normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
            return normalMemberNumberStringSet;
        }
    }

    /**
     * @description: 生产引用的维度成员
     * @param modelId
     * @param bizctrlrangeidLong
     * @param ruleId
     * @param dimViewMap
     * @return: java.util.List<kd.epm.eb.common.dao.memberQuote.MemberQuoteDao>
     */
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        // Produces the member references a business rule holds on one dimension. A nested function
        // supplies its own list instead.
        Map<String, Object> allVals = this.getAllVals();
        // 嵌套其它类型函数，这个方法要子类具体实现
        if (allVals.containsKey("childIsFun"))
        {
            String funStr = (String)allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        }

        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // The dimension is looked up by number in the cache for modelId; dimViewMap is not used in
        // this branch.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);

        String dimmemberrangeString = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimmemberrangeString);
        // One id is added per condition, including those flagged for removal and repeated ones,
        // because ranges are not expanded here. Only the named member itself is referenced.
        List<Long> memberIds = Lists.newArrayListWithExpectedSize(memberConditionList.size());
        // The first condition's view is used for every id registered below, so an empty condition
        // list throws IndexOutOfBoundsException at this point.
        Long viewId = IDUtils.toLong(memberConditionList.get(0).getViewId());

        for (MemberCondition memberCondition : memberConditionList) {
            // Each member is resolved in the view named by its own condition, even though the view
            // map below uses the first condition's view.
            Member member = dimension.getMember(IDUtils.toLong(memberCondition.getViewId()),
                    memberCondition.getNumber());
            memberIds.add(member.getId());
        }
        // The record ties the model, control range, dimension and member ids to this rule under
        // the BizRule source.
        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), memberIds,
                MemberQuoteResourceEnum.BizRule, ruleId);

        // Each member id is registered against the same view id on the record.
        for (Long memberId : memberIds) {
            RuleFunctionUtils.putMemberQuoteViewMap(memberId, viewId, memberQuoteDao);
        }

        // The result always holds exactly one record, built from every condition.
        return Lists.newArrayList(memberQuoteDao);
    }
}
