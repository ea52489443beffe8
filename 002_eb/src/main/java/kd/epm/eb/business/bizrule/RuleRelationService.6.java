package kd.epm.eb.business.bizrule;

import com.google.common.collect.Sets;
import java.util.ArrayList;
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
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {

    /**
     * Fills in range views for one batch rule row, in place. Members of each scoped dimension get
     * a view; then every other view-bearing dimension of the account's dataset that has no range
     * gets a default-view root range. The flag passed in is only ever raised to true here, never
     * cleared, and is returned.
     */
    private boolean handleRuleBatchRuleRangeViewUpdate(boolean hasModelTrans, Map<String, View> defaultViewMap,
            Map<String, Map<String, View>> tempDimViewMap, boolean batchHasSetView, RuleManageRowPojo ruleManageRowPojo,
            IModelCacheHelper modelCacheHelper, Map<String, String> ruleViewMap, Map<String, Long> ctMemberNumViewMap,
            Long dataSet, Map<String, Long> actCtMemberNumViewMap) {
        // When the row already has ranges, this is the row's own list. The added root ranges below
        // therefore mutate it directly before it is set back at the end.
        List<RuleRangePojo> ruleRangePojoList = new ArrayList<>(16);
        Set<String> useScopeDimNumSet = new HashSet<String>(16);
        RuleRangMemberPojo accRuleRangeMember = null;
        if (CollectionUtils.isNotEmpty(ruleManageRowPojo.getRuleRangePojoList())) {
            ruleRangePojoList = ruleManageRowPojo.getRuleRangePojoList();

            useScopeDimNumSet = ruleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet());

            for (RuleRangePojo ruleRangePojo : ruleRangePojoList) {
                String dimNumStr = ruleRangePojo.getNumberString();
                List<RuleRangMemberPojo> ruleRangMemberPojoList = ruleRangePojo.getRuleRangMemberPojoList();

                // This runs before the no-view skip, so the account member is captured even for a
                // dimension that is otherwise skipped. Only the first member of an Account range
                // is taken, and a later Account range overwrites it.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumStr)
                        && CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                    accRuleRangeMember = ruleRangMemberPojoList.get(0);
                }

                // 无视图维度跳过
                if (View.NoViewDimNums.contains(dimNumStr)) {
                    continue;
                }
                View defaultView = defaultViewMap.get(dimNumStr); // 默认视图
                Map<String, View> viewMapByNumber = tempDimViewMap.get(dimNumStr); // 维度下的视图

                // 显示的=更新的+默认的
                Set<Long> viewIdSet = new HashSet<>(16);
                if (defaultView != null) {
                    viewIdSet.add(defaultView.getId());
                }
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = viewMapByNumber.values().stream().map(View::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }

                if (CollectionUtils.isNotEmpty(ruleRangMemberPojoList)) {
                    for (RuleRangMemberPojo ruleRangMemberPojo : ruleRangMemberPojoList) {
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();

                        // 业务策略
                        if (isCtDim(dimNumStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString =
                                        getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);

                                // 业务策略的默认视图为了纠正范围的成员
                                actCtMemberNumViewMap.put(ruleRangMemberPojo.getNumberString(), ctViewId);
                            }
                            continue;
                        }

                        // After a model transfer the old view id is not reused. The member is
                        // re-bound by view number to this dimension's views. Otherwise it falls
                        // back to the default view, and it is left unchanged when there is no
                        // default.
                        if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, view.getNumber());
                                } else if (defaultView != null) {
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                                }
                            } else if (defaultView != null) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else {
                            // Without a transfer, a member keeps its view only if the id is set
                            // and is either the default or one of the dimension's listed views.
                            // Otherwise it is reset to the default. With no default view, the
                            // member's view is kept as is.
                            if (defaultView != null
                                    && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            } else {
                                // Only the number is filled in when it is blank; the view name is
                                // left unchanged.
                                if (StringUtils.isBlank(viewNumberString)) {
                                    viewNumberString =
                                            getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                    ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                    batchHasSetView = true;
                                }
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);
                            }
                        }
                    }
                }

                // Removed members get the same view rules as current ones, so both lists refer to
                // views that exist for the dimension.
                List<RuleRangMemberPojo> removeRuleRangMemberPojoList =
                        ruleRangePojo.getRemoveRuleRangMemberPojoList();
                if (CollectionUtils.isNotEmpty(removeRuleRangMemberPojoList)) {
                    for (RuleRangMemberPojo ruleRangMemberPojo : removeRuleRangMemberPojoList) {
                        // 处理一个维度下面的视图
                        Long viewId = IDUtils.toLong(ruleRangMemberPojo.getViewIdString());
                        String viewNumberString = ruleRangMemberPojo.getViewNumberString();
                        String viewNameString = ruleRangMemberPojo.getViewNameString();
                        if (isCtDim(dimNumStr)) {
                            Long ctViewId = ctMemberNumViewMap.get(ruleRangMemberPojo.getNumberString());
                            if (IDUtils.isNotEmptyLong(ctViewId)) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(ctViewId));
                                viewNameString = getViewNameByBusinessAndDim(ctViewId, viewNameString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNameString(viewNameString);
                                viewNumberString =
                                        getViewNumberByBusinessAndDim(ctViewId, viewNumberString, viewMapByNumber);
                                ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);
                                // 业务策略的默认视图为了纠正范围的成员
                                actCtMemberNumViewMap.put(ruleRangMemberPojo.getNumberString(), ctViewId);
                            }
                            continue;
                        }

                        if (hasModelTrans) {
                            if (IDUtils.isNotEmptyLong(viewId)) {
                                if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumberString)) {
                                    View view = viewMapByNumber.get(viewNumberString);
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
                                    ruleRangMemberPojo.setViewNumberString(view.getNumber());
                                    ruleRangMemberPojo.setViewNameString(view.getName());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, view.getNumber());
                                } else if (defaultView != null) {
                                    ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                    ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                    ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                    batchHasSetView = true;
                                    putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                                }
                            } else if (defaultView != null) {
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            }
                        } else {
                            if (defaultView != null
                                    && (IDUtils.isEmptyLong(viewId) || !viewIdSet.contains(viewId))) {  // 显示的=更新的+默认的
                                ruleRangMemberPojo.setViewIdString(IDUtils.toString(defaultView.getId()));
                                ruleRangMemberPojo.setViewNameString(defaultView.getName());
                                ruleRangMemberPojo.setViewNumberString(defaultView.getNumber());
                                batchHasSetView = true;
                                putRuleViewMap(dimNumStr, ruleViewMap, defaultView.getNumber());
                            } else {
                                if (StringUtils.isBlank(viewNumberString)) {
                                    viewNumberString =
                                            getViewNumberByBusinessAndDim(viewId, viewNumberString, viewMapByNumber);
                                    ruleRangMemberPojo.setViewNumberString(viewNumberString);
                                    batchHasSetView = true;
                                }
                                putRuleViewMap(dimNumStr, ruleViewMap, viewNumberString);
                            }
                        }
                    }
                }
            }
        }

        // 其他维度中单独设置默认的维度成员
        List<RuleRangePojo> individualRuleRangePojoList = ruleManageRowPojo.getIndividualRuleRangePojoList();
        // Dimensions set individually count as already scoped, so they receive no root range
        // below.
        if (CollectionUtils.isNotEmpty(individualRuleRangePojoList)) {
            useScopeDimNumSet.addAll(individualRuleRangePojoList.stream().map(RuleRangePojo::getNumberString).collect(Collectors.toSet()));
        }

        // 补充本来设置的,除了被执行维度外,多余的其他维度
        // 取账户成员以确定数据集
        FormulaPojo firstFormulaPojo = this.getFirstFormulaPojoByBatchRule(ruleManageRowPojo);

        // The account number decides the dataset. The range's Account member is used first, then
        // the first formula. If the lookup finds no member, the dataSet argument is used.
        String accountNumber = "";
        if (accRuleRangeMember != null) {
            accountNumber = accRuleRangeMember.getNumberString();
        } else if (firstFormulaPojo != null) {
            accountNumber = firstFormulaPojo.getNumberString();
        }

        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
        Long datasetId = dataSet;
        if (accountMember != null) {
            datasetId = accountMember.getDatasetId();
        }
        String dimensionNumberString = ruleManageRowPojo.getDimensionNumberString();
        Set<String> dimNumSet = modelCacheHelper.getDimensionList(datasetId)
                .stream()
                .map(Dimension::getNumber)
                .collect(Collectors.toSet());
        Set<String> cannotSelDimRootSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(),
                SysDimensionEnum.ChangeType.getNumber(),
                SysDimensionEnum.InternalCompany.getNumber());
        for (String dimNum : dimNumSet) {
            // 排除维度==被执行维度
            if (dimensionNumberString.equals(dimNum)) {
                continue;
            }
            // 排除已经设置范围的维度
            if (useScopeDimNumSet.contains(dimNum)) {
                continue;
            }
            // 排除无视图维度
            if (View.NoViewDimNums.contains(dimNum)) {
                continue;
            }
            // 以上排除无需设置的维度
            batchHasSetView = true;
            // 查找维度下的默认视图
            Long viewId = 0L;
            View view = defaultViewMap.get(dimNum); // 默认视图
            if (view != null) {
                viewId = view.getId();
                putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
            }
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            // getDimension must return a dimension for every number in the dataset, or this
            // throws.
            ruleRangePojo.setIdString(dimension.getId().toString());
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setNumberString(dimension.getNumber());
            ruleRangePojoList.add(ruleRangePojo);
            List<RuleRangMemberPojo> ruleRangMemberPojoList = new ArrayList<>(16);
            ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            // Entity, ChangeType and InternalCompany use the members returned under the root
            // instead of the single root. Each one gets an ALL-scope entry.
            if (cannotSelDimRootSet.contains(dimNum)) {
                // 多个根
                List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                if (CollectionUtils.isNotEmpty(members)) {
                    for (int i = 0; i < members.size(); i++) {
                        Member member = members.get(i);
                        // Only the first entry carries the view name; the rest get just the view
                        // id and number.
                        boolean hasViewName = i == 0;
                        addRangMemberPojo2Scope(view, ruleRangMemberPojoList, member, hasViewName);
                    }
                }
            } else {
                // 单根
                addRangMemberPojo2Scope(view, ruleRangMemberPojoList, rootMember, true);
            }
        }
        // 此时ruleRangePojoList除了被执行的其他所有维度都已经设置了根
        ruleManageRowPojo.setRuleRangePojoList(ruleRangePojoList);
        // True if any member's view was set or filled, or any dimension was given a root range;
        // otherwise it is the value passed in.
        return batchHasSetView;
    }

    /**
     * Builds a range member covering the member with ALL scope and appends it to the list. The
     * view id and number are set whenever a view is given, and the name only when hasViewName is
     * true.
     */
    private void addRangMemberPojo2Scope(View view, List<RuleRangMemberPojo> ruleRangMemberPojoList,
            Member member, boolean hasViewName) {
        RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
        ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
        ruleRangMemberPojo.setNameString(member.getName());
        ruleRangMemberPojo.setNumberString(member.getNumber());
        ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
        // The scope is stored as the enum's index in string form, with its number and name
        // alongside.
        RangeEnum allRangeEnum = RangeEnum.ALL;
        ruleRangMemberPojo.setScopeString(String.valueOf(allRangeEnum.getIndex()));
        ruleRangMemberPojo.setRangEnumNumberString(allRangeEnum.getNumber());
        ruleRangMemberPojo.setRangEnumNameString(allRangeEnum.getName());
        ruleRangMemberPojo.setHasAggBoolean(member.hasAgg());
        if (view != null) {
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(view.getId()));
            ruleRangMemberPojo.setViewNumberString(view.getNumber());
            if (hasViewName) {
                ruleRangMemberPojo.setViewNameString(view.getName());
            }
        }
        ruleRangMemberPojoList.add(ruleRangMemberPojo);
    }
}
