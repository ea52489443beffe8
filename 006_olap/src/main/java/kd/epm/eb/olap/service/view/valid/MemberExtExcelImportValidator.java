/*
 * Checks rows read from an Excel import of dimension members, optionally inside a view, and fills
 * in derived fields. `valid` works on one row: it sets a default parent, classifies a row that
 * names an existing member as an inner or outer reference, applies the parent and reference rules,
 * and copies level, parent id and long number from parents already in the database. A
 * `KDBizException` stops the row and becomes a failed result. `batchValid` works across all rows.
 * `checkChildren` first checks the referenced views and adds the missing children of inner
 * references. `dealCurrentMemberParent` then resolves parents that exist only among the imported
 * rows, and `afterBatch` runs only if everything passed, deciding add versus update and assigning
 * sequence numbers. `viewsMap` and the validator's sequence maps keep state between calls.
 */
package kd.epm.eb.olap.service.view.valid;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.bean.utils.MemberVoUtils;
import kd.epm.eb.olap.service.view.bean.vo.IMemberVO;
import kd.epm.eb.olap.service.view.bean.vo.MemberExcelVO;
import kd.epm.eb.olap.service.view.context.IMemberContext;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * All lookup maps used here (database view members, all members, group and other-group members,
 * parent and child maps, sequence maps) come from the member validator and context of the parent
 * class. Results depend on those maps being loaded for the current dimension and view.
 */
public class MemberExtExcelImportValidator extends AbstractValidator {

    /**
     * Returns a new instance each call, so the `viewsMap` cache starts empty and is not shared
     * with other validators.
     */
    public static MemberExtExcelImportValidator get(IMemberContext context) {
        return new MemberExtExcelImportValidator(context);
    }

    public MemberExtExcelImportValidator(IMemberContext context) {
        super(context);
    }

