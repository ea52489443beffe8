package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Rewrites the view references stored in the business rules and allocation rules of one model.
 * Rows are collected per item and written in batches at the end.
 */
public class RuleRelationService {
    private static final Log log = EpmLogFactory.getLog(RuleRelationService.class);

    /**
     * 更新规则视图
     *
     * @param modelId      模型ID
     * @param hasModelTrans 是否存在模型转化
     * @return 更新是否成功
     */
    public boolean updateRuleView(long modelId, boolean hasModelTrans) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFilter Qf1 = new QFilter("model", "=", modelId);
        DynamicObjectCollection businessModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{Qf1});
        // When this model has no business model, nothing is touched and the call counts as
        // successful.
        if (businessModels.isEmpty()) {
            return true;
        } else {
            boolean updateSuccess = true;
            // 获取对应的业务模型的默认视图
            Map<Long, Map<String, View>> businessDefaultViewMap = new HashMap<>(16);
            Map<Long, Map<String, Map<String, View>>> businessDimViewsMap = new HashMap<>(16);
            getBusinessModelView(modelCacheHelper, businessModels, businessDefaultViewMap, businessDimViewsMap);
            // 获取抵销方案中的指定成员的视图
            Map<String, Long> ctMemberNumViewMap = new HashMap<>(16);
            Map<Long, Long> ctMemberIdViewMap = new HashMap<>(16);
            Map<Long, Set<String>> ctViewMemberNumberMap = new HashMap<>(16);
            Map<Long, String> ctMemberIdNumberMap = new HashMap<>(16);
            getCtMemberViewMap(modelCacheHelper, ctMemberNumViewMap, ctMemberIdViewMap, ctViewMemberNumberMap, ctMemberIdNumberMap);

            // 查询规则
            List<Map<String, Object>> ruleMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
                    "select fid,fmodel,fbizctrlrangeid,fusescope,fmaindimensionid,fnumber,fruleview from t_eb_bizruleset where fmodel = ?", new Object[]{modelId});
            // 规则不为空的情况下执行更新
            if (CollectionUtils.isNotEmpty(ruleMapList)) {
                // Rows are keyed by fid, and on a duplicate fid the first row is kept so toMap
                // does not throw. The casts expect the id columns to come back as Long.
                Map<Long, Map<String, Object>> ruleMap = ruleMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
                // 查询规则函数
                List<Map<String, Object>> ruleFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,fruleid,ffunctiontype,ffunctioninfostr from t_eb_rulefunction where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
                // groupingBy rejects a null key. A function row without fruleid therefore makes
                // the whole call throw, outside the per-rule try.
                Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId = ruleFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
                // 查询规则科目
                List<Map<String, Object>> ruleAccFuncMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fpkid,fruleid,fdimenstionjsonfix,fisleft from t_eb_bizruleformulaacc where fruleid in (select fid from t_eb_bizruleset where fmodel = ?)", new Object[]{modelId});
                Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId = ruleAccFuncMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("fruleid")));
                // 待更新的函数
                List<Object[]> allRuleFuncValues = new ArrayList<>(16);
                // 待更新的规则
                List<Object[]> allRuleValues = new ArrayList<>(16);
                // 待更新的规则科目
                List<Object[]> allRuleAccValues = new ArrayList<>(16);
                // 待更新的规则视图
                List<Object[]> allRuleViewValues = new ArrayList<>(16);
                for (Map.Entry<Long, Map<String, Object>> entry : ruleMap.entrySet()) {
                    List<Object[]> ruleFuncValues = new ArrayList<>(16);
                    List<Object[]> ruleValues = new ArrayList<>(16);
                    List<Object[]> ruleAccValues = new ArrayList<>(16);
                    List<Object[]> ruleViewValues = new ArrayList<>(16);
                    Long ruleId = entry.getKey();
                    Map<String, Object> rule = entry.getValue();
                    String number = (String) rule.get("fnumber");
                    try {
                        Long bizModel = (Long) rule.get("fbizctrlrangeid");
                        Long mainDimId = (Long) rule.get("fmaindimensionid");
                        // Rules without a business model or main dimension are left as they are
                        // and do not count as failures.
                        if (IDUtils.isEmptyLong(bizModel) || IDUtils.isEmptyLong(mainDimId)) {
                            continue;
                        }
                        // 指定抵销方案指定成员视图
                        Map<String, Long> actCtMemberNumViewMap = new HashMap<>(16);
                        Map<Long, Long> actCtMemberIdViewMap = new HashMap<>(16);
                        handleRuleViewUpdate(hasModelTrans, modelCacheHelper, businessDefaultViewMap, businessDimViewsMap, ctMemberNumViewMap, ctMemberIdViewMap, ruleFuncMapGroupRuleId, ruleAccMapGroupRuleId, allRuleFuncValues, allRuleValues, allRuleAccValues, allRuleViewValues, ruleFuncValues, ruleValues, ruleAccValues, ruleViewValues, ruleId, rule, bizModel, mainDimId, actCtMemberNumViewMap, actCtMemberIdViewMap);

                        // 多个抵销方案视图存在时，映射为一个视图
                        Set<Long> ctViewId = getActCtViewIdSet(actCtMemberNumViewMap, actCtMemberIdViewMap);

                        // This is true when the members this rule references map to more than one
                        // distinct offset view.
                        if (ctViewId.size() > 1) {
                            Map<String, Long> _ctMemberNumViewMap = new HashMap<>(16);
                            Map<Long, Long> _ctMemberIdViewMap = new HashMap<>(16);
                            handleSameCtViewIdMap(ctMemberNumViewMap, ctMemberIdViewMap, ctViewMemberNumberMap, ctMemberIdNumberMap, actCtMemberNumViewMap, actCtMemberIdViewMap, _ctMemberNumViewMap, _ctMemberIdViewMap);

                            // This reruns the same update with every offset member pointed at one
                            // view. The per-rule lists still hold the first pass's rows. The act
                            // maps passed in are the ones the first pass filled.
                            handleRuleViewUpdate(hasModelTrans, modelCacheHelper, businessDefaultViewMap, businessDimViewsMap, _ctMemberNumViewMap, _ctMemberIdViewMap, ruleFuncMapGroupRuleId, ruleAccMapGroupRuleId, allRuleFuncValues, allRuleValues, allRuleAccValues, allRuleViewValues, ruleFuncValues, ruleValues, ruleAccValues, ruleViewValues, ruleId, rule, bizModel, mainDimId, actCtMemberNumViewMap, actCtMemberIdViewMap);
                        }
                    } catch (Exception e) {
                        // One failing rule does not stop the others. Rows queued by the rules that
                        // succeeded are still written, and the method returns false.
                        log.error("updateRuleViewFail_" + number + ":", e);
                        updateSuccess = false;
                    }

                }
                // 批量更新函数
                if (allRuleFuncValues.size() > 0) {
                    String sql = "update t_eb_rulefunction set ffunctioninfostr = ? where fid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleFuncValues);
                }
                // 批量更新规则范围
                if (allRuleValues.size() > 0) {
                    String sql = "update t_eb_bizruleset set fusescope = ? where fid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleValues);
                }
                // 批量规则科目
                if (allRuleAccValues.size() > 0) {
                    String sql = "update t_eb_bizruleformulaacc set fdimenstionjsonfix = ? where fpkid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleAccValues);
                }
                // 批量规则视图
                if (allRuleViewValues.size() > 0) {
                    String sql = "update t_eb_bizruleset set fruleview = ? where fid = ?";
                    DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleViewValues);
                }
            }


            // 处理分配规则
            List<Map<String, Object>> ruleBatchMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,fmodel,fbizctrlrange,fruletemplate,fnumber,fruleview,fdataset from t_eb_rulebatch where fmodel = ?", new Object[]{modelId});
            // Without allocation rules, the result reflects the rule pass alone.
            if (CollectionUtils.isEmpty(ruleBatchMapList)) {
                return updateSuccess;
            }
            Map<Long, Map<String, Object>> ruleBatchMap = ruleBatchMapList.stream().collect(Collectors.toMap(e -> (Long) e.get("fid"), v -> v, (v1, v2) -> v1));
            // 查询分配规则组规则取数关系子表
            List<Map<String, Object>> ruleBatchRelationMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"), "select fid,frulebatch,fscope from t_eb_rulebatchrelation where frulebatch in (select fid from t_eb_rulebatch where fmodel = ?)", new Object[]{modelId});

            // 待更新的规则批量分配
            List<Object[]> allRuleBatchValues = new ArrayList<>(16);
            // 待更新的规则批量分配视图
            List<Object[]> allRuleBatchViewValues = new ArrayList<>(16);
            // 待更新的规则批量分配取数关系
            List<Object[]> allRuleBatchRelationValues = new ArrayList<>(16);

            // This groups relation rows by their allocation rule id. A relation row without
            // frulebatch makes groupingBy throw, outside the per-batch try.
            Map<Long, List<Map<String, Object>>> ruleBatchRelationMapGroupRuleId = ruleBatchRelationMapList.stream().collect(Collectors.groupingBy(e -> (Long) e.get("frulebatch")));
            for (Map.Entry<Long, Map<String, Object>> entry : ruleBatchMap.entrySet()) {
                List<Object[]> ruleBatchValues = new ArrayList<>(16);
                List<Object[]> ruleBatchViewValues = new ArrayList<>(16);
                List<Object[]> ruleBatchRelationValues = new ArrayList<>(16);
                Map<String, Object> ruleBatch = entry.getValue();
                String number = (String) ruleBatch.get("fnumber");
                Map<String, String> ruleViewMap = new HashMap<>(16);
                try {
                    Long ruleBatchId = entry.getKey();
                    // 业务模型
                    Long bizModel = (Long) ruleBatch.get("fbizctrlrange");
                    Long dataSet = (Long) ruleBatch.get("fdataset");
                    Long batchId = (Long) ruleBatch.get("fid");
                    Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);
                    Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);
                    String ruleTemplate = (String) ruleBatch.get("fruletemplate");
                    // 指定抵销方案指定成员视图
                    Map<String, Long> actCtMemberNumViewMap = new HashMap<>(16);
                    Map<Long, Long> actCtMemberIdViewMap = new HashMap<>(16);
                    handleBatchRuleViewUpdate(hasModelTrans, modelCacheHelper, ctMemberNumViewMap, ctMemberIdViewMap, allRuleBatchValues, allRuleBatchViewValues, allRuleBatchRelationValues, ruleBatchRelationMapGroupRuleId, ruleBatchValues, ruleBatchViewValues, ruleBatchRelationValues, ruleViewMap, ruleBatchId, dataSet, batchId, defaultViewMap, tempDimViewMap, ruleTemplate, actCtMemberNumViewMap, actCtMemberIdViewMap);
                    // 多个抵销方案视图存在时，映射为一个视图
                    Set<Long> ctViewId = getActCtViewIdSet(actCtMemberNumViewMap, actCtMemberIdViewMap);

                    if (ctViewId.size() > 1) {
                        Map<String, Long> _ctMemberNumViewMap = new HashMap<>(16);
                        Map<Long, Long> _ctMemberIdViewMap = new HashMap<>(16);
                        handleSameCtViewIdMap(ctMemberNumViewMap, ctMemberIdViewMap, ctViewMemberNumberMap, ctMemberIdNumberMap, actCtMemberNumViewMap, actCtMemberIdViewMap, _ctMemberNumViewMap, _ctMemberIdViewMap);
                        // This follows the same two-pass scheme as for rules. ruleBatchValues,
                        // ruleBatchViewValues and ruleBatchRelationValues still hold first-pass
                        // rows. This call appends them to the batch lists again together with its
                        // own, so the second pass's rows for the same id come last. ruleViewMap is
                        // shared, so second-pass entries replace first-pass ones with the same
                        // key.
                        handleBatchRuleViewUpdate(hasModelTrans, modelCacheHelper, _ctMemberNumViewMap, _ctMemberIdViewMap, allRuleBatchValues, allRuleBatchViewValues, allRuleBatchRelationValues, ruleBatchRelationMapGroupRuleId, ruleBatchValues, ruleBatchViewValues, ruleBatchRelationValues, ruleViewMap, ruleBatchId, dataSet, batchId, defaultViewMap, tempDimViewMap, ruleTemplate, actCtMemberNumViewMap, actCtMemberIdViewMap);
                    }
                } catch (Exception e) {
                    // A failing batch is logged by number and the loop goes on. The overall result
                    // becomes false.
                    log.error("updateRuleViewFailBatch_" + number + ":", e);
                    updateSuccess = false;
                }
            }
            // 批量更新分配规则单据
            if (allRuleBatchValues.size() > 0) {
                String sql = "update t_eb_rulebatch set fruletemplate = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleBatchValues);
            }
            // 批量更新分配规则视图单据
            if (allRuleBatchViewValues.size() > 0) {
                String sql = "update t_eb_rulebatch set fruleview = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleBatchViewValues);
            }
            // 批量更新分配规则取数关系单据
            if (allRuleBatchRelationValues.size() > 0) {
                String sql = "update t_eb_rulebatchrelation set fscope = ? where fid = ?";
                DB.executeBatch(BgFormConstant.DBROUTE, sql, allRuleBatchRelationValues);
            }
            return updateSuccess;
        }
    }

    /**
     * 抵销方案指定成员视图对应的成员集合的值存在多个元素的情况下，
     * 寻找一个包含全部成员的视图，映射为一个视图
     * @param ctMemberNumViewMap 抵销方案指定成员编码视图
     * @param ctMemberIdViewMap 抵销方案指定成员ID视图
     * @param ctViewMemberNumberMap 视图对应的成员编码集合
     * @param ctMemberIdNumberMap 抵销成员号码
     * @param actCtMemberNumViewMap 实表抵销方案指定成员编码视图
     * @param actCtMemberIdViewMap  实表抵销方案指定成员视图
     * @param _ctMemberNumViewMap  目标抵销方案指定成员编码视图
     * @param _ctMemberIdViewMap 目标抵销方案指定成员视图
     */
    private void handleSameCtViewIdMap(Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap, Map<Long, Set<String>> ctViewMemberNumberMap, Map<Long, String> ctMemberIdNumberMap, Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap, Map<String, Long> _ctMemberNumViewMap, Map<Long, Long> _ctMemberIdViewMap) {
        Set<String> ctMemNumberSet = new HashSet<>(16);
        ctMemNumberSet.addAll(actCtMemberNumViewMap.keySet());
        for (Long _ctViewId : actCtMemberIdViewMap.keySet()) {
            // These keys are member ids, turned into numbers through ctMemberIdNumberMap. An id
            // missing there adds null, which no view set without null can cover, so the fallback
            // is kept.
            ctMemNumberSet.add(ctMemberIdNumberMap.get(_ctViewId));
        }
        // The fallback target is the first value of ctMemberNumViewMap in hash order. That map
        // must not be empty, or next() throws and the caller logs the item as failed.
        Long actCtViewId = ctMemberNumViewMap.values().iterator().next();
        for (Map.Entry<Long, Set<String>> setEntry : ctViewMemberNumberMap.entrySet()) {
            Long _ctViewId = setEntry.getKey();
            Set<String> memberNumSet = setEntry.getValue();
            // The first view whose members cover every referenced member wins. With several
            // candidates, which one is picked depends on HashMap order.
            if (memberNumSet.containsAll(ctMemNumberSet)) {
                actCtViewId = _ctViewId;
                break;
            }
        }

        Long finalActCtViewId = actCtViewId;
        // Every configured offset member is mapped to the chosen view, not only those this item
        // references.
        ctMemberNumViewMap.forEach((k, v) -> _ctMemberNumViewMap.put(k, finalActCtViewId));
        ctMemberIdViewMap.forEach((k, v) -> _ctMemberIdViewMap.put(k, finalActCtViewId));
    }

    /**
     * 获取存在于抵销方案指定成员中的视图id集合
     * @param actCtMemberNumViewMap 抵销方案指定成员编码视图
     * @param actCtMemberIdViewMap 抵销方案指定成员ID视图
     * @return 视图集合
     */
    @NotNull
    private Set<Long> getActCtViewIdSet(Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap) {
        // This collects the distinct view ids across both maps. A size above one triggers the
        // second pass in the caller.
        Set<Long> ctViewId = new HashSet<>(16);
        ctViewId.addAll(actCtMemberNumViewMap.values());
        ctViewId.addAll(actCtMemberIdViewMap.values());
        return ctViewId;
    }

    /**
     * 分配规则视图更新
     * @param hasModelTrans 是否存在模型转化
     * @param modelCacheHelper 模型介质帮助
     * @param ctMemberNumViewMap 抵销方案指定成员编码视图
     * @param ctMemberIdViewMap 抵销方案指定成员ID视图
     * @param allRuleBatchValues 所有的规则批量
     * @param allRuleBatchViewValues 所有的规则批量视图
     * @param allRuleBatchRelationValues 所有的规则批量取数关系
     * @param ruleBatchRelationMapGroupRuleId 分配规则ID分组的分配规则关系
     * @param ruleBatchValues 批量分配规则
     * @param ruleBatchViewValues 批量分配规则视图
     * @param ruleBatchRelationValues 规则批量取数关系
     * @param ruleViewMap 规则视图映射
     * @param ruleBatchId 分配规则ID
     * @param dataSet 数据集
     * @param batchId 批次ID
     * @param defaultViewMap 默认视图映射
     * @param tempDimViewMap 临时维度视图映射
     * @param ruleTemplate 分配规则模板
     * @param actCtMemberNumViewMap 实表成员编码视图映射
     * @param actCtMemberIdViewMap 实表抵销方案指定成员ID视图
     */
    private void handleBatchRuleViewUpdate(boolean hasModelTrans, IModelCacheHelper modelCacheHelper, Map<String, Long> ctMemberNumViewMap, Map<Long, Long> ctMemberIdViewMap, List<Object[]> allRuleBatchValues, List<Object[]> allRuleBatchViewValues, List<Object[]> allRuleBatchRelationValues, Map<Long, List<Map<String, Object>>> ruleBatchRelationMapGroupRuleId, List<Object[]> ruleBatchValues, List<Object[]> ruleBatchViewValues, List<Object[]> ruleBatchRelationValues, Map<String, String> ruleViewMap, Long ruleBatchId, Long dataSet, Long batchId, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, String ruleTemplate, Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap) {
        boolean batchHasSetView = false;
        RuleManageRowPojo ruleManageRowPojo = JsonUtils.readValue(ruleTemplate, RuleManageRowPojo.class);

        // 获取主维度视图
        String mainDimNumber = ruleManageRowPojo.getDimensionNumberString();
        // defaultViewMap is null when the batch's business model has no entry in
        // businessDefaultViewMap. Unlike rules, batches are not skipped for an empty business
        // model, so this throws and the batch is recorded as failed.
        View mainDimDefaultView = defaultViewMap.get(mainDimNumber);
        Map<String, View> mainViewMapByNumber = tempDimViewMap.get(mainDimNumber);
        // Dimensions listed in View.NoViewDimNums take no view.
        boolean mainDimHasView = !View.NoViewDimNums.contains(mainDimNumber);

        // 主维度视图更新
        batchHasSetView = handleRuleBatchMainViewUpdate(hasModelTrans, batchHasSetView, ruleManageRowPojo, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, mainDimNumber, ruleViewMap);

        // FormulaPojoList 分配规则公式列表
        batchHasSetView = handleRuleBatchFormulaPojoListViewUpdate(hasModelTrans, modelCacheHelper, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, mainDimNumber, mainDimDefaultView, mainViewMapByNumber, mainDimHasView, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);

        // RuleRange 维度规则列表
        batchHasSetView = handleRuleBatchRuleRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchHasSetView, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap, dataSet, actCtMemberNumViewMap);

        // 规则批量分配更新
        if (batchHasSetView) {
            Object[] oneRowRuleBatchVal = new Object[2];
            // Index 0 is the new value and index 1 the id, matching the parameter order of the
            // update statement.
            oneRowRuleBatchVal[1] = batchId;
            oneRowRuleBatchVal[0] = SerializationUtils.toJsonString(ruleManageRowPojo);
            ruleBatchValues.add(oneRowRuleBatchVal);
            // The template row is queued before the relations are processed. If a relation then
            // throws, this batch's template is still written although the batch counts as failed.
            allRuleBatchValues.addAll(ruleBatchValues);
        }

        // 取数关系更新
        List<Map<String, Object>> ruleBatchRelations = ruleBatchRelationMapGroupRuleId.get(ruleBatchId);
        // Batches without relations get null from the grouping map, and isNotEmpty covers that.
        if (CollectionUtils.isNotEmpty(ruleBatchRelations)) {
            for (Map<String, Object> ruleBatchRelation : ruleBatchRelations) {
                boolean batchRelationHasSetView = false;
                String scope = (String) ruleBatchRelation.get("fscope");
                RuleBatchPlanRowPojo ruleBatchPlanRowPojo = JsonUtils.readValue(scope, RuleBatchPlanRowPojo.class);
                // 取数关系左侧区间更新
                batchRelationHasSetView = handleRuleBatchRelationLeftRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleManageRowPojo, modelCacheHelper, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);
                // 取数关系右侧区间更新
                batchRelationHasSetView = handleRuleBatchRelationRightRangeViewUpdate(hasModelTrans, defaultViewMap, tempDimViewMap, batchRelationHasSetView, ruleBatchPlanRowPojo, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);

                // Only relations whose scope changed are written back. Each goes into fscope under
                // its own fid.
                if (batchRelationHasSetView) {
                    Object[] oneRowRuleBatchRelationVal = new Object[2];
                    oneRowRuleBatchRelationVal[1] = (Long) ruleBatchRelation.get("fid");
                    oneRowRuleBatchRelationVal[0] = JsonUtils.getJsonString(ruleBatchPlanRowPojo);
                    ruleBatchRelationValues.add(oneRowRuleBatchRelationVal);
                }
            }
            allRuleBatchRelationValues.addAll(ruleBatchRelationValues);
        }

        // fruleview is written only when some step recorded a view. An empty map leaves the stored
        // value unchanged.
        if (!ruleViewMap.isEmpty()) {
            Object[] oneRowRuleBatchViewVal = new Object[2];
            oneRowRuleBatchViewVal[1] = ruleBatchId;
            oneRowRuleBatchViewVal[0] = JSON.toJSONString(ruleViewMap);
            ruleBatchViewValues.add(oneRowRuleBatchViewVal);
            allRuleBatchViewValues.addAll(ruleBatchViewValues);
        }
    }
}
