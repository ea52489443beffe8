/*
 * Builds the preset members that a new dimension view starts with. They are copied from the
 * dimension's base view or, for the internal company dimension, from another view in the same
 * group. getPersetMembers picks the source view and member filter, queries eb_viewmember ordered
 * by number and level, and hands the rows to handInitMember. handInitMember walks the parent-child
 * tree depth first and turns each row into a DimensionViewMember through transDimensionViewMember.
 * replaceId then swaps the temporary ids for database-generated ids level by level and rewrites
 * parent links to match, so it must run after the whole tree is built.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class ViewMemberHelper {

    private static final Log log = LogFactory.getLog(ViewMemberHelper.class);

    /**
     * Returns an empty list when the query finds no rows, and also for any dimension that is
     * neither change type nor internal company nor built on epm_userdefinedmembertree.
     * parentNumber, parentId and parentMemberId describe the node the top-level members are hung
     * under, and they seed each member's long number and parent links.
     */
    public static List<DimensionViewMember> getPersetMembers(Dimension dimension, Long currViewId, Long modelid, String parentNumber, Long parentId, Long parentMemberId, DynamicObject viewObj ) {
        QFilter baseViewFilter = new QFilter("model", QCP.equals, modelid).and("dimension", QCP.equals, dimension.getId());
        // The base view is found by number. Internal company uses IC_E001. Any other dimension
        // uses its short number or full number followed by 001, so a short number AB matches
        // AB001. A missing base view aborts with an exception.
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))
            baseViewFilter.and("number", QCP.equals, "IC_E001");
        else
            baseViewFilter.and(new QFilter("number", QCP.equals, dimension.getShortNumber() + "001").or("number", QCP.equals, dimension.getNumber() + "001"));
        DynamicObject baseView = QueryServiceHelper.queryOne("eb_dimensionview", "id", baseViewFilter.toArray());
        if (baseView == null) {
            throw new KDBizException(ResManager.loadKDString("视图不存在", "BailOrgImportFormPlugin_6", "epm-eb-formplugin"));
        }
        Long baseViewId = baseView.getLong("id");
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelid);
        qfBuilder.add(new QFilter("dimension", QCP.equals, dimension.getId()));
        boolean icInner = false;
        if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
            // For internal company, members come from another view in the current view's group
            // when one exists. The current view is removed first so it never reads from itself,
            // and the view taken is whichever the set's iterator returns first. icInner records
            // that case.
            Set<Long> groupViews = ViewGroupManager.getInstance().getViewsByViewId(currViewId, viewObj);
            groupViews.removeIf(e-> e.equals(currViewId));
            if(groupViews.isEmpty())
                qfBuilder.add(new QFilter("view.id", QCP.equals, baseViewId));
            else{
                icInner = true;
                Long luckViewId = groupViews.iterator().next();
                qfBuilder.add(new QFilter("view.id", QCP.equals, luckViewId));
            }
        } else {
            qfBuilder.add(new QFilter("view.id", QCP.equals, baseViewId));
        }
        String selectFields = "id,name,number,parent.id as parentid,isleaf,longnumber ,level as dseq ,level,view,refview,shownumber,dimension,memberid,aggoprt";
        List<DimensionViewMember> initMember = new ArrayList<>(16);
        // isCross is measured against the base view even when the internal company rows are read
        // from a group view.
        boolean isCross = ViewGroupManager.getInstance().isCrossGroup(baseViewId.toString(), currViewId, viewObj);
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber())) {
            //变动类型维度
            if (isCross) {
                //跨组取变动类型标准
                qfBuilder.add("number", "in", DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET);
            }
            // When crossing groups, only the numbers in CHANGETYPE_VIEW_ALL_PRESET are taken. Rows
            // are grouped by parent id so handInitMember can look up each row's children. Passing
            // false for ischild means only level-one preset numbers start a subtree.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", selectFields, qfBuilder.toArray(), "number,level");
            if (CollectionUtils.isEmpty(query)) {
                return new ArrayList<>(16);
            }
            Map<Long, List<DynamicObject>> parentMap = query.stream().collect(Collectors.groupingBy(x -> x.getLong("parentid")));
            handInitMember(modelid, initMember, parentMap, query, parentNumber, parentId, parentMemberId, false,isCross);
        } else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
            //内部公司维度
            if(isCross&!icInner){
                //内部公司
                qfBuilder.add("number", "in", DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET);
            }
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", selectFields, qfBuilder.toArray(), "number,level");
            if (CollectionUtils.isEmpty(query)) {
                return new ArrayList<>(16);
            }
            Map<Long, List<DynamicObject>> parentMap = query.stream().collect(Collectors.groupingBy(x -> x.getLong("parentid")));
            // isCross&!icInner is what gets passed on. Members copied from a view in the same
            // group are therefore marked as inner references even when the base view lies in
            // another group, and the preset number filter above is skipped in that same case.
            handInitMember(modelid, initMember, parentMap, query, parentNumber, parentId, parentMemberId, false,isCross&!icInner);
        } else if ("epm_userdefinedmembertree".equals(dimension.getMemberModel())) {
            // A user-defined member tree contributes only the member numbered with its short
            // number plus None, always as a leaf. These rows bypass handInitMember, so no
            // level-one check applies.
            qfBuilder.add(new QFilter("number", QCP.equals, dimension.getShortNumber() + "None"));
            DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", selectFields, qfBuilder.toArray(), "number,level");
            if (CollectionUtils.isEmpty(query)) {
                return initMember;
            }
            for (DynamicObject dynamicObject : query) {
                DimensionViewMember dimensionViewMember = transDimensionViewMember(modelid, dynamicObject, parentNumber, parentId, parentMemberId,isCross, true);
                initMember.add(dimensionViewMember);
            }
        }

        if (!initMember.isEmpty()) {
            // replaceId reads the first and last level of its list and would fail on an empty one.
            replaceId(initMember);
        }
        return initMember;
    }

    /**
     * 主键id重新生成
     */
    public static void replaceId(List<DimensionViewMember> dimensionViewMembers) {
        // Members are regrouped by level, keeping their order within a level, and written back
        // into the same list sorted by level ascending. The caller's list therefore changes order
        // as well as ids.
        List<DimensionViewMember> tempObjs = new ArrayList<>(dimensionViewMembers);
        dimensionViewMembers.clear();
        Map<Integer, List<DimensionViewMember>> levelDynamicObjectMap = new LinkedHashMap<>();
        for (DimensionViewMember toSaveObj : tempObjs) {
            List<DimensionViewMember> objs = levelDynamicObjectMap.computeIfAbsent(toSaveObj.getLevel(), k -> new LinkedList<>());
            objs.add(toSaveObj);
        }
        // idsMap maps each old id to its new one. A parent sits on a lower level that is processed
        // first, so a child's parentId can be looked up. For example, a level-1 member with old id
        // 10 gets new id 500, and its level-2 child whose parentId is 10 is then set to 500. A
        // parentId not found, such as the outer parent given to top-level members, is kept as is.
        Map<Long, Long> idsMap = new LinkedHashMap<>();
        List<Integer> levels = levelDynamicObjectMap.keySet().stream().sorted(Comparator.naturalOrder()).collect(Collectors.toList());

        int i = levels.get(0), last = levels.get(levels.size() - 1);

        for (; i <= last; i++) {
            List<DimensionViewMember> dimensionViewMembers1 = levelDynamicObjectMap.get(i);
            // genLongIds returns one id per member of the current level, matched to members by
            // position j.
            long[] newIds = DBServiceHelper.genLongIds(null, dimensionViewMembers1.size());
            int jn = dimensionViewMembers1.size();
            for (int j = 0; j < jn; j++) {
                DimensionViewMember dimensionViewMember = dimensionViewMembers1.get(j);
                // putIfAbsent keeps the first mapping if two members carried the same old id.
                idsMap.putIfAbsent(dimensionViewMember.getViewMemberId(), newIds[j]);
                dimensionViewMember.setViewMemberId(newIds[j]);
                Long parentId = idsMap.get(dimensionViewMember.getParentId());
                if (parentId != null) {
                    dimensionViewMember.setParentId(parentId);
                }
            }
            dimensionViewMembers.addAll(dimensionViewMembers1);
        }
    }


    /**
     * Copies one queried eb_viewmember row into a new member marked status C and enabled, with a
     * temporary id from ID.genLongId that replaceId later replaces. isCross chooses OUTER_REF over
     * INNER_REF as the view member source, and isleaf is set as given rather than read from the
     * row.
     */
    public static DimensionViewMember transDimensionViewMember(Long modelId, DynamicObject dynamicObject, String parentLongNumber, Long parentId, Long parentMemberId,Boolean isCross, Boolean isleaf) {

        try {
            DimensionViewMember dimensionViewMember = new DimensionViewMember();
            dimensionViewMember.setStatus("C");
            dimensionViewMember.setEnable("1");
            dimensionViewMember.setViewMemberId(ID.genLongId());
            dimensionViewMember.setName(dynamicObject.getString("name"));
            dimensionViewMember.setMemberId(dynamicObject.getLong("memberid"));
            if(isCross) {
                dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.OUTER_REF.getIndex());
            }else {
                dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
            }
            dimensionViewMember.setNumber(dynamicObject.getString("number"));
            dimensionViewMember.setAggoprt(dynamicObject.getString("aggoprt"));
            long dbRefView = dynamicObject.getLong("refview");
            // A positive refview wins; otherwise the row's own view becomes the reference.
            dimensionViewMember.setRefview(dbRefView > 0 ? dbRefView : dynamicObject.getLong("view"));
            dimensionViewMember.setShowNumber(dynamicObject.getString("shownumber"));
            dimensionViewMember.setMembersource(MemberSourceEnum.SYSTEM_IMPORT.getIndex());
            dimensionViewMember.setLevel(dynamicObject.getInt("level"));
            // The number is appended to the parent's long number with !, so parent A and number B
            // give A!B.
            String currLongNumber = parentLongNumber + "!" + dimensionViewMember.getNumber();
            dimensionViewMember.setLongNumber(currLongNumber);
            dimensionViewMember.setParentId(parentId);
            dimensionViewMember.setParentMemberId(parentMemberId);
            dimensionViewMember.setModel(modelId);
            dimensionViewMember.setDimension(dynamicObject.getLong("dimension"));
            dimensionViewMember.setDseq(dynamicObject.getInt("dseq"));
            dimensionViewMember.setIsLeaf(isleaf);
            return dimensionViewMember;


        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged, while any other failure is logged and
            // rethrown as a business exception carrying the request trace id.
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }

    /**
     * Adds each kept row and then its whole subtree before moving to the next sibling, so
     * initMember lists parents ahead of their children. At the top call (ischild false), a row is
     * skipped unless its number is in either level-one preset list. Recursive calls pass true and
     * keep every child.
     */
    public static void handInitMember(Long modelid, List<DimensionViewMember> initMember, Map<Long, List<DynamicObject>> parentMap,
                                      List<DynamicObject> dataList, String parentLongNumber, Long parentId,Long parentMemberId, Boolean ischild,Boolean isCross) {
        for (DynamicObject dynamicObject : dataList) {

            if (!DimensionViewConstant.CHANGETYPE_VIEW_PRESET_LEVEL_ONE.contains(dynamicObject.getString("number")) &&
                    !DimensionViewConstant.INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE.contains(dynamicObject.getString("number")) && !ischild)
                continue;
            List<DynamicObject> childList = parentMap.get(dynamicObject.getLong("id"));
            Boolean isleaf;
            // A row is a leaf exactly when parentMap holds no rows under its id.
            if (CollectionUtils.isNotEmpty(childList)) {
                isleaf = false;
            } else {
                isleaf = true;
            }

            DimensionViewMember dimensionViewMember = transDimensionViewMember(modelid, dynamicObject, parentLongNumber, parentId,parentMemberId,isCross,isleaf);
            initMember.add(dimensionViewMember);
            // Children are linked to this member's temporary view member id and its member id, and
            // use its long number as their prefix.
            if (CollectionUtils.isNotEmpty(childList)) {
                //递归生成所有的子成员
                handInitMember(modelid, initMember, parentMap, childList, dimensionViewMember.getLongNumber(),
                        dimensionViewMember.getViewMemberId(),dimensionViewMember.getMemberId(), true,isCross);
            }
        }
    }
}
