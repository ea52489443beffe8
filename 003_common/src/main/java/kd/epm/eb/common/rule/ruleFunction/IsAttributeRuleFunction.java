/*
 * Implements a rule function that tests members of one dimension against a custom property and
 * property value, stored in getAllVals under the dimension, attribute and attribute-value keys.
 * genNewFunParseStr renders @name[key](dim,`attribute`,`value`). genRefMember builds a reference
 * flagged skip and loop that covers the rule's left-side members of the dimension, or all members
 * when the left side has none, and adds the attribute to its property set. analyzeRealMember
 * passes the current members through unchanged, and genFunctionRefQuote quotes the property value
 * when the property cache finds it.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;

/**
 * IsAttributeRule规则
 */
public class IsAttributeRuleFunction extends RuleFunction {

    public IsAttributeRuleFunction(String functionName) {
        super(functionName);
    }

    public IsAttributeRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        // Example: functionName isAttribute, key k3, dimension Entity, attribute Region and value
        // East give @isAttribute[k3](Entity,`Region`,`East`).
        sb.append('[').append(functionKey).append(']').append('(');
        dealIsAttributeVal(sb);
        sb.append(')');
        return sb.toString();
    }


    private void dealIsAttributeVal(StringBuilder sb) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        sb.append(dimNumber);
        sb.append(',');
        // The attribute is read with the literal key "attribute", while genFunctionRefQuote reads
        // it through FunctionItemEnum.ATTRIBUTE.getKey(), so both keys must name the same entry; a
        // missing value is appended as the text null.
        sb.append('`').append(allVals.get("attribute")).append('`');
        sb.append(',');
        sb.append('`').append(allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey())).append('`');
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope,
                                          IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        FunctionRefMember functionRefMember = new FunctionRefMember();
        functionRefMember.setDimNumber(dimNumber);
        // Skip and loop are set on every reference this function builds, whichever branch follows.
        functionRefMember.setSkip(true);
        functionRefMember.setLoop(true);
        Set<String> memberNumSet = leftMemberScope.get(dimNumber);
        if (memberNumSet == null) {
            // With no left-side members for the dimension the reference covers all members and
            // gets an empty ordered set rather than null.
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        }else {
            // The left-side set is handed over as is, not copied, so later changes to either are
            // shared.
            functionRefMember.setMembers(memberNumSet);
        }
        String attribute = (String) allVals.get("attribute");
        // The attribute name is added to the property set returned by getRefPropSet so the
        // reference records which property the function reads.
        functionRefMember.getRefPropSet().add(attribute);
        return functionRefMember;
    }


    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // No filtering happens here: the current set for the dimension is returned as it is, or
        // null when currMemberMap has no entry for it.
        return currMemberMap.get(dimNumber);
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = this.getAllVals();
        List<MemberQuoteDao> memberQuoteList = Lists.newLinkedList();
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        String attribute = (String) allVals.get(FunctionItemEnum.ATTRIBUTE.getKey());
        String attributeVal = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
        MemberPropCache memberPropCache  = MemberPropCacheService.getOrCreate(modelId);
        // The property value is looked up by dimension number, attribute and value in the model's
        // property cache.
        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, attribute, attributeVal);
        // An unknown property value leaves the list empty, so this method returns an empty list
        // rather than null.
        if (propertyValue != null) {
            // The quote carries the property value's id with member type ATTRIBUTEVALUE, not a
            // dimension member id.
            memberQuoteList.add(new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), propertyValue.getId(),
                    MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.BizRule, ruleId));
        }
        return memberQuoteList;
    }
}
