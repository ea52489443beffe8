package kd.epm.eb.business.bizrule;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Works out and records which view each rule function uses for its dimensions.
 */
public class RuleRelationService {

    /**
     * Walks the rule functions and works out which view each function should use, writing the
     * chosen view numbers back into the function values and the rule-to-view map. Every function
     * whose values changed is added to the list as {function info json, function id}.
     */
    private void handleRuleFunctionViewUpdate(boolean isFlowViewDim, List<Object[]> list, String mainDimNum,
                                              Map<String, View> defaultViewMap, Map<String, Map<String, View>> dimView,
                                              List<Map<String, Object>> ruleFunctionData,
                                              Map<String, String> ruleDimViewMap,
                                              Map<String, Long> ctMemNumViewMap, Map<Long, Long> ctMemIdViewMap,
                                              Map<String, Long> actCtMemNumViewMap, Map<Long, Long> actCtMemIdViewMap) {

        // The main dimension's default view and all of its per-value views are gathered once,
        // before the loop, and shared by every function. If the main dimension has neither, the
        // set stays empty.
        View mainDefaultView = defaultViewMap.get(mainDimNum);
        Map<String, View> mainDimViewMap = dimView.get(mainDimNum);
        Set<Long> mainDimViewIdSet = new HashSet<>(16);
        if (mainDefaultView != null) {
            mainDimViewIdSet.add(mainDefaultView.getId());
        }
        if (mainDimViewMap != null && !mainDimViewMap.isEmpty()) {
            Set<Long> mainDimValueViewIdSet = mainDimViewMap.values().stream().map(View::getId).collect(Collectors.toSet());
            mainDimViewIdSet.addAll(mainDimValueViewIdSet);
        }

        // A null or empty rule list leaves the result list unchanged.
        if (CollectionUtils.isNotEmpty(ruleFunctionData)) {
            for (Map<String, Object> rule : ruleFunctionData) {
                // needUpdate is passed through every helper and returned from it, so one changed
                // key is enough and the function is still listed only once.
                boolean needUpdate = false;

                String functionType = (String) rule.get("ffunctiontype");
                String functionInfoStr = (String) rule.get("ffunctioninfostr");
                // allVals is changed in place and is what gets written back as JSON at the end, so
                // every branch below must put its results into this map.
                Map<String, Object> allVals = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
                String dimGroup = FunctionItemEnum.DIMGROUP.getKey();
                // A Member function that carries a dimension group is sent down the account and
                // period path instead of the plain dimension path.
                boolean isDimGroup = RuleFunctionEnum.Member.getName().equals(functionType) && allVals.containsKey(dimGroup);
                if (RuleFunctionEnum.isYearValueFunction(functionType) || RuleFunctionEnum.isFIFunction(functionType) || isDimGroup) {
                    if (allVals.containsKey(FunctionItemEnum.ACCOUNT.getKey())) {
                        // The account, dimension group and return period keys are handled in this
                        // order, each on the same allVals, so a later key sees what an earlier one
                        // wrote.
                        needUpdate = handleAccountOrReturnPeriodKey(isFlowViewDim, mainDimNum, defaultViewMap, dimView, ruleDimViewMap, ctMemNumViewMap, ctMemIdViewMap, mainDefaultView, mainDimViewMap, mainDimViewIdSet, needUpdate, allVals, FunctionItemEnum.ACCOUNT.getKey(), actCtMemNumViewMap, actCtMemIdViewMap);
                    }
                    if (allVals.containsKey(dimGroup)) {
                        needUpdate = handleAccountOrReturnPeriodKey(isFlowViewDim, mainDimNum, defaultViewMap, dimView, ruleDimViewMap, ctMemNumViewMap, ctMemIdViewMap, mainDefaultView, mainDimViewMap, mainDimViewIdSet, needUpdate, allVals, dimGroup, actCtMemNumViewMap, actCtMemIdViewMap);
                    }
                    if (allVals.containsKey(FunctionItemEnum.RETURNPERIOD.getKey())) {
                        needUpdate = handleAccountOrReturnPeriodKey(isFlowViewDim, mainDimNum, defaultViewMap, dimView, ruleDimViewMap, ctMemNumViewMap, ctMemIdViewMap, mainDefaultView, mainDimViewMap, mainDimViewIdSet, needUpdate, allVals, FunctionItemEnum.RETURNPERIOD.getKey(), actCtMemNumViewMap, actCtMemIdViewMap);
                    }
                    // 该取数函数是2个取数函数运算结果 如abs(xxx)+abs(xxx)   abs(xxx)  本身也是一个取数函数  一个函数里需要递归处理下
                    if (allVals.containsKey(FunctionItemEnum.RELATIONFUN.getKey())) {
                        // A value made from other functions, such as abs(x)+abs(x), holds a nested
                        // function as a JSON string. It is parsed, its views are checked, and it
                        // is written back as JSON.
                        String relationFunctionStr = (String) allVals.get(FunctionItemEnum.RELATIONFUN.getKey());

                        RuleFunction relationFun = RuleFunctionFactory.fromJsonString(relationFunctionStr);
                        Map<String, Object> relationRuleFunAllVals = relationFun.getAllVals();
                        String relationDimNum = (String) relationRuleFunAllVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        // Dimensions listed in View.NoViewDimNums have no views, so only the
                        // nested function's view check is skipped. It is still written back below.
                        if (!View.NoViewDimNums.contains(relationDimNum)) {
                            String realDimNum = relationDimNum;
                            String funcItemKey = FunctionItemEnum.RELATIONFUN.getKey();
                            needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, funcItemKey, relationRuleFunAllVals, realDimNum, relationFun, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                        }
                        relationFun.setAllVals(relationRuleFunAllVals);
                        // The nested function is always written back, but the rule is only saved
                        // when needUpdate is true.
                        allVals.put(FunctionItemEnum.RELATIONFUN.getKey(), SerializationUtils.toJsonString(relationFun));
                    }
                } else {
                    String functionInfoStrKey = FunctionItemEnum.DIMENSIONLIST.getKey();
                    String dimNum = (String) allVals.get(functionInfoStrKey);
                    if (StringUtils.isNotEmpty(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
                        // childIsFun means the member field holds a nested function instead of
                        // member numbers, and that function is checked instead.
                        if (!allVals.containsKey("childIsFun")) {
                            View defaultView = defaultViewMap.get(dimNum);
                            Map<String, View> viewMap = dimView.get(dimNum);
                            Set<Long> dimViewIdSet = new HashSet<>(16);
                            if (defaultView != null) {
                                dimViewIdSet.add(defaultView.getId());
                            }
                            if (viewMap != null && !viewMap.isEmpty()) {
                                Set<Long> dimValueViewIdSet = viewMap.values().stream().map(View::getId).collect(Collectors.toSet());
                                dimViewIdSet.addAll(dimValueViewIdSet);
                            }
                            String allvals_view_number = "allvals_view_number";
                            String viewNumber = (String) allVals.get(allvals_view_number);
                            // For this dimension the view comes from the member, not from the
                            // default view. For example, a member value "A,B" looks up "A" in
                            // ctMemNumViewMap.
                            if (isCtDim(dimNum)) {
                                // the first selected member (or the first member of the range) decides the view
                                String ctMemNum = "";
                                if (allVals.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                    String ctMember = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
                                    ctMemNum = ctMember;
                                    if (ctMember.contains(",")) {
                                        String[] ctMemArr = ctMember.split(",");
                                        ctMemNum = ctMemArr[0];
                                    }
                                }

                                // The member range is read after the plain member, so when both
                                // exist the first condition of the range decides the view.
                                if (allVals.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                    String dimMemberRange = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                    // The range is stored as a Base64-serialized list of
                                    // MemberCondition, not as JSON.
                                    List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = (List) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                    if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                        ctMemNum = memberConditionList.get(0).getNumber();
                                    }
                                }
                                // With no member and no range, the lookup key stays "". When no
                                // view id is mapped, the stored view number is kept as it is.
                                Long memViewId = ctMemNumViewMap.get(ctMemNum);
                                if (IDUtils.isNotEmptyLong(memViewId)) {
                                    viewNumber = getViewNumberByBusinessAndDim(memViewId, viewNumber, viewMap);
                                    allVals.put(allvals_view_number, viewNumber);
                                    needUpdate = true;
                                    putRuleViewMap(dimNum, ruleDimViewMap, viewNumber);
                                    // Records only the members whose view was actually applied.
                                    actCtMemNumViewMap.put(ctMemNum, memViewId);
                                }
                            } else if (isFlowViewDim) {
                                // Only an empty view number is filled from the default view. A
                                // view number that is already set is not replaced.
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    viewNumber = defaultView.getNumber();
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum, ruleDimViewMap, defaultView.getNumber());
                                }
                            } else {
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    viewNumber = defaultView.getNumber();
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum, ruleDimViewMap, defaultView.getNumber());
                                } else {
                                    // Records the existing view number even when it is empty and
                                    // no default view exists.
                                    putRuleViewMap(dimNum, ruleDimViewMap, viewNumber);
                                }
                            }
                            // The member range is checked against the view chosen above, so this
                            // must run after the view is decided.
                            needUpdate = checkFuncDimMemRangeView(needUpdate, allVals, viewNumber);
                            // Records a non-blank view for every branch, including existing views
                            // the branches above left untouched.
                            if (StringUtils.isNotBlank(viewNumber)) {
                                putRuleViewMap(dimNum, ruleDimViewMap, viewNumber);
                            }
                        } else {
                            // Only the first of member, member range and string function present
                            // is checked. The others are left as they are.
                            if (allVals.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.DIMEMBER.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            } else if (allVals.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.DIMEMBERRANGE.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            } else if (allVals.containsKey(FunctionItemEnum.STRINGFUN.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.STRINGFUN.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            }
                        }
                    }
                    // An attribute value that holds a nested function is checked whether or not
                    // childIsFun is set. It is checked against the first dimension's number.
                    if (allVals.containsKey("childIsFunByAttributeVal") && allVals.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())) {
                        String functionStr = (String) allVals.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                        RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                        Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                        needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.ATTRIBUTEVAL.getKey(), ruleAllVals, dimNum, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                        ruleFunction.setAllVals(ruleAllVals);
                        allVals.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(ruleFunction));
                    }
                    // The second dimension uses its own keys with a 2 suffix. Only a plain member
                    // list or a nested member function is handled here, with no member range.
                    String functionInfoStr2Key = FunctionItemEnum.DIMENSIONLIST2.getKey();
                    String dimNum2 = (String) allVals.get(functionInfoStr2Key);
                    if (StringUtils.isNotEmpty(dimNum2) && !View.NoViewDimNums.contains(dimNum2)) {
                        if (!allVals.containsKey("childIsFun2")) {
                            View defaultView = defaultViewMap.get(dimNum2);
                            Map<String, View> viewMap = dimView.get(dimNum2);
                            Set<Long> dimViewIdSet = new HashSet<>(16);
                            if (defaultView != null) {
                                dimViewIdSet.add(defaultView.getId());
                            }
                            if (viewMap != null && !viewMap.isEmpty()) {
                                Set<Long> dimValueViewIdSet = viewMap.values().stream().map(View::getId).collect(Collectors.toSet());
                                dimViewIdSet.addAll(dimValueViewIdSet);
                            }
                            // The view lookup for the second dimension starts from an empty view
                            // number, not from the one stored under allvals_view_number_2.
                            String resultViewNum = "";
                            String allvals_view_number = "allvals_view_number_2";
                            String viewNumber = (String) allVals.get(allvals_view_number);
                            if (isCtDim(dimNum2)) {
                                String ctMemNum = "";
                                if (allVals.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
                                    String ctMember2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                                    ctMemNum = ctMember2;
                                    if (ctMember2.contains(",")) {
                                        String[] ctMemArr = ctMember2.split(",");
                                        ctMemNum = ctMemArr[0];
                                    }
                                }
                                Long memViewId = ctMemNumViewMap.get(ctMemNum);
                                if (IDUtils.isNotEmptyLong(memViewId)) {
                                    resultViewNum = getViewNumberByBusinessAndDim(memViewId, resultViewNum, viewMap);
                                    allVals.put(allvals_view_number, resultViewNum);
                                    needUpdate = true;
                                    putRuleViewMap(dimNum2, ruleDimViewMap, resultViewNum);
                                    actCtMemNumViewMap.put(ctMemNum, memViewId);
                                }
                            } else if (isFlowViewDim) {
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum2, ruleDimViewMap, defaultView.getNumber());
                                }
                            } else {
                                if (StringUtils.isEmpty(viewNumber) && defaultView != null) {
                                    allVals.put(allvals_view_number, defaultView.getNumber());
                                    needUpdate = true;
                                    putRuleViewMap(dimNum2, ruleDimViewMap, defaultView.getNumber());
                                } else {
                                    putRuleViewMap(dimNum2, ruleDimViewMap, viewNumber);
                                }
                            }
                        } else {
                            // With childIsFun2 set, a nested function is only looked for under
                            // DIMEMBER2.
                            if (allVals.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
                                String functionStr = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                                RuleFunction ruleFunction = RuleFunctionFactory.fromJsonString(functionStr);
                                Map<String, Object> ruleAllVals = ruleFunction.getAllVals();
                                needUpdate = checkChildFuncView(defaultViewMap, dimView, allVals, FunctionItemEnum.DIMEMBER2.getKey(), ruleAllVals, dimNum2, ruleFunction, isFlowViewDim, ruleDimViewMap, ctMemNumViewMap, actCtMemNumViewMap, needUpdate);
                                ruleFunction.setAllVals(ruleAllVals);
                                allVals.put(FunctionItemEnum.DIMEMBER2.getKey(), SerializationUtils.toJsonString(ruleFunction));
                            }
                        }
                    }
                }
                if (needUpdate) {
                    // Each row is {function info JSON, fid}, in that order.
                    Object[] objs = {JsonUtils.getJsonString(allVals), (Long) rule.get("fid")};
                    list.add(objs);
                }
            }
        }
    }

}
