package kd.epm.eb.business.bizrule;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);

    /**
     * Rewrites the views stored in the FormulaMemberPojo JSON under accountKey, for the main
     * dimension and then for each referenced dimension, and writes the JSON back. It also records
     * each dimension's resulting view number in ruleViewMap. The incoming funcHasSetView is
     * returned, switched to true if any view id or number was set. The value under accountKey must
     * be a String.
     */
    private boolean handleAccountOrReturnPeriodKey(boolean hasModelTrans, String mainDimNumber, Map<String, View> defaultViewMap, Map<String,
            Map<String, View>> tempDimViewMap, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap,
                                                   View mainDimDefaultView, Map<String, View> mainDimViewMapByNumber, Set<Long> mainViewIdSet,
                                                   boolean funcHasSetView, Map<String, Object> allValues, String accountKey,
                                                   Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap){
        String accountStr = (String) allValues.get(accountKey);
        FormulaMemberPojo formulaMemberPojo = SerializationUtils.fromJsonString(accountStr, FormulaMemberPojo.class);
        Long mainViewId = formulaMemberPojo.getMainViewId();
        String mainViewNumber = formulaMemberPojo.getMainViewNumber();
        // Three branches, in order: CT dimensions take the view mapped to their member; a model
        // transform keeps a view by number when the target model has it, else falls back to the
        // default; otherwise the default replaces a missing or unknown view id.
        if (isCtDim(mainDimNumber)){ //CT维度按成员对应的视图特殊处理
            Long mainDimMemberId = formulaMemberPojo.getMainDimMemberId();
            // The main dimension's CT lookup is keyed by member id, while referenced dimensions
            // (line 118) are keyed by member number.
            Long ctViewId = ctMemberIdViewMap.get(mainDimMemberId);
            if (IDUtils.isNotEmptyLong(ctViewId)) {
                mainViewNumber = getViewNumberByBusinessAndDim(ctViewId, mainViewNumber, mainDimViewMapByNumber); // 实际处理后的视图编码
                formulaMemberPojo.setMainViewId(ctViewId);
                formulaMemberPojo.setMainViewNumber(mainViewNumber);
                funcHasSetView = true;
                putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
                // Records only the CT mappings that were applied, so the caller can tell which
                // member-to-view entries were used.
                actCtMemberIdViewMap.put(mainDimMemberId, ctViewId);
            }
        } else if (hasModelTrans){
            // 数据模型转换后对主维度视图的影响 (应在ruleViewMap中添加实际转换后的主维度视图)
            if (IDUtils.isNotEmptyLong(mainViewId)){ // mainViewId有值
                if (mainDimViewMapByNumber != null && mainDimViewMapByNumber.containsKey(mainViewNumber)){
                    View view = mainDimViewMapByNumber.get(mainViewNumber); // 转换后的新模型中存在这个视图，不转换视图
                    // The number matches, so only the id is swapped for the target model's id; the
                    // stored number stays as it was.
                    formulaMemberPojo.setMainViewId(view.getId());
                    funcHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, view.getNumber());
                } else if (mainDimDefaultView != null) { // 转换后的新模型中不存在这个视图，但是有默认视图，用默认视图
                    formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                    formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                    funcHasSetView = true;
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
                }
            } else if (mainDimDefaultView != null) { // mainViewId不存在，用默认视图
                formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                funcHasSetView = true;
                putRuleViewMap(mainDimNumber, ruleViewMap, mainDimDefaultView.getNumber());
            }
        } else {
            // Dimensions in NoViewDimNums never get a default view. Example: a mainViewId not in
            // mainViewIdSet is replaced by the default view's id and number.
            if (! View.NoViewDimNums.contains(mainDimNumber) && mainDimDefaultView != null
                    && (IDUtils.isEmptyLong(mainViewId) || !mainViewIdSet.contains(mainViewId))){ // 默认视图不为空，且mainViewId在数据模型中不存在，就设置默认视图
                formulaMemberPojo.setMainViewId(mainDimDefaultView.getId());
                formulaMemberPojo.setMainViewNumber(mainDimDefaultView.getNumber());
                funcHasSetView = true;
                ruleViewMap.put(mainDimNumber, mainDimDefaultView.getNumber());
            } else {

                // Dimensions in NoViewDimNums are not recorded in ruleViewMap at all.
                if (!View.NoViewDimNums.contains(mainDimNumber)){ // 特殊维度不记录
                    if (StringUtils.isBlank(mainViewNumber)) {
                        // Only fills the number when it is blank; an existing number is kept as
                        // saved.
                        mainViewNumber = getViewNumberByBusinessAndDim(mainViewId, mainViewNumber, mainDimViewMapByNumber); // 实际处理后的视图编码
                        formulaMemberPojo.setMainViewNumber(mainViewNumber);
                        funcHasSetView = true;
                    }
                    putRuleViewMap(mainDimNumber, ruleViewMap, mainViewNumber);
                }
            }
        }
        // 处理引用维度的视图
        List<DimMemberPojo> refDimMembers = formulaMemberPojo.getRefDimMembers();
        if (CollectionUtils.isNotEmpty(refDimMembers)){
            for (DimMemberPojo refDimMember : refDimMembers) {
                String refDimNumber = refDimMember.getDimNumber();
                Long viewId = refDimMember.getViewId();
                String viewNumber = refDimMember.getViewNumber();
                View refDefaultView = defaultViewMap.get(refDimNumber);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(refDimNumber);
                // Valid ids for this referenced dimension are the default view plus every view in
                // tempDimViewMap. The set is only read in the no-transform branch.
                Set<Long> refViewIdSet = new HashSet<>(16); // 引用维度的视图id
                if (refDefaultView != null){
                    refViewIdSet.add(refDefaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    refViewIdSet.addAll(collect);
                }
                if (isCtDim(refDimNumber)){ //CT维度按成员对应的视图特殊处理
                    // Referenced CT members are matched by member number, not id.
                    Long ctViewId = ctMemberNumViewMap.get(refDimMember.getNumber());
                    if (IDUtils.isNotEmptyLong(ctViewId)) {
                        viewNumber = getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber); // 实际处理后的视图编码
                        refDimMember.setViewNumber(viewNumber);
                        refDimMember.setViewId(ctViewId);
                        funcHasSetView = true;
                        putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                        actCtMemberNumViewMap.put(refDimMember.getNumber(), ctViewId);
                    }
                } else if (hasModelTrans){ // 有数据模型的转换
                    if (IDUtils.isNotEmptyLong(viewId)){ // 引用维度的视图id不为空
                        if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)){ // 视图编码在新模型中存在
                            View view = viewMapByNumber.get(viewNumber);
                            refDimMember.setViewId(view.getId());
                            funcHasSetView = true;
                            putRuleViewMap(refDimNumber, ruleViewMap, view.getNumber());
                        } else if (refDefaultView != null){ // 有默认视图
                            refDimMember.setViewId(refDefaultView.getId());
                            refDimMember.setViewNumber(refDefaultView.getNumber());
                            funcHasSetView = true;
                            putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                        }
                    } else { // 引用维度的视图id为空，用默认视图
                        if (refDefaultView != null){
                            refDimMember.setViewId(refDefaultView.getId());
                            refDimMember.setViewNumber(refDefaultView.getNumber());
                            funcHasSetView = true;
                            putRuleViewMap(refDimNumber, ruleViewMap, refDefaultView.getNumber());
                        }
                    }
                } else {
                    if (!View.NoViewDimNums.contains(refDimNumber) && refDefaultView != null
                            && (IDUtils.isEmptyLong(viewId) || ! refViewIdSet.contains(viewId))){ // 默认视图不为空，且引用维度的视图id在新模型中不存在
                        refDimMember.setViewId(refDefaultView.getId());
                        refDimMember.setViewNumber(refDefaultView.getNumber());
                        funcHasSetView = true;
                    } else {
                        if (!View.NoViewDimNums.contains(viewNumber)) {// 在特殊维度的时候，视图编码不用记录在ruleViewMap
                            if (StringUtils.isBlank(viewNumber)) {
                                viewNumber = getViewNumberByBusinessAndDim(viewId, viewNumber, viewMapByNumber);
                                refDimMember.setViewNumber(viewNumber);
                                funcHasSetView = true;
                            }
                            putRuleViewMap(refDimNumber, ruleViewMap, viewNumber);
                        }
                    }
                }
            }
        }
        // formulaMemberPojo is a fresh object from fromJsonString, so without this write-back
        // every change above would be lost.
        allValues.put(accountKey, SerializationUtils.toJsonString(formulaMemberPojo));
        return funcHasSetView;
    }

    /**
     * Last write wins: a later call for the same dimension number overwrites the earlier view
     * number.
     */
    private void putRuleViewMap(String dimNum, Map<String, String> ruleViewMap, String viewNum){
        ruleViewMap.put(dimNum, viewNum);
    }

    /**
     * Forces every member condition in the DIMEMBERRANGE item onto resultViewNumber. Returns true
     * if any condition changed, otherwise the incoming flag. resultViewNumber must not be null
     * when a non-blank range is present, since equals is called on it.
     */
    private boolean checkFuncDimMemRangeView(boolean funcHasSetView, Map<String, Object> allValues, String resultViewNumber){
        if (allValues == null || allValues.isEmpty()) return funcHasSetView;
        if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
            String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotBlank(dimMemberStr)){
                List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberStr);
                if (CollectionUtils.isNotEmpty(memberConditionList)){
                    for (kd.epm.eb.common.dao.formula.MemberCondition memberCondition : memberConditionList) {
                        String viewNumber = memberCondition.getViewNumber();
                        if (! resultViewNumber.equals(viewNumber)) {
                            memberCondition.setViewNumber(resultViewNumber);
                            funcHasSetView = true;
                        }
                    }
                }
                // The range is re-serialized even when nothing changed. An empty list is written
                // back as an empty list.
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.serializeToBase64(memberConditionList));
            }
        }
        return funcHasSetView;
    }


    /**
     * Fills two maps keyed by business model id: the default View per dimension number, and
     * dimension number to view number to View. Ids that the dimension cannot resolve to a View are
     * skipped. Inner maps are created only when a view is found, so a missing key means no usable
     * view.
     */
    private void getBusinessModelView(IModelCacheHelper modelCacheHelper, DynamicObjectCollection businessModels, Map<Long,
            Map<String, View>> businessDefaultViewMap, Map<Long, Map<String, Map<String, View>>> businessDimViewsMap){
        for (DynamicObject businessModel : businessModels) {
            long businessModelLong = businessModel.getLong("id");
            Map<String, List<Long>> views = modelCacheHelper.getViewGroupViewsByBusModel(businessModelLong);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(businessModelLong);
            for (Dimension dimension : dimensionList) {
                Long defaultViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelLong, dimension.getNumber());
                if (IDUtils.isNotEmptyLong(defaultViewId)){
                    View view = dimension.getView(defaultViewId);
                    if (view != null){
                        Map<String, View> viewMap = businessDefaultViewMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                        viewMap.put(dimension.getNumber(), view);
                    }
                }
                List<Long> viewList = views.get(dimension.getNumber());
                if (CollectionUtils.isNotEmpty(viewList)) {
                    for (Long viewId : viewList) {
                        View view = dimension.getView(viewId);
                        if (view != null){
                            Map<String, Map<String, View>> dimViewMap = businessDimViewsMap.computeIfAbsent(businessModelLong, k -> Maps.newHashMapWithExpectedSize(16));
                            Map<String, View> viewMap = dimViewMap.computeIfAbsent(dimension.getNumber(), k -> Maps.newHashMapWithExpectedSize(16));
                            viewMap.put(view.getNumber(), view);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the view of a function item and of any nested functions, recursing into them. The
     * result is written into both allValues and, serialized, into values under funcItemKey.
     * Returns funcHasSetView, possibly switched to true.
     */
    private boolean checkChildFuncView(Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, Map<String, Object> values, String funcItemKey,
                                       Map<String, Object> allValues, String funcDimNum, RuleFunction relFunction, boolean hasModelTrans,
                                       Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap,
                                       boolean funcHasSetView){
        // 判断子函数的视图信息是否有设置，有没有从模型中删除
        String relDimNum = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        // Without a DIMENSIONLIST value, or for a dimension in NoViewDimNums, nothing is checked.
        if (StringUtils.isEmpty(relDimNum) || View.NoViewDimNums.contains(relDimNum)){ //特殊维度不需要设置默认视图
            return funcHasSetView;
        }
        // 嵌套的函数要先检查第里面一层的
        if (! allValues.containsKey("childIsFun")){
            // The default view comes from the dimension of the enclosing function, while the view
            // map comes from this item's own dimension.
            View funcDefaultView = defaultViewMap.get(funcDimNum); //视图对象基于函数的维度
            Map<String, View> viewMapByNumber = tempDimViewMap.get(relDimNum); //视图按编码存储基于目标单据的维度
            String viewNumber = (String) allValues.get("allvals_view_number"); // 直接字段中保存
            String resultViewNumber = viewNumber; // 实际处理后的视图编码
            if (isCtDim(relDimNum)){
                String memberNum = "";
                if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                    String dimMember = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                    memberNum = dimMember;
                    // Only the first member of a comma list picks the CT view, e.g. "A,B" uses
                    // "A".
                    if (dimMember.contains(",")) {
                        String[] split = dimMember.split(",");
                        memberNum = split[0];
                    }
                }
                // When a range is present, its first condition's number overrides the DIMEMBER
                // value.
                if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                    String dimMemberRange = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                    List<kd.epm.eb.common.dao.formula.MemberCondition> memberConditionList = SerializationUtils.deSerializeFromBase64(dimMemberRange);
                    if (CollectionUtils.isNotEmpty(memberConditionList)){
                        memberNum = memberConditionList.get(0).getNumber();
                    }
                }
                Long ctViewId = ctMemberNumViewMap.get(memberNum);
                if (IDUtils.isNotEmptyLong(ctViewId)) {
                    resultViewNumber = getViewNumberByBusinessAndDim(ctViewId, resultViewNumber, viewMapByNumber); // 实际处理后的视图编码
                    allValues.put("allvals_view_number", resultViewNumber);
                    funcHasSetView = true;
                    putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);
                    relFunction.setAllVals(allValues);
                    values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
                    actCtMemberNumViewMap.put(memberNum, ctViewId);
                }
            } else if (hasModelTrans){
                // Under a model transform, a non-empty view number is kept unchanged; only an
                // empty one gets the default.
                if (StringUtils.isEmpty(viewNumber) && funcDefaultView != null){
                    resultViewNumber = funcDefaultView.getNumber(); // 实际处理后的视图编码
                    allValues.put("allvals_view_number", funcDefaultView.getNumber());
                    funcHasSetView = true;
                    putRuleViewMap(relDimNum, ruleViewMap, funcDefaultView.getNumber());
                }
                // In this branch the function is re-serialized into values even when nothing
                // changed.
                relFunction.setAllVals(allValues);// 本级设置结果
                values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
            } else if (StringUtils.isEmpty(viewNumber) && funcDefaultView != null) { //默认视图不为空，则使用默认视图
                resultViewNumber = funcDefaultView.getNumber(); // 实际处理后的视图编码
                allValues.put("allvals_view_number", funcDefaultView.getNumber());
                relFunction.setAllVals(allValues);
                values.put(funcItemKey, JsonUtils.getJsonString(relFunction));
                funcHasSetView = true;
            } else {
                if (StringUtils.isNotBlank(viewNumber)) {
                    putRuleViewMap(relDimNum, ruleViewMap, viewNumber);
                }
            }
            // Must run after resultViewNumber is settled, so that member ranges follow the
            // resolved view.
            funcHasSetView = checkFuncDimMemRangeView(funcHasSetView, allValues, resultViewNumber);// DIMEMBERRANGE
            if (StringUtils.isNotBlank(resultViewNumber)) {
                putRuleViewMap(relDimNum, ruleViewMap, resultViewNumber);
            }
        } else { // 嵌套的函数要先检查第里面一层的
            if (allValues.containsKey(FunctionItemEnum.DIMEMBER.getKey())){
                String dimMemberStr = (String) allValues.get(FunctionItemEnum.DIMEMBER.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                // The parent's relDimNum becomes the child's funcDimNum, so the child's default
                // view is looked up by the parent dimension.
                funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllVals(), FunctionItemEnum.DIMEMBER.getKey(),
                        childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBER.getKey(), SerializationUtils.toJsonString(childRelFunction));
            } else if (allValues.containsKey(FunctionItemEnum.DIMEMBERRANGE.getKey())){
                String dimMemberRangeStr = (String) allValues.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(dimMemberRangeStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllVals(), FunctionItemEnum.DIMEMBERRANGE.getKey(),
                        childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.DIMEMBERRANGE.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }else if (allValues.containsKey(FunctionItemEnum.STRINGFUN.getKey())){
                String stringFunStr = (String) allValues.get(FunctionItemEnum.STRINGFUN.getKey());
                RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(stringFunStr);
                Map<String, Object> childAllValues = childRelFunction.getAllVals();
                funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, relFunction.getAllVals(), FunctionItemEnum.STRINGFUN.getKey(),
                        childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
                childRelFunction.setAllVals(childAllValues);
                allValues.put(FunctionItemEnum.STRINGFUN.getKey(), SerializationUtils.toJsonString(childRelFunction));
            }
        }
        // 属性值为函数时，检查子函数的视图
        if (allValues.containsKey("childIsFunByAttributeVal") && allValues.containsKey(FunctionItemEnum.ATTRIBUTEVAL.getKey())){
            String attributeStr = (String) allValues.get(FunctionItemEnum.ATTRIBUTEVAL.getKey());
            RuleFunction childRelFunction = RuleFunctionFactory.fromJsonString(attributeStr);
            Map<String, Object> childAllValues = childRelFunction.getAllVals();
            funcHasSetView = checkChildFuncView(defaultViewMap, tempDimViewMap, allValues, FunctionItemEnum.ATTRIBUTEVAL.getKey(),
                    childAllValues, relDimNum, childRelFunction, hasModelTrans, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, funcHasSetView);
            childRelFunction.setAllVals(childAllValues);
            allValues.put(FunctionItemEnum.ATTRIBUTEVAL.getKey(), SerializationUtils.toJsonString(childRelFunction));
        }
        return funcHasSetView;
    }

    /**
     * Loads the converter class named from the function's short name plus "FunctionConvert" in the
     * convert package. The class needs a public no-argument constructor and a
     * convertToFormulaPojo(IModelCacheHelper, IRuleFunction) method. A new instance is created on
     * every call.
     */
    public static FormulaPojo ruleFunctionToFunctionFormulaPojo(IModelCacheHelper modelCache, IRuleFunction ruleFunction) {
        String functionName = ruleFunction.getFunctionName();
        RuleFunctionEnum functionEunm = RuleFunctionEnum.getFunctionEnumByName(functionName);
        Class<?> clazz = null;
        try {
            clazz = Class.forName("kd.epm.eb.formplugin.rulemanage.functionEdit.convert." + functionEunm.getShortName() + "FunctionConvert");
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("convertToFormulaPojo", IModelCacheHelper.class, IRuleFunction.class);
            Object returnz = method.invoke(instance, modelCache, ruleFunction);
            return (FormulaPojo) returnz;
        } catch (Exception e) {
            log.error("convertToFormulaPojo:", e);
            throw new KDBizException(ResManager.loadResFormat("%1函数转换异常，请检查。", "RuleJsUtils_3", "epm-eb-formplugin", functionEunm.getName()));
        }
    }
}
