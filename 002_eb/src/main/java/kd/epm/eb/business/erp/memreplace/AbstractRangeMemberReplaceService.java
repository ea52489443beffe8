/*
 * Rewrites a business entity's member range entries so they point only at members selected in one
 * view of a dimension, and reports what changed. replace first checks that plain ranges, minus
 * removed ranges, share at least one member with the selection. It then passes each entry through
 * replaceSingleRangeMember, which either keeps the entry or expands it, intersects it with the
 * selection and rewrites it onto the top-most surviving members via doReplace. checkReplaceList
 * then flags empty or conflicting results, and addReplaceInfo sends before/after display text to
 * the snapshot service. Subclasses supply the field accessors for their entry type T.
 */
package kd.epm.eb.business.erp.memreplace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dis.AbstractSchemeDisCreateSnapService;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.MemReplaceTips;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.PropRangeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 范围成员替换的处理.
 *
 * <p>
 * 范围成员需要经过替换处理：
 * <br/>比如成员是有下级的
 * <br/>比如是变量(不是批量替换，是单个替换)
 * <br/>比如是属性(不是批量替换，是单个替换)
 * </p>
 * @param <T>
 */
public abstract class AbstractRangeMemberReplaceService<T> implements IErpRangeMemberReplace<T> {
    /**
     * Receives the replacement records; when it is null, replace still computes its result but
     * nothing is reported.
     */
    private final AbstractSchemeDisCreateSnapService createSnapService;
    private final IModelCacheHelper modelCache;
    /**
     * Property cache for the model, fetched once at construction; toJsonString reads it to find
     * names of property entries.
     */
    private final MemberPropCache propCache;

