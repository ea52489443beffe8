/*
 * Holds the state for handing a scheme down: the scheme bean, the chosen template and
 * template-category ids, the chosen range members (dimension number, then view id, then member
 * ids), and a map of the last parse parameters. The two derived methods both read
 * selectedMemberIds. getSelectedViewMembers also needs the scheme bean set first, because it takes
 * the model id from it to open the model cache. It turns the stored ids into Member objects and
 * adds preset members found under each dimension or view root. Budget period is added to both
 * results, but in getSelectedViewMembers only when the selection is not empty.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McSchemeBean;
import kd.epm.epbs.common.util.MapInitHelper;

/**
 * 方案下发的上下文
 *
 */
public class DisSchemeContext implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Must be set before getSelectedViewMembers is called, since its model id picks the model
     * cache used there.
     */
    private McSchemeBean schemeBean;
    /**
     * 需要下发的模板
     */
    private Set<Long> selectedTemplateIds;
    /**
     * 需要下发的模板分类
     */
    private Set<Long> selectedTemplateCataLogIds;
    
    /**
     * 方案范围成员，维度编码 -》 视图-》成员ID列表
     */
    private Map<String, Map<Long, List<Long>>> selectedMemberIds = new HashMap<>(16);
    
    /**
     * 最后一次配置解析参数
     */
    private Map<String, Object> lastParseParam = new HashMap<>(10);
    
    public McSchemeBean getSchemeBean() {
        return schemeBean;
    }
    
    public void setSchemeBean(McSchemeBean schemeBean) {
        this.schemeBean = schemeBean;
    }
    
    public Set<Long> getSelectedTemplateIds() {
        return selectedTemplateIds;
    }
    
    public void setSelectedTemplateIds(Set<Long> selectedTemplateIds) {
        this.selectedTemplateIds = selectedTemplateIds;
    }
    
    public void setSelectedTemplateCataLogIds(Set<Long> selectedTemplateCataLogIds) {
        this.selectedTemplateCataLogIds = selectedTemplateCataLogIds;
    }
    
    public Set<Long> getSelectedTemplateCataLogIds() {
        return selectedTemplateCataLogIds;
    }
    
    public Map<String, Map<Long, List<Long>>> getSelectedMemberIds() {
        return selectedMemberIds;
    }
    
    /**
     * Replaces the whole map that starts out empty. Keep it non-null, because getDisDimNumSet
     * reads its key set with no null check.
     */
    public void setSelectedMemberIds(Map<String, Map<Long, List<Long>>> selectedMemberIds) {
        this.selectedMemberIds = selectedMemberIds;
    }
    
    /**
     * There is no setter, so callers fill this live map in place.
     */
    public Map<String, Object> getLastParseParam() {
        return lastParseParam;
    }
    
    /**
     *  获取要下发的方案维度和期间
     */
    public Set<String> getDisDimNumSet() {
        // A map's key set view does not support add, so the keys are copied first; this also
        // leaves selectedMemberIds untouched.
        Set<String> dimNumSet = new HashSet<>(selectedMemberIds.keySet());
        // Example: keys {Account, Entity} give {Account, Entity, BudgetPeriod}; a key already
        // named BudgetPeriod collapses into one entry.
        dimNumSet.add("BudgetPeriod");
        return dimNumSet;
    }
    
    /**
     * 获取重新根据范围中对应视图成员id获取对象成员.
     * 维度编码 -》 视图-》 成员列表
     */
    public Map<String, Map<Long, Set<Member>>> getSelectedViewMembers() {
        // The result is an immutable empty map and holds no budget period, so callers must not add
        // to it.
        if (CollectionUtils.isEmpty(selectedMemberIds)) {
            return Collections.emptyMap();
        }
        // 维度编码 -》 视图 -》 成员
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getSchemeBean().getModelId());
        Map<String, Map<Long, Set<Member>>> dimMemMap = new HashMap<>(16);
        // Budget period is put under view key 0 with every member its dimension returns for view
        // 0, whatever the selection holds.
        dimMemMap.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), k -> new HashMap<>(1))
                .put(0L, new HashSet<>(cacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMembers(0L)));
        for (Map.Entry<String, Map<Long, List<Long>>> entry : selectedMemberIds.entrySet()) {
            String dimNum = entry.getKey();
            Dimension dimension = cacheHelper.getDimension(dimNum);
            // Only user-defined dimensions get a none-member number. In the view branch it makes
            // that member count as preset; the no-view branch passes null.
            String noneNumber = null;
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                noneNumber = dimension.getNoneNumber();
            }
            // The default view's member set is also published under key 0, so callers can look
            // members up without knowing a view id.
            Long defaultViewId = cacheHelper.getDefaultViewIdOnDim(dimNum);
            Map<Long, List<Long>> viewMemIds = entry.getValue();
            // For dimensions that have no views, the view keys are ignored: the ids from every
            // view list are merged and looked up with view 0.
            if (View.NoViewDimNums.contains(dimNum)) {
                // 无视图维度，单独处理
                Set<Member> memberSet = viewMemIds.values()
                        .stream().flatMap(Collection::stream)
                        .flatMap(id -> cacheHelper.getMember(dimNum, 0L, id, RangeEnum.ALL.getIndex()).stream())
                        .collect(Collectors.toSet());
                // Both keys, null and 0, point to the same set object, so the preset members added
                // just below show under both keys.
                dimMemMap.put(dimNum, MapInitHelper.ofMap(null, memberSet, 0L, memberSet));
                // Account members get no preset members added.
                if (!SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                    // 不是科目，需要处理添加预置成员
                    List<Member> rootMembers = cacheHelper.getDimension(dimNum).getRootMember();
                    // The root list is both the starting point and the exclusion set, so roots are
                    // never added, only preset members beneath preset parents.
                    addPresetMember(memberSet, rootMembers, new HashSet<>(rootMembers), MemberSourceEnum.PRESET.getIndex(), dimNum, null);
                }
            } else {
                // 有视图维度，按视图收集成员
                Map<Long, Set<Member>> viewMemMap = dimMemMap.computeIfAbsent(dimNum, k -> new HashMap<>());
                for (Map.Entry<Long, List<Long>> viewMemEntry : viewMemIds.entrySet()) {
                    Long viewId = viewMemEntry.getKey();
                    List<Long> memIds = viewMemEntry.getValue();
                    // computeIfAbsent keeps adding to one set per view, so the members from every
                    // id of that view collect together.
                    Set<Member> viewMembers = viewMemMap.computeIfAbsent(viewId, k -> new HashSet<>());
                    for (Long memId : memIds) {
                        // RangeEnum.ALL lets the cache expand each id by its range; null or empty
                        // results are skipped below.
                        List<Member> members = cacheHelper.getMember(dimNum, viewId, memId, RangeEnum.ALL.getIndex());
                        if (CollectionUtils.isNotEmpty(members)) {
                            viewMembers.addAll(members);
                        }
                    }
                    // The default view's set is also stored under key 0 as the same object, so the
                    // preset members added next appear there as well.
                    if (IDUtils.equals(viewId, defaultViewId)) {
                        viewMemMap.put(0L, viewMembers);
                    }
                    
                    // Each stored view id is expected to resolve to a view of this dimension,
                    // because the getView result is used directly.
                    List<Member> rootMembers = cacheHelper.getDimension(dimNum).getView(viewId).getRootMember();
                    addPresetMember(viewMembers, rootMembers, new HashSet<>(rootMembers), ViewMemberSourceEnum.PRESET.getIndex(), dimNum, noneNumber);
                }
            }
        }
        return dimMemMap;
    }
    
    /**
     * 给方案范围成员添加预置成员
     */
    private void addPresetMember(Set<Member> memberSet, List<Member> members,
                                 Set<Member> rootMembers, String presetIndex, String dimNumber, String noneNumber) {
        // It returns with nothing added when the target set or start list is null or empty, or
        // when the preset index is empty.
        if (memberSet == null || members == null
                || members.isEmpty() || StringUtils.isEmpty(presetIndex)) {
            return;
        }
        // The descent stops at the first member that is not preset. Example: root R has children A
        // (preset) and B (custom), and B has a preset child C. R is skipped as a root, A is added,
        // and C is never visited.
        for (Member member : members) {
            // 维度的预置编码集合
            Set<String> presetNumbers = ErpCommonHelper.getPersetNumbers(dimNumber);
            // A member counts as preset by its source index, by its number being in the
            // dimension's preset number set, or by matching noneNumber.
            if (presetIndex.equals(member.getSource())
                    || (presetNumbers != null && presetNumbers.contains(member.getNumber()))
                    || (noneNumber != null && noneNumber.equals(member.getNumber()))) {
                // The exclusion set passes down unchanged, so only the first roots are left out;
                // the target is a Set, so repeated members collapse.
                if (!rootMembers.contains(member)) {
                    memberSet.add(member);
                }
                if (member.getChildren() != null) {
                    addPresetMember(memberSet, member.getChildren(), rootMembers,
                            presetIndex, dimNumber, noneNumber);
                }
            }
        }
    }
}
