package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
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
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleRelationService {
    /**
     * Normalises the view on each member of the rule's use scope and appends any missing dataset
     * dimensions to it. A row of scope JSON and rule id is queued only when something changed.
     */
    private void handleRuleRangeViewUpdate(boolean hasModelTrans, List<Object[]> ruleValues, Long ruleId, Map<String, Object> rule, Map<String, View> defaultViewMap, Map<String, Map<String, View>> tempDimViewMap, IModelCacheHelper modelCacheHelper, FormulaMemberDto firstFormulaMember, Map<String, String> ruleViewMap, String mainDimNumber, Map<String, Long> ctMemberNumViewMap, Map<String, Long> actCtMemberNumViewMap) {
        String useScope = (String)rule.get("fusescope");
        List<FormulaCondition> useScopeList = JSON.parseArray(useScope, FormulaCondition.class);
        Set<String> useScopeDimNumSet = new HashSet(16);
        boolean scopeHasSetView = false;
        FormulaCondition accFormulaCondition = null;
        if (CollectionUtils.isNotEmpty(useScopeList)) {
            // Taken from every scope condition, including no-view dimensions, so those are never
            // appended again below.
            useScopeDimNumSet = (Set)useScopeList.stream().map(FormulaCondition::getDimensionNumber).collect(Collectors.toSet());
            for (FormulaCondition formulaCondition : useScopeList) {
                String dimensionNumber = formulaCondition.getDimensionNumber();
                if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                    accFormulaCondition = formulaCondition;
                }
                if (View.NoViewDimNums.contains(dimensionNumber)) {
                    continue;
                }

                List<MemberCondition> memberList = formulaCondition.getMemberList();
                // Views a member may keep in the plain case: the default view plus every view in
                // tempDimViewMap. For example, with default 10 and temp views {11, 12}, a member
                // on view 11 is kept and one on view 13 is reset to 10.
                Set<Long> viewIdSet = new HashSet(16);
                View view = (View)defaultViewMap.get(dimensionNumber);
                if (view != null) {
                    viewIdSet.add(view.getId());
                }

                Map<String, View> viewMapByNumber = (Map)tempDimViewMap.get(dimensionNumber);
                if (viewMapByNumber != null && !viewMapByNumber.isEmpty()) {
                    Set<Long> collect = (Set)viewMapByNumber.values().stream().map(BaseCache::getId).collect(Collectors.toSet());
                    viewIdSet.addAll(collect);
                }

                if (CollectionUtils.isNotEmpty(memberList)) {
                    for (MemberCondition memberCondition : memberList) {
                        if (!memberCondition.isVariable()) {
                            Long viewIdLong = IDUtils.toLong(memberCondition.getViewIdLong());
                            String viewNumber = memberCondition.getViewNumber();
                            String number;
                            // Change-type members are remapped by member number. Members with no
                            // entry in ctMemberNumViewMap keep their view unchanged.
                            if (this.isCtDim(dimensionNumber)) {
                                number = memberCondition.getNumber();
                                Long ctViewId = (Long)ctMemberNumViewMap.get(number);
                                if (IDUtils.isNotEmptyLong(ctViewId)) {
                                    memberCondition.setViewIdLong(ctViewId);
                                    // The view number is resolved again because the id has just
                                    // been replaced.
                                    viewNumber = this.getViewNumberByBusinessAndDim(ctViewId, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                    this.putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                                    // Records only the change-type mappings that were actually
                                    // applied.
                                    actCtMemberNumViewMap.put(number, ctViewId);
                                }
                            } else if (hasModelTrans) {
                                if (IDUtils.isNotEmptyLong(viewIdLong)) {
                                    // With a model transfer, the stored id may not belong to this
                                    // model, so the view is matched by number and its id is taken
                                    // from here. The number itself is kept.
                                    if (viewMapByNumber != null && viewMapByNumber.containsKey(viewNumber)) {
                                        View view1 = (View)viewMapByNumber.get(viewNumber);
                                        memberCondition.setViewIdLong(view1.getId());
                                        scopeHasSetView = true;
                                        this.putRuleViewMap(dimensionNumber, ruleViewMap, view1.getNumber());
                                    } else if (view != null) {
                                        memberCondition.setViewIdLong(view.getId());
                                        memberCondition.setViewNumber(view.getNumber());
                                        scopeHasSetView = true;
                                        this.putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                    }
                                } else if (view != null) {
                                    memberCondition.setViewIdLong(view.getId());
                                    memberCondition.setViewNumber(view.getNumber());
                                    scopeHasSetView = true;
                                    this.putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                                }
                            } else if (view != null && (IDUtils.isEmptyLong(viewIdLong) || !viewIdSet.contains(viewIdLong))) {
                                memberCondition.setViewIdLong(view.getId());
                                memberCondition.setViewNumber(view.getNumber());
                                scopeHasSetView = true;
                                this.putRuleViewMap(dimensionNumber, ruleViewMap, view.getNumber());
                            } else {
                                // Only a missing number is filled in. The view id is left as is.
                                if (StringUtils.isBlank(viewNumber)) {
                                    viewNumber = this.getViewNumberByBusinessAndDim(viewIdLong, viewNumber, viewMapByNumber);
                                    memberCondition.setViewNumber(viewNumber);
                                    scopeHasSetView = true;
                                }

                                // Recorded even when nothing changed, so ruleViewMap covers these
                                // dimensions without forcing a rewrite of the rule.
                                this.putRuleViewMap(dimensionNumber, ruleViewMap, viewNumber);
                            }
                        }
                    }
                }
            }
        } else {
            // A null or empty scope becomes a mutable list so that missing dimensions can still be
            // appended.
            useScopeList = new ArrayList(16);
        }

        String accountNumber = "";
        if (accFormulaCondition != null) {
            MemberCondition memberCondition = (MemberCondition)accFormulaCondition.getMemberList().get(0);
            accountNumber = memberCondition.getNumber();
        } else if (firstFormulaMember != null) {
            accountNumber = firstFormulaMember.getNumber();
        }

        // Missing dimensions are added only when an account member resolves, because its dataset
        // decides which dimensions the scope must cover.
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), (Long)null, accountNumber);
        if (accountMember != null) {
            Set<String> dimNumSet = (Set)modelCacheHelper.getDimensionList(accountMember.getDatasetId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> cannotSelDimRootSet = Sets.newHashSet(new String[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.InternalCompany.getNumber()});
            for (String dimNum : dimNumSet) {
                // The main dimension, dimensions already in the scope and no-view dimensions are
                // skipped. Every other dimension counts as a change.
                if (!mainDimNumber.equals(dimNum) && !useScopeDimNumSet.contains(dimNum) && !View.NoViewDimNums.contains(dimNum)) {
                    scopeHasSetView = true;
                    // Stays 0 when the dimension has no default view. The root member and its
                    // children are then looked up with that id, and the member conditions get no
                    // view.
                    Long viewId = 0L;
                    View view = (View)defaultViewMap.get(dimNum);
                    if (view != null) {
                        viewId = view.getId();
                        this.putRuleViewMap(dimNum, ruleViewMap, view.getNumber());
                    }

                    Dimension dimension = modelCacheHelper.getDimension(dimNum);
                    Member rootMember = modelCacheHelper.getRootMember(dimNum, viewId);
                    FormulaCondition formulaCondition = new FormulaCondition();
                    // Added before it is filled in. The list holds the same object, so the later
                    // setters still reach it.
                    useScopeList.add(formulaCondition);
                    formulaCondition.setDimension(dimension.getId());
                    formulaCondition.setDimensionNumber(dimension.getNumber());
                    formulaCondition.setDimShortNumber(dimension.getShortNumber());
                    List<MemberCondition> memberConditionList = new ArrayList(16);
                    formulaCondition.setMemberList(memberConditionList);
                    // The root of these dimensions cannot be selected, so the members below it are used
                    if (cannotSelDimRootSet.contains(dimNum)) {
                        // Uses the members returned under the root. If none come back, the
                        // condition is left with an empty member list.
                        List<Member> members = modelCacheHelper.getMember(dimNum, viewId, rootMember.getNumber(), 20);
                        if (CollectionUtils.isNotEmpty(members)) {
                            for (Member member : members) {
                                this.addMemberCondition2Scope(view, memberConditionList, member);
                            }
                        }
                    } else {
                        this.addMemberCondition2Scope(view, memberConditionList, rootMember);
                    }
                }
            }
        }

        if (scopeHasSetView) {
            // Row layout is scope JSON first, then rule id.
            Object[] oneRowRuleVal = new Object[]{JSON.toJSONString(useScopeList), ruleId};
            ruleValues.add(oneRowRuleVal);
        }

    }

    private boolean isCtDim(String dimensionNumber) {
        return SysDimensionEnum.ChangeType.getNumber().equals(dimensionNumber);
    }

    /**
     * Appends one member with range ALL. The view is set only when one is given.
     */
    private void addMemberCondition2Scope(View view, List<MemberCondition> memberConditionList, Member member) {
        MemberCondition memberCondition = new MemberCondition();
        memberConditionList.add(memberCondition);
        memberCondition.setId(member.getId());
        memberCondition.setNumber(member.getNumber());
        memberCondition.setName(member.getName());
        memberCondition.setLongnumber(member.getLongNumber());
        memberCondition.setRange(RangeEnum.ALL.getIndex() + "");
        if (view != null) {
            memberCondition.setViewIdLong(view.getId());
            memberCondition.setViewNumber(view.getNumber());
        }

    }

}