    @Override
    public ValidResult<String> valid(IMemberVO member) {
        // Only `KDBizException` is caught, and its message becomes the single error for this row.
        // Any other exception, such as a failed cast of a non-Excel value object, reaches the
        // caller.
        ValidResult<String> result;
        try {
            result = $valid(member);
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    /**
     * Caches, per source view id, the set of view ids returned by
     * `ViewGroupManager.getViewsByViewId`, so each source view is looked up once for the life of
     * this validator.
     */
    private final Map<Long, Set<Long>> viewsMap = Maps.newLinkedHashMap();

    protected Map<Long, Set<Long>> getViewsMap() {
        return viewsMap;
    }

    /**
     * Rules are checked in order and the first failure throws. The value object is updated in
     * place, so fields such as parent number and member source set early are visible to later
     * checks and to the batch step.
     */
    protected ValidResult<String> $valid(IMemberVO member) {
        MemberExcelVO _excelVo = (MemberExcelVO) member;
        // A blank parent number is filled with the view's root member number when a view id is
        // set, and otherwise with the dimension number. For example, with dimension "Entity" and
        // no view, the parent becomes "Entity".
        if (StringUtils.isEmpty(_excelVo.getParentNumber())) {
            if (IDUtils.isNotNull(getContext().getViewId())) {
                // The root member comes from the model cache for this dimension and view.
                Member rootMember = getContext().getModelCache().getRootMember(getContext().getDimNumber(), getContext().getViewId());
                _excelVo.setParentNumber(rootMember.getNumber());
            } else {
                _excelVo.setParentNumber(getContext().getDimNumber());
            }
        }
        // Only rows that carry a member id name an existing member, and only those get a member
        // source. The sources are tried in this order: the member already in this view (matched by
        // number), then any member found by id in the all-member map, then the other-group map.
        if (IDUtils.isNotNull(_excelVo.getMemberId())) {
            DimensionViewMember viewMember = getMemValidator().getDbViewMemberMap().get(_excelVo.getNumber());
            if (viewMember != null) {
                // An existing view member keeps its stored source. If that source is an inner
                // reference, its single referenced view becomes the set of referenced views.
                _excelVo.setMemberSource(ViewMemberSourceEnum.getEnumByIndex(viewMember.getViewMembersource()));
                if (_excelVo.getMemberSource() == ViewMemberSourceEnum.INNER_REF) {
                    _excelVo.setRefViewIds(
                            CollectionUtils.asSet(
                                    viewMember.getRefview()
                            )
                    );
                }
            } else {
                DimensionViewMember sourceMember = getMemValidator().getAllMemberMap().get(_excelVo.getMemberId());
                if (sourceMember != null) {
                    // The group of the member's source view decides the source. For example, if
                    // the source view is 101 with group {101, 102}, importing into view 102 gives
                    // INNER_REF, while view 200 gives OUTER_REF.
                    Set<Long> viewIds = getViewsMap().computeIfAbsent(sourceMember.getView(), f ->
                            ViewGroupManager.getInstance().getViewsByViewId(sourceMember.getView())
                    );
                    _excelVo.setMemberSource(viewIds.contains(getContext().getViewId())
                            ? ViewMemberSourceEnum.INNER_REF
                            : ViewMemberSourceEnum.OUTER_REF
                    );
                    // The referenced view is always the member's own view, whichever source was
                    // chosen.
                    _excelVo.setRefViewId(sourceMember.getView());
                    if (_excelVo.getMemberSource() == ViewMemberSourceEnum.INNER_REF) {
                        // For inner references, the group-member map supplies the views this
                        // member may be referenced from. If the map has no entry, the row keeps a
                        // null set of views, which `checkChildren` later rejects.
                        Set<Long> refViews = getMemValidator().getGroupMemberMap().get(_excelVo.getMemberId());
                        if (refViews != null) {
                            _excelVo.setRefViewIds(refViews);
                        }
                    }
                } else {
                    // A hit in the other-group map first marks the row OUTER_REF with that
                    // member's view.
                    DimensionViewMember otherMember = getMemValidator().getOtherGroupMemberMap().get(_excelVo.getMemberId());
                    if (otherMember != null) {
                        _excelVo.setMemberSource(ViewMemberSourceEnum.OUTER_REF);
                        _excelVo.setRefViewId(otherMember.getView());
                    }
                    // This check runs after the other-group check, so when the id is in both maps
                    // the row ends as INNER_REF but keeps the referenced view id set just above.
                    Set<Long> refViews = getMemValidator().getGroupMemberMap().get(_excelVo.getMemberId());
                    if (refViews != null) {
                        _excelVo.setMemberSource(ViewMemberSourceEnum.INNER_REF);
                        _excelVo.setRefViewIds(refViews);
                    }
                }
            }
        }

        // 校验父成员
        String number = _excelVo.getNumber();
        String parentNumber = _excelVo.getParentNumber();
        // The parent number is rejected if it contains a carriage return, a line feed or a space.
        // For example, "A 1" fails, while "A\t1" passes this check.
        if (parentNumber.indexOf('\r') >= 0
                || parentNumber.indexOf('\n') >= 0
                || parentNumber.contains(" ")) {
            throw new KDBizException(
                    // 上级编码存在换行符或者空格。
                    ResManager.loadKDString("上级编码存在换行符或者空格。", "DimMemImportBasePlugin_16", "epm-eb-formplugin")
            );
        }
        // The comparison ignores case, so parent "abc" for member "ABC" is also rejected.
        if (parentNumber.equalsIgnoreCase(number)) {
            throw new KDBizException(
                    // 上级编码不可与自身编码相同。
                    ResManager.loadKDString("上级编码不可与自身编码相同。", "DimMemImportBasePlugin_17", "epm-eb-formplugin")
            );
        }
        // In a dimension with user-defined dimensions, the member returned by `getNoneNumber`
        // cannot become a parent.
        if (getContext().getDimension().hasUserDefinedDim()
                && StringUtils.equals(getContext().getDimension().getNoneNumber(), parentNumber)) {
            throw new KDBizException(
                    // “不区分成员”不允许新增下级成员。
                    ResManager.loadKDString("“不区分成员”不允许新增下级成员。", "DefinedDimensionAction_0", "epm-eb-cube")
            );
        }
        // With a view, the dimension-tree parent is looked up by the dimension number, that is the
        // dimension root, not by the row's parent number. For example, if the root's long number
        // is "Entity" and the row's number is "E01", the long number becomes "Entity!E01" at root
        // level plus one. The view parent is resolved separately below.
        if (getContext().hasView()) {
            DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(getContext().getDimNumber());
            if (parent != null) {
                String longNumber = parent.getLongNumber() + "!" + number;
                // The long number is capped at 728 characters. For example, a 720-character parent
                // long number plus "!" plus an 8-character number gives 729 characters and is
                // rejected.
                if (longNumber.length() > 728) {
                    throw new KDBizException(
                            // "长编码长度超过728个字符，请检查层级是否过多。",
                            ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube")
                    );
                }
                _excelVo.setLevel(parent.getLevel() + 1);
                _excelVo.setParentId(parent.getMemberId());
                _excelVo.setLongNumber(longNumber);
            }
            // Now the real parent is looked up among the view's stored members by the row's parent
            // number. If it is found there, the view level, view parent id, view long number and
            // parent member id are filled in.
            parent = getMemValidator().getDbViewMemberMap().get(parentNumber);
            if (parent != null) {
                // 禁用检查
                if (parent.isDisable() && IDUtils.isNull(member.getMemberId())) {
                    throw new KDBizException(
                            // "禁用的成员不允许新增下级成员。",
                            ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube")
                    );
                }
                // The parent was found by this very number, so this check fails only when the map
                // key and the stored number of the view member differ.
                if (StringUtils.notEquals(_excelVo.getParentNumber(), parent.getNumber())) {
                    throw new KDBizException(
                            // "上级成员与系统中设置的上级不一致。",
                            ResManager.loadKDString("上级成员与系统中设置的上级不一致。", "DimMemImportBasePlugin_47", "epm-eb-formplugin")
                    );
                }
                String viewLongNumber = parent.getLongNumber() + "!" + number;
                if (viewLongNumber.length() > 728) {
                    throw new KDBizException(
                            // "长编码长度超过728个字符，请检查层级是否过多。",
                            ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube")
                    );
                }
                _excelVo.setViewLevel(parent.getLevel() + 1);
                _excelVo.setViewParentId(parent.getViewMemberId());
                _excelVo.setViewLongNumber(viewLongNumber);
                _excelVo.setParentMemberId(parent.getMemberId());
                // 检查操作
                boolean hasParentInner = StringUtils.equals(INNER_SOURCE, parent.getViewMembersource());
                boolean hasInner = StringUtils.equals(INNER_SOURCE, _excelVo.getMemberSourceIndex());
                boolean hasOuter = StringUtils.equals(OUTER_SOURCE, _excelVo.getMemberSourceIndex());
                DimensionViewMember current = getMemValidator().getDbViewMemberMap().get(_excelVo.getNumber());
                // A member already in the view takes the update path. Otherwise the add path below
                // applies.
                if (current != null) {
                    DimensionViewMember oldParent = getMemValidator().getDbViewMemberMap().get(current.getParentNumber());
                    DimensionViewMember newParent = getMemValidator().getDbViewMemberMap().get(_excelVo.getParentNumber());
                    // `currentDb` is the dimension-level record by number. It is used for the
                    // name, short name, description and property checks, which are skipped when it
                    // is missing.
                    DimensionViewMember currentDb = getMemValidator().getDbDimMemberMap().get(_excelVo.getNumber());
                    if (oldParent != null) {
                        hasParentInner = StringUtils.equals(INNER_SOURCE, oldParent.getViewMembersource());
                    }
                    // Under an inner-referenced old parent, the parent number, the aggregation
                    // setting and the show number must stay exactly as stored.
                    if (hasParentInner) {
                        // 结构不可变
                        if (!StringUtils.equals(_excelVo.getParentNumber(), current.getParentNumber())) {
                            throw new KDBizException(
                                    // "引用成员不能修改层级结构。",
                                    ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube")
                            );
                        }
                        // 聚合算法不可变
                        if (!StringUtils.equals(_excelVo.getAggoprt(), current.getAggoprt())) {
                            throw new KDBizException(
                                    // "引用成员不能修改聚合算法。",
                                    ResManager.loadKDString("引用成员不能修改聚合算法。", "DefinedDimensionAction_10", "epm-eb-cube")
                            );
                        }
                        // 父视图成员编码不可变
                        if (!StringUtils.equals(_excelVo.getShowNumber(), current.getShowNumber())) {
                            throw new KDBizException(
                                    // "引用成员不能修改编码，请在源视图上修改该成员编码。",
                                    ResManager.loadKDString("引用成员不能修改编码，请在源视图上修改该成员编码。", "DefinedDimensionAction_18", "epm-eb-cube")
                            );
                        }
                    } else {
                        // Under a non-referenced old parent, the member may move, but not under a
                        // new parent that is itself an inner reference.
                        if (StringUtils.notEquals(_excelVo.getParentNumber(), current.getParentNumber())
                                && newParent != null
                                && StringUtils.equals(INNER_SOURCE, newParent.getViewMembersource())) {
                            throw new KDBizException(
                                    // "引用成员不能修改层级结构。",
                                    ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube")
                            );
                        }
                    }
                    // Reference rows, inner or outer, cannot change localized texts or custom
                    // properties compared with the dimension record. Plain members skip all of
                    // these checks.
                    if (hasInner || hasOuter) {
                        // 检查更新内容
                        if (currentDb != null &&
                                checkLocaleStringChange(_excelVo.getName(), currentDb.getName())) {
                            throw new KDBizException(
                                    // "引用成员不能修改名称，请在源视图上修改该成员名称。",
                                    ResManager.loadKDString("引用成员不能修改名称，请在源视图上修改该成员名称。", "DefinedDimensionAction_11", "epm-eb-cube")
                            );
                        }
                        if (currentDb != null
                                && checkLocaleStringChange(_excelVo.getSimpleName(), currentDb.getSimpleName())) {
                            throw new KDBizException(
                                    // "引用成员不能修改简称，请在源视图上修改该成员简称。",
                                    ResManager.loadKDString("引用成员不能修改简称，请在源视图上修改该成员简称。", "DefinedDimensionAction_12", "epm-eb-cube")
                            );
                        }
                        if (currentDb != null
                                && checkLocaleStringChange(_excelVo.getDescription(), currentDb.getDescription())) {
                            throw new KDBizException(
                                    // "引用成员不能修改描述，请在源视图上修改该成员描述。",
                                    ResManager.loadKDString("引用成员不能修改描述，请在源视图上修改该成员描述。", "DefinedDimensionAction_17", "epm-eb-cube")
                            );
                        }
                        // Property values are compared as whole collections through
                        // `CollectionUtils.equals`.
                        if (currentDb != null
                                && !CollectionUtils.equals(currentDb.getPropValues(), _excelVo.getPropValues())) {
                            throw new KDBizException(
                                    // "引用成员不能修改自定义属性，请在源视图上修改该成员自定义属性。",
                                    ResManager.loadKDString("引用成员不能修改自定义属性，请在源视图上修改该成员自定义属性。", "DefinedDimensionAction_13", "epm-eb-cube")
                            );
                        }
                    }
                } else {
                    // A new child under an inner-referenced parent is rejected, except where
                    // `checkAddNewByIC` allows it.
                    if (hasParentInner && !checkAddNewByIC(_excelVo)) {
                        throw new KDBizException(
                                // "引用成员不允许新增下级成员。",
                                ResManager.loadKDString("引用成员不允许新增下级成员。", "DefinedDimensionAction_5", "epm-eb-cube")
                        );
                    }
                    // 引用成员沿用源成员的名称、编码、简称和描述
                    DimensionViewMember otherView = getMemValidator().getAllMemberNumMap().get(_excelVo.getNumber());
                    if (otherView == null) {
                        otherView = getMemValidator().getOtherGroupMemberNumMap().get(_excelVo.getNumber());
                    }
                    if (otherView != null && (hasInner || hasOuter)) {
                        _excelVo.setName(otherView.getName());
                        _excelVo.setShowNumber(otherView.getShowNumber());
                        _excelVo.setSimpleName(otherView.getSimpleName());
                        _excelVo.setDescription(otherView.getDescription());
                    }
                    // An inner reference cannot be imported as the ancestor of members that
                    // already sit in the view. For example, importing A when its descendant A1 is
                    // already a view member fails, and the message names the common number
                    // returned by `getIntersection`.
                    if (hasInner) {
                        // 检查子不能存在于dbViewMember中
                        Set<String> children = getAllChildren(_excelVo.getNumber());
                        String memberNumber = CollectionUtils.getIntersection(children, getMemValidator().getDbViewMemberMap().keySet());
                        if (memberNumber != null) {
                            throw new KDBizException(
                                    // 已经存在下级引用成员%1，不能再导入上级引用成员。
                                    ResManager.loadResFormat("已经存在下级引用成员%1，不能再导入上级引用成员。", "DefinedDimensionAction_14", "epm-eb-cube",
                                            memberNumber)
                            );
                        }
                    }
                }
            } else if (getMemValidator().getOtherGroupMemberNumMap().containsKey(parentNumber)) {
                if (_excelVo.getMemberSource() == ViewMemberSourceEnum.INNER_REF) {
                    throw new KDBizException(
                            // "引用成员不能修改层级结构。",
                            ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube")
                    );
                }
            }
        } else {
            // Without a view, the parent is looked up by parent number among the stored dimension
            // members. If it is not found, parent id and level stay unset for
            // `dealCurrentMemberParent` to resolve from the other imported rows.
            DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(parentNumber);
            if (parent != null) {
                if (parent.isDisable()) {
                    throw new KDBizException(
                            // "禁用的成员不允许新增下级成员。",
                            ResManager.loadKDString("禁用的成员不允许新增下级成员。", "DefinedDimensionAction_3", "epm-eb-cube")
                    );
                }
                if (StringUtils.notEquals(_excelVo.getParentNumber(), parent.getNumber())) {
                    throw new KDBizException(
                            // "上级成员与系统中设置的上级不一致。",
                            ResManager.loadKDString("上级成员与系统中设置的上级不一致。", "DimMemImportBasePlugin_47", "epm-eb-formplugin")
                    );
                }
                String longNumber = parent.getLongNumber() + "!" + number;
                if (longNumber.length() > 728) {
                    throw new KDBizException(
                            // "长编码长度超过728个字符，请检查层级是否过多。",
                            ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。", "DefinedDimensionAction_4", "epm-eb-cube")
                    );
                }
                _excelVo.setLevel(parent.getLevel() + 1);
                _excelVo.setParentId(parent.getMemberId());
                _excelVo.setLongNumber(longNumber);
            }
        }
        // An empty aggregation setting defaults to "1". This runs after the reference checks,
        // which compare the row's own value.
        if (StringUtils.isEmpty(_excelVo.getAggoprt())) {
            // 默认聚合算法
            _excelVo.setAggoprt("1");
        }
        return ValidResult.SUCCEED;
    }

    /**
     * Returns true only when the dimension number is "InternalCompany" and the parent number is
     * "ICEntity" or "ICOEntity". This lets those inner-referenced parents receive new children.
     */
    private boolean checkAddNewByIC(MemberExcelVO excelVo) {
        return StringUtils.equals("InternalCompany", getMemValidator().getDimension().getNumber())
                && (
                StringUtils.equals(excelVo.getParentNumber(), "ICEntity")
                        || StringUtils.equals(excelVo.getParentNumber(), "ICOEntity")
        );
    }

    /**
     * Reports a change when any language present in the Excel value differs from the database
     * value. A null on either side counts as no change, and languages present only in the database
     * are not compared.
     */
    private boolean checkLocaleStringChange(ILocaleString excelVoString, ILocaleString dbString) {
        if (excelVoString == null || dbString == null) {
            return false;
        }
        // For the session language the database value is read with `getLocaleValue`, and for every
        // other language by key. For example, with the session language zh_CN, Excel {zh_CN:"A"}
        // against a database value of "A" gives no change.
        String curLang = getContext().getLang().name();
        for (Map.Entry<String, String> entry : excelVoString.entrySet()) {
            String dbValue = curLang.equals(entry.getKey())
                    ? dbString.getLocaleValue()
                    : dbString.get(entry.getKey());
            if (!StringUtils.equals(entry.getValue(), dbValue, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects every descendant number depth-first. The linked set keeps the order of discovery
     * and drops repeated numbers.
     */
    protected Set<String> getAllChildren(String memberNumber) {
        Set<String> children = Sets.newLinkedHashSet();
        getAllChildren(memberNumber, children);
        return children;
    }

    /**
     * For each node, children come from the view's parent map. The all-member parent map is used
     * only when the view has no children for that node, so a subtree can mix the two sources level
     * by level.
     */
    private void getAllChildren(String parentNumber, Set<String> allChildren) {
        Set<String> _children = getMemValidator().getDbViewMemberParentMap().get(parentNumber);
        if (_children != null && !_children.isEmpty()) {
            allChildren.addAll(_children);
            for (String _child : _children) {
                getAllChildren(_child, allChildren);
            }
        } else {
            _children = getMemValidator().getAllMemberParentMap().get(parentNumber);
            if (_children != null && !_children.isEmpty()) {
                allChildren.addAll(_children);
                for (String _child : _children) {
                    getAllChildren(_child, allChildren);
                }
            }
        }
    }

    /**
     * These are the index strings of the two reference kinds. They are compared with
     * `getViewMembersource` and `getMemberSourceIndex`, which return indexes rather than enum
     * values.
     */
    private static final String INNER_SOURCE = ViewMemberSourceEnum.INNER_REF.getIndex();
    private static final String OUTER_SOURCE = ViewMemberSourceEnum.OUTER_REF.getIndex();


    /**
     * `afterBatch` runs only when the batch checks pass. A `KDBizException` from either step, such
     * as the long-number limit in `checkChildren`, becomes a single failed result.
     */
    @Override
    public ValidResult<String> batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result;
        try {
            result = $batchValid(members);
            if (result.isOk()) {
                afterBatch(members, result);
            }
        } catch (KDBizException ex) {
            result = new ValidResult<>(ex.getMessage());
        }
        return result;
    }

    /**
     * Errors found here are gathered per row instead of stopping at the first one. The exception
     * is a failure in `checkChildren`, which returns before any parent is resolved.
     */
    protected ValidResult<String> $batchValid(Map<String, IMemberVO> members) {
        ValidResult<String> result = new ValidResult<>();
        DimensionViewMember rootViewMember = null;
        // This is the dimension root member, used as the dimension-tree parent of rows that are
        // resolved inside a view.
        DimensionViewMember rootMember = getMemValidator().getDbDimMemberMap().get(getContext().getDimNumber());
        if (getContext().hasView()) {
            View view = getContext().getDimension().getView(getContext().getViewId());
            if (view != null) {
                String dimMemberNum = getContext().getDimNumber();
                // For a view whose source is not the base view, the root's number gets the view
                // number appended. For example, dimension "Entity" and view "V1" give "Entity_V1".
                if (!View.SOURCE_BASE.equals(view.getSource())) {
                    // 根成员编码追加视图编码
                    dimMemberNum = getContext().getDimNumber() + '_' + view.getNumber();
                }
                rootViewMember = getMemValidator().getDbViewMemberMap().get(dimMemberNum);
            }
        }

        // 先校验引用成员的下级，有错误直接返回
        ValidResult<String> _result = checkChildren(members);
        if (!_result.isOk()) {
            result.mergeErrorValidResult(_result);
            return result;
        }
        for (IMemberVO member : members.values()) {
            dealCurrentMemberParent((MemberExcelVO) member, members, rootMember, rootViewMember, result);
        }
        return result;
    }

    /**
     * This method returns at once for rows whose parent ids are already set: in a view it needs
     * both the dimension parent id and the view parent id, and without a view only the parent id.
     * This also stops the upward recursion at parents already resolved.
     */
    protected void dealCurrentMemberParent(MemberExcelVO current, Map<String, IMemberVO> members, DimensionViewMember rootMember,
                                           DimensionViewMember rootViewMember, ValidResult<String> result
    ) {
        if (IDUtils.isNotNull(getContext().getViewId())) {
            if (IDUtils.isNotNull(current.getParentId())
                    && IDUtils.isNotNull(current.getViewParentId())) {
                return;
            }
        } else if (IDUtils.isNotNull(current.getParentId())) {
            return;
        }
        // Parents not found in the database are searched only among the imported rows, by parent
        // number. If the number is not there, this row gets an error.
        MemberExcelVO parent = (MemberExcelVO) members.get(current.getParentNumber());
        if (parent == null) {
            result.addValidResult(current.getRowIndex(),
                    ResManager.loadResFormat(
                            // 不存在编码为“%1”的父成员，请检查父成员编码是否正确。
                            "不存在编码为“%1”的父成员，请检查父成员编码是否正确。",
                            "DefinedDimensionAction_9",
                            "epm-eb-cube",
                            current.getParentNumber()
                    ));
        } else {
            // The parent is resolved first, so its long numbers, levels and ids are set before the
            // child derives its own values from them.
            dealCurrentMemberParent(parent, members, rootMember, rootViewMember, result);
            // Below an inner-referenced parent that has a referenced view, a child without a
            // referenced view cannot be added.
            if (IDUtils.isNotNull(parent.getRefViewId())
                    && StringUtils.equals(INNER_SOURCE, parent.getMemberSourceIndex())) {
                if (IDUtils.isNull(current.getRefViewId())) {
                    result.addValidResult(current.getRowIndex(),
                            ResManager.loadKDString(
                                    // "引用成员不允许新增下级成员。",
                                    "引用成员不允许新增下级成员。",
                                    "DefinedDimensionAction_5",
                                    "epm-eb-cube"
                            ));
                } else if (!IDUtils.equals(parent.getRefViewId(), current.getRefViewId())) {
                    // 引用其它视图成员的下级
                }
                // Rows added by `checkChildren` have this flag off, so only the imported rows are
                // compared against the source structure.
                if (current.isCheckParent()) {
                    DimensionViewMember _refMember = getMemValidator().getAllMemberMap().get(current.getMemberId());
                    if (_refMember != null) {
                        // 结构不可变
                        if (!StringUtils.equals(_refMember.getParentNumber(), current.getParentNumber())) {
                            result.addValidResult(current.getRowIndex(),
                                    ResManager.loadKDString("引用成员不能修改层级结构。", "DefinedDimensionAction_7", "epm-eb-cube")
                            );
                        }
                        // 聚合算法不可变
                        if (!StringUtils.equals(_refMember.getAggoprt(), current.getAggoprt())) {
                            result.addValidResult(current.getRowIndex()
                                    , ResManager.loadKDString("引用成员不能修改聚合算法。", "DefinedDimensionAction_10", "epm-eb-cube")
                            );
                        }
                    }
                    // A member found only in the other-group map, and not allowed through the
                    // group-member map, must keep its source parent.
                    _refMember = getMemValidator().getOtherGroupMemberMap().get(current.getMemberId());
                    if (_refMember != null
                            && !getMemValidator().getGroupMemberMap().containsKey(current.getMemberId())
                            && !StringUtils.equals(_refMember.getParentNumber(), current.getParentNumber())) {
                        result.addValidResult(current.getRowIndex()
                                , ResManager.loadKDString(
                                        "引用成员不能修改层级结构。"
                                        , "DefinedDimensionAction_7","epm-eb-cube")
                        );
                    }
                }
            }

            // In a view, the parent row supplies the view long number, view level and view parent
            // id. If the parent row has no view member id yet, it is given a new global id so that
            // this child and its siblings share it.
            if (IDUtils.isNotNull(getContext().getViewId())) {
                String viewLongNumber = parent.getViewLongNumber() + "!" + current.getNumber();
                if (viewLongNumber.length() > 728) {
                    result.addValidResult(current.getRowIndex()
                            , ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。"
                                    , "DefinedDimensionAction_4","epm-eb-cube")
                    );
                }
                if (IDUtils.isNull(parent.getViewMemberId())) {
                    parent.setViewMemberId(DBServiceHelper.genGlobalLongId());
                }
                current.setViewParentId(parent.getViewMemberId());
                current.setViewLongNumber(viewLongNumber);
                current.setViewLevel(parent.getViewLevel() + 1);
                // A sequence of 0 means unset. The view sequence map stores the last number used
                // per view parent. For example, if it holds 3, this row gets 4 and the map now
                // holds 4; with no entry, the row gets 1.
                if (current.getViewSeq() == 0) {
                    int seq = getMemValidator().getDbViewSeqMap().compute(current.getViewParentId(),
                            (k, v) -> v != null ? v + 1 : 1);
                    current.setViewSeq(seq);
                }
                // In a view, the dimension-tree parent is then replaced by a new object built from
                // the dimension root member. This matches `$valid`, where view rows hang under the
                // root in the dimension tree.
                parent = new MemberExcelVO();
                parent.setId(rootMember.getMemberId());
                parent.setMemberId(rootMember.getMemberId());
                parent.setNumber(rootMember.getNumber());
                parent.setLongNumber(rootMember.getLongNumber());
                parent.setLevel(rootMember.getLevel());

            }

            // The long number is built from the root (in a view) or from the imported parent row,
            // and is limited to 728 characters like the view long number.
            String longNumber = parent.getLongNumber() + "!" + current.getNumber();
            if (longNumber.length() > 728) {
                result.addValidResult(current.getRowIndex()
                        , ResManager.loadKDString("长编码长度超过728个字符，请检查层级是否过多。"
                                , "DefinedDimensionAction_4","epm-eb-cube")
                );
            }

            // A parent still without an id, which is a new imported row, gets a global id that
            // also serves as its member id. Its children then all refer to the same id.
            if (IDUtils.isNull(parent.getId())) {
                parent.setId(DBServiceHelper.genGlobalLongId());
                parent.setMemberId(parent.getId());
            }
            current.setParentId(parent.getId());
            current.setLongNumber(longNumber);
            current.setLevel(parent.getLevel() + 1);
            // The same rule as the view sequence applies here, using the dimension sequence map
            // keyed by parent id.
            if (current.getSeq() == 0) {
                int seq = getMemValidator().getDbSeqMap().compute(current.getParentId(),
                        (k, v) -> v != null ? v + 1 : 1);
                current.setSeq(seq);
            }

        }

    }

    // 多视图的情况下，下级成员是否引用不同的视图
    protected ValidResult<String> checkChildren(Map<String, IMemberVO> members) {
        // Returns an empty result for a null or empty map. Otherwise the first pass checks the
        // referenced views, and the second pass walks the subtree of each inner reference.
        ValidResult<String> result = new ValidResult<>();
        if (members == null || members.isEmpty()) {
            return result;
        }
        SaveMemberContext context = (SaveMemberContext) getContext();
        MemberVoUtils voUtils = context.getVoUtils();
        final Map<String, IMemberVO> replenishMemberMap = Maps.newLinkedHashMap();
        final Set<String> ignMembersSet = Sets.newLinkedHashSet();
        Set<Long> refViewChecks = null;
        for (IMemberVO member : members.values()) {
            MemberExcelVO excelVO = (MemberExcelVO) member;
            // Every inner-reference row must have referenced views, and all such rows together
            // must share at least one view. For example, {1,2} and {2,3} leave {2}; a third row
            // with {3} empties the set and gets an error. Because the set stays empty, every later
            // inner row is reported too.
            if (excelVO.getMemberSource() == ViewMemberSourceEnum.INNER_REF) {
                if (excelVO.getRefViewIds() == null) {
                    result.addValidResult(excelVO.getRowIndex(),
                            ResManager.loadKDString(
                                    "引用成员不能修改层级结构。",
                                    "DefinedDimensionAction_7",
                                    "epm-eb-cube"
                            )
                    );
                    continue;
                }
                if (refViewChecks == null) {
                    refViewChecks = Sets.newLinkedHashSet();
                    refViewChecks.addAll(excelVO.getRefViewIds());
                } else {
                    // 保留交集
                    refViewChecks.retainAll(excelVO.getRefViewIds());
                }
                if (refViewChecks.isEmpty()) {
                    result.addValidResult(excelVO.getRowIndex(),
                            ResManager.loadKDString(
                                    "引用成员与不能引用其它视图的下级成员。",
                                    "DefinedDimensionAction_6",
                                    "epm-eb-cube"
                            )
                    );
                }
            }
        }
        // A row already reached as a child of an earlier root is skipped as a root. A row listed
        // before its referenced ancestor is still walked on its own.
        for (IMemberVO member : members.values()) {
            MemberExcelVO excelVO = (MemberExcelVO) member;
            if (ignMembersSet.contains(excelVO.getNumber())) {
                continue;
            }
            checkChildren(excelVO, excelVO, members, replenishMemberMap, ignMembersSet, voUtils, result);
        }
        // Added children are merged into the caller's map only when no error was found, so a
        // failed batch leaves `members` unchanged.
        if (result.isOk()) {
            if (!replenishMemberMap.isEmpty()) {
                members.putAll(replenishMemberMap);
            }
        }
        return result;
    }

    private void checkChildren(MemberExcelVO root, MemberExcelVO current,
                               Map<String, IMemberVO> members, Map<String, IMemberVO> replenishMemberMap,
                               Set<String> ignMembersSet,
                               MemberVoUtils voUtils,
                               ValidResult<String> result) {

        // 非引用成员或外部引用成员，忽略下级处理
        if (IDUtils.isNull(current.getRefViewId()) || IDUtils.isNull(current.getMemberId())) {
            return;
        }
        // Outer references bring no children. Only inner references, which have both a referenced
        // view and a member id, are expanded.
        ViewMemberSourceEnum source = current.getMemberSource();
        if (source == ViewMemberSourceEnum.OUTER_REF) {
            return;
        }
        // 补齐引用成员的下级成员
        Map<Long, IMemberVO> tmpReplenish = Maps.newLinkedHashMap();
        // Child ids come from the all-member child map. Each child is looked up in the all-member
        // map and then in the other-group map, and unresolved ids are logged and skipped.
        Set<Long> childrenIds = getMemValidator().getAllMemChildMap().get(current.getMemberId());
        if (childrenIds != null) {
            for (Long childrenId : childrenIds) {
                DimensionViewMember refChild = getMemValidator().getAllMemberMap().get(childrenId);
                if (refChild == null) {
                    refChild = getMemValidator().getOtherGroupMemberMap().get(childrenId);
                }
                if (refChild == null) {
                    log.error("checkChildren-refChild-is null." + childrenId);
                    continue;
                }
                // There are three cases for each child. It may be neither imported nor in the
                // view, so a new row is built from the database. It may already be in the view, so
                // it is checked and walked. Or it may be imported, so its parent must be the
                // current row.
                IMemberVO importVO = members.get(refChild.getNumber());
                MemberExcelVO replenishVO;
                if (importVO == null) {
                    DimensionViewMember viewMember = getMemValidator().getDbViewMemberMap().get(refChild.getNumber());
                    if (viewMember == null) {
                        // The dimension record supplies the number, show number, aggregation
                        // setting, short name and long number. The name comes from the referenced
                        // child, and parent checks are turned off for this row.
                        DimensionViewMember dbMember = getMemValidator().getDbDimMemberIdMap().get(childrenId);
                        replenishVO = voUtils.createExcelVo();
                        replenishVO.setId(childrenId);
                        replenishVO.setMemberId(childrenId);
                        replenishVO.setMemberSource(current.getMemberSource());
                        replenishVO.setNumber(dbMember.getNumber());
                        replenishVO.setShowNumber(dbMember.getShowNumber());
                        replenishVO.setParentNumber(current.getNumber());
                        replenishVO.setAggoprt(dbMember.getAggoprt());
                        replenishVO.setName(refChild.getName());
                        replenishVO.setSimpleName(dbMember.getSimpleName());
                        replenishVO.setLongNumber(dbMember.getLongNumber());
                        replenishVO.setCheckParent(false);
                        // The referenced view of the new row is the view of its source member,
                        // looked up by number first in the all-member map and then in the
                        // other-group map.
                        DimensionViewMember sourceMember = getMemValidator().getAllMemberNumMap().get(replenishVO.getNumber());
                        if (sourceMember == null) {
                            sourceMember = getMemValidator().getOtherGroupMemberNumMap().get(replenishVO.getNumber());
                        }
                        replenishVO.setRefViewId(sourceMember.getView());
                        if (StringUtils.isNotEmpty(current.getViewLongNumber())) {
                            replenishVO.setViewLongNumber(current.getViewLongNumber() + '!' + replenishVO.getNumber());
                            // This is thrown, not collected, so `batchValid` reports only this
                            // message for the whole batch.
                            if (replenishVO.getViewLongNumber().length() > 728) {
                                throw new KDBizException(
                                        // 新增引用成员“%1”长编码“%2”长度超过728个字符，请检查层级是否过多。
                                        ResManager.loadResFormat(
                                                "新增引用成员“%1”长编码“%2”长度超过728个字符，请检查层级是否过多。",
                                                "DefinedDimensionAction_8",
                                                "epm-eb-cube",
                                                replenishVO.getNumber(),
                                                replenishVO.getViewLongNumber()
                                        )
                                );
                            }
                        }
                        // A view level is set only when the current row already has one. A row
                        // whose view parent is resolved later gets its level in
                        // `dealCurrentMemberParent`.
                        if (current.getViewLevel() > 0) {
                            replenishVO.setViewLevel(current.getViewLevel() + 1);
                        }
                        // A child already added under another root means two imported references
                        // share a subtree. The error is reported on the row of the root.
                        if (replenishMemberMap.containsKey(replenishVO.getNumber())) {
                            result.addValidResult(root.getRowIndex(),
                                    ResManager.loadResFormat(
                                            "引入的成员(%1)的下级成员(%2)存在重叠，请检查导入的文件。",
                                            "DefinedDimensionAction_15",
                                            "epm-eb-cube",
                                            root.getNumber(), replenishVO.getNumber()
                                    ));
                        } else {
                            // Only children newly built from the database are queued. Children
                            // already in the view are used only to continue the walk.
                            tmpReplenish.put(refChild.getMemberId(), replenishVO);
                        }
                    } else {
                        // 已经存在下级引用成员关系，不允许修改
                        if (StringUtils.notEquals(refChild.getParentNumber(), current.getNumber())) {
                            result.addValidResult(root.getRowIndex(),
                                    ResManager.loadResFormat(
                                            "不能修改下级引用成员%1的层级关系。",
                                            "DefinedDimensionAction_16",
                                            "epm-eb-cube",
                                            viewMember.getNumber()
                                    ));
                        }
                        // This row is used only for recursion below. Its member source is the
                        // current row's own source, so the walk goes on through the existing view
                        // subtree.
                        replenishVO = voUtils.createExcelVo();
                        replenishVO.setViewMemberId(viewMember.getViewMemberId());
                        replenishVO.setMemberId(viewMember.getMemberId());
                        replenishVO.setViewParentId(viewMember.getParentId());
                        replenishVO.setNumber(viewMember.getNumber());
                        replenishVO.setShowNumber(viewMember.getShowNumber());
                        replenishVO.setViewLongNumber(viewMember.getLongNumber());
                        replenishVO.setViewLevel(viewMember.getLevel());
                        replenishVO.setMemberSource(source);
                    }
                } else {
                    // An imported child is marked so that the second pass of the public
                    // `checkChildren` does not walk it again as a root.
                    replenishVO = (MemberExcelVO) importVO;
                    ignMembersSet.add(replenishVO.getNumber());
                    // 不允许自行维护关系，不允许自行填写上下级关系为父引用成员
                    if (StringUtils.notEquals(replenishVO.getParentNumber(), current.getNumber())) {
                        result.addValidResult(root.getRowIndex()
                                , ResManager.loadResFormat(
                                        "已经存在下级引用成员%1，不能再导入上级引用成员。"
                                        , "DefinedDimensionAction_14", "epm-eb-cube", replenishVO.getNumber())
                        );
                    }
                }
                // The result is shared by all roots, so once any error is recorded no further
                // subtree is walked.
                if (result.isOk()) {
                    checkChildren(root, replenishVO, members, replenishMemberMap, ignMembersSet, voUtils, result);
                }
            }
            // Queued children are published after the loop, unless a row with the same number is
            // already in the import.
            for (IMemberVO entry : tmpReplenish.values()) {
                if (!members.containsKey(entry.getNumber())) {
                    replenishMemberMap.put(entry.getNumber(), entry);
                }
            }
        }
    }

    /**
     * For each row, this resolves the dimension parent and then the view parent, from the database
     * or else from the imported rows. An imported parent is marked as not a leaf. The row then
     * decides between add and update and takes sequence numbers from the shared maps.
     */
    protected void afterBatch(Map<String, IMemberVO> members, ValidResult<String> valid) {
        SaveMemberContext saveMemberContext = (SaveMemberContext) getContext();
        for (IMemberVO _member : members.values()) {
            MemberExcelVO _excelVo = (MemberExcelVO) _member;
            DimensionViewMember current = getMemValidator().getDbDimMemberMap().get(_excelVo.getNumber());
            DimensionViewMember parent = getMemValidator().getDbDimMemberMap().get(_excelVo.getParentNumber());
            if (parent == null) {
                MemberExcelVO _parent = (MemberExcelVO) members.get(_excelVo.getParentNumber());
                _parent.setIsLeaf(false);
                parent = new DimensionViewMember();
                parent.setId(_parent.getId());
                parent.setParentId(_parent.getParentId());
            }
            // `checkAddNewOrUpdate` compares the row with its stored dimension member, which is
            // null for a new member, and sets flags such as `isUpdateParent`.
            _excelVo.checkAddNewOrUpdate(saveMemberContext.getVoUtils(), current);
            // On a move, the old parent id and level are kept, and the row is given the next
            // sequence under its new parent.
            if (_excelVo.isUpdateParent()) {
                // 更新父成员
                _excelVo.setOldParentId(current.getParentId());
                _excelVo.setOldLevel(current.getLevel());
                int seq = getMemValidator().getDbSeqMap().compute(_excelVo.getParentId(),
                        (k, v) -> v != null ? v + 1 : 1);
                _excelVo.setSeq(seq);
            }
            // A move above already assigned a sequence of at least 1, so this applies only to rows
            // that still have 0.
            if (_excelVo.getSeq() == 0) {
                // 直接定义序列
                int seq = getMemValidator().getDbSeqMap().compute(_excelVo.getParentId(),
                        (k, v) -> v != null ? v + 1 : 1);
                _excelVo.setSeq(seq);
            }
            // In a view the same steps repeat on the view maps, using the view parent id and the
            // view sequence map.
            if (getContext().hasView()) {
                current = getMemValidator().getDbViewMemberMap().get(_excelVo.getNumber());
                parent = getMemValidator().getDbViewMemberMap().get(_excelVo.getParentNumber());
                if (parent == null) {
                    MemberExcelVO _parent = (MemberExcelVO) members.get(_excelVo.getParentNumber());
                    _parent.setIsLeaf(false);
                    parent = new DimensionViewMember();
                    parent.setViewMemberId(_parent.getViewMemberId());
                    parent.setMemberId(_parent.getId());
                    parent.setParentId(_parent.getViewParentId());
                }
                // For the view, `checkAddNewOrUpdateByView` compares the row with its stored view
                // member and sets `isUpdateParentView`.
                _excelVo.checkAddNewOrUpdateByView(saveMemberContext.getVoUtils(), current);
                if (_excelVo.isUpdateParentView()) {
                    // 更新父成员
                    _excelVo.setOldViewParentId(current.getParentId());
                    _excelVo.setOldViewLevel(current.getLevel());
                    int seq = getMemValidator().getDbViewSeqMap().compute(_excelVo.getViewParentId(),
                            (k, v) -> v != null ? v + 1 : 1);
                    _excelVo.setViewSeq(seq);
                }
                if (_excelVo.getViewSeq() == 0) {
                    // 直接定义序列
                    int seq = getMemValidator().getDbViewSeqMap().compute(_excelVo.getViewParentId(),
                            (k, v) -> v != null ? v + 1 : 1);
                    _excelVo.setViewSeq(seq);
                }
            }
        }
    }
}
