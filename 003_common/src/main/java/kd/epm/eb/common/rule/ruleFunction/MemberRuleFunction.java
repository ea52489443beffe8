/*
 * Resolves one member of a dimension from a parameter. The parameter may be a fixed member code, a
 * dimension-group cell whose stored value is read, or a nested name/number function.
 * genNewFunParseStr writes the function as an "@name[key](dim,args)" parse string. genRefMember
 * works out at design time which members the function could reference, and analyzeRealMember
 * resolves the actual member for the current cell context. genFunctionRefQuote records quote rows
 * for the dimension-group members. All four read the same parameter map from getAllVals and walk
 * MemberFunctionParamEnum in declaration order, so in analyzeRealMember a later parameter that
 * yields a value overwrites an earlier one.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

public class MemberRuleFunction extends RuleFunction {
    public MemberRuleFunction(String functionName) {
        super(functionName);
    }

    public MemberRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        // The result is '@', the function name, the key in brackets, then the arguments in
        // parentheses, for example "@name[key](D1,'E1')" for dimension D1 with fixed string E1.
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName).append('[').append(functionKey).append(']').append('(');

        dealMemberVal(sb);

        sb.append(')');

        return sb.toString();
    }

    /**
     * Appends the dimension number and a comma, then each non-null parameter in enum order with no
     * separator between them. A dimension group becomes MBR:[memberKey], a string function is
     * serialised recursively through its own genNewFunParseStr, and a fixed string is
     * single-quoted as given. Any other enum value appends nothing.
     */
    private void dealMemberVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String)allVals.get("dimensionlist");
        sb.append(dimNumber);
        sb.append(',');

        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            String paramStr = (String)allVals.get(memberFunctionParamEnum.getMemberKey());

            if (paramStr == null) {
                continue;
            }
            switch (memberFunctionParamEnum) {
                case BTN_DIMGROUP:
                    FormulaMemberPojo dimGroupMemberPojo = JsonUtils.readValue(paramStr, FormulaMemberPojo.class);
                    sb.append("MBR:[").append(dimGroupMemberPojo.getMemberKey()).append("]");
                    break;
                case BTN_STRINGFUN:
                    RuleFunction childFun = RuleFunctionFactory.fromJsonString(paramStr);
                    sb.append(childFun.genNewFunParseStr());
                    break;
                case BTN_FIXSTRING:
                    sb.append("'").append(paramStr).append("'");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public FunctionRefMember genRefMember(final Map<String, Set<String>> leftMemberScope, final IModelCacheHelper modelCache, Map<String, Long> viewMap, final Map<Long, Map<String, Long>> dimViewMap) {
        // Starts from the base class result and then overrides the dimension number and the skip
        // flag.
        FunctionRefMember functionRefMember = super.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        functionRefMember.setDimNumber(dimNumber);
        functionRefMember.setSkip(true);
        // members holds the internal member numbers that are returned; memberNumSet holds
        // candidate show numbers or names that are looked up later.
        Set<String> members = new HashSet<>(16);
        Set<String> memberNumSet = new HashSet<>(16);
        // 参数里面MBR:[MBR:[E10001]|@GETNUM()]这种嵌套，且子成员是固定取-c  还是要存
        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            String funStr = (String)allVals.get(memberFunctionParamEnum.getMemberKey());
            if (StringUtils.isEmpty(funStr)) {
                continue;
            }


            if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey())) {
                // 固定写的成员编码
                memberNumSet.add(funStr);
            }
            else if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey())) {
                // 维度组合取值时先按全部成员处理
                functionRefMember.setAllMember(true);
            }

            // 参数里面有两个函数的取名称和取编码的比较特殊
            else if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey())) {
                // 考虑嵌套会子会有function的情况
                if (!allVals.containsKey("childIsFun")) {
                    // Without the childIsFun flag, a string-function parameter contributes nothing
                    // at design time.
                    continue;
                }

                // The child function is resolved recursively and its result is kept as
                // otherFuncRefMem. Its members are then turned into the names or show numbers the
                // child would output, and those become candidates here.
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                FunctionRefMember childFuncRefMem = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
                functionRefMember.setOtherFuncRefMem(childFuncRefMem);
                String childDimNum = childFuncRefMem.getDimNumber();
                Set<String> childMembers = childFuncRefMem.getMembers();
                if (CollectionUtils.isNotEmpty(childMembers)) {
                    memberNumSet.addAll(getChildFunMemNumSet(modelCache, viewMap, childFun, childDimNum, childMembers));
                }
                else {
                    // When the child reports no members, every member of the child dimension in
                    // its view is used as input (view id 0 when the dimension is absent from
                    // viewMap). This makes every possible child output a candidate.
                    Set<String> collect = new HashSet<>(16);
                    Long viewId = viewMap.getOrDefault(childDimNum, 0L);
                    List<Member> _childMembers = modelCache.getMembers(viewId, childDimNum);
                    collect.addAll(_childMembers.stream().map(Member::getNumber).collect(Collectors.toSet()));
                    memberNumSet.addAll(getChildFunMemNumSet(modelCache, viewMap, childFun, childDimNum, collect));
                }


            }
        }

        // The first Account member in the left scope fixes the dataset that Account results must
        // share, so the scope must contain a non-empty Account set. If that account is not in the
        // cache, leftDataset stays 0L.
        String leftAccountNum = leftMemberScope.get(SysDimensionEnum.Account.getNumber()).iterator().next();
        Member accMember = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, leftAccountNum);
        Long leftDataset = 0L;
        if (accMember != null) {
            leftDataset = accMember.getDatasetId();
        }
        Long viewId = viewMap.getOrDefault(dimNumber, 0L);
        // 成员为allmember情况
        if (functionRefMember.isAllMember()) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            List<Member> allMembers = dimension.getAllMembers(viewId);
            // For the Account dimension, only members in the same dataset as the left account are
            // kept.
            if (dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                for (Member member : allMembers) {
                    if (leftDataset.equals(member.getDatasetId())) {
                        members.add(member.getNumber());
                    }
                }
            }
            else {
                members.addAll(allMembers.stream().map(Member::getNumber).collect(Collectors.toSet()));
            }
            // re reset
            functionRefMember.setAllMember(false);
        }
        else {
            // Each candidate is looked up by show number and unknown codes are dropped. For
            // Account, a code that matches an account in another dataset is also dropped.
            for (String memberNum : memberNumSet) {
                Member childMember = modelCache.getMemberByShowNumber(dimNumber, viewId, memberNum);
                if (childMember == null) {
                    continue;
                }

                // 科目
                if (dimNumber.equals(SysDimensionEnum.Account.getNumber())) {
                    if (leftDataset.equals(childMember.getDatasetId())) {
                        members.add(childMember.getNumber());
                    }
                }
                else {
                    members.add(childMember.getNumber());
                }
            }
        }

        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    /**
     * Converts member numbers into what the child function would output. A GetName child yields
     * the member's name and a GetNumber child yields its show number; any other child function
     * yields nothing. Members not found in the child's view are skipped, and an empty input gives
     * an empty set.
     */
    private Set<String> getChildFunMemNumSet(IModelCacheHelper modelCache, Map<String, Long> viewMap, RuleFunction childFun, String childDimNum, Set<String> childMembers) {
        Set<String> childMemNumSet = new HashSet<>(16);
        for (String childMemberNum : childMembers) {
            Member childMember = modelCache.getMember(childDimNum, viewMap.getOrDefault(childDimNum, 0L), childMemberNum);
            if (childMember == null) {
                continue;
            }

            if (childFun.getFunctionName().equals(RuleFunctionEnum.GetName.getName())) {
                childMemNumSet.add(childMember.getName());
            }
            else if (childFun.getFunctionName().equals(RuleFunctionEnum.GetNumber.getName())) {
                childMemNumSet.add(childMember.getShowNumber());
            }
        }
        return childMemNumSet;
    }

    /**
     * Overwrites each referenced dimension in dimMemberMap with that single group member, so group
     * members override the left cell context. For a group Account found in the cache, its dataset
     * replaces datasetId. Example: context {Account: A1, Entity: E1} with group {Account: A2}
     * becomes {Account: A2, Entity: E1}, with A2's dataset returned.
     */
    private Long getRefMemberDatasetId(IModelCacheHelper modelCache, FormulaMemberPojo formulaMemberPojo, Map<String, Set<String>> dimMemberMap, Long datasetId) {
        for (DimMemberPojo refDimMember : formulaMemberPojo.getRefDimMembers()) {
            String refDimNum = refDimMember.getDimNumber();
            String refMemNumber = refDimMember.getNumber();
            if (refDimNum.equals(SysDimensionEnum.Account.getNumber())) {
                Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, refMemNumber);
                if (member != null) {
                    datasetId = member.getDatasetId();
                }
            }
            dimMemberMap.put(refDimNum, Sets.newHashSet(refMemNumber));
        }
        return datasetId;
    }

    // /OADATE(42031)/格式处理
    private String getValueStrByDateType(String valueStr) {
        // Only strings starting with "/OADate" are converted, and any other string is returned
        // unchanged. The text between "/OADate(" and ")/" is read as a BigDecimal day count,
        // multiplied by 86400000 (milliseconds per day), shifted by the fixed constant and
        // truncated to long milliseconds. The result is formatted as yyyy-MM-dd in the JVM's
        // default time zone. If the regex finds nothing, the input comes back as is.
        if (valueStr.startsWith("/OADate")) {
            String regex = "(?<=\\/OADate\\().*?(?=\\)/)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(valueStr);
            if (matcher.find()) {
                String time = matcher.group();
                //  计算该OADATE代表的时间
                BigDecimal _time = new BigDecimal(time);
                _time = _time.multiply(new BigDecimal("86400000")).add(new BigDecimal("-2209190400000"));
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                valueStr = sdf.format(new Date(_time.longValue()));
            }
        }
        return valueStr;
    }

    @Override
    public Set<String> analyzeRealMember(IModelCacheHelper modelCache, Map<String, Long> viewMap, String dimNumber, Map<String, Set<String>> currMemberMap, Map<String, String> leftMemberMap, Long currDataSetId, boolean yvRelationHasMem, Map<String, Long> viewNumberMap) {
        // When asked about a dimension other than the function's own, the current members of that
        // dimension are returned unchanged.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();
        String dimNum = (String)allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (!dimNumber.equals(dimNum)) {
            return memNumber;
        }
        Set<String> refMembers = new HashSet<>(16);

        // 参数里面MBR:[MBR:[E10001]|@GETNUM()]这种嵌套，且子成员是固定取-c  还是要存
        String memberNum = "";

        // memberNum starts empty and is overwritten by each parameter that yields a value. Only
        // the final value is looked up.
        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            String funStr = (String)allVals.get(memberFunctionParamEnum.getMemberKey());

            if (StringUtils.isEmpty(funStr)) {
                continue;
            }

            if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey())) {
                memberNum = funStr;
            }
            else if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey())) {

                // The dimension-group JSON supplies the members whose cell is read to obtain a
                // member code.
                FormulaMemberPojo formulaMemberPojo = JsonUtils.readValue(funStr, FormulaMemberPojo.class);

                // The left cell's members are copied as single-member sets, then overridden by the
                // group members before the query.
                Map<String, Set<String>> dimMemberMap = new HashMap<>(16);
                leftMemberMap.forEach((dim, mem) -> {
                    dimMemberMap.put(dim, Sets.newHashSet(mem));
                });

                Long datasetId = currDataSetId;
                datasetId = this.getRefMemberDatasetId(modelCache, formulaMemberPojo, dimMemberMap, datasetId);

                // The first returned cell's value is taken as the member code, with OADate values
                // turned into dates. With no cells, memberNum keeps its previous value.
                List<BGCell> bgCells = RuleFunctionUtils.queryList(modelCache, datasetId, dimMemberMap);
                if (CollectionUtils.isNotEmpty(bgCells)) {
                    Object value = bgCells.get(0).getValue();
                    memberNum = this.getValueStrByDateType(value.toString());
                }
            }

            // 参数里面有两个函数的取名称和取编码的比较特殊
            else if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey())) {
                // 考虑嵌套会子会有function的情况
                if (allVals.containsKey("childIsFun")) {
                    // The child is evaluated in its own dimension against the same context. Only
                    // one of its names or show numbers is used, taken from a HashSet, so the
                    // choice is arbitrary when there are several.
                    RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                    Map<String, Object> allValues = childFun.getAllVals();
                    String childDimNum = (String)allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                    Set<String> childMemberNumSet = childFun.analyzeRealMember(modelCache, viewMap, childDimNum, currMemberMap, leftMemberMap, currDataSetId, yvRelationHasMem, viewNumberMap);
                    if (CollectionUtils.isNotEmpty(childMemberNumSet)) {
                        Set<String> childFunMemNumSet = getChildFunMemNumSet(modelCache, viewMap, childFun, childDimNum, childMemberNumSet);
                        if (CollectionUtils.isNotEmpty(childFunMemNumSet)) {
                            memberNum = childFunMemNumSet.iterator().next();
                        }
                    }
                }
            }
        }

        // When no member matches memberNum, including when it is still empty, the result is an
        // empty set rather than null.
        Member refMember = modelCache.getMemberByShowNumber(dimNumber, viewMap.getOrDefault(dimNumber, 0L), memberNum);
        if (refMember != null) {
            refMembers.add(refMember.getNumber());
        }
        return refMembers;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> memberQuoteDaoList = Lists.newArrayListWithExpectedSize(16);
        for (MemberFunctionParamEnum memberFunctionParamEnum : MemberFunctionParamEnum.values()) {
            String funStr = (String)allVals.get(memberFunctionParamEnum.getMemberKey());
            if (funStr == null) {
                continue;
            }

            if (memberFunctionParamEnum.getMemberKey().equals(MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey())) {

                FormulaMemberPojo accountMemberPojo = JsonUtils.readValue(funStr, FormulaMemberPojo.class);

                List<DimMemberPojo> refDimMembers = accountMemberPojo.getRefDimMembers();

                for (DimMemberPojo refDimMember : refDimMembers) {
                    Dimension dimension = modelCache.getDimension(refDimMember.getDimNumber());

                    MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(),
                            refDimMember.getId(), MemberQuoteResourceEnum.BizRule, ruleId);

                    RuleFunctionUtils.putMemberQuoteViewMap(refDimMember.getId(), refDimMember.getViewId(), memberQuoteDao);

                    memberQuoteDaoList.add(memberQuoteDao);
                }
            }
        }

        return memberQuoteDaoList;
    }
}
