/*
 * Models a rule function that stands for the current member of one dimension, which is read from
 * the "dimensionlist" value. It renders itself as `@name[key](dim)`. When building references, it
 * takes its members from the caller's left-side member scope. When analysing real members, it
 * returns the caller's current members for the requested dimension.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;

public class CurrMBRRuleFunction extends RuleFunction {

    public CurrMBRRuleFunction(String functionName){
        super(functionName);

    }

    public CurrMBRRuleFunction(String functionKey,String functionInfoStr,String functionName) {
        super(functionKey,functionInfoStr,functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        //构建function中的内容
        dealCurrMBRVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealCurrMBRVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        // The dimension number goes in without the backtick quoting that member numbers get in the
        // other functions.
        sb.append(dimNumber); //不需要`
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember = new FunctionRefMember();
        functionRefMember.setDimNumber(dimNumber);
        functionRefMember.setSkip(true);
        // Both flags are set here. DateRuleFunction clears the loop flag again when it wraps this
        // function, because it sees the skip flag.
        functionRefMember.setLoop(true);
        Set<String> memberNums = leftMemberScope.get(dimNumber);
        // With no scope entry for the dimension, the result is flagged as all members but carries
        // an empty set, so callers must check the flag and not just the set.
        if(memberNums == null){
            //说明没有公式设计返回项的过滤，默认这一维度的所有成员均可用
            functionRefMember.setAllMember(true);
            functionRefMember.setMembers(Sets.newLinkedHashSet());
        } else{
            functionRefMember.setMembers(memberNums);
        }
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap,Map<String, String> leftMemberMap ,Long currDataSetId,boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
       // Returns null when currMemberMap has no entry for dimNumber.
       return currMemberMap.get(dimNumber);
    }
}
