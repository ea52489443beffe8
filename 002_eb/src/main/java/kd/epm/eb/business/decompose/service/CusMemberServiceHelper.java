/*
 * Creates and removes hidden child members whose number is a source member's number plus "._inv",
 * used for approval adjustment. For each source member, createStructOfCusMember builds one record
 * in the dimension's member model under that member. createViewCusMember builds a view-member row
 * in each view of the source view's group that contains the source member. The add methods save
 * both in one transaction, sync OLAP data through the shared ViewMemberManager and bump the
 * dimension version. Existing records are reused rather than duplicated, and deletion removes view
 * rows, member record, custom properties and OLAP member, then updates versions.
 */
package kd.epm.eb.business.decompose.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;

public class CusMemberServiceHelper {

    private static final Log log = LogFactory.getLog(CusMemberServiceHelper.class);
    /**
     * Singleton shared by the add and delete paths to push member changes to OLAP.
     */
    private static final ViewMemberManager vmManager = ViewMemberManager.getInstance();

    /**
     * Returns the cached "._inv" member if the view already has one, so repeat calls skip the
     * length check and all writes. Otherwise it builds, saves and syncs in one transaction, then
     * returns the member as read again from ModelCacheContext after saving. Example: member A100
     * in view V yields, or returns the existing, A100._inv in V.
     */
    public static Member addCosmicMember(Long modelId, Member member, Long viewId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = member.getDimension();
        String dimNumber = dimension.getNumber();
        String memNum = member.getNumber();
        Member cusMember = dimension.getMember(viewId, memNum + "._inv");
        if (cusMember != null) {
            return cusMember;
        }
        // Throws KDBizException before anything is built if the suffixed number would not fit the
        // number field.
        checkBeforeAddCosmicMember(dimNumber, memNum);

        DynamicObject structOfCusMember = createStructOfCusMember(modelId, member);
        List<DynamicObject> viewCusMembers = createViewCusMember(modelId, viewId, member, structOfCusMember);
        // Any Throwable from saving, syncing or versioning is logged. The transaction is then
        // marked for rollback, and a KDBizException carrying only the original message is thrown.
        try (TXHandle tx = TX.required("insert adjust invMember")) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{structOfCusMember});
                // The view list can be empty, for example for dimensions without views or when
                // every view already holds the row, and then no second save is issued.
                if (!viewCusMembers.isEmpty()) {
                    SaveServiceHelper.save(viewCusMembers.toArray(new DynamicObject[0]));
                }
                SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(), dimension.getMemberTable(), 0L);
                vmManager.syncOlapData(ctx);
                CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            } catch (Throwable e) {
                log.error(ResManager.loadKDString("保存审批调整自定义虚拟成员失败。", "CusMemberServiceHelper_2", "epm-eb-business", new Object[0]), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }

        }
        return ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, viewId, memNum + "._inv");
    }

    /**
     * Batch variant: groups members by dimension number and runs one transaction per dimension,
     * taking each dimension's view id from viewMap by that number. It neither checks the cache for
     * an existing member nor checks number length first, and returns nothing. An exception in one
     * dimension ends the loop, so later dimensions are not processed.
     */
    public static void addCosmicMember(Long modelId, List<Member> members, Map<String, Long> viewMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Map<String, List<Member>> memberMaps = new HashMap<>(members.size());
        for (Member member : members) {
            // Example: members A1 and A2 of Account and E1 of Entity give two groups, Account ->
            // [A1, A2] and Entity -> [E1].
            List<Member> memberList = memberMaps.getOrDefault(member.getDimension().getNumber(), new ArrayList<>());
            memberList.add(member);
            memberMaps.put(member.getDimension().getNumber(), memberList);
        }

        for (Map.Entry<String, List<Member>> entry : memberMaps.entrySet()) {
            List<DynamicObject> saveStructMembers = new ArrayList<>(entry.getValue().size());
            List<DynamicObject> saveViewMembers = new ArrayList<>(entry.getValue().size());
            for (Member m : entry.getValue()) {
                DynamicObject structMember = createStructOfCusMember(modelId, m);
                saveStructMembers.add(structMember);
                saveViewMembers.addAll(createViewCusMember(modelId, viewMap.get(entry.getKey()), m, structMember));
            }

            try (TXHandle tx = TX.required("insert adjust invMember")) {
                try {
                    SaveServiceHelper.save(saveStructMembers.toArray(new DynamicObject[0]));
                    if (!saveViewMembers.isEmpty()) {
                        SaveServiceHelper.save(saveViewMembers.toArray(new DynamicObject[0]));
                    }
                    // The dimension is read from the model cache by number to build one sync
                    // context for the whole group.
                    Dimension dimension = modelCache.getDimension(entry.getKey());
                    SaveMemberContext ctx = new SaveMemberContext(modelCache, dimension.getNumber(), dimension.getMemberModel(), dimension.getMemberTable(), 0L);
                    vmManager.syncOlapData(ctx);
                    CubeUtils.updateDimensionVersion(modelId, dimension.getId());
                } catch (Throwable e) {
                    log.error(ResManager.loadKDString("保存审批调整自定义虚拟成员失败。", "CusMemberServiceHelper_2", "epm-eb-business", new Object[0]), e);
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }

    }

    /**
     * Builds unsaved view-member rows for the "._inv" member; dimensions listed in
     * View.NoViewDimNums get none. Views in the group that lack the source member are skipped. A
     * view that already holds the "._inv" row adds nothing, so only new rows are returned.
     */
    private static List<DynamicObject> createViewCusMember(Long modelId, Long viewId, Member member, DynamicObject structOfCusMember) {

        Dimension dimension = member.getDimension();
        String dimNumber = dimension.getNumber();
        if (View.NoViewDimNums.contains(dimNumber)) {
            return new ArrayList<>(0);
        }
        String cusMemNum = member.getNumber() + "._inv";
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        List<DynamicObject> cusViewMemberDys = new ArrayList<>(10);
        // 视图组内每个包含该成员的视图都生成自定义成员
        List<Long> viewIds = MemberServiceHelper.getViewGroupViewsByViewId(viewId);
        for (Long vId : viewIds) {
            Member viewMem = dimension.getMember(vId, member.getNumber());
            if (viewMem == null) {
                continue;
            }

            // The source member's own view row supplies the parent id, level and long number for
            // the new row.
            DynamicObject viewMemberDy = BusinessDataServiceHelper.loadSingle("eb_viewmember", new QFilter("view", "=", vId)
                    .and("number", "=", member.getNumber()).toArray());
            DynamicObject cusViewMember = BusinessDataServiceHelper.loadSingle("eb_viewmember", new QFilter("view", "=", vId)
                    .and("number", "=", cusMemNum)
                    .toArray());
            if (cusViewMember == null) {
                cusViewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                cusViewMember.set("number", cusMemNum);
                cusViewMember.set("shownumber", cusMemNum);
                cusViewMember.set("name", structOfCusMember.get("name"));
                cusViewMember.set("parent", viewMemberDy.get("id"));
                cusViewMember.set("model", modelId);
                cusViewMember.set("dimension", dimension.getId());
                cusViewMember.set("view", vId);
                cusViewMember.set("membersource", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
                cusViewMember.set("isleaf", "1");
                cusViewMember.set("enable", "0");
                cusViewMember.set("disable", "1");
                // Placed one level below the source member. Example: source level 3 and long
                // number Root!A100 give level 4 and Root!A100!A100._inv.
                cusViewMember.set("level", viewMemberDy.getInt("level") + 1);
                cusViewMember.set("dseq", 1);
                cusViewMember.set("longnumber", viewMemberDy.getString("longnumber") + '!' + cusMemNum);
                // Links the view row to the member record by its id; delCosmicMember deletes view
                // rows through this field.
                cusViewMember.set("memberid", structOfCusMember.get("id"));
                cusViewMember.set("aggoprt", AggOprtEnum.ADD.getSign());
                cusViewMember.set("modifydate", now);
                cusViewMember.set("modifier", userId);
                cusViewMember.set("status", "C");
                cusViewMemberDys.add(cusViewMember);
            }

        }
        return cusViewMemberDys;
    }

    /**
     * Returns the model's existing "._inv" record if one is stored. Otherwise it builds an
     * unsaved, disabled leaf under the source member, copying fields from the source member's
     * stored record loaded by id.
     */
    private static DynamicObject createStructOfCusMember(Long modelId, Member member) {
        Dimension dimension = member.getDimension();
        String dimNumber = dimension.getNumber();

        String cusMemNum = member.getNumber() + "._inv";
        DynamicObject cusObject = BusinessDataServiceHelper.loadSingle(dimension.getMemberModel(), new QFilter("model", "=", modelId)
                .and("number", "=", cusMemNum).toArray());
        if (cusObject != null) {
            return cusObject;
        }
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();

        // 处理cusMember名称
        String cusMemName = member.getName() + "._inv";
        // Caps the name at 255 characters. Example: a 252-character name becomes 257 characters
        // with the suffix and is cut to 255, dropping the last two characters of "._inv".
        if (cusMemName.length() > 255) {
            cusMemName = cusMemName.substring(0, 255);
        }
        DynamicObject memberDy = BusinessDataServiceHelper.loadSingle(member.getId(), dimension.getMemberModel());

        cusObject = BusinessDataServiceHelper.newDynamicObject(dimension.getMemberModel());
        // A new global id is set now, so the view rows built afterwards can reference it through
        // memberid before anything is saved.
        cusObject.set("id", GlobalIdUtil.genGlobalLongId());
        cusObject.set("number", cusMemNum);
        cusObject.set("shownumber", cusMemNum);
        cusObject.set("parent", member.getId());
        cusObject.set("name", cusMemName);
        cusObject.set("simplename", memberDy.get("simplename"));
        cusObject.set("status", memberDy.get("status"));
        cusObject.set("creator", userId);
        cusObject.set("modifier", userId);
        cusObject.set("createtime", now);
        cusObject.set("modifytime", now);
        cusObject.set("aggoprt", AggOprtEnum.ADD.getSign());
        cusObject.set("storagetype", StorageTypeEnum.STORAGE.getIndex());
        cusObject.set("model", memberDy.get("model"));
        cusObject.set("dimension", memberDy.get("dimension"));
        cusObject.set("level", memberDy.getInt("level") + 1);
        cusObject.set("dseq", 1);
        cusObject.set("longnumber", memberDy.getString("longnumber") + '!' + cusMemNum);
        cusObject.set("isleaf", "1");
        cusObject.set("enable", "0");
        cusObject.set("disable", "1");
        cusObject.set("disabledate", memberDy.getDate("disabledate"));
        cusObject.set("membersource", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        cusObject.set("customvalues", memberDy.get("customvalues"));
        boolean hasProperty = false;
        // Account copies its dataset, account type and debit/credit direction. Entity sets its
        // merger, inner, outer and exchange-rate flags to '0' and executor and owner to 0L. Any
        // non-preset dimension also copies datatype. Property entries are copied only when one of
        // these branches ran.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            cusObject.set("dataset", memberDy.get("dataset"));
            cusObject.set("accounttype", memberDy.get("accounttype"));
            cusObject.set("drcrdirect", memberDy.get("drcrdirect"));
            hasProperty = true;
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            cusObject.set("currency", memberDy.get("currency"));
            cusObject.set("mergernode", '0');
            cusObject.set("isinnerorg", '0');
            cusObject.set("isouterorg", '0');
            cusObject.set("isexchangerate", '0');
            cusObject.set("executor", 0L);
            cusObject.set("owner", 0L);
            hasProperty = true;
        }
        if (!dimension.isPreset()) {
            cusObject.set("datatype", memberDy.get("datatype"));
            hasProperty = true;
        }
        if (hasProperty) {
            DynamicObjectCollection propertyEntry = memberDy.getDynamicObjectCollection("propertyentry");
            if (CollectionUtils.isNotEmpty(propertyEntry)) {
                DynamicObjectCollection propertyEntryCopy = cusObject.getDynamicObjectCollection("propertyentry");
                // Each copy keeps only seq and propertyvalue from its source entry, in source
                // order.
                for (DynamicObject property : propertyEntry) {
                    DynamicObject propertyCopy = new DynamicObject(propertyEntryCopy.getDynamicObjectType());
                    propertyCopy.set("seq", property.get("seq"));
                    propertyCopy.set("propertyvalue", property.get("propertyvalue"));
                    propertyEntryCopy.add(propertyCopy);
                }
            }
        }
        return cusObject;
    }

    /**
     * Checks that the number with the "._inv" suffix fits the number field length of the
     * dimension's member tree model. Example: A100 is checked as A100._inv.
     */
    private static void checkBeforeAddCosmicMember(String dimNumber, String memNum) {
        if (!MetaUtils.verifyMetaLength(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber), "number", memNum + "._inv")) {
            throw new KDBizException(ResManager.loadKDString("维度成员编码过长，不允许审批调整。", "CusMemberServiceHelper_1", "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Removes one "._inv" member in a single transaction. View-member rows are deleted by memberid
     * and the member record by id. Then custom properties are removed, and the property cache
     * version, the OLAP member (by number) and the dimension version are updated. Failures roll
     * back and are rethrown as KDBizException.
     */
    public static void delCosmicMember(Long modelId, Member cusMember) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = cusMember.getDimension();
        String dimNumber = dimension.getNumber();
        try (TXHandle tx = TX.required("delete adjust invMember")) {
            try {
                DeleteServiceHelper.delete("eb_viewmember", new QFilter("memberid", "=", cusMember.getId()).toArray());
                DeleteServiceHelper.delete(dimension.getMemberModel(), new QFilter("id", "=", cusMember.getId()).toArray());
                // 删除维度成员时，删除成员自定义属性
                CustomPropertyUtils.deletePropertyByRef(Collections.singleton(cusMember.getId()));
                // 更新维度属性版本
                MemberPropCacheService.updateVersion(modelId, dimension.getId());
                vmManager.delOlapMember(Collections.singletonList(cusMember.getNumber()), dimNumber, modelCache);
                CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            } catch (Throwable e) {
                log.error(ResManager.loadKDString("删除审批调整自定义虚拟成员失败。", "CusMemberServiceHelper_3", "epm-eb-business", new Object[0]), e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }

        }
    }

    /**
     * Passes a null dimension number, so every entry of memberMap is processed.
     */
    public static void deleteCosmicMember(Long modelId, Map<String, String> memberMap, Map<String, Long> dimViewMap) {
        deleteCosmicMember(modelId, memberMap, null, dimViewMap);
    }

    /**
     * memberMap maps a dimension number to a source member number, and dimViewMap maps it to the
     * view id used for the lookup. With decDimNumber set, only that dimension is processed. A
     * "._inv" member is deleted only when it is found in that view and
     * AdjustServiceHelper.hasDecomposeAdjust reports false. Each deletion runs in its own
     * transaction through delCosmicMember.
     */
    public static void deleteCosmicMember(Long modelId, Map<String, String> memberMap, String decDimNumber, Map<String, Long> dimViewMap) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, String> deleteCosmicMap = new HashMap<>(16);
        if (decDimNumber != null) {
            String memberNumber = memberMap.get(decDimNumber);
            deleteCosmicMap.put(decDimNumber, memberNumber);
        } else {
            deleteCosmicMap.putAll(memberMap);
        }

        for (Map.Entry<String, String> entry : deleteCosmicMap.entrySet()) {
            String dimNumber = entry.getKey();
            String memberNumber = entry.getValue();
            Long viewId = dimViewMap.get(dimNumber);
            Member cosmicMember = modelCache.getMember(dimNumber, viewId, memberNumber + "._inv");

            if (cosmicMember != null && !AdjustServiceHelper.hasDecomposeAdjust(modelId, dimNumber, memberNumber, dimViewMap)) {
                CusMemberServiceHelper.delCosmicMember(modelId, cosmicMember);
            }
        }
    }
}