    public AbstractRangeMemberReplaceService(AbstractSchemeDisCreateSnapService createSnapService, IModelCacheHelper modelCache) {
        this.createSnapService = createSnapService;
        this.modelCache = modelCache;
        this.propCache = MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId());
    }

    /**
     * 替换业务实体范围成员，保证是当前视图下的范围成员(保留变量、属性等).
     * @param bizDataInfo
     * @param dim
     * @param viewId
     * @param bizMemberRangeList
     * @param selectedViewMemberSet
     * @return 变动之后的范围成员，若与视图成员无交集返回null
     */
    @Override
    public List<T> replace(String bizEntityNumber, SimpleObject bizDataInfo, String dim, Long viewId,
                           Collection<T> bizMemberRangeList, Set<Member> selectedViewMemberSet) {
        // The period dimension is not checked against the view: the input comes back as a new
        // list, unchanged and unreported.
        if ("BudgetPeriod".equals(dim)) {
            // 期间维，直接返回
            return new ArrayList<>(bizMemberRangeList);
        }

        Dimension dimension = modelCache.getDimension(dim);
        // A null selection is treated as empty, so when every entry is a plain range the
        // intersection test below fails and null is returned.
        if (selectedViewMemberSet == null) {
            selectedViewMemberSet = Collections.emptySet();
        }

        // 存在变量、属性、根成员
        boolean existVarOrPropOrRootSelf = bizMemberRangeList.stream()
                .anyMatch(e -> isProp(e) || isVar(e, dim) || isRootSelf(modelCache, dim, viewId, e));
        // The early intersection test is skipped when any entry is a variable, property or
        // root-only entry, because those entries are kept as they are.
        if (!existVarOrPropOrRootSelf) {
            // Example: a kept entry "A with all descendants" and a removed entry "B with all
            // descendants" leave A's range minus B's range; if none of those members is selected,
            // the original list is reported as NO_INTERSECT and null is returned.
            Set<Member> afterRemoveMembers = getAfterRemoveMembers(modelCache, dim, viewId, bizMemberRangeList);
            if (afterRemoveMembers.stream().noneMatch(selectedViewMemberSet::contains)) {
                if (createSnapService != null) {
                    addReplaceInfo(bizEntityNumber, bizDataInfo, dimension, viewId, bizMemberRangeList, bizMemberRangeList, MemReplaceTips.NO_INTERSECT);
                }
                return null;
            }
        }

        // 一个业务实体范围成员，可能会处理为多个范围成员
        List<T> replaceList = new ArrayList<>(10);
        // Each entry may yield zero, one or several entries; null results are dropped, so the
        // final list can be empty.
        for (T bizMemberRange : bizMemberRangeList) {
            List<T> replaced = replaceSingleRangeMember(modelCache, dim, viewId, bizMemberRange, selectedViewMemberSet);
            if (replaced != null) {
                replaceList.addAll(replaced);
            }
        }

        // Tips are only reported, not acted on: the list is returned even when NO_VALID or
        // EXIST_CONFLICT is found.
        MemReplaceTips tips = checkReplaceList(modelCache, dim, viewId, replaceList, existVarOrPropOrRootSelf);
        if (tips != null && createSnapService != null) {
            addReplaceInfo(bizEntityNumber, bizDataInfo, dimension, viewId, bizMemberRangeList, replaceList, tips);
        }
        return replaceList;
    }

    /**
     * 检查最后的结果是否合法
     * @param modelCache
     * @param dimNum 维度编码
     * @param viewId 视图id
     * @param replaceList 替换之后的范围
     * @param existVarOrPropOrRootSelf
     * @return
     */
    private MemReplaceTips checkReplaceList(IModelCacheHelper modelCache, String dimNum, Long viewId,
                                            List<T> replaceList, boolean existVarOrPropOrRootSelf) {
        // NO_VALID is checked only for all-plain input, matching the early test in replace; the
        // conflict check runs in every case.
        if (!existVarOrPropOrRootSelf) {
            Set<Member> afterRemoveMembers = getAfterRemoveMembers(modelCache, dimNum, viewId, replaceList);
            if (afterRemoveMembers.isEmpty()) {
                return MemReplaceTips.NO_VALID;
            }
        }

        // A number that appears both on a removed entry and on a kept entry makes the result
        // contradictory and gives EXIST_CONFLICT; repeated numbers among kept entries alone are
        // accepted.
        Set<String> removeNumber = replaceList.stream().filter(this::isRemove).map(this::getNumber).collect(Collectors.toSet());
        Set<String> noRemoveNumber = replaceList.stream().filter(e -> !isRemove(e)).map(this::getNumber).collect(Collectors.toSet());
        if (removeNumber.stream().anyMatch(noRemoveNumber::contains)) {
            return MemReplaceTips.EXIST_CONFLICT;
        }
        return null;
    }

    /**
     * 替换1条业务实体的范围成员
     * @param modelCache
     * @param dim
     * @param viewId
     * @param bizMemberRange
     * @param selectedViewMembers
     * @return
     */
    private List<T> replaceSingleRangeMember(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange,
                                             Set<Member> selectedViewMembers) {
        // The checks run in this order and the first match wins; the first three return the entry
        // itself, with its scope untouched.
        if (isProp(bizMemberRange) || isVar(bizMemberRange, dim)) {
            // 变量、属性
            return Collections.singletonList(bizMemberRange);
        }
        if (isRootSelf(modelCache, dim, viewId, bizMemberRange)) {
            return Collections.singletonList(bizMemberRange);
        }
        // If the entry's own member is selected, the range is kept as written even when some of
        // its descendants are not selected.
        if (selectedViewMembers.contains(modelCache.getMember(dim, viewId, getNumber(bizMemberRange)))) {
            return Collections.singletonList(bizMemberRange);
        }

        // An only-self entry whose member is not selected has nothing left, so it is dropped.
        if (RangeEnum.ONLY.getIndex() == getEffectiveScope(bizMemberRange)) {
            return null;
        }

        // Expands the range into view members and keeps only the selected ones.
        List<Member> members = getRangeMembers(modelCache, dim, viewId, bizMemberRange);
        if (CollectionUtils.isNotEmpty(members)) {
            members.retainAll(selectedViewMembers);
            if (CollectionUtils.isNotEmpty(members)) {
                // 自定义ID：如果存在，需要更新
                boolean idNotEmpty = IDUtils.isNotNull(getId(bizMemberRange));
                boolean numberNotEmpty = getNumber(bizMemberRange) != null;

                // 选择的成员结构中，获取最上层的
                Set<Long> memberIds = members.stream().map(BaseCache::getId).collect(Collectors.toSet());
                // Top-most members are those whose parent is not among the survivors. Example:
                // survivors B, C and D, where C's parent is B, give B and D, so two entries are
                // produced.
                List<Member> firstLevelMembers = members.stream()
                        .filter(m -> !memberIds.contains(m.getParentId()))
                        .collect(Collectors.toList());

                // With one top-most member the input entry itself is rewritten and returned, so
                // the caller's object changes in place; with several, each result is a clone of
                // the input.
                if (firstLevelMembers.size() == 1) {
                    // 只有一个最上层成员的情况，直接处理
                    Member m = firstLevelMembers.get(0);
                    doReplace(idNotEmpty, numberNotEmpty, m, bizMemberRange);
                    return Collections.singletonList(bizMemberRange);
                }

                return firstLevelMembers.stream().map(m -> {
                    T t = cloneMemberRangeObject(bizMemberRange);
                    doReplace(idNotEmpty, numberNotEmpty, m, t);
                    return t;
                }).collect(Collectors.toList());
            }
        }
        // Reached when the range expands to nothing or none of its members are selected.
        return null;
    }

    /**
     * 是否是根仅本身
     * @param modelCache
     * @param dim
     * @param viewId
     * @param bizMemberRange
     * @return
     */
    private boolean isRootSelf(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange) {
        // True only for an only-self entry whose member, looked up by number, equals the view's
        // root member.
        return RangeEnum.ONLY.getIndex() == getEffectiveScope(bizMemberRange)
                && Objects.equals(modelCache.getRootMember(dim, viewId), modelCache.getMember(dim, viewId, getNumber(bizMemberRange)));
    }

    /**
     * 替换业务实体范围成员
     * @param idNotEmpty
     * @param numberNotEmpty
     * @param m
     * @param t
     */
    private void doReplace(boolean idNotEmpty, boolean numberNotEmpty, Member m, T t) {
        // 自定义ID：如果存在，需要更新
        if (idNotEmpty) {
            // Id and number are written only when the source entry had them, but the name is
            // always overwritten with the member's name.
            setId(t, m.getId());
        }
        // 编码：可能为空
        if (numberNotEmpty) {
            setNumber(t, m.getNumber());
        }

        setName(t, m.getName());

        // 范围特殊处理
        int scope = getEffectiveScope(t);
        // Scopes that exclude the member itself are turned into their including forms, and
        // ALL_NOTDETAIL becomes ONLY; any other scope is kept.
        if (RangeEnum.ALL_EXCLUDE.getIndex() == scope) {
            setScope(t, RangeEnum.ALL.getIndex());
        }else if (RangeEnum.DIRECTSUB_EXCLUDE.getIndex() == scope) {
            setScope(t, RangeEnum.DIRECTSUB.getIndex());
        } else if (RangeEnum.ALL_NOTDETAIL.getIndex() == scope) {
            setScope(t, RangeEnum.ONLY.getIndex());
        }

        // Subclass hook, called after the generic fields and the scope are set.
        otherMemberReplaceDeal(t, m);
    }

    /**
     * 获取范围成员
     * @param modelCache
     * @param dim
     * @param viewId
     * @param bizMemberRange
     * @return
     */
    private List<Member> getRangeMembers(IModelCacheHelper modelCache, String dim, Long viewId, T bizMemberRange) {
        String memNum = getNumber(bizMemberRange);
        // When the entry has no number, its member is looked up by id, and that member's number is
        // passed to getMemberSort with the effective scope.
        if (memNum == null) {
            Member member = modelCache.getMember(dim, viewId, getId(bizMemberRange));
            if (member != null) {
                memNum = member.getNumber();
            }
        }
        return modelCache.getMemberSort(dim, viewId, memNum, getEffectiveScope(bizMemberRange));
    }

    /**
     * 获取范围移除后的成员
     * <p>最后，去掉移除范围的成员</p>
     * @param modelCache
     * @param dim
     * @param viewId
     * @param bizMemberRangeList
     * @return
     */
    private Set<Member> getAfterRemoveMembers(IModelCacheHelper modelCache, String dim, Long viewId, Collection<T> bizMemberRangeList) {
        Set<Member> allMembers = new HashSet<>(16);
        Set<Member> removeMembers = new HashSet<>(16);
        for (T t : bizMemberRangeList) {
            // Property and variable entries add nothing here. Removed ranges are subtracted from
            // the union of all other ranges, whatever their order in the list.
            if (isProp(t) || isVar(t, dim)) {
                continue;
            }
            if (isRemove(t)) {
                removeMembers.addAll(getRangeMembers(modelCache, dim, viewId, t));
            } else {
                allMembers.addAll(getRangeMembers(modelCache, dim, viewId, t));
            }
        }
        allMembers.removeAll(removeMembers);
        return allMembers;
    }

    /**
     * 增加替换信息
     * @param bizEntityNumber
     * @param bizDataInfo
     * @param dimension
     * @param viewId
     * @param originRangeMemberList
     * @param replaceRangeMemberList
     * @param tip
     */
    private void addReplaceInfo(String bizEntityNumber, SimpleObject bizDataInfo, Dimension dimension, Long viewId,
                                Collection<T> originRangeMemberList, Collection<T> replaceRangeMemberList,
                                MemReplaceTips tip) {
        // Entries of the dimension relation record entity are never reported.
        if (BizEntityLoadProperty.DIM_RELATION_RECORD.getEntityNumber().equals(bizEntityNumber)) {
            // 字段维度关系记录隐藏处理
            return;
        }

        // Each side becomes the display texts of its entries joined with a full-width comma; a
        // null collection gives null.
        String originJson = originRangeMemberList == null ? null : originRangeMemberList.stream()
                .map(e -> toJsonString(e, bizEntityNumber, dimension.getNumber(), viewId)).collect(Collectors.joining("，"));
        String replaceJson = replaceRangeMemberList == null ? null : replaceRangeMemberList.stream()
                .map(e -> toJsonString(e, bizEntityNumber, dimension.getNumber(), viewId)).collect(Collectors.joining("，"));

        ErpDisMemberReplaceDto memberReplaceDto = new ErpDisMemberReplaceDto(bizEntityNumber, bizDataInfo, dimension.getId(),
                viewId, originJson, replaceJson);
        memberReplaceDto.setTip(tip);
        if (createSnapService != null) {
            createSnapService.addDisMemberReplaceDto(memberReplaceDto);
        }
    }

    @Override
    public T cloneMemberRangeObject(T bizMemberRange) {
        // Copies the entry through JsonUtils.deepClone and casts the result back to T without a
        // check.
        return (T) JsonUtils.deepClone(bizMemberRange);
    }

    /**
     * 生成范围成员的展示文本
     * @param t
     * @param bizEntityNumber
     * @param dimNum
     * @param viewId
     * @return
     */
    public String toJsonString(T t, String bizEntityNumber, String dimNum, Long viewId) {
        // Builds display text in the form "name_rangeName", or the removal format for removed
        // entries. A missing name is taken from the property cache for properties, or from the
        // view member by number for other entries, and may stay null.
        int scope = getEffectiveScope(t);
        String name = getName(t);
        if (name == null) {
            // 名称可能为空
            if (isProp(t)) {
                CustomPropertyValue customPropertyValue = propCache.getPropertyValue(dimNum, getId(t));
                if (customPropertyValue != null) {
                    name = customPropertyValue.getName();
                }
            } else {
                Member member = modelCache.getMember(dimNum, viewId, getNumber(t));
                if (member != null) {
                    name = member.getName();
                }
            }
        }

        String rangeName;
        // Property entries of the dimension relation record entity use property range names and
        // default to PROP_ALL; all other entries use RangeEnum names and default to ONLY when the
        // scope is unknown.
        if (BizEntityLoadProperty.DIM_RELATION_RECORD.getEntityNumber().equals(bizEntityNumber) && isProp(t)) {
            PropRangeEnum rangeByVal = PropRangeEnum.getRangeByVal(scope);
            if (rangeByVal == null) {
                rangeByVal = PropRangeEnum.PROP_ALL;
            }
            rangeName = rangeByVal.getName();
        } else {
            RangeEnum rangeEnum = RangeEnum.getRangeByVal(String.valueOf(scope));
            if (rangeEnum == null) {
                rangeEnum = RangeEnum.ONLY;
            }
            rangeName = rangeEnum.getName();
        }
        if (isRemove(t)) {
            return BusinessTipUtils.rangeRemoveMemberShowFormat(name, rangeName);
        }

        return String.format("%s_%s", name, rangeName);
    }

    public int getEffectiveScope(T bizMemberRange) {
        int scope = getScope(bizMemberRange);
        // A scope of zero or below counts as ONLY. For example, an unset scope of 0 behaves like
        // an only-self entry in every check above.
        if (scope <= 0) {
            return RangeEnum.ONLY.getIndex();
        }
        return scope;
    }
}
