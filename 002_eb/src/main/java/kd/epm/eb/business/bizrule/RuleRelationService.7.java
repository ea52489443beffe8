package kd.epm.eb.business.bizrule;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

	/**
	 * Points the view of every member and function item in a rule row at a view valid for the
	 * current model. It also records each dimension's view number in ruleViewMap. The flag passed
	 * in is only ever raised, never cleared. Callers must use the returned value, since the
	 * parameter is a copy.
	 */
	private boolean handleRuleBatchFormulaPojoListViewUpdate(boolean hasModelTrans, IModelCacheHelper modelCacheHelper,
                                                             Map<String,View> defaultViewMap, Map<String,Map<String,View>> tempDimViewMap,
                                                             boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo,
                                                             String mainDimNumber, View mainDimDefaultView, Map<String,View> mainViewMapByNumber,
                                                             boolean mainDimHasView, Map<String,String> ruleViewMap, Map<String,Long> ctMemberNumViewMap, Map<Long,Long> ctMemberIdViewMap,
                                                             Map<String,Long> actCtMemberNumViewMap, Map<Long,Long> actCtMemberIdViewMap) {
        // Filled only for function items. It is applied after the loop.
        Map<Integer, FormulaPojo> replaceRuleFuncMap = new HashMap<>(16);
        List<FormulaPojo> formulaPojoList = ruleManageRowPojo.getFormulaPojoList();
        if (CollectionUtils.isNotEmpty(formulaPojoList)) {
            // Holds the main dimension's default view id plus all its view ids. A member's view id
            // outside this set counts as stale at the check below.
            Set<Long> mainViewIdSet = new HashSet<>(16);
            if (mainDimDefaultView!=null) {
                mainViewIdSet.add(mainDimDefaultView.getId());
            }
            if (mainViewMapByNumber!=null && !mainViewMapByNumber.isEmpty()) {
                Set<Long> collect = mainViewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                mainViewIdSet.addAll(collect);
            }
            // Indexed loop, because the position is the key used to put rebuilt function items
            // back.
            for (int i = 0; i < formulaPojoList.size(); i++) {
                FormulaPojo formulaPojo = formulaPojoList.get(i);
                String typeString = formulaPojo.getTypeString();
                Long viewId = IDUtils.toLong(formulaPojo.getViewIdString());
                String viewNumberString = formulaPojo.getViewNumberString();
                // A null type string throws here. Types other than "member" and "function" pass
                // through untouched.
                if (typeString.equals("member")) {
                    // For a CT dimension, the view comes from the member number via
                    // ctMemberNumViewMap. It does not come from the stored view id. Members
                    // without an entry are left unchanged. actCtMemberNumViewMap records only the
                    // mappings actually applied.
                    if (isCtDim(mainDimNumber)) { // 是CT维度（实际CT维度）
                        String numberString = formulaPojo.getNumberString();
                        Long ctViewId = ctMemberNumViewMap.get(numberString);
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            formulaPojo.setViewIdString(IDUtils.toString(ctViewId));
                            // The current number is passed along with the CT view id and this
                            // dimension's view map.
                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, mainViewMapByNumber);
                            formulaPojo.setViewNumberString(viewNumberString);
                            batchHasSetView = true;
                            // ruleViewMap
                            this.putRuleViewMap(mainDimNumber, ruleViewMap, viewNumberString);
                            actCtMemberNumViewMap.put(numberString, ctViewId);
                        }
                    }else{ // 不是CT维度
                        // 是否需要检查非主体维度视图
                        if (hasModelTrans) { // 需要检查非主体维度
                            if(IDUtils.isNotEmptyLong(viewId)){ // 有视图ID，有可能此视图已经不存在了
                                if (mainViewMapByNumber != null && mainViewMapByNumber.containsKey(viewNumberString)) { // 有新模型视图，并且本次计划维度也有视图
                                    View view = mainViewMapByNumber.get(viewNumberString);
                                    formulaPojo.setViewIdString(IDUtils.toString(view.getId()));

                                    batchHasSetView = true;
                                    // ruleViewMap
                                    this.putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());

                                } else { // 新模型本次没有视图，给默认视图
                                    if(mainDimDefaultView!=null){
                                        formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                        formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                                    }
                                }
                            }else{ // 没有视图给默认视图

                                if(mainDimDefaultView!=null){
                                    formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                    formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());

                                    batchHasSetView = true;
                                    // ruleViewMap
                                    this.putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                                }
                            }
                        }else{ // 不需要检查非主体维度视图
                            // Without model transfer, a view id is kept when it is the main
                            // default view or one of the main dimension's views. It is replaced by
                            // the default only when this model has views for the main dimension
                            // and a default exists. Otherwise it falls to the else branch.
                            if (mainDimHasView // 本次模型有视图
                                    && mainDimDefaultView != null
                                    && (IDUtils.isEmptyLong(viewId) || !mainViewIdSet.contains(viewId))) { // 没有视图 或者 视图id不在新视图id中，设默认视图id编号名称
                                formulaPojo.setViewIdString(IDUtils.toString(mainDimDefaultView.getId()));
                                formulaPojo.setViewNumberString(mainDimDefaultView.getNumber());

                                batchHasSetView = true;
                                // ruleViewMap
                                this.putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                            } else{ // 本次模型没有视图 或者 视图id在新视图id中，给设置id编号名称
                                // Dimensions listed in NoViewDimNums get no view number and no
                                // ruleViewMap entry.
                                if (View.NoViewDimNums.contains(mainDimNumber)){ // 不处理
                                }else{ // 处理
                                    // Only a blank view number is filled in, and only then is the
                                    // flag raised. The existing or resolved number is recorded in
                                    // ruleViewMap either way.
                                    if (StringUtils.isBlank(viewNumberString)) {
                                        viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, mainViewMapByNumber);
                                        formulaPojo.setViewNumberString(viewNumberString);
                                        batchHasSetView = true;
                                    }
                                    // ruleViewMap
                                    this.putRuleViewMap(mainDimNumber, ruleViewMap, viewNumberString);
                                }

                            }
                        }
                    }

                    // Non-main members are checked for both CT and non-CT main dimensions. Each
                    // uses the default view and view map of its own dimension.
                    List<FormulaMembPojo> notMainMemberList = formulaPojo.getNotMainMemberList();
                    if (CollectionUtils.isNotEmpty(notMainMemberList)) {
                        for (FormulaMembPojo formulaMembPojo : notMainMemberList) {
                            String dimNumber = formulaMembPojo.getDimNumber();
                            // Dimensions that carry no view are skipped entirely.
                            if (View.NoViewDimNums.contains(dimNumber)) {
                                continue;
                            }
                            View view = defaultViewMap.get(dimNumber);
                            Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumber);
                            // Rebuilt for each non-main member from that member's own dimension.
                            // The same id may be valid for one dimension and stale for another.
                            Set<Long> viewIdSet = new HashSet<>(16);
                            if (view != null) {
                                viewIdSet.add(view.getId());
                            }
                            if (viewMapByNumber!=null && !viewMapByNumber.isEmpty()) {
                                Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                                viewIdSet.addAll(collect);
                            }

                            Long notMainViewId = IDUtils.toLong(formulaMembPojo.getViewIdString());
                            String _viewNumberString = formulaMembPojo.getViewNumberString();
                            String _viewNameString = formulaMembPojo.getViewNameString();
                            if(isCtDim(dimNumber)){ // 是ct维度
                                Long ctViewId = ctMemberNumViewMap.get(formulaMembPojo.getNumberString());
                                if(IDUtils.isNotEmptyLong(ctViewId)){
                                    formulaMembPojo.setViewIdString(IDUtils.toString(ctViewId));
                                    _viewNumberString = getViewNumberByBusinessAndDim(ctViewId,_viewNumberString,viewMapByNumber);
                                    _viewNameString = getViewNameByBusinessAndDim(ctViewId,_viewNameString,viewMapByNumber);

                                    formulaMembPojo.setViewNumberString(_viewNumberString);
                                    formulaMembPojo.setViewNameString(_viewNameString);

                                    batchHasSetView = true;
                                    // ruleViewMap
                                    this.putRuleViewMap(dimNumber, ruleViewMap, _viewNumberString);
                                    actCtMemberNumViewMap.put(formulaMembPojo.getNumberString(),ctViewId);
                                }
                            }else{ // 非ct维度

                                if (hasModelTrans) { // 需要检查非主体维度
                                    if (IDUtils.isNotEmptyLong(notMainViewId)) {
                                        // As for the main member, a match by view number refreshes
                                        // the id and name and leaves the number as stored.
                                        if (viewMapByNumber != null && viewMapByNumber.containsKey(_viewNumberString)) { // viewMapByNumber有成员的视图编号
                                            View view1 = viewMapByNumber.get(_viewNumberString);
                                            formulaMembPojo.setViewIdString(IDUtils.toString(view1.getId()));
                                            formulaMembPojo.setViewNameString(view1.getName());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNumber, ruleViewMap, view1.getNumber());
                                        } else {
                                            if (view != null) { // 设置默认视图
                                                formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                                formulaMembPojo.setViewNumberString(view.getNumber());
                                                formulaMembPojo.setViewNameString(view.getName());
                                                batchHasSetView = true;
                                                // ruleViewMap
                                                this.putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                                            }
                                        }
                                    } else{
                                        if (view != null) { // 设置默认视图
                                            formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                            formulaMembPojo.setViewNumberString(view.getNumber());
                                            formulaMembPojo.setViewNameString(view.getName());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                                        }
                                    }
                                }else{
                                    // The view != null test applies to the whole condition. With
                                    // no default view for this dimension, even a missing or stale
                                    // view id falls into the else branch and keeps its id.
                                    if ((IDUtils.isEmptyLong(notMainViewId) || !viewIdSet.contains(notMainViewId))
                                            && view!=null) { // 没有视图或者在设计器界面没有找到视图id，设默认视图id编号名称
                                        formulaMembPojo.setViewIdString(IDUtils.toString(view.getId()));
                                        formulaMembPojo.setViewNumberString(view.getNumber());
                                        formulaMembPojo.setViewNameString(view.getName());

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNumber, ruleViewMap, view.getNumber());
                                    }else{ // 设置视图id编号名称
                                        if (StringUtils.isBlank(_viewNumberString)) {
                                            _viewNumberString = getViewNumberByBusinessAndDim(notMainViewId, _viewNumberString, viewMapByNumber);
                                            formulaMembPojo.setViewNumberString(_viewNumberString);
                                            batchHasSetView = true;
                                        }
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNumber, ruleViewMap, _viewNumberString);
                                    }

                                }
                            }

                        }
                    }
                } else if (typeString.equals("function")) {
                    /***
                     * 根据编号，获取func实例,递归查询条件
                     */
                    IRuleFunction ruleFunction = functionFormulaPojoToRuleFunction(modelCacheHelper,formulaPojo);
                    String functionName = ruleFunction.getFunctionName();
                    Map<String, Object> allValues = ruleFunction.getAllVals();

                    boolean isMemberFunction = RuleFunctionEnum.Member.getName().equals(functionName);
                    boolean isDimGroup = allValues.containsKey(FunctionItemEnum.DIMGROUP.getKey());
                    String viewNumber = (String) allValues.get("allvals_view_number");

                    // Year-value functions, FI functions and Member functions with a dimension
                    // group are handled through their account-like item. When a dimension group is
                    // present, its key wins over ACCOUNT for all three.
                    if (RuleFunctionEnum.isYearValueFunction(functionName) || RuleFunctionEnum.isFIFunction(functionName) || (isMemberFunction && isDimGroup)) { // 科目/取维度成员组合值（科目）
                        String itemKey=FunctionItemEnum.ACCOUNT.getKey();
                        if(isDimGroup){ // 如果是分组维度
                            itemKey=FunctionItemEnum.DIMGROUP.getKey();
                        }
                        batchHasSetView = this.handleAccountOrDimGroup(hasModelTrans, defaultViewMap, tempDimViewMap, batchHasSetView, mainDimNumber, mainDimDefaultView, mainViewMapByNumber, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap, mainViewIdSet, allValues, itemKey);

                        // 相关联取值
                        if(allValues.containsKey(FunctionItemEnum.RELATIONFUN.getKey())){
                            String relationStr = (String) allValues.get(FunctionItemEnum.RELATIONFUN.getKey());
                            RuleFunction relFunction = RuleFunctionFactory.fromJsonString(relationStr);
                            Map<String, Object> relAllValues = relFunction.getAllVals();
                            String relDimNum = (String) relAllValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                            // A related function on a dimension without views skips the view check
                            // but is still re-serialised.
                            if(!View.NoViewDimNums.contains(relDimNum)){ // 非不处理视图维度
                                String funcItemKey=FunctionItemEnum.RELATIONFUN.getKey();
                                batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, relAllValues, relDimNum, relFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                            }
                            relFunction.setAllVals(relAllValues);
                            // The related function is kept in allValues as a JSON string. The view
                            // changes only take effect because it is serialised and put back. The
                            // same applies to every child function handled below.
                            allValues.put(FunctionItemEnum.RELATIONFUN.getKey(),SerializationUtils.toJsonString(relFunction));
                        }

                    }else { // 非科目
                        String dimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
                        if (StringUtils.isNotEmpty(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
                            // 单维度处理
                            if (!allValues.containsKey("childIsFun")) { // 子项不是函数
                                Set<Long> viewIdSet = new HashSet<>(16);
                                View funcDefaultView = defaultViewMap.get(dimNum);
                                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum);
                                if (funcDefaultView != null) {
                                    viewIdSet.add(funcDefaultView.getId());
                                }
                                if (viewMapByNumber!=null && !viewMapByNumber.isEmpty()) {
                                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                                    viewIdSet.addAll(collect);
                                }

                                // Starts from the stored view number, so an unresolved CT member
                                // keeps its existing view.
                                String resultViewNum = viewNumber;
                                if (isCtDim(dimNum)) { // 如果是实际ct维度
                                    // For a CT dimension, the member whose view is looked up is
                                    // the first comma-separated entry of DIMEMBER, so "A,B" gives
                                    // "A". If DIMEMBERRANGE is present, the first condition's
                                    // number overrides it.
                                    String memberNum = "";
                                    // 维度成员
                                    if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) {
                                        String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());

                                        memberNum = dimMember;
                                        if (dimMember.contains(",")) {
                                            String[] split = dimMember.split(",");
                                            memberNum = split[0];
                                        }
                                    }
                                    // 维度成员范围
                                    if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) {
                                        String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                        // The member range is stored Base64-serialised. Only its
                                        // first condition is consulted.
                                        List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = (List<kd.epm.eb.common.dao.formula.MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                                        if (CollectionUtils.isNotEmpty(memberConditionList)) {
                                            memberNum = memberConditionList.get(0).getNumber();
                                        }
                                    }

                                    // If neither member key is present, memberNum stays "". The
                                    // function is then left unchanged unless the CT map holds an
                                    // entry for "".
                                    Long ctViewId = ctMemberNumViewMap.get(memberNum);
                                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                                        resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                        allValues.put("allvals_view_number",resultViewNum);

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                                        actCtMemberNumViewMap.put(memberNum, ctViewId);
                                    }
                                } else { // 非实际ct维度
                                    // Outside CT dimensions, only an empty view number is replaced
                                    // by the dimension's default. A number that is already set is
                                    // kept as it is.
                                    if (StringUtils.isEmpty(viewNumber)) {
                                        if (funcDefaultView != null) {
                                            resultViewNum = funcDefaultView.getNumber();
                                            allValues.put("allvals_view_number",funcDefaultView.getNumber());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNum, ruleViewMap, funcDefaultView.getNumber());
                                        }
                                    }
                                }

                                // 检测函数维度成员设置维度成员范围
                                batchHasSetView = this.checkFuncDimMemRangeView(batchHasSetView, allValues, resultViewNum);

                                // ruleViewMap
                                if(StringUtils.isNotBlank(resultViewNum)){
                                    this.putRuleViewMap(dimNum, ruleViewMap, resultViewNum);
                                }

                            } else{ // 函数在更里层，处理最内层视图
                                // Only the first child key found, in the order DIMEMBER,
                                // DIMEMBERRANGE, STRINGFUN, is processed. Any later one is not
                                // visited.
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())) { // 如果有按维度+成员取值函数,并且是在最里层
                                    String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.DIMEMBER.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.DIMEMBER.getKey(),SerializationUtils.toJsonString(childRelFunction));
                                } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())) { // 如果有维度成员范围,并且是在最里层
                                    String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.DIMEMBERRANGE.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(),SerializationUtils.toJsonString(childRelFunction));
                                }else if (allValues.containsKey(FunctionItemEnum.STRINGFUN.getKey())) { // 如果有字符串处理函数
                                    String stringFunStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(stringFunStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.STRINGFUN.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.STRINGFUN.getKey(),SerializationUtils.toJsonString(childRelFunction));
                                }
                            }
                        }
                        // The attribute-value child is handled whatever the dimension check above
                        // decided. It also runs when dimNum is empty or a dimension without views.
                        if(allValues.containsKey("childIsFunByAttributeVal")&&allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())){
                            String attributeValStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
                            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeValStr);
                            Map<String, Object> childAllValues = childRelFunction.getAllVals();
                            String funcItemKey=FunctionItemEnum.ATTRIBUTEVAL.getKey();
                            batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                            childRelFunction.setAllVals(childAllValues);
                            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(),SerializationUtils.toJsonString(childRelFunction));
                        }
                        // 双维度处理
                        String dimNum2 = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
                        if (StringUtils.isNotEmpty(dimNum2) && !View.NoViewDimNums.contains(dimNum2)){
                            if (!allValues.containsKey("childIsFun2")) { // 子项不是函数
                                View funcDefaultView = defaultViewMap.get(dimNum2);
                                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNum2);
                                // Unlike the first dimension, the second starts from an empty view
                                // number and writes to its own key "allvals_view_number_2".
                                String resultViewNum = "";
                                if (isCtDim(dimNum2)) { // 如果是实际ct维度
                                    String memberNum = "";
                                    // For the second dimension, only DIMEMBER2 is used to pick the
                                    // CT member. There is no member-range lookup here.
                                    if (allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) {
                                        String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());

                                        memberNum = dimMember;
                                        if (dimMember.contains(",")) {
                                            String[] split = dimMember.split(",");
                                            memberNum = split[0];
                                        }

                                    }
                                    Long ctViewId = ctMemberNumViewMap.get(memberNum);
                                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                                        resultViewNum = getViewNumberByBusinessAndDim(ctViewId, resultViewNum, viewMapByNumber);
                                        allValues.put("allvals_view_number_2",resultViewNum);

                                        batchHasSetView = true;
                                        // ruleViewMap
                                        this.putRuleViewMap(dimNum2, ruleViewMap, resultViewNum);
                                        actCtMemberNumViewMap.put(memberNum, ctViewId);
                                    }

                                } else { // 非实际ct维度
                                    if (StringUtils.isEmpty(viewNumber)) {
                                        if (funcDefaultView != null) {
                                            allValues.put("allvals_view_number_2",funcDefaultView.getNumber());
                                            batchHasSetView = true;
                                            // ruleViewMap
                                            this.putRuleViewMap(dimNum2, ruleViewMap, funcDefaultView.getNumber());
                                        }
                                    }
                                }
                            } else{ // 函数在更里层，处理最内层视图
                                if (allValues.containsKey(FunctionItemEnum.DIMEMBER2.getKey())) { // 如果有按维度+成员取值函数,并且是在最里层
                                    String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER2.getKey());
                                    RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                                    Map<String, Object> childAllValues = childRelFunction.getAllVals();

                                    String funcItemKey=FunctionItemEnum.DIMEMBER2.getKey();
                                    batchHasSetView = this.checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, funcItemKey, childAllValues, dimNum2, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, batchHasSetView);
                                    childRelFunction.setAllVals(childAllValues);
                                    allValues.put(FunctionItemEnum.DIMEMBER2.getKey(),SerializationUtils.toJsonString(childRelFunction));

                                }
                            }

                        }
                    }


                    // Every function item is rebuilt from its RuleFunction and queued for
                    // replacement, even when no view changed. The rebuilt pojo, not the original,
                    // ends up in the list.
                    replaceRuleFuncMap.put(i,ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction));
                }
            }
        }
        // 替换formulaPojo
        for (Map.Entry<Integer, FormulaPojo> formulaPojoEntry : replaceRuleFuncMap.entrySet()) {
            // Function items are swapped in here, by the index recorded in the loop. Member items
            // were changed in place and have no entry.
            formulaPojoList.set(formulaPojoEntry.getKey(),formulaPojoEntry.getValue());
        }
        return batchHasSetView;
    }
}
