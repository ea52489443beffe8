/*
 * Static helpers for rule functions. They build the display text of member filter conditions and
 * flatten a function's nested child functions into one key-to-function map. They strip change-type
 * and audit-trail members that rules must not calculate, and resolve dimension view IDs from rule
 * data. Other helpers read dataset cube cells within a member scope, derive budget-period numbers
 * for year-offset lookups, gzip and un-gzip serialized function info, and turn a date-typed
 * attribute value into yyyy-MM-dd text. No instance state is held; results depend on the model
 * cache and the service singletons that are passed in or called.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class RuleFunctionUtils {
    /**
     * Shared logger. It records a failed global-parameter read, gzip errors and uncompress results
     * that are not strings.
     */
    public static final Log log = LogFactory.getLog(RuleFunctionUtils.class);

    /**
     * 拆分为<常用维度过滤成员，Remove维度过滤成员>
     * 1、常用维度过滤成员显示为 `维度名.关系名` `维度名.关系名`  (以","分隔)
     * 2、Remove维度过滤成员与常用维度过滤成员之间用`,Remove(`连接，多个Remove维度之间以`,`分隔，`)`结束，在最后
     * 	Remove(`维度名.关系名, 维度名.关系名`)
     * 示例：  `维度名.关系名`,`维度名.关系名`,Remove(`维度名.关系名`,`维度名.关系名`,`维度名.关系名`)
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        // A null or empty list is rejected before any split, with the same message used when only
        // removed conditions remain.
        if (CollectionUtils.isEmpty(memberConditionList)) {
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空。","RuleFunctionEditPlugin_9",
                    "epm-eb-formplugin", new Object[0]));
        }
        // 拆分为<常用维度过滤成员，Remove维度过滤成员>
        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        // 常用维度过滤成员
        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();


        // Conditions whose remove flag is null or false go to the left side, and only an explicit
        // TRUE goes to the Remove part, so a list holding only removed conditions fails here.
        if (CollectionUtils.isEmpty(normalMemberConditionList)) {
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空。","RuleFunctionEditPlugin_9",
                    "epm-eb-formplugin", new Object[0]));
        }
        // 常用维度过滤成员
        String normalFunctionShowString = normalMemberConditionList.stream()
                .map(item -> item.getName() + "." + RangeEnum.getRangeByVal(Integer.valueOf(item.getRange())).getName())
                .collect(Collectors.joining(","));
        // Remove维度过滤成员
        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
        // Each condition renders as name.rangeName, where the range string is parsed through
        // Integer.valueOf and looked up in RangeEnum. With no removed conditions, the joined
        // normal text is the whole result.
        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
            return normalFunctionShowString;
        }
        // Worked example: normal items rendered as a.r1 and b.r2 plus one removed item c.r3 yield
        // a.r1,b.r2,Remove(c.r3). The joining prefix supplies the comma before Remove, so no
        // separator is added between the two parts.
        return normalFunctionShowString +
                removeMemberConditionList.stream()
                        .map(item -> item.getName() + "." + RangeEnum.getRangeByVal(Integer.valueOf(item.getRange())).getName())
                        .collect(Collectors.joining(",", ",Remove(", ")"));
    }

    /**
     * Returns the value stored under the DIMENSIONLIST key of a serialized relation function, or
     * an empty string when the input is empty. The result is null if the parsed function has no
     * such entry.
     */
    public static String getRelationDimNumber(String relationStr) {
        String dimNumber = "";
        if (StringUtils.isEmpty(relationStr)) {
            return dimNumber;
        }

        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllVals();
        return (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
    }


    /**
     * 将自定义函数及其嵌套的函数均放入map中，以最小函数key，作为map的key，value为对应的函数
     * 在后续解析函数时，直接从map中获取即可。
     */
    public static void putInChildFun(Map<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {
        // Depth-first walk: each child found is stored under its own function key and then walked
        // in turn, so nesting of any depth ends up flat in one map. A child whose key matches an
        // earlier one overwrites it.
        Map<String, Object> allValues = ruleFunction.getAllVals();
        // Only the presence of the marker key is checked, not its value. Its presence enables four
        // left-side slots: single member, multi-value range, relation function and string
        // function.
        if (allValues.containsKey("childIsFun")) { // 左值是否又是自定义函数
            // 获取左值函数
            String funStr = (String) allValues.get("dimmember");
            // Empty slots are skipped, so a marker with no serialized child adds nothing to the
            // map.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
            // 获取多值
            String funStr2 = (String) allValues.get("dimmemberrange");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr2)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr2);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
            // 获取属性参数
            String funStr3 = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr3)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr3);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
            // 获取字符参数
            String funStr4 = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr4)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr4);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }

        }
        // The right side is checked independently of the left, so one function can contribute
        // children from both sides.
        if (allValues.containsKey("childIsFun2")) { // 右值是否又是自定义函数
            // 获取右值函数
            String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                newFunctionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(newFunctionMap, childFun);
            }
        }
    }

    /**
     * 从指定维度的叶子成员中去除不参与计算的变更类型、审计科目成员
     */
    public static void removeNotCalcMembers(String dimNumber, Set<String> leafMembers) {
        // Mutates the caller's set in place. Other dimensions, or an empty or null set, leave the
        // input untouched.
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && CollectionUtils.isNotEmpty(leafMembers)) {
            Set<String> memberNumSet = getCtNotCalcMemSet();
            leafMembers.removeAll(memberNumSet);
        }
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && CollectionUtils.isNotEmpty(leafMembers)) {
            Set<String> memberNumSet = getAtNotCalcMemSet();
            leafMembers.removeAll(memberNumSet);
        }
    }

    /**
     * 将map中不参与计算的变更类型、审计科目成员去除
     */
    public static void removeNotCalcMembers(Map<String, Set<String>> ruleCalcScope) {
        // A null or empty scope is a no-op. Each matching set inside the map is narrowed in place,
        // so the caller sees the result without a new map.
        if (ruleCalcScope == null || ruleCalcScope.isEmpty()) {
            return;
        }

        Set<String> ctMemSet = ruleCalcScope.get(SysDimensionEnum.ChangeType.getNumber());
        if (CollectionUtils.isNotEmpty(ctMemSet)) {
            Set<String> memberNumSet = getCtNotCalcMemSet();
            ctMemSet.removeAll(memberNumSet);
        }
        Set<String> atMemSet = ruleCalcScope.get(SysDimensionEnum.AuditTrail.getNumber());
        if (CollectionUtils.isNotEmpty(atMemSet)) {
            Set<String> memberNumSet = getAtNotCalcMemSet();
            atMemSet.removeAll(memberNumSet);
        }

    }

    // 变更类型非试算科目列表
    public static Set<String> getCtNotCalcMemSet() {
        // Starts as TRUE so that, if reading the global parameter throws, the warning is logged
        // and the two members are still excluded.
        Boolean excludeCtrMember = Boolean.TRUE;
        try {
            excludeCtrMember = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "ruleexcludectrmember", () -> Boolean.TRUE);
        }catch (Exception e){
            log.warn(e);
        }
        // When the ruleexcludectrmember parameter resolves to false, an empty set is returned and
        // no change-type member is filtered out.
        if (excludeCtrMember){
            return Sets.newHashSet("Occupation", "Execute");
        }
        return new HashSet<>(0);
    }

    // 审计科目列表
    public static Set<String> getAtNotCalcMemSet() {
        // A new mutable set is built on every call, so callers may remove from or add to it
        // without affecting later calls.
        return Sets.newHashSet("BudgetOccupation");
    }

    // 设置科目对应的视图Map
    public static void putMemberQuoteViewMap(Long memberId, Long viewId, MemberQuoteDao memberQuoteDao) {
        // A null DAO or an empty member or view ID makes the call a no-op. Otherwise the entry
        // goes into the map the DAO returns, replacing any earlier view for the same member.
        if (memberQuoteDao == null || IDUtils.isEmptyLong(memberId) || IDUtils.isEmptyLong(viewId)) {
            return;
        }
        memberQuoteDao.getMemberViewMap().put(memberId, viewId);
    }

    /**
     * 获取规则上的视图数据
     * @return <维度编码,视图ID>
     */
    public static Map<String, Long> getRuleViewMapByViewNumber(IModelCacheHelper modelCacheHelper, String ruleViewStr, Set<String> scopeHasViewDimSet, String number, Set<String> hasViewDimSet) {

        // Three checks raise the same upgrade message naming the rule. The first fails when
        // view-bearing dimensions exist but the rule stores no view JSON at all.
        if (CollectionUtils.isNotEmpty(hasViewDimSet) && StringUtils.isEmpty(ruleViewStr)) {
            throw new KDBizException(ResManager.loadResFormat("规则%1的视图数据需要升级，请在规则列表升级旧规则。", "RuleManageQueryOp_12", "epm-eb-formplugin", new Object[]{number}));
        }
        Map<String, String> ruleViewMap = StringUtils.isEmpty(ruleViewStr) ? new HashMap<String, String>(0) : JsonUtils.readValue(ruleViewStr, Map.class);
        // Both incoming sets are reduced in place by the keys of the stored JSON. If the method
        // returns normally, both are therefore empty for the caller.
        scopeHasViewDimSet.removeAll(ruleViewMap.keySet());
        if (CollectionUtils.isNotEmpty(scopeHasViewDimSet)) {
            throw new KDBizException(ResManager.loadResFormat("规则%1的视图数据需要升级，请在规则列表升级旧规则。", "RuleManageQueryOp_12", "epm-eb-formplugin", new Object[]{number}));
        }
        hasViewDimSet.removeAll(ruleViewMap.keySet());
        if (CollectionUtils.isNotEmpty(hasViewDimSet)) {
            throw new KDBizException(ResManager.loadResFormat("规则%1的视图数据需要升级，请在规则列表升级旧规则。", "RuleManageQueryOp_12", "epm-eb-formplugin", new Object[]{number}));
        }
        Map<String, Long> ruleViewIdMap = new HashMap<>(16);
        // Each stored view number is compared with the numbers of the dimension's views, and the
        // first match supplies the ID. Example: stored {dimA: V1} where dimA has views V0 and V1
        // maps dimA to V1's ID. A number with no match leaves that dimension out rather than
        // failing.
        ruleViewMap.forEach((dimNum, viewNum) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            List<Long> viewList = dimension.getViewList();
            for (Long viewId : viewList) {
                View view = dimension.getView(viewId);
                if (view != null && viewNum.equals(view.getNumber())) {
                    ruleViewIdMap.put(dimNum, view.getId());
                    break;
                }
            }
        });
        return ruleViewIdMap;
    }


    /**
     * 按维度成员范围读取数据集的数据
     */
    public static List<BGCell> queryList(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> dimMemberMap){
        // The selected columns are the dataset's own dimension numbers, and BGCells.of pairs each
        // row with this same list, so column order must match the reader's output.
        List<String> selectDims = Arrays.asList(modelCache.getDimensionNums(datasetId));
        List<BGCell> datas = Lists.newArrayListWithExpectedSize(1024);
        // Try-with-resources closes the reader even when building a cell throws.
        try (BgmdOlapReader reader = queryReader(modelCache, dimMemberMap, datasetId, selectDims)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                // Rows whose first column is null are skipped.
                if (row[0] == null) {
                    continue;
                }
                datas.add(BGCells.of(row, selectDims));
            }
        }
        return datas;
    }

    /**
     * 创建数据集立方体的读取器，只保留所选维度的成员过滤
     */
    private static BgmdOlapReader queryReader(IModelCacheHelper modelCache, Map<String, Set<String>> dimMemberMap, Long datasetId, List<String> selectDims){
        // The cube name joins the prefix CUBE, the dataset number and its ID; a dataset numbered
        // DS with ID 10 gives CUBEDS10.
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        String cubeNumber = "CUBE" + dataSet.getNumber() + dataSet.getId(); //数据集立方体
        Map<String, Set<String>> newDimMemberMap = new HashMap<>(16);
        Set<String> selectDimSet = new HashSet<>(selectDims);
        // Filters for dimensions the dataset lacks are dropped, so the read is restricted only on
        // the dataset's own dimensions. Selected dimensions with no entry in the input get no
        // filter.
        dimMemberMap.forEach((dim, memSet) -> {
            if (selectDimSet.contains(dim)) {
                newDimMemberMap.put(dim, memSet);
            }
        });
        // A fresh default OlapReadOption is used for every read.
        return BgmdShrekDao.getInstance().read(modelCache.getModelobj() , cubeNumber, newDimMemberMap, selectDims, new OlapReadOption());
    }



    /**
     * 获取年度取值要读取的bpNumber
     */
    public static Set<String> getYearValueBpNumberSet(IModelCacheHelper modelCache,Map<String, Object> allVals,Set<String> memberNums){
        Set<String> bpSet = new HashSet<>(16);

        // Returns an empty set when there are no members, no values, or when either the
        // year-offset or specified-period entry is absent.
        if (CollectionUtils.isEmpty(memberNums)
                || allVals == null
                || !allVals.containsKey(FunctionItemEnum.YEAROFFSET.getKey())
                || !allVals.containsKey(FunctionItemEnum.SPECIFIEDPERIOD.getKey())){
            return bpSet;
        }

        // 获取到最终需要bpNumber
        for (String memberNum : memberNums) {
            // The offset string is parsed on each pass, and a non-numeric value throws
            // NumberFormatException. The model cache is asked for the budget-period member offset
            // from memberNum by that amount at level 2. Members that have no such offset are
            // skipped.
            String yearOffset = (String) allVals.get(FunctionItemEnum.YEAROFFSET.getKey());
            Member memberOffset = modelCache.getMemberOffsetByLevel(
                    SysDimensionEnum.BudgetPeriod.getNumber(), null, memberNum, Integer.parseInt(yearOffset), 2);

            if (memberOffset == null) {
                continue;
            }

            // Duplicates collapse in the set, so several members reaching the same offset member
            // and period produce one number.
            bpSet.add(getYearValueBpNumber(allVals, memberOffset));
        }
        return bpSet;
    }

    public static String getYearValueBpNumber(Map<String, Object> allVals,Member memberOffset){
        // Builds the result from the offset member. For the Y period it is the member number
        // alone; otherwise it is the member number, a dot and the period key. Example: member
        // number N with period key k gives N.k.
        String specifiedPeriod = (String) allVals.get(FunctionItemEnum.SPECIFIEDPERIOD.getKey());
        PeriodEnum enumByKey = PeriodEnum.getEnumByKey(specifiedPeriod);
        String number = memberOffset.getNumber()+".";
        //存放结果时Y取yyyy格式,其他取yyyy.m格式
        if(enumByKey ==PeriodEnum.Y){
            number = memberOffset.getNumber();
        }else{
            number+=enumByKey.getKey();
        }
        return number;
    }

    /**
     * 将自定义函数及其嵌套的函数均放入map中，以函数key作为map的key，value为对应的函数
     * 在后续解析函数时，直接从map中获取即可
     */
    public static void putInChildFun(Map<String, IRuleFunction> functionMap, IRuleFunction ruleFunction) {
        // Same depth-first flattening as the RuleFunction overload, but every child is given the
        // parent's business rule ID before it is stored, so the ID spreads through the whole
        // nested tree.
        Map<String, Object> allValues = ruleFunction.getAllVals();
        // Read from the current function; each recursive call reads it again from the child, which
        // by then carries the same value.
        long bizRuleId = ruleFunction.getBizRuleId();
        // 左值的情况，左值普通函数、属性参数
        if (allValues.containsKey("childIsFun")) {
            // 获取左值函数
            String funStr = (String) allValues.get("dimmember");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                childFun.setBizRuleId(bizRuleId);
                functionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(functionMap, childFun);
            }
            // 获取多值
            String funStr2 = (String) allValues.get("dimmemberrange");
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr2)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr2);
                childFun.setBizRuleId(bizRuleId);
                functionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(functionMap, childFun);
            }
            // 获取属性参数
            String funStr3 = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr3)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr3);
                childFun.setBizRuleId(bizRuleId);
                functionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(functionMap, childFun);
            }
            // 获取字符参数
            String funStr4 = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr4)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr4);
                childFun.setBizRuleId(bizRuleId);
                functionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(functionMap, childFun);
            }
        }
        // 处理右值的情况，右值为普通函数
        if (allValues.containsKey("childIsFun2")) {
            // 获取右值函数
            String funStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
                RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
                childFun.setBizRuleId(bizRuleId);
                functionMap.put(childFun.getFunctionKey(), childFun);
                putInChildFun(functionMap, childFun);
            }
        }

    }

    /**
     * 解析allVals用
     */
    public static Map<String, Object> getAllVals(@NotNull String compressData) {
        // Returns null when the data is empty or when uncompressing yields something other than a
        // String; in that case only the class name is logged. An uncompress failure instead
        // surfaces as the business exception thrown by getObject.
        Map<String, Object> allVals = null;
        String functionInfoStr = null;
        Object object = getObject(compressData);
        if (object instanceof String) { //解压成功
            functionInfoStr = (String) object;
            allVals = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
        } else {
            if (object != null) {
                log.info("ruleFunction_compressData_object:" + object.getClass().getName());
            }
        }
        return allVals;
    }

    public static Object getObject(@NotNull String compressData) {
        // Empty input returns null without calling the gzip helper. Any failure during uncompress
        // is logged and rethrown as a business exception whose message is the stack-trace text.
        if(StringUtils.isEmpty(compressData)){
            return null;
        }
        Object object = null;
        try {
            object =  NewGzipUtils.unCompress(compressData);
        } catch (Exception ex) {
            log.error("ruleFunction-gzip-uncompress-error:", ex);
            throw new KDBizException(CommonServiceHelper.getStackTraceStr(ex));
        }
        return object;
    }

    public static String getCompressFunctionInfoStr(String functionInfoStr) {
        // Errors are logged and not rethrown, so null input and a compression failure both return
        // an empty string, and callers cannot tell the two apart.
        String _compressData = "";
        if (functionInfoStr != null) {
            try {
                _compressData = NewGzipUtils.compress(functionInfoStr);
            } catch (Exception ex) {
                log.error("ruleFunction-gzip-compress-error-v2:", ex);
            }
        }
        return _compressData;
    }

    /**
     * 获取维度视图ID，指定了视图编码时按编码查询视图
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey, Long modelId, Long dimensionId) {
        // Null values mean no view was chosen, so the dimension's entry in viewMap is used, or 0
        // when it has none.
        if (allVals == null) { //为空说明没有使用视图
            return viewMap.getOrDefault(dimNumber, 0L);
        }

        String viewNumberStr = (String) allVals.get(viewNumberKey);
        Long viewId;
        // An explicit view number in the values takes priority and is resolved by the view service
        // for the given model and dimension. Without one, the viewMap default applies as in the
        // null case.
        if (StringUtils.isEmpty(viewNumberStr)) {
            viewId = viewMap.getOrDefault(dimNumber, 0L);
        } else {
            DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
            viewId = instance.queryViewIdByViewNumber(modelId, dimensionId, viewNumberStr);
        }

        return viewId;
    }

    /**
     * 获取维度视图ID
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey, Long modelId, Map<String, Long> viewNumberMap){
        // Same choice as the other overload, but the view number is resolved from a preloaded
        // number-to-ID map instead of a service call. A null map or an unknown number yields 0.
        if (allVals == null) { //为空说明没有使用视图
            return viewMap.getOrDefault(dimNumber, 0L);
        }
        String viewNumberStr = (String) allVals.get(viewNumberKey);
        Long viewId;
        if (StringUtils.isEmpty(viewNumberStr)) {
            viewId = viewMap.getOrDefault(dimNumber, 0L);
        } else {
            viewId = viewNumberMap == null ? Long.valueOf(0L) : viewNumberMap.getOrDefault(viewNumberStr, Long.valueOf(0L));
        }
        return viewId;
    }

    /**
     * 判断成员是否为不参与计算的变更类型或审计科目成员
     */
    public static boolean leftMainMemberIsNotCalc(String dimNumber, String memNumber) {
        // 是否是不需要运行的变更类型
        boolean ctNotCalcMem = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && RuleFunctionUtils.getCtNotCalcMemSet().contains(memNumber);
        // 是否是不需要运行的审计科目
        boolean atNotCalcMem = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && RuleFunctionUtils.getAtNotCalcMemSet().contains(memNumber);
        // True only when the dimension is change type and the member is in the excluded set, or
        // the dimension is audit trail and the member is BudgetOccupation. The change-type set is
        // fetched on each call, so it follows the current global parameter.
        return ctNotCalcMem || atNotCalcMem;
    }

    /**
     * 获取日期属性取值
     */
    public static Object getDateMemberValueObject(Calc calc, Evaluator evaluator, Object evaluate){
        // A null calc or value returns null. Otherwise each sub-calc is evaluated in order. The
        // first one yielding a member of the dimension named M whose datatype property is the
        // string 4, while the value is a BigDecimal, converts the value and ends the loop.
        if(calc==null||evaluate==null){
            return null;
        }
        //function.callparam.relation 属性表达式
        for(Calc calcCalc:calc.getCalcs()){
            Object evaluateMember = calcCalc.evaluate(evaluator);
            if(evaluateMember instanceof MemberImpl){
                MemberImpl member = (MemberImpl) evaluateMember;
                if(member.getProperty("datatype")!=null&&member.getProperty("datatype") instanceof  String){
                    //4为日期
                    String datatype = (String)member.getProperty("datatype");
                    //日期成员需要以yyyy-MM-dd格式传入
                    if(member.getDimension().getName().equals("M")&&datatype.equals("4")){
                        // The number is taken as epoch milliseconds, with any fraction dropped by
                        // longValue. It is formatted in the JVM default time zone, so one value
                        // can give different days on servers set to different zones.
                        if(evaluate instanceof  BigDecimal){
                            BigDecimal value =(BigDecimal) evaluate;
                            long timestamp = value.longValue();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            evaluate = sdf.format(new Date(timestamp));
                            break;
                        }
                    }
                }
            }
        }
        // A value that was not converted, including a non-BigDecimal value for a matching date
        // member, is returned unchanged.
        return evaluate;
    }

}
