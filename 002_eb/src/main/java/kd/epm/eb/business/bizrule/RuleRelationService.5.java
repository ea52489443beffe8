package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    /**
     * Updates one rule's formulas, amount range and amount formulas. Each per-rule list is
     * appended to its matching all* list right after its handler fills it. The act* maps collect
     * the change-type views actually applied.
     */
    private void handleRuleViewUpdate(boolean hasModelTrans,
                                      IModelCacheHelper modelCacheHelper,
                                      Map<Long, Map<String, View>> businessDefaultViewMap,
                                      Map<Long, Map<String, Map<String, View>>> businessDimViewsMap,
                                      Map<String, Long> ctMemberNumViewMap,
                                      Map<Long, Long> ctMemberIdViewMap,
                                      Map<Long, List<Map<String, Object>>> ruleFuncMapGroupRuleId,
                                      Map<Long, List<Map<String, Object>>> ruleAccMapGroupRuleId,
                                      List<Object[]> allRuleFuncValues,
                                      List<Object[]> allRuleValues,
                                      List<Object[]> allRuleAccValues,
                                      List<Object[]> allRuleViewValues,
                                      List<Object[]> ruleFuncValues,
                                      List<Object[]> ruleValues,
                                      List<Object[]> ruleAccValues,
                                      List<Object[]> ruleViewValues,
                                      Long ruleId,
                                      Map<String, Object> rule,
                                      Long bizModel,
                                      Long mainDimId,
                                      Map<String, Long> actCtMemberNumViewMap,
                                      Map<Long, Long> actCtMemberIdViewMap) {


        // One map is shared by the formula, range and amount-formula handlers, so all three
        // contribute to the single view row built below.
        Map<String, String> ruleViewMap = new HashMap<>(16);
        String mainDimNumber = modelCacheHelper.getDimension(mainDimId).getNumber();
        Map<String, View> defaultViewMap = businessDefaultViewMap.get(bizModel);

        Map<String, Map<String, View>> tempDimViewMap = businessDimViewsMap.get(bizModel);


        //规则公式
        List<Map<String, Object>> ruleFuncList = ruleFuncMapGroupRuleId.get(ruleId);


        handleRuleFunctionViewUpdate(hasModelTrans, ruleFuncValues, mainDimNumber, defaultViewMap,
                tempDimViewMap, ruleFuncList, ruleViewMap, ctMemberNumViewMap, ctMemberIdViewMap, actCtMemberNumViewMap, actCtMemberIdViewMap);

        allRuleFuncValues.addAll(ruleFuncValues);

        List<Map<String, Object>> ruleAccList = ruleAccMapGroupRuleId.get(ruleId);

        // This is derived from the amount formulas before the range handler runs, because the
        // range handler needs it. Keep this call ahead of handleRuleRangeViewUpdate.
        FormulaMemberDto firstFormulaMember = getFirstFormulaMemberByRule(ruleAccList, mainDimNumber);

        //金额取数范围
        handleRuleRangeViewUpdate(hasModelTrans, ruleValues, ruleId, rule, defaultViewMap,
                tempDimViewMap, modelCacheHelper, firstFormulaMember, ruleViewMap, mainDimNumber, ctMemberNumViewMap, actCtMemberNumViewMap);

        allRuleValues.addAll(ruleValues);

        //金额取数公式
        handleRuleAccViewUpdate(hasModelTrans, ruleAccValues, defaultViewMap, tempDimViewMap, ruleAccList, ruleViewMap, ctMemberNumViewMap, actCtMemberNumViewMap);

        allRuleAccValues.addAll(ruleAccValues);

        // A view row is emitted only when at least one of the three handlers recorded a view.
        // Rules that touch no viewed dimension produce no row.
        if (!ruleViewMap.isEmpty()) {
            //组装视图值
            Object[] oneRowRuleViewVal = new Object[2];
            // Row layout is fixed: index 0 holds the JSON of dimension number to view number, and
            // index 1 holds the rule id. Reordering these breaks whatever consumes the rows.
            oneRowRuleViewVal[1] = ruleId;
            oneRowRuleViewVal[0] = JSON.toJSONString(ruleViewMap);
            ruleViewValues.add(oneRowRuleViewVal);
            allRuleViewValues.addAll(ruleViewValues);
        }
    }

    /**
     * Fills the four out-maps from every view of the change-type dimension. Views the dimension
     * cannot return are skipped.
     */
    private void getCtMemberViewMap(IModelCacheHelper modelCacheHelper, Map<String, Long> ctMemberNumViewMap,
                                    Map<Long, Long> ctMemberIdViewMap, Map<Long, Set<String>> ctViewMemberNumberMap, Map<Long, String> ctMemberIdNumberMap) {
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.ChangeType.getNumber());
        List<Long> viewList = dimension.getViewList();
        for (Long viewId : viewList) {
            View view = dimension.getView(viewId);
            if (view == null) {
                continue;
            }
            List<Member> allMembers = view.getAllMembers();
            // Every member is recorded in the number set and in the id-to-number map, including
            // reference members.
            ctViewMemberNumberMap.put(viewId, allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
            for (Member member : allMembers) {
                ctMemberIdNumberMap.put(member.getId(), member.getNumber());
                //只有非引用才有视图
                if (member.getSource().equals(ViewMemberSourceEnum.INNER_REF.getIndex()) || member.getSource().equals(ViewMemberSourceEnum.OUTER_REF.getIndex()) || !(member instanceof ViewMember)) {
                    continue;
                }
                Long _viewId = ((ViewMember) member).getViewId();
                // A member number found in several views keeps the last view put.
                ctMemberNumViewMap.put(member.getNumber(), _viewId);
                ctMemberIdViewMap.put(member.getId(), _viewId);
            }
        }
    }

    /**
     * Reassigns views on the right-hand formulas' scope members in place. The flag comes in by
     * value and goes out as true once any member's view is set, so callers must use the return
     * value.
     */
    private boolean handleRuleBatchRelationRightRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView,
                                                                RuleBatchPlanRowPojo ruleBatchPlanRowPojo, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap,
                                                                Map<Long, Long> actCtMemberIdViewMap) {

        //校验金额取数范围有没有视图
        // 视图取不到对应的则设置为默认
        List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
        if (CollectionUtils.isNotEmpty(rightRuleBatchPlanFormulaPojoList)) {
            for (RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo : rightRuleBatchPlanFormulaPojoList) {
                for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList()) {

                    String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();
                    // Dimensions listed in View.NoViewDimNums carry no view and are left
                    // untouched.
                    if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                        continue;
                    }
                    for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {
                        Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                        String viewNumberString = memberPojo.getViewNumberString();
                        String viewNameString = memberPojo.getViewNameString();
                        View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                        Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);

                        Set<Long> viewIdSet = new HashSet<>(16);
                        if (defaultView != null) {
                            viewIdSet.add(defaultView.getId());
                        }
                        if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                            Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                            viewIdSet.addAll(collect);
                        }

                        // For change-type scopes the view comes only from the member number. If
                        // the number is not mapped, the member keeps its current view and gets no
                        // default.
                        if (isCtDim(scopeDimensionNumberStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                memberPojo.setViewNameString(viewNameString);

                                viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);

                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                                // The act map records only mappings that were applied.
                                actCtMemberNumViewMap.put(memberPojo.getMemberNumberString(), ctViewId);
                            }
                            continue;
                        }
                        // With a model transfer, the stored view is matched by number against the
                        // current dimension views and only its id is replaced. With no match, or
                        // an empty id, the default view is used if there is one.
                        if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    batchRelationHasSetView = true;
                                    putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                                } else if (defaultView != null) {
                                    memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    memberPojo.setViewNameString(defaultView.getName());
                                    memberPojo.setViewNumberString(defaultView.getNumber());
                                    batchRelationHasSetView = true;
                                    putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                                }
                            } else if (defaultView != null) {
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else {
                            // Without a transfer, the stored id is kept only when it belongs to
                            // the default view or to one of the dimension's views. An empty or
                            // foreign id falls back to the default. With no default view, the
                            // stored view is kept as is.
                            if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                                // 设置为默认
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            } else {
                                // A kept id with a blank number gets its number looked up. The
                                // lookup can still return blank, and that value is put into the
                                // map.
                                if (StringUtils.isBlank(viewNumberString)) {
                                    viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                    memberPojo.setViewNumberString(viewNumberString);
                                    batchRelationHasSetView = true;
                                }
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                            }
                        }


                    }
                }
            }
        }
        return batchRelationHasSetView;
    }

    /**
     * Returns "" when the map is null, not the passed-in number. When no view in the map has this
     * id, the passed-in number comes back unchanged. A null id never matches.
     */
    private String getViewNumberByBusinessAndDim(Long viewId, String viewNumberString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNumberString = view.getNumber();
                break;
            }
        }
        return viewNumberString;
    }

    /**
     * Same contract as the number lookup, but for the view name.
     */
    private String getViewNameByBusinessAndDim(Long viewId, String viewNameString, Map<String, View> viewMapByNumber) {
        if (viewMapByNumber == null) {
            return "";
        }
        for (Map.Entry<String, View> entry : viewMapByNumber.entrySet()) {
            View view = entry.getValue();
            if (view.getId().equals(viewId)) {
                viewNameString = view.getName();
                break;
            }
        }
        return viewNameString;
    }

    /**
     * Reassigns views on the left formula's scope members, as the right-hand variant does. It then
     * adds a generated scope for each individual rule range dimension that the left formula lacks.
     */
    private boolean handleRuleBatchRelationLeftRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, boolean batchRelationHasSetView,
                                                               RuleBatchPlanRowPojo ruleBatchPlanRowPojo, RuleManageRowPojo ruleManageRowPojo, IModelCacheHelper modelCacheHelper,
                                                               Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap, Map<Long, Long> actCtMemberIdViewMap) {

        Set<String> individualRuleRangeDimSet = new HashSet<>(16);
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            individualRuleRangeDimSet = individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());
        }


        //校验金额取数范围有没有视图
        // 视图取不到对应的则设置为默认
        Set<String> leftIndividualRuleRangeHasMemDimSet = new HashSet<>(16);
        RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
        List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = new ArrayList<>(16);
        // When the row has no left formula, a fresh formula and scope list are used. They are
        // attached to the row only if some dimension needs a generated scope.
        if (leftRuleBatchPlanFormulaPojo != null) {
            ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
            for (RuleBatchPlanScopePojo ruleBatchPlanScopePojo : ruleBatchPlanScopePojoList) {

                String scopeDimensionNumberStr = ruleBatchPlanScopePojo.getDimensionNumberString();

                // Recorded before the NoViewDimNums skip, so those dimensions also count as
                // present and get no generated scope.
                leftIndividualRuleRangeHasMemDimSet.add(scopeDimensionNumberStr);
                if (View.NoViewDimNums.contains(scopeDimensionNumberStr)) {
                    continue;
                }



                View defaultView = defaultViewMap.get(scopeDimensionNumberStr);
                Map<String, View> viewMapByNumber = tempDimViewMap.get(scopeDimensionNumberStr);
                Set<Long> viewIdSet = new HashSet<>(16);
                if (defaultView != null) {
                    viewIdSet.add(defaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }

                for (MemberPojo memberPojo : ruleBatchPlanScopePojo.getMemberPojoList()) {

                    Long viewId = IDUtils.toLong(memberPojo.getViewIdString());
                    String viewNumberString = memberPojo.getViewNumberString();
                    String viewNameString = memberPojo.getViewNameString();
                    if (isCtDim(scopeDimensionNumberStr)) {
                        Long ctViewId = ctMemberNumViewMap.get(memberPojo.getMemberNumberString());
                        if (IDUtils.isNotEmptyLong(ctViewId)) {
                            memberPojo.setViewIdString(IDUtils.toString(ctViewId));
                            viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                            memberPojo.setViewNameString(viewNameString);

                            viewNumberString = getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                            memberPojo.setViewNumberString(viewNumberString);

                            batchRelationHasSetView = true;
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                            actCtMemberNumViewMap.put(memberPojo.getMemberNumberString(), ctViewId);
                        }
                        continue;
                    }
                    if (hasModelTrans) {
                        if (IDUtils.isNotEmptyLong(viewId)) {
                            if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                View view = viewMapByNumber.get(viewNumberString);
                                memberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, view.getNumber());
                            } else if (defaultView != null){
                                memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                memberPojo.setViewNameString(defaultView.getName());
                                memberPojo.setViewNumberString(defaultView.getNumber());
                                batchRelationHasSetView = true;
                                putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else if (defaultView != null) {
                            memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                            memberPojo.setViewNameString(defaultView.getName());
                            memberPojo.setViewNumberString(defaultView.getNumber());
                            batchRelationHasSetView = true;
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                        }
                    } else {
                        if (defaultView != null && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                            // 设置为默认
                            memberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                            memberPojo.setViewNameString(defaultView.getName());
                            memberPojo.setViewNumberString(defaultView.getNumber());
                            batchRelationHasSetView = true;
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, defaultView.getNumber());
                        } else {
                            if (StringUtils.isBlank(viewNumberString)) {
                                viewNumberString = getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                memberPojo.setViewNumberString(viewNumberString);
                                batchRelationHasSetView = true;
                            }
                            putRuleViewMap(scopeDimensionNumberStr, ruleViewMap, viewNumberString);
                        }
                    }
                }
            }
        } else {
            leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
        }

        // What remains are the individual range dimensions that have no scope on the left side.
        individualRuleRangeDimSet.removeAll(leftIndividualRuleRangeHasMemDimSet);


        if (CollectionUtils.isNotEmpty(individualRuleRangeDimSet)) {
            Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber());
            for (String dimNum : individualRuleRangeDimSet) {
                if (View.NoViewDimNums.contains(dimNum)) {
                    continue;
                }
                // Marked as set even when the dimension has no default view and no view is
                // written.
                batchRelationHasSetView = true;
                // A 0 view id is passed to the cache lookups when the dimension has no default
                // view.
                Long viewId = 0L;
                View view = defaultViewMap.get(dimNum);
                if (view != null) {
                    viewId = view.getId();
                    putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                //添加
                ruleBatchPlanScopePojo.setDimensionNumberString(dimension.getNumber());
                // Appended to the list taken from the existing left formula when there is one, so
                // the row's own scope list grows in place.
                ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                List<MemberPojo> memberPojoList = new ArrayList<>(16);
                //设置默认值
                ruleBatchPlanScopePojo.setMemberPojoList(memberPojoList);

                // For the dimensions in cannotSelDimRootSet, the scope gets the members returned
                // for the root by getMember with argument 20, not the root itself. An empty result
                // leaves that scope with no members.
                if (cannotSelDimRootSet.contains(dimNum)) {
                    List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, member);
                        }
                    }
                } else {
                    addRuleBatchLeftIndMemberPojo2Scope(view, memberPojoList, rootMember);

                }
            }
            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
            ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
        }
        return batchRelationHasSetView;
    }

    /**
     * Builds a scope member with range "ALL" and with the property and variable flags off. View
     * id, number and name are filled only when a view is given; otherwise they stay unset.
     */
    private void addRuleBatchLeftIndMemberPojo2Scope(View view, List<MemberPojo> memberPojoList, Member member) {
        MemberPojo memberPojo = new MemberPojo();
        memberPojo.setMemberIdLong(member.getId());
        memberPojo.setMemberNameString(member.getName());
        memberPojo.setMemberNumberString(member.getNumber());
        memberPojo.setRangeString("ALL");
        memberPojo.setPropBoolean(false);
        memberPojo.setVariableBoolean(false);
        if (view != null) {
            memberPojo.setViewIdString(IDUtils.toString(view.getId()));
            memberPojo.setViewNumberString(view.getNumber());
            memberPojo.setViewNameString(view.getName());
        }
        memberPojoList.add(memberPojo);
    }

}
