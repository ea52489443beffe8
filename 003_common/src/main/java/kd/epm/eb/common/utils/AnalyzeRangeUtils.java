/*
 * Expands member conditions for one dimension into sets of member numbers. Each condition either
 * names a member plus a range code, which the model cache expands, or points to a custom property
 * value, whose matching members come from the property cache. The two groups are merged by union
 * or intersection and can be cut down to leaf members. The f7-condition path also subtracts the
 * members of conditions flagged for removal and resolves dimension variables through
 * ReportVarUtil. It stores each expanded set in a caller-supplied map keyed by dimension, view,
 * condition and leaf flags, so one map can serve many calls.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.pojo.CustomAttributeRelationTypeEnum;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class AnalyzeRangeUtils {

    /**
     * 返回成员集合，
     * @param onlyLeaf 是否只获取最底层级成员
     */
    public static Set<String> analyzeMemberConditionToMember2(String dimNumber, List<MemberCondition> memberList, String examinePropRelation,
                                                              IModelCacheHelper modelCache, MemberPropCache memberPropCache, Map<String, Map<String, Set<String>>> varValues, boolean onlyLeaf) {
        // The view id comes only from the first condition; an empty list or a blank view string
        // leaves it at 0. A non-numeric string makes Long.parseLong throw.
        Long viewId=0L;
        if(!memberList.isEmpty()){
            String viewStr = memberList.get(0).getViewId();
            if(StringUtils.isNotEmpty(viewStr)){
                viewId=Long.parseLong(viewStr);
            }
        }
        //移除排除项
        memberList = memberList.stream().filter(e -> !Boolean.TRUE.equals(e.getRemoveBoolean())).collect(Collectors.toList());

        // Conditions flagged for removal were just dropped, not subtracted. The rest are split
        // into plain member conditions and property conditions, which are expanded differently.
        List<MemberCondition> realMemberList = memberList.stream().filter(e -> !e.isProp()).collect(Collectors.toList());
        List<MemberCondition> propValueList = memberList.stream().filter(MemberCondition::isProp).collect(Collectors.toList());

        List<Member> members=new LinkedList<>();
        for(MemberCondition memberCondition:realMemberList){
            // The range string must parse as an int, or Integer.parseInt throws. Results from
            // several conditions are appended without removing duplicates; the final Set removes
            // them.
            List<Member> currentRangeMembers = modelCache.getMember(dimNumber, viewId, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));

            members.addAll(currentRangeMembers);
        }


        List<Member> propMembers =new ArrayList<>(10);
        if(CollectionUtils.isNotEmpty(propValueList)){
            for(MemberCondition prop:propValueList){
                // The property is looked up by the condition's long number. Members from every
                // property condition are pooled, so several properties act as a union among
                // themselves.
                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimNumber, prop.getLongnumber());
                List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache,memberPropCache,viewId, customPropertyValue);
                propMembers.addAll(propMemberList);
            }
        }

        // Intersection is applied only when both kinds of condition are present and
        // examinePropRelation equals "intersection" exactly. For example, members {A,B,C} and
        // property members {B,D} give {B}. Any other value appends the property members.
        if(!realMemberList.isEmpty()&&!propValueList.isEmpty()){
            //同时有成员和属性的时候，
            if("intersection".equals(examinePropRelation)){
                Set<String> propSet = propMembers.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
                members= members.stream().filter(e -> propSet.contains(e.getNumber())).collect(Collectors.toList());
            }else {
                members.addAll(propMembers);
            }

        }else{
            // With only one kind of condition present, appending covers both cases, since the
            // other list is empty.
            members.addAll(propMembers);
        }

        // The leaf filter runs after combining, so it also removes non-leaf members that came from
        // properties.
        if(onlyLeaf){
            members = members.stream().filter(Member::isLeaf).collect(Collectors.toList());
        }
        // Only member numbers are returned; the same number reached through several conditions
        // appears once.
        return members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

    }

    /**
     * 返回成员集合，
     *
     * @param onlyLeaf    是否只获取最底层级成员
     */
    public static Set<String> analyzeMemberConditionToMember(String dimensionNumberString, Long viewIdLong
            , List<kd.epm.eb.common.f7.MemberCondition> memberConditionList, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache
            , Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList
            , boolean onlyLeaf, CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum, Map<String, Set<String>> leftMemberCache
            , boolean storeSrcRange) {

        // Left holds the conditions to include (removeBoolean not TRUE); right holds those whose
        // members are to be subtracted.
        Pair<List<kd.epm.eb.common.f7.MemberCondition>, List<kd.epm.eb.common.f7.MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));

        // The include side passes storeSrcRange through. The subtraction side below uses the
        // ten-argument overload, which fixes storeSrcRange to true, so non-leaf members are
        // filtered out of it only when onlyLeaf is set.
        Set<String> memberNumberStringSet = LambdaUtils.get(() -> getMemberList(customAttributeRelationTypeEnum
                , matchedAndNotMatchedListPair.getLeft(), modelCacheHelper
                , memberPropCache, dimensionNumberString, viewIdLong, varValues, varList, leftMemberCache, onlyLeaf, storeSrcRange));
        // Returns null, not an empty set, when there is nothing to remove, so the check below
        // treats both as "no subtraction".
        Set<String> removeMemberNumberStringSet = LambdaUtils.get(() -> {
            List<kd.epm.eb.common.f7.MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return null;
            }
            Set<String> removeMemberList = getMemberList(customAttributeRelationTypeEnum
                    , removeMemberConditionList, modelCacheHelper
                    , memberPropCache, dimensionNumberString, viewIdLong, varValues, varList, leftMemberCache, onlyLeaf);
            if (CollectionUtils.isEmpty(removeMemberList)) {
                return null;
            }
            return removeMemberList;
        });

        if (CollectionUtils.isEmpty(removeMemberNumberStringSet)) {
            return memberNumberStringSet;
        } else {
            // Set difference: included {A,B,C} minus removed {B} gives {A,C}. The result is a new
            // set, so the cached sets are not changed.
            return memberNumberStringSet.stream().filter(item -> !removeMemberNumberStringSet.contains(item)).collect(Collectors.toSet());
        }
    }

    /**
     * Expands plain and property conditions separately and then merges them by the relation type.
     * Every expanded set is read from or stored into leftMemberCache. The cache keys include
     * onlyLeaf and storeSrcRange, so entries built with different leaf settings do not collide.
     */
    public static Set<String> getMemberList(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList
            , IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimensionNumberString, Long viewIdLong, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList, Map<String, Set<String>> leftMemberCache, boolean onlyLeaf, boolean storeSrcRange) {
        List<kd.epm.eb.common.f7.MemberCondition> normalMemberConditionList = memberConditionList.stream().filter(e -> !e.isProp()).collect(Collectors.toList());
        List<kd.epm.eb.common.f7.MemberCondition> propMemberConditionList = memberConditionList.stream().filter(kd.epm.eb.common.f7.MemberCondition::isProp).collect(Collectors.toList());
        // Starts as a LinkedHashSet, but it is replaced by a HashSet copy on first fill below.
        Set<String> memberList = Sets.newLinkedHashSet();
        for (kd.epm.eb.common.f7.MemberCondition memberCondition : normalMemberConditionList) {
            String range = memberCondition.getRange();
            if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                String messageString = ResManager.loadResFormat("规则上设置的“%1”维度变量“%2”没有设置值，请在规则列表-变量赋值中设置。", "RuleService_1", "epm-eb-olap", dimensionNumberString, memberCondition.getNumber());
                // Example key: dimension "Entity", view 5, variable "V1", range "10", onlyLeaf
                // false, storeSrcRange true gives "Entity_5_var_V1_10_false_true". The "_var_" tag
                // keeps it apart from a plain member with the same number.
                String key = dimensionNumberString + "_" + viewIdLong + "_var_" + memberCondition.getNumber() + "_" + range + "_" + onlyLeaf + "_" + storeSrcRange;

                String finalMessageString = messageString;
                Set<String> verMemSet = leftMemberCache.computeIfAbsent(key, v -> {
                    Set<String> varMemberList = Sets.newLinkedHashSet();
                    // Turns the variable into concrete member numbers from varValues and varList.
                    // The prepared message is passed along for the case where the variable has no
                    // value.
                    Set<String> memberNumberStringSet = ReportVarUtil.getRealDimByVar(modelCacheHelper.getModelobj().getId(), memberCondition.getNumber(), dimensionNumberString, varValues, finalMessageString, varList);
                    int memSize =  memberNumberStringSet.size();
                    for (String memberNumberString : memberNumberStringSet) {
                        List<Member> memberIncludeCosmic = modelCacheHelper.getMemberIncludeCosmic(dimensionNumberString, viewIdLong, memberNumberString, Integer.parseInt(range));
                        Stream<Member> memberStream = memberIncludeCosmic.stream();
                        memberStream = filterLeafMemberStream(onlyLeaf, storeSrcRange, memberStream);
                        Set<String> memSet1 = memberStream.map(Member::getNumber).collect(Collectors.toSet());
                        // With exactly one resolved member, that member's expanded set becomes the
                        // cached value directly. Otherwise the expanded sets of all resolved
                        // members are joined.
                        if( varMemberList.isEmpty() && memSize == 1){
                            varMemberList = memSet1;
                        }else{
                            varMemberList.addAll(memSet1);
                        }

                    }
                    return varMemberList;
                });

                // The first cached set is copied rather than used as is, because later addAll
                // calls would otherwise change the set held in leftMemberCache.
                if (memberList.isEmpty()) {
                    memberList = new HashSet<>(verMemSet);
                }else{
                    memberList.addAll(verMemSet);
                }
            } else {
                // Same key layout as the variable branch, but tagged "_mem_" and built from the
                // condition's own member number.
                String key = dimensionNumberString + "_" + viewIdLong + "_mem_" + memberCondition.getNumber() + "_" + range + "_" + onlyLeaf + "_" + storeSrcRange;
                Set<String> memSet = leftMemberCache.computeIfAbsent(key, v -> {
                    List<Member> memberIncludeCosmic = modelCacheHelper.getMemberIncludeCosmic(dimensionNumberString, viewIdLong, memberCondition.getNumber(), Integer.parseInt(range));
                    Stream<Member> memberStream = memberIncludeCosmic.stream();
                    memberStream = filterLeafMemberStream(onlyLeaf, storeSrcRange, memberStream);
                    return memberStream.map(Member::getNumber).collect(Collectors.toSet());
                });
                if (memberList.isEmpty()) {
                    memberList = new HashSet<>(memSet);
                }else{
                    memberList.addAll(memSet);
                }

            }
        }

        Set<String> propMemberSet = Sets.newLinkedHashSet();
        if (CollectionUtils.isNotEmpty(propMemberConditionList)) {
            for (kd.epm.eb.common.f7.MemberCondition propMemberCondition : propMemberConditionList) {
                Long finalViewId = viewIdLong;
                CustomPropertyValue customPropertyValue = memberPropCache.getPropertyValue(dimensionNumberString, propMemberCondition.getLongnumber());

                // Property keys carry no range, since a property condition is expanded only by its
                // long number.
                String key = dimensionNumberString + "_" + finalViewId + "_prop_" + propMemberCondition.getLongnumber() + "_" + onlyLeaf + "_" + storeSrcRange;

                // The property value is looked up before the cache check, so the lookup runs even
                // when the key is already cached.
                Set<String> propMemSet = leftMemberCache.computeIfAbsent(key, v -> {
                    List<Member> membersByPropValues = MemberPropCache.getMembersByPropValues(modelCacheHelper, memberPropCache, finalViewId, customPropertyValue);
                    //去掉父成员；
                    Stream<Member> memberStream = membersByPropValues.stream();
                    memberStream = filterLeafMemberStream(onlyLeaf, storeSrcRange, memberStream);
                    return memberStream.map(Member::getNumber).collect(Collectors.toSet());

                });
                if (propMemberSet.isEmpty()) {
                    propMemberSet = new HashSet<>(propMemSet);
                }else{
                    propMemberSet.addAll(propMemSet);
                }
            }
        }

        // A null relation type counts as union.
        boolean unionBoolean = customAttributeRelationTypeEnum == null || CustomAttributeRelationTypeEnum.union == customAttributeRelationTypeEnum;
        if (unionBoolean) {
            if (memberList.isEmpty()) {
                memberList = new HashSet<>(propMemberSet);
            } else {
                memberList.addAll(propMemberSet);
            }

            return memberList;
        } else {
            //交集取值，对于变量范围，变量有多个简单粗暴取并集
            //当其中有一个集合为空时，直接返回已有的数据
            if (normalMemberConditionList.isEmpty()) {
                // In intersection mode, a side with no conditions at all is ignored rather than
                // yielding an empty result. A side whose conditions expanded to nothing still
                // empties the intersection.
                return propMemberSet;
            }
            if (propMemberConditionList.isEmpty()) {
                return memberList;
            }

            //memberList先取交集
            return memberList.stream().filter(propMemberSet::contains).collect(Collectors.toSet());
        }
    }

    /**
     * Keeps only leaf members when onlyLeaf is set or storeSrcRange is false. Only onlyLeaf false
     * with storeSrcRange true keeps parent members.
     */
    private static Stream<Member> filterLeafMemberStream(boolean onlyLeaf, boolean storeSrcRange, Stream<Member> memberStream) {
        if (onlyLeaf || !storeSrcRange) {
            memberStream = memberStream.filter(Member::isLeaf);
        }
        return memberStream;
    }

    /**
     * Convenience overload that fixes storeSrcRange to true, so the leaf filter depends on
     * onlyLeaf alone.
     */
    public static Set<String> getMemberList(CustomAttributeRelationTypeEnum customAttributeRelationTypeEnum, List<kd.epm.eb.common.f7.MemberCondition> memberConditionList, IModelCacheHelper modelCacheHelper, MemberPropCache memberPropCache, String dimensionNumberString, Long viewIdLong, Map<String, Map<String, Set<String>>> varValues, DynamicObjectCollection varList, Map<String, Set<String>> leftMemberCache, boolean onlyLeaf) {
        return getMemberList(customAttributeRelationTypeEnum, memberConditionList, modelCacheHelper, memberPropCache, dimensionNumberString, viewIdLong, varValues, varList, leftMemberCache, onlyLeaf, true);
    }

}
