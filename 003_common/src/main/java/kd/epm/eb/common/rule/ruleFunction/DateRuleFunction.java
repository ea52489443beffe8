/*
 * Models a date-style rule function whose arguments are a literal date, a nested function stored
 * as JSON under the CurrMember key, or a budget period member number. Each method walks
 * DateFunctionParamEnum in declaration order over the values from getAllVals. Rendering appends
 * every present argument. The reference methods stop at the first non-date argument they find.
 * Reference and analysis results are widened by swapping each referenced period member for the
 * numbers that modelCache.getBrother returns for it. genFunctionRefQuote turns the nested
 * function, a period variable or a period member into member-quote records.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;

public class DateRuleFunction extends RuleFunction {

    public DateRuleFunction(String functionName){
        super(functionName);
    }

    public DateRuleFunction(String functionKey,String functionInfoStr,String functionName) {
        super(functionKey,functionInfoStr,functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        //构建function中的内容
        dealSiblingVal(sb);
        sb.append(')');
        return sb.toString();
    }

    /**
     * Present arguments are appended back to back with no separator, in enum order. For example, a
     * Date value x and a BudgetPeriod value p together render as 'x'`p`.
     */
    private void dealSiblingVal(StringBuilder sb){
        Map<String, Object> allVals = getAllVals();
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            Object funStr = allVals.get(dateFunctionParamEnum.getMemberKey());
            if (funStr == null){
                //说明不存在这个属性
                continue;
            }
            switch (dateFunctionParamEnum){
                case Date:
                    //日期
                    sb.append("'");
                    sb.append(funStr);
                    sb.append("'");
                    break;
                case CurrMember:
                    // The nested function is rebuilt from its JSON and rendered recursively inside
                    // this function's parentheses.
                    RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr.toString());
                    sb.append(childFun.genNewFunParseStr());
                    break;
                case BudgetPeriod:
                    sb.append('`');
                    sb.append(funStr);
                    sb.append('`');
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        FunctionRefMember functionRefMember = null;
        Map<String, Object> allVals = getAllVals();
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            // The value is cast to String, so a non-String value under any enum key throws
            // ClassCastException here.
            String funStr = (String) allVals.get(dateFunctionParamEnum.getMemberKey());
            if(StringUtils.isEmpty(funStr)){
                //说明不存在这个属性
                continue;
            }
            // When only a Date argument is present, the loop finishes without a match and an empty
            // FunctionRefMember is returned.
            if (dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.Date.getMemberKey())){
                //日期是不需要获取引用成员的，直接过滤后再有下个判断
                continue;
            }
            if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.CurrMember.getMemberKey())){
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                functionRefMember = childFun.genRefMember(leftMemberScope,modelCache,viewMap,dimViewMap);
            } else if (dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.BudgetPeriod.getMemberKey())){
                functionRefMember = new FunctionRefMember();
                functionRefMember.setDimNumber(SysDimensionEnum.BudgetPeriod.getNumber());
                Set<String> members = new HashSet<>(16);
                members.add(funStr);
                functionRefMember.setMembers(members);
            }
            // Only reachable if the nested function's genRefMember returns null.
            if(functionRefMember == null){
                return new FunctionRefMember();
            }
            if(functionRefMember.isSkip()){
                functionRefMember.setLoop(false);
            }
            // The lookups below always use the BudgetPeriod dimension and view, while a nested
            // result keeps its own dimension number. If the child reported all members with an
            // empty set, the loop does not run and the member set stays empty.
            Set<String> childMembers = functionRefMember.getMembers(); //数字的时候只会有一个
            Set<String> members = Sets.newLinkedHashSet();
            // Each referenced number is replaced by the numbers of its siblings. For example, if
            // the child refers to period P, the result holds whatever getBrother(viewId, P, false)
            // returns. Results from several inputs are merged in a LinkedHashSet, which drops
            // duplicates.
            for (String childMember : childMembers) {
                //获取按照这个子数字计算期间的member
                Long viewId = viewMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(),viewId,childMember);
                List<Member> brother = modelCache.getBrother(viewId, member, false);
                Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                members.addAll(memNumbers);
            }
            functionRefMember.setMembers(members);
            // Only the first non-date argument in enum order is used; the method returns as soon
            // as it is handled.
            return functionRefMember;
        }
        return new FunctionRefMember();
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap,Map<String, String> leftMemberMap,Long currDataSetId,boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // The starting point is the caller's current members of dimNumber. A nested CurrMember
        // function replaces them, and the first such argument ends the search. The set must be
        // non-null, because the loop below iterates it directly.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            Object funStr = allVals.get(dateFunctionParamEnum.getMemberKey());
            if (funStr == null){
                //说明不存在这个属性
                continue;
            }
            if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.CurrMember.getMemberKey())){
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr.toString());
                memNumber = childFun.analyzeRealMember(modelCache, viewMap, dimNumber, currMemberMap,leftMemberMap,currDataSetId,yvRelationHasMem, viewNumberMap);
                break;
            }
        }
        Set<String> members = Sets.newLinkedHashSet();
        for (String childMember : memNumber) {
            //获取按照这个子数字计算期间的member
            Long viewId = viewMap.get(dimNumber);
            Member member = modelCache.getMember(dimNumber,viewId,childMember);
            List<Member> brother = modelCache.getBrother(viewId, member, false);
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }
    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        // The first present non-date argument decides the result. A nested function delegates
        // completely. A BudgetPeriod value yields one quote, either for a period variable or for a
        // period member. With no such argument, the method returns null rather than an empty list.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Object> allVals = getAllVals();
        for (DateFunctionParamEnum dateFunctionParamEnum : DateFunctionParamEnum.values()) {
            Object funStr = allVals.get(dateFunctionParamEnum.getMemberKey());
            if (funStr == null){
                //说明不存在这个属性
                continue;
            }
            if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.CurrMember.getMemberKey())){
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr.toString());
                return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
            } else if(dateFunctionParamEnum.getMemberKey().equals(DateFunctionParamEnum.BudgetPeriod.getMemberKey())){
                Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                // If the value is a period variable, its id is read from eb_periodvariable by
                // model and number and quoted as MemberTypeEnum.VARIABLE. The variable row must
                // exist, or variable.getLong throws.
                if(TemplateVarCommonUtil.checkIsVar(funStr.toString(), SysDimensionEnum.BudgetPeriod.getNumber())){
                    //设置变量，生成变量引用
                    DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id",
                            new QFilter("model", "=", modelId)
                                    .and("number", "=", funStr.toString()).toArray());
                    return Lists.newArrayList(new MemberQuoteDao(modelId,bizctrlrangeidLong,dimension.getId(),
                            Long.valueOf(variable.getLong("id")), MemberTypeEnum.VARIABLE,MemberQuoteResourceEnum.BizRule,ruleId));
                } else{
                    // A plain period number is looked up with a null view, and the member must
                    // exist for member.getId() to succeed.
                    Member member = dimension.getMember(null, funStr.toString());
                    return Lists.newArrayList(new MemberQuoteDao(modelId,bizctrlrangeidLong,dimension.getId(),
                            member.getId(), MemberQuoteResourceEnum.BizRule,ruleId));
                }

            }
        }
        return null;
    }
}
