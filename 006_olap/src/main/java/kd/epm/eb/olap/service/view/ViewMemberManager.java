/*
 * Creates, updates and deletes dimension view members (eb_viewmember rows) and the master
 * dimension members behind them. It also keeps the INNER_REF copies of those members in the other
 * views of a view group in step, and pushes structural changes to OLAP. Insert paths validate with
 * MemberValidator, build rows with buiDimMember and buiViewMember, place each new top after its
 * existing siblings, and build group copies with newRefMember. They then save everything in one
 * transaction, clear the leaf flag of new parents, refresh caches and call syncOlapData after
 * commit. Delete paths collect descendants by longnumber prefix, run the reference checks and the
 * MemberQuoteService check, delete rows, re-flag parents as leaves, remove master members that no
 * view row still uses, drop them from OLAP and bump the dimension version in a finally block.
 */
package kd.epm.eb.olap.service.view;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BizRequire;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonCheckUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.DynamicObjectUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.context.SyncViewMemberContext;
import kd.epm.eb.olap.service.view.valid.MemberValidator;
import kd.epm.eb.olap.service.view.valid.ValidResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance fields: every operation reads and writes eb_viewmember rows, the dimension's
 * member entity and the model cache, so the single shared instance serves all callers.
 */
public class ViewMemberManager {
    
    private static final Log log = LogFactory.getLog(ViewMemberManager.class);

    /**
     * Two quote resource kinds, ControlMapping and BGCONTROLRECORD. Lists.newArrayList returns a
     * mutable ArrayList, so a change made by one caller is seen by every other caller.
     */
    public static final List<MemberQuoteResourceEnum> excludeResourceEnum = Lists.newArrayList(MemberQuoteResourceEnum.ControlMapping,MemberQuoteResourceEnum.BGCONTROLRECORD);
    /**
     * Private, so the only instance is the one created by the Singleton enum and returned by
     * getInstance.
     */
    private ViewMemberManager() {
    }
    
    /**
     * Returns every member of the given view whose membersource is COSMIC_INVISIBLE, keyed by
     * member number. viewId must be positive or BizRequire throws; modelId is used as given. A
     * view with no such member yields an empty HashMap. Collectors.toMap throws
     * IllegalStateException if two rows share a number, so numbers must be unique within the view
     * for this call to succeed.
     */
    public Map<String,DimensionViewMember> getAllInvViewMember(Long modelId, Long viewId) {
        BizRequire.isTrue(viewId!=null&&viewId>0, ResManager.loadKDString("视图ID不能为空。", "ViewMemberManager_15", "epm-eb-olap"));
        QFBuilder builder = new QFBuilder();
        builder.add("model.id" ,"=", modelId);
        builder.add("view.id" ,"=",viewId);
        builder.add("membersource" ,"=",ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        // The field list matches the setters below one to one. A new setter needs its property
        // added here as well, since the query returns only the listed properties.
        String field = "id,parent.id,parent.number,number,shownumber,name,longnumber,memberid,level,isleaf,"
                + "membersource,dseq,refview.id,model.id,dimension.id,view.id,"
                + "aggoprt,status,enable,disable"
                + ",mergernode"
                + ",isoffsetentry"
                ;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", field, builder.toArray());
        if (CollectionUtils.isEmpty(dynamicObjects)){
            return new HashMap<>(16);
        }
        return dynamicObjects.stream().map(obj -> {
            return Builder.of(DimensionViewMember::new)
                    .with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
                    .with(DimensionViewMember::setParentId, obj.getLong("parent.id"))
                    .with(DimensionViewMember::setParentNumber, obj.getString("parent.number"))
                    .with(DimensionViewMember::setNumber, obj.getString("number"))
                    .with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
                    .with(DimensionViewMember::setName, obj.getString("name"))
                    .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                    .with(DimensionViewMember::setMemberId, obj.getLong("memberid"))
                    .with(DimensionViewMember::setLevel, obj.getInt("level"))
                    .with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
                    .with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
                    .with(DimensionViewMember::setDseq, obj.getInt("dseq"))
                    .with(DimensionViewMember::setRefview, obj.getLong("refview.id"))
                    .with(DimensionViewMember::setModel, obj.getLong("model.id"))
                    .with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
                    .with(DimensionViewMember::setView, obj.getLong("view.id"))
                    .with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
                    .with(DimensionViewMember::setStatus, obj.getString("status"))
                    .with(DimensionViewMember::setEnable, obj.getString("enable"))
                    .with(DimensionViewMember::setDisable, obj.getString("disable"))
                    .with(DimensionViewMember::setMergernode, obj.getString("mergernode"))
                    .with(DimensionViewMember::setIsoffsetentry, obj.getString("isoffsetentry"))
                    .build();
        }).collect(Collectors.toMap(x -> x.getNumber(), x -> x));
    }
    
    /**
     * Enum holder. The JVM creates INSTANCE once, on first use of the enum, and class
     * initialisation makes that creation thread-safe without explicit locking.
     */
    private enum Singleton {
        INSTANCE;
        private final ViewMemberManager instance;

        Singleton() {
            instance = new ViewMemberManager();
        }
    }

    /**
     * The only way to obtain the manager, since the constructor is private.
     */
    public static ViewMemberManager getInstance() {
        return ViewMemberManager.Singleton.INSTANCE.instance;
    }

    /**
     * Overload with no failure limit, so validation stops at the first invalid member by throwing.
     */
    public List<Pair<DimensionViewMember, String>> insertViewAndDimMember(long modelId, String dimNumber, Long viewId, List<DimensionViewMember> newMembers) {
        return insertViewAndDimMember(modelId,dimNumber,viewId,newMembers,null);
    }

    /**
     * Inserts a batch of new view members into viewId. It creates master dimension members for
     * numbers not yet stored and INNER_REF copies in other views of the same group. Returns null
     * when the list is empty or the insert succeeds. With a non-null failValidResultAmountInteger,
     * invalid members are returned as (member, error) pairs instead of thrown, and nothing is
     * written. Any other failed check throws KDBizException before the transaction opens.
     */
    public List<Pair<DimensionViewMember, String>> insertViewAndDimMember(long modelId, String dimNumber, Long viewId, List<DimensionViewMember> newMembers,Integer failValidResultAmountInteger) {
        if (newMembers.isEmpty()) {
            // An empty batch returns before the view is loaded, so an unknown viewId is not
            // reported in that case.
            return null;
        }
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。","ViewMemberManager_3", "epm-eb-olap"));
        // Show numbers and numbers must each be unique inside the batch. Example: show numbers A,
        // B, A give a set of size 2 against a list of 3, so the first check throws; the same test
        // then runs on numbers.
        Set<String> distinctSet = newMembers.stream().map(DimensionViewMember::getShowNumber).collect(Collectors.toSet());
        BizRequire.isTrue(distinctSet.size()==newMembers.size(), ResManager.loadKDString("编码不能重复。","ViewMemberManager_20", "epm-eb-olap"));
        distinctSet = newMembers.stream().map(DimensionViewMember::getNumber).collect(Collectors.toSet());
        BizRequire.isTrue(distinctSet.size()==newMembers.size(), ResManager.loadKDString("内码不能重复。","ViewMemberManager_5", "epm-eb-olap"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        // The context carries the model cache, dimension number, member entity, member table and
        // target view. buiDimMember and buiViewMember take model, dimension and view from it, so
        // every row built below lands in viewId.
        SaveMemberContext ctx = new SaveMemberContext(modelCache,dimNumber,dimension.getMemberModel(),dimension.getMemberTable(),viewId);
        MemberValidator validator = MemberValidator.getValidator(modelCache,dimNumber,viewId);
        // Null limit: fail fast, throwing with the first validator message.
        if(failValidResultAmountInteger==null){
            for (DimensionViewMember viewMember : newMembers) {
                ValidResult validResult = validator.valid(viewMember);
                BizRequire.isTrue(validResult.ok(), validResult.getErrMsg());
            }
        }else{
            // Limited mode: failures accumulate until their count equals the limit. Example: with
            // limit 2 and failures on the 3rd and 5th members, the method returns right after
            // checking the 5th. A limit of 0 never equals a size of 1 or more, so every failure is
            // collected and returned after the loop.
            List<Pair<DimensionViewMember, String>> pairList = new ArrayList<>(16);
            for(DimensionViewMember viewMember : newMembers){
                ValidResult validResult = validator.valid(viewMember, true);
                if (validResult.ok()){
                    continue;
                }
                pairList.add(Pair.of(viewMember,validResult.getErrMsg()));
                if(failValidResultAmountInteger.equals(pairList.size())){
                    return pairList;
                }
            }
            // The limit was not reached but some members failed. They are returned and nothing is
            // saved.
            if (CollectionUtils.isNotEmpty(pairList)){
                return pairList;
            }
        }
        // The source of the first member decides the cross-view check for the whole batch, so
        // members with another source in the same batch get that same check.
        String viewMembersource = newMembers.get(0).getViewMembersource();
        // Only ADD and OUTER_REF members get the cross-view duplicate check; other sources skip
        // it.
        if (StringUtils.equals(viewMembersource,ViewMemberSourceEnum.ADD.getIndex()) || StringUtils.equals(viewMembersource,ViewMemberSourceEnum.OUTER_REF.getIndex())){
            // 新增成员，验证其它视图是否存在
            Set<Long> viewIds = Sets.newLinkedHashSet();
            // ADD compares against every view of the dimension, OUTER_REF only against the views
            // in the same group. In both cases the target view itself is removed before the query.
            if(StringUtils.equals(viewMembersource,ViewMemberSourceEnum.ADD.getIndex())){
                //非视图组新增，验证所有视图组
                viewIds = ViewGroupManager.getInstance().getViewByDimensionId(modelId,dimension.getId()).stream().map(item->item.getLong("id")).collect(Collectors.toSet());
            }else if (StringUtils.equals(viewMembersource,ViewMemberSourceEnum.OUTER_REF.getIndex())){
                //通过外部引用新增，验证新增视图的视图组
                viewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
            }
            viewIds.removeIf(item -> item.equals(viewDy.getLong("id")));
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("view", "in", viewIds));
            builder.add(new QFilter("dimension", "=", dimension.getId()));
            builder.add(new QFilter("number", "in", newMembers.stream().map(DimensionViewMember::getNumber).collect(Collectors.toSet())));
            // One matching row is enough to reject the batch. The message names that member's
            // number and the view that already holds it.
            DynamicObject existObj = QueryServiceHelper.queryOne("eb_viewmember", "id,number,name,view.name", builder.toArray());
            if (existObj!=null){
                throw new KDBizException(ResManager.loadResFormat("成员%1在视图%2中存在，请从成员所在视图%3中导入。",
                        "ViewMemberManager_6","epm-eb-olap", existObj.getString("number"), existObj.getString("view.name"),existObj.getString("view.name")));
            }
        }
        // Master members are built only for numbers the validator did not find among stored
        // members, so importing an existing member reuses it. A view member row is built for every
        // input.
        List<DynamicObject> dimMembers = Lists.newArrayListWithCapacity(newMembers.size());
        List<DynamicObject> viewMembers = Lists.newArrayListWithCapacity(newMembers.size());
        for (DimensionViewMember saveMember : newMembers) {
            // buiDimMember runs before buiViewMember for the same member. When the input has no
            // member id, buiDimMember generates one and writes it back to the bean, and
            // buiViewMember then copies that id into memberid.
            if (!validator.getDbDimMemberMap().containsKey(saveMember.getNumber())) {
                DynamicObject dimMember = buiDimMember(saveMember, ctx);
                dimMembers.add(dimMember);
            }
            DynamicObject viewMember = buiViewMember(saveMember, null, ctx);
            viewMembers.add(viewMember);
        }
        // 建立dseq
        Set<Long> ids = viewMembers.stream().map(item->item.getLong("id")).collect(Collectors.toSet());
        // Top members are rows whose parent id is not among the batch's own ids, that is, rows
        // hanging under an existing node.
        List<DynamicObject> topMembers = viewMembers.stream().filter(item->!ids.contains(item.getLong("parent"))).collect(Collectors.toList());
        // 维护dseq
        Map<Long, Integer> parentDeqMap = Maps.newHashMapWithExpectedSize(1);
        // Each top is appended after the existing children of its parent. The map caches the
        // running maximum per parent, so each parent is queried once. Example: parent 100 already
        // has children up to dseq 4 and two new tops point to it, so they get 5 and 6. Non-top
        // rows keep the dseq given on input.
        for (DynamicObject topMember : topMembers) {
            long parentId = topMember.getLong("parent");
            Integer curMax = parentDeqMap.computeIfAbsent(parentId, v -> getMaxDSeq(parentId, "eb_viewmember", viewId));
            topMember.set("dseq", ++curMax);
            parentDeqMap.put(parentId, curMax);
        }
        // 引用节点的父节点，在导入时没有引用的那个，如果引用视图存在有这个父节点，会创建在本视图
        List<DynamicObject> newRefMembers = newRefMember(newMembers, viewDy, null, dimension, ctx);
        if (!newRefMembers.isEmpty()){
            // 验证其它视图是否存在，避免此时产生循环引用了
            Set<Long> newRefMemberId = newRefMembers.stream().map(item->item.getLong("memberid")).collect(Collectors.toSet());
            // If a target view already holds a row with one of the copied member ids, the copy
            // would put that member into the view twice. This is reported as a circular reference,
            // naming the number of the first such row.
            Set<Long> refViewid = newRefMembers.stream().map(item->item.getLong("view")).collect(Collectors.toSet());
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("view", "in", refViewid));
            builder.add(new QFilter("dimension", "=", dimension.getId()));
            builder.add(new QFilter("memberid", "in", newRefMemberId));
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_viewmember", "number", builder.toArray(), null)) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    throw new KDBizException(ResManager.loadResFormat("导入的视图成员%1存在循环引用，请检查。", "ViewMemberManager_18","epm-eb-olap", row.getString("number")));
                }
            }
        }
        // Master members, view members and group copies are saved in one transaction, so a failure
        // in any step rolls all of them back.
        try (TXHandle tx = TX.required("insert bgmd Member")) {
            try {
                DynamicObjectUtils.save(dimMembers);
                DynamicObjectUtils.save(viewMembers);
                //修正父节点的状态
                Set<Long> notLeafIdLongSet = new HashSet<>(16);
                // Parents of the new tops gain children, so they are flagged non-leaf. A null or
                // zero parent means the top is a root, and it is skipped.
                for (final DynamicObject topMember : topMembers) {
                    Long parentIdLong = topMember.getLong("parent");
                    if (ObjUtils.nullOrZero(parentIdLong)){
                        continue;
                    }
                    notLeafIdLongSet.add(parentIdLong);
                }
                // Copies in other views are saved in the same transaction, and the parents of
                // their top rows are flagged non-leaf the same way.
                if (!newRefMembers.isEmpty()){
                    DynamicObjectUtils.save(newRefMembers);
                    // 引用节点的部分同样要修改父节点状态
                    Set<Long> refIds = newRefMembers.stream().map(item->item.getLong("id")).collect(Collectors.toSet());
                    List<DynamicObject> refTopMembers = newRefMembers.stream().filter(item->!refIds.contains(item.getLong("parent"))).collect(Collectors.toList());
                    for (final DynamicObject topMember : refTopMembers) {
                        Long parentIdLong = topMember.getLong("parent");
                        if (ObjUtils.nullOrZero(parentIdLong)) {
                            continue;
                        }
                        notLeafIdLongSet.add(parentIdLong);
                    }
                }
                if (CollectionUtils.isNotEmpty(notLeafIdLongSet)) {
                    DbBatchPojo dbBatchPojo = new DbBatchPojo();
                    dbBatchPojo.setDbRoute(DbUtils.EPM_DBROUTE);
                    // The fisleaf = '1' guard limits the batch to parents whose flag actually
                    // changes.
                    dbBatchPojo.setSqlString("update t_eb_viewmember set fisleaf = '0' where fisleaf = '1' and fid = ?");
                    dbBatchPojo.setParamArrayList(notLeafIdLongSet.stream().map(item-> new Object[]{item}).collect(Collectors.toList()));
                    DbUtils.executeBatch(dbBatchPojo);
                }
                // The property cache version, member permission version and centralized cube cache
                // are refreshed inside the transaction, after all rows are written.
                MemberPropCacheService.updateVersion(modelId, dimension.getId());
                DimMembPermVerHelper.updateVer4MembChanged(viewId, modelId, dimension.getId(), "afterInsertViewAndDimMember");//更新成员权限
                CubeUtils.clearCentralizedCache(modelId,dimension.getId());//清除数据内建缓存
            } catch (Throwable cause) {
                // Any Throwable marks the transaction for rollback and is rethrown as
                // KDBizException with the message text only. The original cause is logged here,
                // not chained.
                log.error("成员导入失败",cause);
                tx.markRollback();
                throw new KDBizException(cause.getMessage());
            }
        }
        // OLAP sync runs after the transaction has closed. If it fails, the committed rows stay,
        // the dimension version is bumped so analysis does not reuse cached data, and the error is
        // rethrown.
        try {
            syncOlapData(ctx);
        } catch (Exception cause) {
            //假如业务导常，使版本参数+1，分析数据无法使用缓存
            CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            throw new KDBizException(cause.getMessage());
        }
        // Success returns null, the same value as an empty batch; only a limited validation run
        // returns a list.
        return null;
    }

    /**
     * 同步视图成员的显示顺序
     *
     * @param modelId
     * @param dimNumber
     * @param viewId
     * @param srcParent
     */
    public void syncViewMemberDeq(long modelId, String dimNumber, long viewId, DynamicObject srcParent) {
        // Copies the display order of srcParent's children in viewId to the same-member children
        // under every INNER_REF copy of srcParent in the group's other views. Returns early when
        // the group has no other view or no such copy exists. Example: child member 55 has dseq 3
        // under the source parent, so each copied child with member id 55 gets fdseq 3.
        Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
        groupViewIds.removeIf(e -> e.equals(viewId));
        if (groupViewIds.isEmpty()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        // 其它视图中，与现有父节点的成员id相同的节点
        QFBuilder builder = new QFBuilder(new QFilter("model", "=", modelId));
        builder.add(new QFilter("view", "in", groupViewIds));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("memberid", "=", srcParent.getLong("memberid")));
        builder.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
        DynamicObjectCollection tarParentList = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id", builder.toArray());
        if (tarParentList.isEmpty()) {
            return;
        }
        // 现有父节点的子节点
        Map<Long, Integer> srcMemberMap =
                QueryServiceHelper.query("eb_viewmember", "id,memberid,dseq", new QFilter[]{new QFilter("parent.id", "=", srcParent.getLong("id"))})
                        .stream()
                        .collect(Collectors.toMap(e -> e.getLong("memberid"), e -> e.getInt("dseq"), (v1, v2) -> v1));
        // 其它视图同名节点的子节点
        DynamicObjectCollection tarChildren = QueryServiceHelper.query("eb_viewmember", "id,memberid,dseq,view.id",
                new QFilter[]{new QFilter("parent.id", "in", tarParentList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()))});
        // 需要同步的成员
        List<Object[]> params = new ArrayList<>(tarChildren.size());
        // srcMemberMap maps child member id to dseq and keeps the first row when two children
        // share a member id. Target children with no matching member id keep their order.
        for (DynamicObject tarChild : tarChildren) {
            long tarMemberId = tarChild.getLong("memberId");
            Integer srcSeq = srcMemberMap.get(tarMemberId);
            if (srcSeq != null) {
                params.add(new Object[]{srcSeq, tarChild.getLong("id")});
            }
        }
        if (!params.isEmpty()) {
            String sql = "update t_eb_viewmember set fdseq=? where fid=?";
            // One batched statement with one parameter row per target row, written directly with
            // SQL rather than through the entity layer.
            DB.executeBatch(BgBaseConstant.epm, sql, params);
        }
    }

    /**
     * 将成员从修改的视图同步到其它视图
     *
     * @param modelId
     * @param dimNumber
     * @param viewId
     * @param modViewMemberIds
     */
    public void syncViewMember(long modelId, String dimNumber, long viewId,Set<Long> modViewMemberIds) {
        // Propagates the structure of viewId to the INNER_REF copies of its members in the group's
        // other views. It adds source subtrees missing from a copy, deletes copy subtrees no
        // longer in the source, and refreshes the names and flags of members listed in
        // modViewMemberIds. All writes share one transaction, and the OLAP sync follows after it.
        DynamicObject srcViewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        SaveMemberContext ctx = new SaveMemberContext(modelCache, dimNumber, dimension.getMemberModel(), dimension.getMemberTable(), viewId);
        // The group set includes the view itself, so the view is removed; a view alone in its
        // group has nothing to sync.
        Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
        groupViewIds.removeIf(item -> item.equals(srcViewDy.getLong("id")));
        if (groupViewIds.isEmpty()) {
            return;
        }
        // 视图自身的成员
        QFBuilder qfMy = new QFBuilder(new QFilter("view", "=", viewId));
        qfMy.add(new QFilter("model", "=", modelId));
        qfMy.add(new QFilter("dimension", "=", dimension.getId()));
        String selectFields = "id,longnumber,memberid,membersource,view.id,parent.id,parent.memberid,isoffsetentry,mergernode,"
                + "disable,shownumber,name,simplename,aggoprt";
        // Source rows are loaded as full entity objects because syncUpdateRefMemberInfo later
        // reads locale strings for name and simplename from them.
        List<DynamicObject> myMembers = Arrays.stream(BusinessDataServiceHelper.load("eb_viewmember",
                selectFields,
                qfMy.toArray())).collect(Collectors.toList());
        // 引用同名成员的其它视图成员
        QFBuilder qfOther = new QFBuilder(new QFilter("model", "=", modelId));
        qfOther.add(new QFilter("view", "in", groupViewIds));
        qfOther.add(new QFilter("dimension", "=", dimension.getId()));
        // Only INNER_REF rows in other views that carry a member id present in the source view are
        // sync candidates.
        qfOther.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
        qfOther.add(new QFilter("memberid", "in", myMembers.stream().map(item -> item.getLong("memberid")).collect(Collectors.toSet())));
        DynamicObjectCollection otherMembers = QueryServiceHelper.query("eb_viewmember",
                "id,shownumber,"
                        + "longnumber,"
                        + "memberid,"
                        + "view.id,"
                        + "parent.id,"
                        + "parent.memberid,"
                        + "membersource,"
                        + "aggoprt,showchildren,showself,"
                        + "dseq",
                qfOther.toArray());
        if (otherMembers.isEmpty()) {
            // 如果不存在引用同名成员的其它视图成员，则不需要同步
            return;
        }
        // 视图自身成员
        List<Pair<Long, Long>> myPairMembers = myMembers.stream().map(item -> Pair.of(item.getLong("memberid"), item.getLong("parent.memberid"))).collect(Collectors.toList());
        // parentMap links each parent member id to the member ids of its children in the source
        // view. It is keyed by master member ids, not row ids, so findChildren can test ancestry
        // for rows of any view.
        Map<Long, List<Pair<Long, Long>>> parentGroup = myPairMembers.stream().collect(Collectors.groupingBy(Pair::getRight));
        Map<Long, Set<Long>> parentMap = parentGroup.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, item -> item.getValue().stream().map(Pair::getLeft).collect(Collectors.toSet())));
        // These two maps are keyed by parent row id and hold the source children of each row, as
        // rows and as member ids. myMemberIdMap finds the source row for a member id, keeping the
        // first row on duplicates.
        Map<Long, List<DynamicObject>> myViewMemberMap = myMembers.stream().collect(Collectors.groupingBy(item -> item.getLong("parent.id"), Collectors.mapping(item -> item, Collectors.toCollection(ArrayList::new))));
        Map<Long, HashSet<Long>> myViewMemberIdMap = myMembers.stream().collect(Collectors.groupingBy(item -> item.getLong("parent.id"), Collectors.mapping(item -> item.getLong("memberid"), Collectors.toCollection(HashSet::new))));
        Map<Long, DynamicObject> myMemberIdMap = myMembers.stream().collect(Collectors.toMap(item -> item.getLong("memberid"), item -> item,(v1,v2)->v1));
        // 找出需要新增的视图成员和需要删除的视图成员
        try (TXHandle tx = TX.required("syncViewMember")) {
            try {
                // 找出其它视图需要新增的成员，并进行新增
                Map<Long, List<DynamicObject>> otherViewGroup = otherMembers.stream().collect(Collectors.groupingBy(item -> item.getLong("view.id")));
                // Each other view is handled separately, with fresh leaf-flag and delete sets. An
                // exception thrown inside the lambda leaves forEach and reaches the catch below,
                // which rolls back every view.
                otherViewGroup.forEach((otherViewId, otherViewMembers) -> {
                    //修正父节点的状态
                    Set<Long> notLeafIdLongSet = new HashSet<>(16);

                    List<DynamicObject> allSyncSrcTopMembers = Lists.newArrayList();
                    Set<Long> delVmIds = Sets.newHashSet();
                    // 需要删除的其它视图成员
                    Set<Long> ids = otherViewMembers.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                    // Top rows of the copy are those whose parent is not itself a candidate row,
                    // that is, the roots of each referenced subtree in that view.
                    List<DynamicObject> otherTopMembers = otherViewMembers.stream().filter(item -> !ids.contains(item.getLong("parent.id"))).collect(Collectors.toList());
                    List<DynamicObject> removeTops = Lists.newArrayListWithCapacity(1);
                    Set<Long> otherTopSet = otherTopMembers.stream().map(item->item.getLong("memberid")).collect(Collectors.toSet());
                    // A top whose member now lies inside another top's subtree in the source has
                    // changed position, so it is removed here and recreated later. Example: the
                    // copy has tops A and C, and in the source C now sits under A; findChildren(A)
                    // contains C, so C is marked for removal.
                    otherTopMembers.forEach(otherTop->{
                            for(Long topId:otherTopSet){
                                if(!topId.equals(otherTop.getLong("memberid"))){
                                    Set<Long> children = this.findChildren(topId, parentMap);
                                    if(children.contains(otherTop.getLong("memberid"))){
                                        removeTops.add(otherTop);
                                    }
                                }
                            }
                    });
                    if (!removeTops.isEmpty()) {
                        // Deleted row ids are remembered so that recreated rows with the same
                        // member id can inherit the old display settings below.
                        Map<Long, Set<Long>> delIdMap = deleteMemberByParent(modelId, dimension, removeTops, true);
                        Set<Long> delIds = delIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        delVmIds.addAll(delIds);
                    }
                    SyncViewMemberContext syncViewMemberContext = new SyncViewMemberContext();
                    Map<Long, List<DynamicObject>> otherViewMemberMap = otherViewMembers.stream().collect(Collectors.groupingBy(item -> item.getLong("parent.id"), Collectors.mapping(item -> item, Collectors.toCollection(ArrayList::new))));
                    Map<Long, HashSet<Long>> otherViewMemberIdMap = otherViewMembers.stream().collect(Collectors.groupingBy(item -> item.getLong("parent.id"), Collectors.mapping(item -> item.getLong("memberid"), Collectors.toCollection(HashSet::new))));
                    syncViewMemberContext.setMyViewMemberMap(myViewMemberMap);
                    syncViewMemberContext.setMyViewMemberIdMap(myViewMemberIdMap);
                    syncViewMemberContext.setOtherViewMemberMap(otherViewMemberMap);
                    syncViewMemberContext.setOtherViewMemberIdMap(otherViewMemberIdMap);
                    syncViewMemberContext.setMyMemberIdMap(myMemberIdMap);
                    // The recursive comparison fills allSyncSrcTopMembers with source rows to copy
                    // into this view, and delVmIds with the rows it deleted.
                    getSyncMembers(otherTopMembers, dimension, ctx, allSyncSrcTopMembers, delVmIds, srcViewDy, modViewMemberIds, syncViewMemberContext);
                    // 同步视图成员
                    Set<Long> topMemberIds = allSyncSrcTopMembers.stream().map(item -> item.getLong("memberid")).collect(Collectors.toSet());
                    // Re-reads the source rows in viewId for the member ids that must be added.
                    QFBuilder qfMyTop = new QFBuilder(new QFilter("model", "=", modelId));
                    qfMyTop.add(new QFilter("view", "=", viewId));
                    qfMyTop.add(new QFilter("dimension", "=", dimension.getId()));
                    qfMyTop.add(new QFilter("memberid", "in", topMemberIds));
                    DynamicObjectCollection srcTops = QueryServiceHelper.query("eb_viewmember", "id,longnumber,memberid,view.id,parent.id", qfMyTop.toArray());
                    //传入 同步成员 以校验对应视图的层级是否变更了
                    for (DynamicObject srcTop : srcTops) {
                        // Each source top is copied with its whole subtree (includeSelf true),
                        // into this other view only, under that view's INNER_REF copy of the top's
                        // parent.
                        List<DimensionViewMember> srcChildren = getViewMemberAllChildren(srcTop.getLong("id"), srcTop.getString("longnumber"), viewId, modelId, dimension.getId(), true);
                        List<DynamicObject> newChildren = newRefMember(srcChildren, srcViewDy, Sets.newHashSet(otherViewId), dimension, ctx);
                        // delMap matches each new row to the deleted row with the same member id,
                        // so show number, aggregation, visibility flags and order survive the
                        // delete-and-recreate.
                        Map<Long, DynamicObject> delMap = otherViewMembers.stream().filter(item->delVmIds.contains(item.getLong("id"))).collect(Collectors.toMap(item->item.getLong("memberid"),item->item));
                        newChildren.forEach(newObj->{
                            DynamicObject delObj = delMap.get(newObj.getLong("memberid"));
                            if (delObj!=null){
                                newObj.set("shownumber",delObj.getString("shownumber"));
                                newObj.set("aggoprt",delObj.getString("aggoprt"));
                                newObj.set("showchildren",delObj.getString("showchildren"));
                                newObj.set("showself",delObj.getString("showself"));
                                newObj.set("dseq",delObj.getString("dseq"));
                            }
                        });
                        if (!newChildren.isEmpty()) {
                            // The roots of the saved copies hang under existing rows of this view;
                            // those parents are collected so they can be flagged non-leaf in one
                            // batch.
                            DynamicObjectUtils.save(newChildren);
                            Set<Long> refIds = newChildren.stream().map(item->item.getLong("id")).collect(Collectors.toSet());
                            List<DynamicObject> refTopMembers = newChildren.stream().filter(item->!refIds.contains(item.getLong("parent"))).collect(Collectors.toList());
                            for (final DynamicObject topMember : refTopMembers) {
                                Long parentIdLong = topMember.getLong("parent");
                                if (ObjUtils.nullOrZero(parentIdLong)) {
                                    continue;
                                }
                                notLeafIdLongSet.add(parentIdLong);
                            }
                        }
                    }

                    if (CollectionUtils.isNotEmpty(notLeafIdLongSet)) {
                        DbBatchPojo dbBatchPojo = new DbBatchPojo();
                        dbBatchPojo.setDbRoute(DbUtils.EPM_DBROUTE);
                        dbBatchPojo.setSqlString("update t_eb_viewmember set fisleaf = '0' where fisleaf = '1' and fid = ?");
                        dbBatchPojo.setParamArrayList(notLeafIdLongSet.stream().map(item -> new Object[]{item}).collect(Collectors.toList()));
                        DbUtils.executeBatch(dbBatchPojo);
                    }
                });
            } catch (Throwable cause) {
                log.error("同步新增成员到其它视图失败", cause);
                tx.markRollback();
                //如果出现层级变化或引货成员编码重复，导致引用不能创建，提示
                if (StringUtils.containsIgnoreCase(cause.getMessage() + "", "duplicate")){
                    throw new KDBizException(ResManager.loadResFormat("可能产生了循环引用，请检查或者联系管理员。","ViewMemberManager_19", "epm-eb-olap"));
                }
                throw new KDBizException(cause.getMessage());
            }
        }
        try {
            syncOlapData(ctx);
        } catch (Exception cause) {
            // As with inserts, a failed OLAP sync bumps the dimension version after commit; here
            // the error is wrapped in RuntimeException.
            CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            throw new RuntimeException(cause);
        }
    }

    /**
     * 找到给定parentId下对应的子节点，包括自身
     *
     * @param parentId
     * @param parentMap
     * @return
     */
    public Set<Long> findChildren(long parentId, Map<Long, Set<Long>> parentMap){
        // Breadth-first walk from parentId through parentMap, collecting every id reached,
        // parentId included. Example: with {1:[2,3], 2:[4]} the walk from 1 returns {1,2,3,4}, and
        // an id with no entry returns just itself. parentMap must be free of cycles, since ids are
        // queued again each time they are reached.
        Set<Long> children = Sets.newHashSetWithExpectedSize(10);
        LinkedList<Long> parentList = Lists.newLinkedList();
        parentList.add(parentId);
        while (!parentList.isEmpty()){
            Long currParentId = parentList.poll();
            children.add(currParentId);
            Set<Long> cSet = parentMap.get(currParentId);
            if (CollectionUtils.isNotEmpty(cSet)){
                parentList.addAll(cSet);
            }
        }
        return children;
    }

    /**
     * Walks the copy tree and the source tree side by side from matching tops, comparing children
     * by member id. Children only in the copy are deleted with their subtrees, children only in
     * the source are queued for copying, and shared children are recursed into. A top with no
     * children on either side only gets its names and flags refreshed.
     */
    private void getSyncMembers(List<DynamicObject> otherTopMembers, Dimension dimension, SaveMemberContext ctx, List<DynamicObject> allSyncSrcTopMembers, Set<Long> delVmIds, DynamicObject srcViewDy, Set<Long> modViewMemberIds,SyncViewMemberContext syncViewMemberContext) {
        Long modelId = ctx.getModelCache().getModelobj().getId();
        for (DynamicObject otherTopMember : otherTopMembers) {
            List<DynamicObject> tarChildren = syncViewMemberContext.getOtherViewMemberMap().get(otherTopMember.getLong("id"));
            // computeIfAbsent stores an empty set in the shared context map for a row with no
            // children, so later lookups for the same row get that same set.
            Set<Long> tarMemberIdSet = syncViewMemberContext.getOtherViewMemberIdMap().computeIfAbsent(otherTopMember.getLong("id"), v -> new HashSet<>(0));
            // The source row is found by member id. myMemberIdMap holds rows of viewId, and the
            // copies were queried by those same member ids.
            DynamicObject myTopMember = syncViewMemberContext.getMyMemberIdMap().get(otherTopMember.getLong("memberid"));
            List<DynamicObject> srcChildren = syncViewMemberContext.getMyViewMemberMap().get(myTopMember.getLong("id"));
            Set<Long> srcMemberIdSet = syncViewMemberContext.getMyViewMemberIdMap().computeIfAbsent(myTopMember.getLong("id"), v -> new HashSet<>(0));
            if (tarMemberIdSet.isEmpty() && srcMemberIdSet.isEmpty()) {
                // 同步修改后的实体名称和编码
                syncUpdateRefMemberInfo(Collections.singleton(myTopMember), srcViewDy, dimension, ctx.getModelCache());
                continue;
            }
            // 数据库中存在，而本次没有，所以需要删除
            Sets.SetView<Long> tarDiff = Sets.difference(tarMemberIdSet, srcMemberIdSet);
            if (!tarDiff.isEmpty()) {
                // tarChildren is read only when tarDiff is non-empty, which means the copy row has
                // children, so the grouped list exists. The same holds for srcChildren in the
                // addition branch.
                List<DynamicObject> tarDelMembers = tarChildren.stream().filter(e -> tarDiff.contains(e.getLong("memberid"))).collect(Collectors.toList());
                Map<Long, Set<Long>> delIdMap = deleteMemberByParent(modelId, dimension, tarDelMembers, true);
                Set<Long> delIds = delIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                delVmIds.addAll(delIds);
            }
            // 数据库中没有，而本次存在的，需要新增
            Sets.SetView<Long> srcDiff = Sets.difference(srcMemberIdSet, tarMemberIdSet);
            if (!srcDiff.isEmpty()) {
                List<DynamicObject> srcTopChildren = srcChildren.stream().filter(e -> srcDiff.contains(e.getLong("memberid"))).collect(Collectors.toList());
                allSyncSrcTopMembers.addAll(srcTopChildren);
            }
            // 数据库中存在，并且此次也存在，需要递归遍历
            Set<Long> sameMemberIdSet = srcMemberIdSet.stream().filter(tarMemberIdSet::contains).collect(Collectors.toSet());
            if (!sameMemberIdSet.isEmpty()) {
                // Shared children have their names and flags refreshed only when modViewMemberIds
                // is given, and only those whose member id is in that set. With a null or empty
                // set, no refresh happens at this level.
                if(CollectionUtils.isNotEmpty(modViewMemberIds)){
                    // 只有修改的才同步修改
                    Set<Long> upMemberIds = sameMemberIdSet.stream().filter(modViewMemberIds::contains).collect(Collectors.toSet());
                    List<DynamicObject> srcSameChildren = srcChildren.stream().filter(e -> upMemberIds.contains(e.getLong("memberid"))).collect(Collectors.toList());
                    syncUpdateRefMemberInfo(srcSameChildren, srcViewDy, dimension, ctx.getModelCache());
                }
                List<DynamicObject> sameChildren = tarChildren.stream().filter(e -> sameMemberIdSet.contains(e.getLong("memberid"))).collect(Collectors.toList());
                // Recursion continues with the copy's shared children as new tops, so the full
                // depth of both trees is compared.
                this.getSyncMembers(sameChildren, dimension, ctx, allSyncSrcTopMembers, delVmIds, srcViewDy, modViewMemberIds,syncViewMemberContext);
            }
        }
    }

    /**
     * 从原始树中删除（原始树中的一个成员正在从新视图中删除）
     *
     * @param modelId    当前模型id
     * @param dimNumber  维度编码
     * @param viewId     视图id
     * @param memberId   要删除的成员id
     */
    public void delViewMemberToRawView(long modelId, String dimNumber, Long viewId, long memberId) {
        // 1.查询出原始树中的视图成员
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Finds the original (non-INNER_REF) row of memberId in any view of the dimension, removes
        // it and its INNER_REF copies in its group, and deletes the master member if no view row
        // still uses it. Nothing happens when no original row exists. viewId is used only to read
        // member numbers from the cache and to tag the event.
        Dimension dimension = modelCache.getDimension(dimNumber);
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("model", "=", modelId));
        qf.add(new QFilter("dimension", "=", dimension.getId()));
        qf.add(new QFilter("memberid", "=", memberId));
        qf.add(new QFilter("membersource", "<>", ViewMemberSourceEnum.INNER_REF.getIndex()));
        DynamicObject rawViewMember = QueryServiceHelper.queryOne("eb_viewmember", "id,view.id,parent.id", qf.toArray());
        if (rawViewMember != null) {
            DynamicObject rawParent = BusinessDataServiceHelper.loadSingle(rawViewMember.getLong("parent.id"), "eb_viewmember");
            DynamicObject rawView = BusinessDataServiceHelper.loadSingle(rawViewMember.getLong("view.id"), "eb_dimensionview");
            // Rows with the same member id across the raw view's group are read before the delete,
            // so updateViewMemberParent can later check whether their parents lost their last
            // child.
            DynamicObjectCollection relViewMembers = getViewMemberByMemberId(Collections.singleton(memberId), rawView, modelId, dimension.getId());
            DynamicObject old = BusinessDataServiceHelper.loadSingle(rawViewMember.get("id"), "eb_viewmember");
            // The delete, copy removal, parent leaf fixes, master deletion and OLAP drop share one
            // transaction. The finally block bumps the dimension version whether the transaction
            // commits or rolls back.
            try (TXHandle tx = TX.required("deleteViewMember")) {
                try {
                    // 删除自己
                    DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("id", "=", old.getLong("id"))});
                    // 删除原始树对应成员引用视图对应的成员
                    deleteRefViewMember(modelId, dimension, rawView, Collections.singleton(old));
                    updateViewMemberParent(relViewMembers, modelId, dimension);
                    // 维度主数据中对应的其它成员一并删除
                    Set<Long> delMemberIds = deleteDimMemberByViewMember(Sets.newHashSet(memberId), modelId, dimension);
                    if(!delMemberIds.isEmpty()){
                        // Numbers are read from the model cache for the deleted master ids, since
                        // the rows are already gone from the database at this point.
                        List<String> delMembers = modelCache.getMembers(dimNumber, viewId, new ArrayList<>(delMemberIds)).stream().map(Member::getNumber).collect(Collectors.toList());
                        delOlapMember(delMembers, dimNumber, modelCache);
                        MemberPropCacheService.updateVersion(modelId, dimension.getId());
                    }
                } catch (Throwable ex) {
                    log.error("delete-member-error:", ex);
                    tx.markRollback();
                    throw new KDBizException(ex.getMessage());
                } finally {
                    CubeUtils.updateDimensionVersion(modelId, dimension.getId());
                }

                // 给外部系统发送通知
                Set<Long> memberIds = Collections.singleton(rawParent.getLong("memberid"));
                // After the transaction, other systems are notified asynchronously, with the raw
                // parent's member id as the changed member.
                Long userId = UserUtils.getUserId();
                String traceId = RequestContext.get().getTraceId();

                EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimension.getId(), viewId, memberIds, userId, traceId));
            }
        }
    }
    
    /**
     * 新增视图成员到原始视图
     * @param modelId
     * @param dimNumber
     * @param viewId
     * @param parentNumber
     * @param newMembers
     * @return
     */
    public List<Pair<DimensionViewMember, String>> insertViewMemberToRawView(long modelId, String dimNumber, Long viewId,String parentNumber, List<DimensionViewMember> newMembers) {
        // Overload without a failure limit; see the six-argument version.
        return insertViewMemberToRawView(modelId,dimNumber,viewId,parentNumber,newMembers,null);
    }

    /**
     * Adds new members under the original row of parentNumber. If that parent in viewId is an
     * INNER_REF copy, getRawParent finds its original in another view of the group and the members
     * are inserted there. The group copying in insertViewAndDimMember can then create the copy in
     * viewId. Returns whatever insertViewAndDimMember returns.
     */
    public List<Pair<DimensionViewMember, String>> insertViewMemberToRawView(long modelId, String dimNumber, Long viewId,
            String parentNumber, List<DimensionViewMember> newMembers, Integer failValidResultAmountInteger) {
        if (newMembers.isEmpty()) {
            return null;
        }
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3", "epm-eb-olap"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
		// 查询原始视图中的父成员
        DynamicObject rawParentDy = getRawParent(parentNumber, viewDy, modelCache, dimension);
        // From here viewId names the raw view, so the member lookup, dseq and insert all target
        // it.
        viewId = rawParentDy.getLong("view.id");
        Member rawParentMember = modelCache.getMember(dimNumber, viewId, parentNumber);

        List<DimensionViewMember> addMembers = Lists.newArrayListWithExpectedSize(newMembers.size());
        // 查询原始视图中父成员的子成员最大dseq
        int maxDSeq = getMaxDSeq(rawParentDy.getLong("id"), "eb_viewmember", viewId);
        for (DimensionViewMember newMember : newMembers) {
            DimensionViewMember vm = Builder.of(DimensionViewMember::new)
                    .with(DimensionViewMember::setNumber, newMember.getNumber())
                    .with(DimensionViewMember::setParentId, rawParentDy.getLong("id"))
                    .with(DimensionViewMember::setParentMemberId, rawParentMember.getId())
                    .with(DimensionViewMember::setShowNumber, newMember.getShowNumber())
                    .with(DimensionViewMember::setName, newMember.getName())
                    .with(DimensionViewMember::setViewMembersource, ViewMemberSourceEnum.ADD.getIndex())
                    .with(DimensionViewMember::setLevel, rawParentDy.getInt("level") + 1)
                    .with(DimensionViewMember::setLongNumber, rawParentDy.getString("longnumber") + "!" + newMember.getNumber())
                    .with(DimensionViewMember::setIsLeaf, true)
                    .with(DimensionViewMember::setView, viewId)
                    .with(DimensionViewMember::setDimension, dimension.getId())
                    .with(DimensionViewMember::setModel, modelId)
                    .with(DimensionViewMember::setDseq, ++maxDSeq)
                    .build();
            addMembers.add(vm);
        }
        return insertViewAndDimMember(modelId, dimNumber, viewId, addMembers,failValidResultAmountInteger);
    }

    /**
     * 查询本视图中父成员，在原始视图中具体哪个成员。
     * 由于父成员有可能是一个引用成员，需要找到原始视图中真正的父成员作为新增成员的父节点。
     *
     * @param parentNumber
     * @param viewDy
     * @param modelCache
     * @param dimension
     * @return DynamicObject 成员
     */
    private DynamicObject getRawParent(String parentNumber, DynamicObject viewDy, IModelCacheHelper modelCache, Dimension dimension) {
        // Looks up parentNumber in viewId through the model cache. An INNER_REF parent is resolved
        // to a row with the same member id in another view of the group, and that row must exist.
        // Any other parent resolves to its own row in viewId, which may be null if no row matches.
        long modelId = modelCache.getModelobj().getId();
        long viewId = viewDy.getLong("id");
        Member parent = modelCache.getMember(dimension.getNumber(), viewId, parentNumber);
        String viewMemberSource = parent.getSource();
        String field = "id,number,longnumber,memberid,level,view.id";
        DynamicObject rawParentDy;
        if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(viewMemberSource)) {
            Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewDy.getLong("id"));
            groupViewIds.removeIf(e -> e.equals(viewId));
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("model", "=", modelId));
            qf.add(new QFilter("view", "in", groupViewIds));
            qf.add(new QFilter("dimension", "=", dimension.getId()));
            qf.add(new QFilter("memberid", "=", parent.getId()));
            // queryOne takes a single match, so when several group views hold the member, the
            // chosen row depends on the query result.
            rawParentDy = QueryServiceHelper.queryOne("eb_viewmember", field, qf.toArray());
            BizRequire.notNull(rawParentDy, ResManager.loadKDString("未找到父成员。", "ViewMemberManager_7", "epm-eb-olap"));
        } else {
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("model", "=", modelId));
            qf.add(new QFilter("view", "=", viewId));
            qf.add(new QFilter("dimension", "=", dimension.getId()));
            qf.add(new QFilter("memberid", "=", parent.getId()));
            rawParentDy = QueryServiceHelper.queryOne("eb_viewmember", field, qf.toArray());
        }
        return rawParentDy;
    }
    
    /**
     * 通过层次结构新增成员
     * @param modelId
     * @param dimNumber
     * @param viewId
     * @param newMembers
     */
    public void insertViewMemberToRawView2(long modelId, String dimNumber, Long viewId,
            List<DimensionViewMember> newMembers) {
        // Re-homes a set of members built in viewId's tree, each carrying row id, parent id,
        // longnumber and level, under the original rows of their parents. All of them are then
        // inserted through insertViewAndDimMember on viewId.
        if (newMembers.isEmpty()) {
            return;
        }
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3", "epm-eb-olap"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        Set<Long> ids = newMembers.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
        // 当前视图中所有顶层节点
        List<DimensionViewMember> topMembers = newMembers.stream()
                .filter(e -> !ids.contains(e.getParentId())).collect(Collectors.toList());
        // 结构 Map<顶层节点,List<属于顶层节点的所有成员>>
        Map<DimensionViewMember, List<DimensionViewMember>> topGroup = Maps.newHashMap();
        // Each top collects every input member whose longnumber starts with the top's longnumber,
        // the top included.
        topMembers.forEach(t -> {
            String topLongNumber = t.getLongNumber();
            List<DimensionViewMember> topList = newMembers.stream().filter(e -> e.getLongNumber().startsWith(topLongNumber)).collect(Collectors.toList());
            topGroup.put(t, topList);
        });
        List<DimensionViewMember> allMembers = Lists.newArrayList();
        Map<Long, Integer> parentDeqMap = Maps.newHashMapWithExpectedSize(1);
        for (Map.Entry<DimensionViewMember, List<DimensionViewMember>> entry : topGroup.entrySet()) {
            DimensionViewMember top = entry.getKey();
            List<DimensionViewMember> topList = entry.getValue();
            // 获取当前顶部成员的直接父节点id集合
            Set<Long> pidSet = topList.stream().map(DimensionViewMember::getParentId).collect(Collectors.toSet());
            // The top's current parent is loaded by id and mapped to its original row; the level
            // gap between the two shifts every member of the group. Example: current parent level
            // 3 and raw parent level 2 give a levelDiff of -1, so a member at level 5 is stored at
            // level 4.
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(top.getParentId(), "eb_viewmember");
            DynamicObject rawParentDy = getRawParent(parent.getString("number"), viewDy, modelCache, dimension);
            long rawViewId = rawParentDy.getLong("view.id");
            Member rawParentMember = modelCache.getMember(dimNumber, rawViewId, rawParentDy.getString("number"));
            // 当前视图和原始树视图的层级差值
            int levelDiff = rawParentDy.getInt("level") - parent.getInt("level");

            // 处理顶层成员和父成员的关系
            // 维护dseq
            long rawPid = rawParentDy.getLong("id");
            // dseq is appended after the raw parent's existing children, and the running maximum
            // is shared by tops that map to the same raw parent.
            Integer curMax = parentDeqMap.computeIfAbsent(rawPid, v -> getMaxDSeq(rawPid, "eb_viewmember", rawViewId));
            top.setDseq(++curMax);
            parentDeqMap.put(rawPid, curMax);
            //维护LongNumber
            Map<Long, String> longNumberMap = Maps.newHashMap();
            top.setParentId(rawPid);
            // Longnumbers are rebuilt top-down: the top takes the raw parent's longnumber plus its
            // number, then each deeper level takes its parent's new longnumber from the map.
            // Children look up by getParentId in a map keyed by getId, so input members need getId
            // equal to their row id. Example: raw parent R!P, top X and child Y give R!P!X and
            // R!P!X!Y.
            top.setLongNumber(rawParentDy.getString("longnumber") + "!" + top.getNumber());
            longNumberMap.put(top.getId(), top.getLongNumber());
            // Levels are the input levels before levelDiff is applied. The top's level is the
            // minimum, so the loop starts one level below it.
            Integer minLevel = topList.stream().map(DimensionViewMember::getLevel).min(Integer::compareTo).get();
            Integer maxLevel = topList.stream().map(DimensionViewMember::getLevel).max(Integer::compareTo).get();
            for (minLevel += 1; minLevel <= maxLevel; minLevel++) {
                Integer finalCurLevel = minLevel;
                List<DimensionViewMember> levelChildren = topList.stream().filter(e -> e.getLevel() == finalCurLevel.intValue()).collect(Collectors.toList());
                levelChildren.forEach(e -> {
                    e.setLongNumber(longNumberMap.get(e.getParentId()) + "!" + e.getNumber());
                    longNumberMap.put(e.getId(), e.getLongNumber());
                });
            }
            List<DimensionViewMember> addMembers = Lists.newArrayListWithExpectedSize(topList.size());
            for (DimensionViewMember vm : topList) {
                // Each copy keeps the input's row id as both id and viewMemberId, so parent ids
                // inside the group still point to rows of the same batch. A copy is a leaf only
                // when no member of its group names it as parent.
                DimensionViewMember newVm = Builder.of(DimensionViewMember::new)
                        .with(DimensionViewMember::setId, vm.getViewMemberId())
                        .with(DimensionViewMember::setViewMemberId, vm.getViewMemberId())
                        .with(DimensionViewMember::setParentId, vm.getParentId())
                        .with(DimensionViewMember::setParentMemberId, rawParentMember.getId())
                        .with(DimensionViewMember::setNumber, vm.getNumber())
                        .with(DimensionViewMember::setShowNumber, vm.getShowNumber())
                        .with(DimensionViewMember::setName, vm.getName())
                        .with(DimensionViewMember::setViewMembersource, ViewMemberSourceEnum.ADD.getIndex())
                        .with(DimensionViewMember::setLevel, vm.getLevel() + levelDiff)
                        .with(DimensionViewMember::setLongNumber, vm.getLongNumber())
                        .with(DimensionViewMember::setIsLeaf, !pidSet.contains(vm.getId()))
                        .with(DimensionViewMember::setView, rawViewId)
                        .with(DimensionViewMember::setDimension, dimension.getId())
                        .with(DimensionViewMember::setModel, modelId)
                        .with(DimensionViewMember::setDseq, vm.getDseq())
                        .build();
                addMembers.add(newVm);
            }
            allMembers.addAll(addMembers);
        }
        // The combined batch goes through the standard insert, which validates, reassigns dseq for
        // tops from the database and syncs OLAP.
        insertViewAndDimMember(modelId, dimNumber, viewId, allMembers);
    }

    /**
     * 保存视图成员
     * @param modelId
     * @param dimNumber
     * @param viewId
     * @param inputMember
     */
    public void saveViewMemberOnly(long modelId, String dimNumber, Long viewId, DimensionViewMember inputMember) {
        // The database save decides whether the OLAP dimension must be rebuilt; when no rebuild is
        // needed, the OLAP step is skipped.
        boolean needSyncOlapMeta = saveViewMemberOnlyDb(modelId, dimNumber, viewId, inputMember);
        if (needSyncOlapMeta) {
            try {
                syncOlapData(modelId, dimNumber);
            } catch (Exception e) {
                // Same recovery as the insert path: bump the dimension version so cached analysis
                // data is not reused, then rethrow wrapped.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Dimension dimension = modelCache.getDimension(dimNumber);
                //假如业务导常，使版本参数+1，分析数据无法使用缓存
                CubeUtils.updateDimensionVersion(modelId, dimension.getId());
                throw new RuntimeException(e);
            }
        }
    }

    public boolean saveViewMemberOnlyDb(long modelId, String dimNumber, Long viewId, DimensionViewMember inputMember) {
        // Creates or updates one member of viewId and returns whether the OLAP structure must be
        // synced. The member is treated as an update when its row id exists in the database;
        // otherwise a new row is built. All writes share one transaction.
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。","ViewMemberManager_3", "epm-eb-olap"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        SaveMemberContext ctx = new SaveMemberContext(modelCache,dimNumber,dimension.getMemberModel(),dimension.getMemberTable(),viewId);
        // 验证
        MemberValidator validator = MemberValidator.getValidator(modelCache, dimNumber, viewId);
        validator.setSingleDbCheck(true); // 视图内单条校验需要走db而不能走缓存
        ValidResult validResult = validator.valid(inputMember);
        BizRequire.isTrue(validResult.ok(), validResult.getErrMsg());
        
        DynamicObject dbViewMemberObj = null;
        boolean isUpdate = false;
        if (inputMember.getViewMemberId() != null && QueryServiceHelper.exists("eb_viewmember", inputMember.getViewMemberId())) {
            dbViewMemberObj = BusinessDataServiceHelper.loadSingle(inputMember.getViewMemberId(), "eb_viewmember");
            isUpdate = true;
        }

        // An update that keeps the same parent, aggregation operator and leaf flag changes nothing
        // that OLAP stores, so the flag turns false; a rename alone is such a case. New members
        // keep the flag true.
        boolean needSyncOlapMeta = true;
        if (isUpdate) {
            long dbPid = dbViewMemberObj.getLong("parent.id");
            String dbAgg = dbViewMemberObj.getString("aggoprt");
            boolean dbIsLeaf = dbViewMemberObj.getBoolean("isleaf");
            if (dbPid == inputMember.getParentId() && dbAgg.equals(inputMember.getAggoprt()) && dbIsLeaf == inputMember.getIsLeaf()) {
                // 层级没改变，就不用同步给olap
                needSyncOlapMeta = false;
            }
        }
        
        DynamicObject saveObj = buiViewMember(inputMember, dbViewMemberObj, ctx);
        // Only a new, non-INNER_REF member produces copies, placed under the INNER_REF copies of
        // its parent in other group views.
        List<DynamicObject> newRefMembers = newRefMember(inputMember, saveObj, dbViewMemberObj, viewDy, dimension, ctx);
        // Descendants are read before the save, using the input longnumber, so the visibility
        // update below reaches the current subtree.
        List<DimensionViewMember> children = getViewMemberAllChildren(inputMember.getViewMemberId(), inputMember.getLongNumber(), viewId, modelId,
                ctx.getModelCache().getDimension(dimNumber).getId(), false);
        
        try(TXHandle tx = TX.required("save bgmd ViewMember")) {
            try {
                DynamicObjectUtils.save(Lists.newArrayList(saveObj));
                // The parent gains a child, so its leaf flag is cleared.
                updateParentViewMember(Collections.singleton(saveObj));

                boolean disable = saveObj.getBoolean("disable");
                // Enabling is refused while the parent row is disabled. The check runs after the
                // save but inside the transaction, so a refusal rolls the save back.
                if (!disable) {
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(inputMember.getParentId(), "eb_viewmember");
                    BizRequire.isFalse(parent.getBoolean("disable"), ResManager.loadKDString("当前成员无法启用，因为上级成员已被禁用。", "ViewMemberManager_8", "epm-eb-olap"));
                }
                // The disable flag is written to every row of this member across the view group;
                // when disabling, it is also written to the rows of its descendants.
                this.updateViewMemberDisableOrEnable(Sets.newHashSet(saveObj.getLong("memberid")), disable, modelId, dimNumber, viewId);

                if (!newRefMembers.isEmpty()) {
                    DynamicObjectUtils.save(newRefMembers);
                    updateParentViewMember(newRefMembers);
                }
                
                // Names, show number and flags are pushed to rows sharing this member id in other
                // views; INNER_REF members are filtered out inside that method.
                syncUpdateRefMemberInfo(Collections.singleton(saveObj), viewDy, dimension, modelCache);

                // On an update, descendants take the saved showchildren value for both
                // showchildren and showself.
                updateChildrenShowStatus(saveObj, dbViewMemberObj, children);
            } catch (Throwable cause) {
                tx.markRollback();
                log.error(cause.getMessage(), cause);
                throw new KDBizException(cause.getMessage());
            }
        }
        return needSyncOlapMeta;
    }
    
    /**
     * Reads the rows of viewId that match the given numbers. A blank selectFields falls back to a
     * fixed default field list.
     */
    public List<DynamicObject> queryViewMemberByNumber(long modelId, String dimNumber, Long viewId, List<String> numbers, String selectFields) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("view", "=", viewId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("number", "in", numbers));
        if (StringUtils.isBlank(selectFields)) {
            selectFields = "id,number,name,isleaf,level,parent,view,modifydate,longnumber,dseq,"
                    + "memberid,dimension,shownumber";
        }
        return QueryServiceHelper.query("eb_viewmember", selectFields, builder.toArray());
    }
    
    /**
     * Deletes a view member and its subtree from viewId and returns the numbers of all removed
     * rows. It refuses the root, preset members, children of INNER_REF parents, members still
     * referenced by other views, and members the quote service reports as in use. Master members
     * are deleted only when no view row still points to them.
     */
    public Set<String> deleteViewMember(long modelId, String dimNumber, Long viewId, Long viewMemberId) {
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。","ViewMemberManager_3", "epm-eb-olap"));
        DimensionViewMember dbViewMember = getViewMember(modelId, viewId, viewMemberId);
        BizRequire.isTrue(dbViewMember.getLevel() > 1, ResManager.loadKDString("不允许删除视图成员的根节点。","ViewMemberManager_9", "epm-eb-olap"));
        BizRequire.isFalse(ViewMemberSourceEnum.PRESET.getIndex().equals(dbViewMember.getViewMembersource()), ResManager.loadKDString("不允许删除预置成员。","ViewMemberManager_10", "epm-eb-olap"));

        // 引用成员，不允许Bgm中再编辑其层级。
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(dbViewMember.getParentId(), "eb_viewmember");
        // A child of an INNER_REF parent belongs to a referenced structure, which may only change
        // in its original view.
        if (ViewMemberSourceEnum.INNER_REF.getIndex().equals(parent.getString("membersource"))){
            throw new KDBizException(ResManager.loadKDString("不允许改变引用成员的层级结构。" ,"ViewMemberManager_11" ,"epm-eb-olap"));
        }
        
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        List<DimensionViewMember> children = getViewMemberAllChildren(dbViewMember.getViewMemberId(), dbViewMember.getLongNumber(), viewId, modelId, dimension.getId(), false);
        // vmDelIds holds row ids and mDelIds master member ids, for the member and every
        // descendant; both sets include the member itself.
        Set<Long> vmDelIds = children.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
        Set<Long> mDelIds = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
        vmDelIds.add(viewMemberId);
        mDelIds.add(dbViewMember.getMemberId());

        // 同时删除其它成员需要验证
        Set<Long> srcMemberId = children.stream().filter(item-> ViewMemberSourceEnum.ADD.getIndex().equals(item.getViewMembersource())).map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
        if(ViewMemberSourceEnum.ADD.getIndex().equals(dbViewMember.getViewMembersource())){
            srcMemberId.add(dbViewMember.getMemberId());
        }
        // Members created in this view (ADD source) may have copies elsewhere. Any INNER_REF or
        // OUTER_REF row in any view of the dimension that carries one of their member ids blocks
        // the delete.
        Set<Long> viewIds = ViewGroupManager.getInstance().getViewByDimensionId(modelId,dimension.getId()).stream().map(item->item.getLong("id")).collect(Collectors.toSet());
        validRefMember(modelId, dimension, srcMemberId, viewIds);
        // 如果当前外部引用的成员只是被其它视图数据引用，则需要验证视图组
        boolean allOutRef = ViewMemberSourceEnum.OUTER_REF.getIndex().equals(dbViewMember.getViewMembersource())
                &&(children.isEmpty()||children.stream().allMatch(item->ViewMemberSourceEnum.OUTER_REF.getIndex().equals(item.getViewMembersource())));
        // When the member and all its descendants came in by OUTER_REF, a second check covers the
        // member ids of the whole subtree in the group's other views. Example: an OUTER_REF leaf
        // with no children still runs this check for its own id.
        if (allOutRef){
            // 验证视图组
            Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
            groupViewIds.removeIf(item -> item.equals(viewId));
            srcMemberId = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
            srcMemberId.add(dbViewMember.getMemberId());
            validRefMember(modelId, dimension, srcMemberId, groupViewIds);
        }

        // 验证引用
        Map<String,Object> optMap = Maps.newHashMap();
        // checkChild, excludeViewMember and viewId are passed on every call. For INNER_REF or
        // OUTER_REF members, the data and report checks are turned off and the check is limited to
        // the current view, with noCheckSpecified added outside the default view.
        optMap.put("checkChild",true);
        optMap.put("excludeViewMember",true);
        optMap.put("viewId",viewId);
        if(ViewMemberSourceEnum.INNER_REF.getIndex().equals(parent.getString("membersource"))
              || ViewMemberSourceEnum.INNER_REF.getIndex().equals(dbViewMember.getViewMembersource())
                || ViewMemberSourceEnum.OUTER_REF.getIndex().equals(dbViewMember.getViewMembersource())){
            optMap.put("dataCheck",false);
            optMap.put("checkReport",false);
            optMap.put("onlyCurrView",true);
            if(!ViewGroupServiceHelper.getInstance().isDefaultView(viewId)){
                optMap.put("noCheckSpecified", true);
            }
        }
        Pair<Boolean, String> pair = (Pair<Boolean, String>) DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                "checkQuoteResult", new Object[]{modelId, dimension.getId(), dbViewMember.getMemberId(), MemberTypeEnum.MEMBER,optMap});
        // The service returns (blocked, message); a true left side throws with the service's
        // message.
        BizRequire.isFalse(pair.getLeft(), pair.getRight());
        Set<String> delSet = Sets.newHashSetWithExpectedSize(children.size() + 1);
        delSet.add(dbViewMember.getNumber());
        delSet.addAll(children.stream().map(DimensionViewMember::getNumber).collect(Collectors.toSet()));
        // Rows with the same member id in the view group are read before the delete, so their
        // parents can be re-flagged as leaf if they lose their last child.
        DynamicObjectCollection relViewMembers = getViewMemberByMemberId(Collections.singleton(dbViewMember.getMemberId()), viewDy, modelId, dimension.getId());
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-viewMember.");
        
        try (TXHandle tx = TX.required("deleteViewMember")) {
            try {
                // Rows are deleted first, so the leaf check and the master-member reference count
                // below see the new state.
                DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("id", "in", vmDelIds)});
                stats.add("over-delete-viewMember.");
                updateViewMemberParent(relViewMembers, modelId, dimension);
                stats.add("over-update-parent-leaf.");
                Set<Long> delMemberIds = deleteDimMemberByViewMember(mDelIds, modelId, dimension);
                // Permission detail records for this view are removed for every collected member
                // id, whether or not the master member itself was deleted.
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimension.getId(), Sets.newHashSet(viewId), mDelIds);
                stats.add("over-delete-member-permission.");
                if (!delMemberIds.isEmpty()){
                    List<String> delMembers = modelCache.getMembers(dimNumber, viewId, new ArrayList<>(delMemberIds)).stream().map(Member::getNumber).collect(Collectors.toList());
                    // Only members whose master record was deleted are dropped from OLAP; their
                    // numbers come from the model cache for viewId.
                    delOlapMember(delMembers, dimNumber, modelCache);
                    MemberPropCacheService.updateVersion(modelId, dimension.getId());
                }
                stats.add("over-sync-shrek.");
            } catch (Throwable ex) {
                log.error("delete-member-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                // Runs on commit and on rollback, so data cached under the old dimension version
                // is invalidated in both cases.
                CubeUtils.updateDimensionVersion(modelId, dimension.getId());
            }

            // 给外部系统发送通知
            Set<Long> memberIds = Collections.singleton(parent.getLong("memberid"));
            Long userId = UserUtils.getUserId();
            String traceId = RequestContext.get().getTraceId();

            EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimension.getId(), viewId, memberIds, userId, traceId));
            stats.add("over-factory-change-shrek.");
            stats.addInfo("end-delete-member.");
            log.info(stats.toString());
        }
        // Returns the numbers of the member and of each descendant, including rows whose master
        // member was kept.
        return delSet;
    }

    /**
     * 验证其它视图中存在的引用成员
     * @param modelId
     * @param dimension 维度
     * @param srcMemberId 成员主数据id
     * @param viewIds 视图id
     */
    private void validRefMember(long modelId, Dimension dimension, Set<Long> srcMemberId,Set<Long> viewIds){
        // An empty member set skips the query. Any INNER_REF or OUTER_REF row in the given views
        // that carries one of the ids makes the delete throw; a single queryOne hit is enough.
        if(!srcMemberId.isEmpty()){
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("view", "in", viewIds));
            builder.add(new QFilter("dimension", "=", dimension.getId()));
            builder.add(new QFilter("memberid", "in", srcMemberId));
            builder.add(new QFilter("membersource", "in", Arrays.asList(ViewMemberSourceEnum.INNER_REF.getIndex(),ViewMemberSourceEnum.OUTER_REF.getIndex())));
            DynamicObject existObj = QueryServiceHelper.queryOne("eb_viewmember", "id,number,name,view.name", builder.toArray());
            if (existObj!=null){
                throw new KDBizException(ResManager.loadKDString("该成员或其下级成员被其他视图引用，不允许删除。" ,"ViewMemberManager_6_1" ,"epm-eb-olap"));
            }
        }
    }
    
    /**
     *  删除维度成员
     * @param modelId
     * @param dimNumber
     * @param viewId
     */
    public void deleteMemberByView(long modelId, String dimNumber, Long viewId) {
        // Deletes the entire tree of viewId, root included, with the same reference checks as
        // deleteViewMember. Unlike that method, the root itself is not added as an ADD member, and
        // there is no check on the parent's source.
        DynamicObject viewDy = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        BizRequire.notNull(viewDy, ResManager.loadKDString("未找到对应视图。", "ViewMemberManager_3", "epm-eb-olap"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);

        // 找出当前视图的根节点
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("view", "=", viewId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("level", "=", 1));
        // The root is the level-1 row of the view; queryOne picks one such row.
        long rootId = QueryServiceHelper.queryOne("eb_viewmember", "id", builder.toArray()).getLong("id");
        DimensionViewMember dbRootViewMember = getViewMember(modelId, viewId, rootId);

        List<DimensionViewMember> children = getViewMemberAllChildren(dbRootViewMember.getViewMemberId(), dbRootViewMember.getLongNumber(), viewId, modelId, dimension.getId(), false);
        Set<Long> vmDelIds = children.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
        Set<Long> mDelIds = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
        vmDelIds.add(rootId);
        mDelIds.add(dbRootViewMember.getMemberId());
        // 同时删除其它成员需要验证
        Set<Long> srcMemberId = children.stream().filter(item -> ViewMemberSourceEnum.ADD.getIndex().equals(item.getViewMembersource())).map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
        Set<Long> viewIds = ViewGroupManager.getInstance().getViewByDimensionId(modelId, dimension.getId()).stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        validRefMember(modelId, dimension, srcMemberId, viewIds);
        // allMatch on an empty list is true, so a root with no children runs the group check with
        // an empty id set, which validRefMember skips.
        boolean allOutRef = children.stream().allMatch(item -> ViewMemberSourceEnum.OUTER_REF.getIndex().equals(item.getViewMembersource()));
        if (allOutRef) {
            // 验证视图组
            Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
            groupViewIds.removeIf(item -> item.equals(viewId));
            srcMemberId = children.stream().map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
            validRefMember(modelId, dimension, srcMemberId, groupViewIds);
        }
        // 验证引用
        Map<String, Object> optMap = Maps.newHashMap();
        optMap.put("checkChild", true);
        optMap.put("excludeViewMember", true);
        optMap.put("viewId", viewId);
        // Unlike deleteViewMember, dataCheck and onlyCurrView are set on every call here, and
        // checkReport is not passed.
        optMap.put("dataCheck", false);
        optMap.put("onlyCurrView", true);
        Pair<Boolean, String> pair = (Pair<Boolean, String>) DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                "checkQuoteResult", new Object[]{modelId, dimension.getId(), dbRootViewMember.getMemberId(), MemberTypeEnum.MEMBER, optMap});
        BizRequire.isFalse(pair.getLeft(), pair.getRight());

        Set<Long> addMids = children.stream().filter(e -> ViewMemberSourceEnum.ADD.getIndex().equals(e.getViewMembersource())).map(DimensionViewMember::getMemberId).collect(Collectors.toSet());
        // Only group rows that share a member id with an ADD-sourced child are re-checked for
        // parent leaf flags.
        DynamicObjectCollection relViewMembers = getViewMemberByMemberId(addMids, viewDy, modelId, dimension.getId());
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-viewMember.");
        try (TXHandle tx = TX.required("deleteViewMember")) {
            try {
                DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("id", "in", vmDelIds)});
                stats.add("over-delete-viewMember.");
                updateViewMemberParent(relViewMembers, modelId, dimension);
                stats.add("over-update-parent-leaf.");
                Set<Long> delMemberIds = deleteDimMemberByViewMember(mDelIds, modelId, dimension);
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimension.getId(), Sets.newHashSet(viewId), mDelIds);
                stats.add("over-delete-member-permission.");
                // OLAP drops the numbers of children whose master member was deleted, plus the
                // root's number when its master member was deleted too.
                List<String> olapDelMembers = children.stream().filter(e -> delMemberIds.contains(e.getMemberId())).map(DimensionViewMember::getNumber).collect(Collectors.toList());
                if (delMemberIds.contains(dbRootViewMember.getMemberId())) {
                    olapDelMembers.add(dbRootViewMember.getNumber());
                }
                delOlapMember(olapDelMembers, dimNumber, modelCache);
                stats.add("over-sync-shrek.");
            } catch (Throwable ex) {
                log.error("delete-member-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                // vmDelIds holds at least the root id, so the version bump runs after every
                // attempt.
                if (vmDelIds.size() > 0) {
                    CubeUtils.updateDimensionVersion(modelId, dimension.getId());
                }
            }
            stats.addInfo("end-delete-member.");
            log.info(stats.toString());
        }
    }

    /**
     * 删除维度主数据
     * @param mDelIds
     * @param modelId
     * @param dimension
     * @return 实际删除的Id集合
     */
    private Set<Long> deleteDimMemberByViewMember(Set<Long> mDelIds, long modelId, Dimension dimension) {
        // 查询还有没有视图成员在引用该成员
        QFBuilder builder = new QFBuilder();
        // Runs after the view rows are deleted. Any member id still found in eb_viewmember for
        // this model and dimension, in any view, is kept. Example: with mDelIds {10, 11} and one
        // row still pointing at 11, only master member 10 is deleted and {10} is returned.
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("memberid", "in", mDelIds));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id,memberid", builder.toArray());
        Map<Long, Long>  memberCountMap = query.stream().collect(Collectors.groupingBy(e -> e.getLong("memberid"), Collectors.counting()));
        Set<Long> keepMids = memberCountMap.entrySet().stream().filter(e -> e.getValue() > 0).map(Map.Entry::getKey).collect(Collectors.toSet());
        // Sets.difference returns a live view over mDelIds and keepMids rather than a copy; the
        // callers here only read it.
        Set<Long> delMids = Sets.difference(mDelIds, keepMids);
        if (delMids.isEmpty()){
            return Collections.emptySet();
        }
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-member.");
        // Master members and their custom property references are deleted together. Every caller
        // in this class calls from inside its own transaction, so both steps commit or roll back
        // with it.
        DeleteServiceHelper.delete(dimension.getMemberModel(), new QFilter[]{new QFilter("id", "in", delMids)});
        stats.add("over-delete-member.");
        CustomPropertyUtils.deletePropertyByRef(delMids);
        stats.add("over-delete-member-propertyRef.");
        stats.addInfo("end-delete-member.");
        log.info(stats.toString());
        return delMids;
    }
    
    /**
     * Deletes a master dimension member, where memberId is a master id, together with its subtree
     * in the master tree, and returns their numbers. Roots and preset members are refused. For the
     * AuditTrail dimension, CommonCheckUtil must also allow the delete.
     */
    public Set<String> deleteDimMember(long modelId, String dimNumber, Long memberId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        DimensionViewMember dimMember = getDimMember(modelId, dimension, memberId);
        BizRequire.isTrue(dimMember.getLevel() > 1, ResManager.loadKDString("不允许删除维度成员的根节点。","ViewMemberManager_12", "epm-eb-olap"));
        BizRequire.isFalse(MemberSourceEnum.PRESET.getIndex().equals(dimMember.getViewMembersource()), ResManager.loadKDString("不允许删除预置成员。", "ViewMemberManager_10", "epm-eb-olap"));
        // 调整分解查询前置不允许删除
        Member delMember = modelCache.getMember(dimNumber, 0L, memberId);
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && !CommonCheckUtil.checkCanCutOrDelete(modelCache, delMember.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("存在调整分解用途的线索成员时，至少存在一个同层级的报表填报用途成员。", "ViewMemberManager_13", "epm-eb-olap"));
        }
        
        // 验证引用
        Map<String,Object> optMap = Maps.newHashMap();
        optMap.put("checkChild",true);
        optMap.put("excludeViewMember",true);
        Pair<Boolean, String> pair = (Pair<Boolean, String>) DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                "checkQuoteResult", new Object[]{modelId, dimension.getId(), memberId, MemberTypeEnum.MEMBER,optMap});
        BizRequire.isFalse(pair.getLeft(), pair.getRight());
        
        // 找到树中的所有子节点
        List<Pair<Long, String>> children = getDimMemberAllChildren(delMember, modelId, dimension);
        // children lists the descendants found by longnumber prefix. The member itself is then
        // added to both the id set and the number list, so the delete and the OLAP drop cover it
        // too.
        Set<Long> childrenIds = children.stream().map(Pair::getLeft).collect(Collectors.toSet());
        List<String> childrenNumbers = children.stream().map(Pair::getRight).collect(Collectors.toList());
        childrenIds.add(memberId);
        childrenNumbers.add(delMember.getNumber());
        Set<String> delSet = Sets.newHashSetWithExpectedSize(children.size() + 1);
        delSet.add(delMember.getNumber());
        delSet.addAll(childrenNumbers);
        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-delete-member.");
        try (TXHandle tx = TX.required("deleteMember")) {
            try {
                DeleteServiceHelper.delete(dimension.getMemberModel(), new QFilter[]{new QFilter("id", "in", childrenIds)});
                stats.add("over-delete-member.");
                // If the deleted member's parent has no master children left, its leaf flag is set
                // back.
                updateDimMemberParent(modelId, dimension, delMember);
                stats.add("over-update-parent-leaf.");
                // No view set is passed here, unlike the view-level deletes, which pass their
                // single view.
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimension.getId(), null, childrenIds);
                stats.add("over-delete-member-permission.");
                CustomPropertyUtils.deletePropertyByRef(childrenIds);
                stats.add("over-delete-member-propertyRef.");
                delOlapMember(childrenNumbers, dimNumber, modelCache);
                stats.add("over-sync-shrek.");
            } catch (Throwable ex) {
                log.error("delete-member-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                if (!childrenIds.isEmpty()) {
                    CubeUtils.updateDimensionVersion(modelId, dimension.getId());
                }
            }

            // 给外部系统发送通知
            Set<Long> memberIds = Collections.singleton(delMember.getParentId());
            Long userId = UserUtils.getUserId();
            String traceId = RequestContext.get().getTraceId();

            // This form of the event carries no view id, unlike the view-level deletes.
            EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimension.getId(), memberIds, userId, traceId));
            stats.add("over-factory-change-shrek.");
            stats.addInfo("end-delete-member.");
            log.info(stats.toString());
        }
        return delSet;
    }
    
    /**
     * 新增引用成员
     * 如果是本视图内编辑，父节点应该是如果有外部引用存在，引用视图应该把该节点一同显示
     * @param inputMember
     * @param saveObj
     * @param dbViewMemberObj
     */
    private List<DynamicObject> newRefMember(DimensionViewMember inputMember, DynamicObject saveObj, DynamicObject dbViewMemberObj, DynamicObject viewDy, Dimension dimension, SaveMemberContext ctx) {
        // Builds copies of a newly added member for the group's other views: under each INNER_REF
        // copy of its parent, a new INNER_REF row for the same member, with refview pointing to
        // the input's view. An existing row (dbViewMemberObj set) or an INNER_REF member gets an
        // empty list.
        List<DynamicObject> refLeafMembers = Lists.newArrayList();
        if(!ViewMemberSourceEnum.INNER_REF.getIndex().equals(saveObj.getString("membersource"))
                && dbViewMemberObj == null) {
            // 本视图内新增成员
            Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewDy.getLong("id"));
            groupViewIds.removeIf(e -> e.equals(viewDy.getLong("id")));
            if (groupViewIds.isEmpty()) {
                return refLeafMembers;
            }
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(inputMember.getParentId(), "eb_viewmember");
            
            // 找组内父节点和当前成员相同的那个成员
            QFBuilder query = new QFBuilder(new QFilter("view", "in", groupViewIds));
            query.add(new QFilter("model", "=", ctx.getModelCache().getModelobj().getId()));
            query.add(new QFilter("dimension", "=", dimension.getId()));
            query.add(new QFilter("memberid", "=", parent.getLong("memberid")));
            query.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
            DynamicObjectCollection refParents = QueryServiceHelper.query("eb_viewmember", "id,view.id,showchildren,showself,longnumber", query.toArray());
            for (DynamicObject refParent : refParents) {
                DimensionViewMember newRefLeaf = new DimensionViewMember();
                // The copy starts as a property copy of the input; clearing viewMemberId makes
                // buiViewMember generate a fresh id.
                BeanCopyUtils.copyProperties(newRefLeaf, inputMember);
                newRefLeaf.setViewMemberId(null);
                newRefLeaf.setParentId(refParent.getLong("id"));
                // Example: a copy parent with longnumber R!P and input number X gives R!P!X.
                newRefLeaf.setLongNumber(refParent.getString("longnumber") + "!" + newRefLeaf.getNumber());
                newRefLeaf.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
                newRefLeaf.setRefview(inputMember.getView());
                // Under a parent whose children are hidden, the copy hides itself and its own
                // children.
                if ("0".equals(refParent.getString("showchildren"))) {
                    newRefLeaf.setShowSelf(false);
                    newRefLeaf.setShowChildren(false);
                }
                DynamicObject dy = buiViewMember(newRefLeaf, null, ctx);
                // buiViewMember stamps the context's view, so the row is moved to the copy
                // parent's view afterwards.
                dy.set("view",refParent.getLong("view.id"));
                refLeafMembers.add(dy);
            }
            return refLeafMembers;
        } else {
            return refLeafMembers;
        }
    }

    /**
     * 为当前视图的父成员相同的成员同步子成员到其它视图的同名父成员之下
     * @param srcMembers 当前视图的修改成员
     * @param srcViewDy
     * @param tarViews 指定视图
     * @param dimension
     * @param ctx
     * @return
     */
    private List<DynamicObject> newRefMember(List<DimensionViewMember> srcMembers, DynamicObject srcViewDy, Set<Long> tarViews,
            Dimension dimension, SaveMemberContext ctx) {
        // Copies a set of source members, a subtree or forest from ctx's view, under every
        // INNER_REF copy of their parents in the group's other views, optionally limited to
        // tarViews. Returns unsaved rows, or an empty list when there is no other view or no
        // copied parent.
        Set<Long> ids = srcMembers.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
        // Source parents are the parent rows outside the set, that is, the anchor of each subtree,
        // read from ctx's view.
        Set<Long> srcTopPids = srcMembers.stream().map(DimensionViewMember::getParentId).filter(parentId->!ids.contains(parentId)).collect(Collectors.toSet());
        QFBuilder query = new QFBuilder(new QFilter("view", "=", ctx.getViewId()));
        query.add(new QFilter("model", "=", ctx.getModelCache().getModelobj().getId()));
        query.add(new QFilter("id", "in", srcTopPids));
        DynamicObjectCollection srcParents = QueryServiceHelper.query("eb_viewmember", "id,memberid,level,view.id,showchildren,showself,longnumber", query.toArray());
        Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
        // A non-empty tarViews narrows the group to those views; null or empty keeps all of them.
        if(CollectionUtils.isNotEmpty(tarViews)){
            groupViewIds = groupViewIds.stream().filter(tarViews::contains).collect(Collectors.toSet());
        }
        groupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));
        if (groupViewIds.isEmpty()) {
            return Collections.emptyList();
        }
        QFBuilder refQ = new QFBuilder(new QFilter("view", "in", groupViewIds));
        refQ.add(new QFilter("model", "=", ctx.getModelCache().getModelobj().getId()));
        refQ.add(new QFilter("dimension", "=", dimension.getId()));
        refQ.add(new QFilter("memberid", "in", srcParents.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet())));
        refQ.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
        DynamicObjectCollection tarParents = QueryServiceHelper.query("eb_viewmember", "id,memberid,level,view.id,showchildren,showself,longnumber", refQ.toArray());
        if (tarParents.isEmpty()){
            return Collections.emptyList();
        }
        // 找出同名成员
        Set<Long> tarParentMidSet = tarParents.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
        // syncTarGroup pairs each anchor member id with the anchor row and every source member
        // under its longnumber plus '!'. If two anchors share a member id, the last one put wins.
        Set<DynamicObject> syncTarParents = srcParents.stream().filter(e -> tarParentMidSet.contains(e.getLong("memberid"))).collect(Collectors.toSet());
        Map<Long, Pair<DynamicObject, List<DimensionViewMember>>> syncTarGroup = Maps.newHashMapWithExpectedSize(syncTarParents.size());
        for (DynamicObject syncTarParent : syncTarParents) {
            long tarParentMemberid = syncTarParent.getLong("memberid");
            String parentLongNumber = syncTarParent.getString("longnumber");
            syncTarGroup.put(tarParentMemberid, Pair.of(syncTarParent, srcMembers.stream().filter(e -> e.getLongNumber().startsWith(parentLongNumber + "!")).collect(Collectors.toList())));
        }
        List<DynamicObject> allNewMembers = Lists.newArrayList();
        for (DynamicObject tarParent : tarParents) {
            // Every target parent has a group entry, since the targets were queried by the
            // anchors' member ids.
            DynamicObject syncTarParent = syncTarGroup.get(tarParent.getLong("memberid")).getLeft();
            List<DimensionViewMember> syncChildren = syncTarGroup.get(tarParent.getLong("memberid")).getRight();
            // Copies keep their shape but move by the level gap. Example: an anchor at level 2 and
            // a target copy at level 4 give a levelDiff of 2, so a child at level 3 is stored at
            // level 5.
            int levelDiff = tarParent.getInt("level") - syncTarParent.getInt("level");
            List<DynamicObject> newChildren = Lists.newArrayListWithExpectedSize(syncChildren.size());
            Map<Long, Long> idMap = Maps.newHashMapWithExpectedSize(syncChildren.size());
            for (DimensionViewMember syncChild : syncChildren) {
                DimensionViewMember newChild = new DimensionViewMember();
                BeanCopyUtils.copyProperties(newChild, syncChild);
                // Each copy gets a new global id; idMap records old row id to new id so the tree
                // can be rewired.
                long newId = DBServiceHelper.genGlobalLongId();
                newChild.setViewMemberId(newId);
                idMap.put(syncChild.getViewMemberId(), newId);
                newChild.setLevel(syncChild.getLevel() + levelDiff);
                newChild.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
                // 本身是引用的子，refview应该不变
                long refView = syncChild.getRefview() != null && !syncChild.getRefview().equals(0L) ?
                        syncChild.getRefview() : srcViewDy.getLong("id");
                // A child that already references another view keeps that refview; otherwise it
                // references the source view.
                newChild.setRefview(refView);
                if ("0".equals(tarParent.getString("showchildren"))) {
                    newChild.setShowSelf(false);
                    newChild.setShowChildren(false);
                }
                DynamicObject dy = buiViewMember(newChild, null, ctx);
                dy.set("view", tarParent.getLong("view.id"));
                newChildren.add(dy);
            }
            // 父节点在本次同步的成员中时，替换为新生成的id
            for (DynamicObject newChild : newChildren) {
                // Parents inside the copied set are switched to their new ids; parents outside the
                // set still hold the source anchor id.
                Long newPid = idMap.get(newChild.getLong("parent"));
                if (newPid != null) {
                    newChild.set("parent", newPid);
                }
            }
            // 维护树的LongNumber
            Map<Long, String> longNumberMap = Maps.newHashMap();
            // Rows whose parent is not a new id are the tops. They are attached under the target
            // copy and take its longnumber plus their own number.
            List<DynamicObject> tops = newChildren.stream().filter(e -> !idMap.containsValue(e.getLong("parent"))).collect(Collectors.toList());
            tops.forEach(e -> {
                e.set("parent", tarParent.getLong("id"));
                e.set("longnumber", tarParent.getString("longnumber") + "!" + e.getString("number"));
                longNumberMap.put(e.getLong("id"), e.getString("longnumber"));
            });
            // Longnumbers of deeper rows are rebuilt level by level from their parent's new
            // longnumber. The level range needs at least one copied row, since Optional.get throws
            // on an empty stream.
            Integer minLevel = newChildren.stream().map(e -> e.getInt("level")).min(Integer::compareTo).get();
            Integer maxLevel =newChildren.stream().map(e -> e.getInt("level")).max(Integer::compareTo).get();
            for (minLevel += 1; minLevel <= maxLevel; minLevel++) {
                Integer finalCurLevel = minLevel;
                List<DynamicObject> levelChildren = newChildren.stream().filter(e -> e.getInt("level") == finalCurLevel).collect(Collectors.toList());
                levelChildren.forEach(e -> {
                    e.set("longnumber", longNumberMap.get(e.getLong("parent")) + "!" + e.getString("number"));
                    longNumberMap.put(e.getLong("id"), e.getString("longnumber"));
                });
            }
            allNewMembers.addAll(newChildren);
        }
        return allNewMembers;
    }
    
    /**
     * 同步刷新引用成员上的变化
     * 编码、名称、合并节点、忽略轧差、聚合属性、启用禁用
     * @param updateViewMembers
     * @param srcViewDy
     * @param dimension
     * @param modelCache
     */
    public void syncUpdateRefMemberInfo(Collection<DynamicObject> updateViewMembers, DynamicObject srcViewDy, Dimension dimension, IModelCacheHelper modelCache) {
        // Pushes display data of original rows to every row sharing their member id in other
        // views. INNER_REF rows are filtered out first, so only originals propagate; a list of
        // only INNER_REF rows does nothing.
        updateViewMembers = updateViewMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("membersource"))).collect(Collectors.toList());
        if (updateViewMembers.isEmpty()) {
            return;
        }
        Set<Long> myGroupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
        List<Long> viewList = dimension.getViewList();
        // Views outside the group are computed before the source view is removed from the group
        // set, so neither set contains the source view.
        Set<Long> otherGroupViewIds = viewList.stream().filter(e -> !myGroupViewIds.contains(e)).collect(Collectors.toSet());
        List<Object[]> sqlParams = Lists.newLinkedList();
        Set<String> checker = Sets.newLinkedHashSet();

        
        myGroupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));
        if (!myGroupViewIds.isEmpty()) {
            // Within the group, show number, names, offset entry, merger node and disable flag are
            // copied, and the IN list gets one placeholder per view. Example: three other views
            // give fviewid in(?,?,?) and a parameter row ending with those three view ids.
            String sql = "update t_eb_viewmember "
                    + "set fshownumber=?,fname=?,fsimplename=?,fisoffsetentry=?,fmergernode=?,fdisable=? "
                    + "where fmodelid =? and fdimensionid =? and fmemberid =? and  fviewid in({})";
            StringBuilder inSb = new StringBuilder();
            for (int i = 0; i < myGroupViewIds.size(); i++) {
                inSb.append("?,");
            }
            inSb.setLength(inSb.length() - 1);
            sql = StringUtils.replaceOnce(sql, "{}",inSb.toString());
            List<Object[]> params = new ArrayList<>(10);
            for (DynamicObject saveObj : updateViewMembers) {
                boolean isoffsetentry = saveObj.getBoolean("isoffsetentry");
                boolean mergernode = saveObj.getBoolean("mergernode");
                boolean disable = saveObj.getBoolean("disable");
                String showNumber = saveObj.getString("shownumber");
                String name = saveObj.getString("name");
                String simplename = saveObj.getString("simplename");
                long modelId = srcViewDy.getLong("model.id");
                long dimensionId = srcViewDy.getLong("dimension.id");
                long memberid = saveObj.getLong("memberid");
                List<Object> paramList = Lists.newArrayList();
                paramList.add(showNumber);
                paramList.add(name);
                paramList.add(simplename);
                // Booleans are written as '1' or '0', the same string form this class uses for
                // fisleaf.
                paramList.add(isoffsetentry ? "1" : "0");
                paramList.add(mergernode ? "1" : "0");
                paramList.add(disable ? "1" : "0");
                paramList.add(modelId);
                paramList.add(dimensionId);
                paramList.add(memberid);
                paramList.addAll(myGroupViewIds);
                params.add(paramList.toArray());
                ILocaleString _name = saveObj.getLocaleString("name");
                ILocaleString _simpleName = saveObj.getLocaleString("simplename");
                // One multilingual parameter row is added per language of the name. The checker
                // key model.dimension.member.language keeps each row once across both view sets.
                for (String _lang : _name.keySet()) {
                    Object[] sqlParam = {_name.get(_lang),_simpleName.get(_lang),modelId,dimensionId,memberid,_lang};
                    if (checker.add(""+modelId+'.'+dimensionId+'.'+memberid+'.'+_lang)) {
                        sqlParams.add(sqlParam);
                    }
                }
            }
            DB.executeBatch(BgBaseConstant.epm, sql, params);


            // Aggregation is copied only to group rows whose parent is an INNER_REF row. aggMap
            // keeps the first aggoprt when two inputs share a member id.
            Set<Long> memberIdSet = updateViewMembers.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
            QFBuilder query = new QFBuilder(new QFilter("view", "in", myGroupViewIds));
            query.add(new QFilter("model", "=", modelCache.getModelobj().getId()));
            query.add(new QFilter("dimension", "=", dimension.getId()));
            query.add(new QFilter("memberid", "in", memberIdSet));
            DynamicObjectCollection refViewMembers = QueryServiceHelper.query("eb_viewmember", "id,memberid,membersource,parent.id,parent.membersource", query.toArray());
            List<Object[]> aggParams = new ArrayList<>(10);
            Map<Long, String> aggMap = updateViewMembers.stream().collect(Collectors.toMap(e -> e.getLong("memberid"), e -> e.getString("aggoprt"),(v1,v2)->v1));
            refViewMembers.stream().filter(e -> ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("parent.membersource"))).forEach(e -> {
                String agg = aggMap.get(e.getLong("memberid"));
                if (agg != null) {
                    List<Object> paramList = Lists.newArrayList();
                    paramList.add(agg);
                    paramList.add(e.getLong("id"));
                    aggParams.add(paramList.toArray());
                }
            });
            if (!aggParams.isEmpty()){
                String aggSql = "update t_eb_viewmember set faggoprt=? where fid =? ";
                DB.executeBatch(BgBaseConstant.epm , aggSql, aggParams);
            }
        }
        
        if (!otherGroupViewIds.isEmpty()) {
            // Views outside the group receive only show number, name and simple name.
            String sql = "update t_eb_viewmember "
                    + "set fshownumber=?,fname=?,fsimplename=? "
                    + "where fmodelid =? and fdimensionid =? and fmemberid =? and  fviewid in({})";
            StringBuilder inSb = new StringBuilder();
            for (int i = 0; i < otherGroupViewIds.size(); i++) {
                inSb.append("?,");
            }
            inSb.setLength(inSb.length() - 1);
            sql = StringUtils.replaceOnce(sql, "{}",inSb.toString());
            List<Object[]> params = new ArrayList<>(10);
            for (DynamicObject saveObj : updateViewMembers) {
                String showNumber = saveObj.getString("shownumber");
                String name = saveObj.getString("name");
                String simplename = saveObj.getString("simplename");
                long modelId = srcViewDy.getLong("model.id");
                long dimensionId = srcViewDy.getLong("dimension.id");
                long memberid = saveObj.getLong("memberid");
                List<Object> paramList = Lists.newArrayList();
                paramList.add(showNumber);
                paramList.add(name);
                paramList.add(simplename);
                paramList.add(modelId);
                paramList.add(dimensionId);
                paramList.add(memberid);
                paramList.addAll(otherGroupViewIds);
                params.add(paramList.toArray());
                ILocaleString _name = saveObj.getLocaleString("name");
                ILocaleString _simpleName = saveObj.getLocaleString("simplename");
                for (String _lang : _name.keySet()) {
                    Object[] sqlParam = {_name.get(_lang),_simpleName.get(_lang),modelId,dimensionId,memberid,_lang};
                    if (checker.add(getSqlParamKey(modelId,dimensionId,memberid,_lang))) {
                        sqlParams.add(sqlParam);
                    }
                }
            }
            DB.executeBatch(BgBaseConstant.epm, sql, params);
        }
        
        // 视图成员多语言
        if (!myGroupViewIds.isEmpty() || !otherGroupViewIds.isEmpty()) {
            if (!sqlParams.isEmpty()) {
                // The multilingual update matches rows by model, dimension and member id with no
                // view filter, so it also reaches the source view's own rows.
                String sql = "update t_eb_viewmember_l set fname = ?, fsimplename = ?"
                        + " where exists (select fid from t_eb_viewmember v where t_eb_viewmember_l.fid = v.fid and v.fmodelid = ? and v.fdimensionid = ? and v.fmemberid = ?) and flocaleid = ?";
                DB.executeBatch(BgBaseConstant.epm, sql, sqlParams);
            }
            // The entity cache for eb_viewmember is cleared so that later entity loads read the
            // values written by the SQL updates above.
            CacheServiceHelper.clearEntityCache("eb_viewmember");
        }
        
    }

    /**
     * 拼装SqlParamKey
     *
     * @param modelId
     * @param dimensionId
     * @param memberId
     * @param lang
     */
    private String getSqlParamKey(Long modelId, Long dimensionId, Long memberId, String lang){
        // Builds the dedup key. Example: model 1, dimension 2, member 3 and language en_US give
        // 1.2.3.en_US, the same format as the inline key in the group branch, so both branches
        // share one checker.
        return ""+modelId+'.'+dimensionId+'.'+memberId+'.'+lang;

    }
    /**
     * 设置成员是非叶子
     * @param saveObjs
     */
    private void updateParentViewMember(Collection<DynamicObject> saveObjs) {
        // Clears the leaf flag of the parents of all given rows in one IN statement; parents
        // already non-leaf are left unchanged.
        if (saveObjs.isEmpty()) {
            return;
        }
        Set<Long> pids = saveObjs.stream().map(e -> e.getLong("parent")).collect(Collectors.toSet());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_eb_viewmember set fisleaf = '0' where fisleaf = '1' and ");
        sqlBuilder.appendIn("fid", pids.toArray());
        DB.execute(BgBaseConstant.epm, sqlBuilder);
    }
    
    /**
     * 显示状态改变时所有的子节点都跟着改变
     * @param saveObj
     * @param dbViewMemberObj
     * @param children
     */
    private void updateChildrenShowStatus(DynamicObject saveObj, DynamicObject dbViewMemberObj, List<DimensionViewMember> children) {
        // Runs only on an update that has descendants: every descendant row gets showchildren and
        // showself equal to the saved showchildren value, whether or not that value changed.
        if (children.isEmpty()) {
            return;
        }
        if (dbViewMemberObj!=null) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            if (!saveObj.getBoolean("showchildren")) {
                sqlBuilder.append("update t_eb_viewmember set fshowchildren = '0',fshowself='0' where ");
                sqlBuilder.appendIn("fid", children.stream().map(DimensionViewMember::getViewMemberId).distinct().toArray());
            } else {
                sqlBuilder.append("update t_eb_viewmember set fshowchildren = '1',fshowself='1' where ");
                sqlBuilder.appendIn("fid", children.stream().map(DimensionViewMember::getViewMemberId).distinct().toArray());
            }
            DB.execute(BgBaseConstant.epm, sqlBuilder);
        }
    }

    /**
     * 通过旧成员导入时构建ViewMember对象
     * @param dimMemberObj
     * @param viewId
     * @param viewMemberId
     * @param isAdd true:新增成员时导入；false:修改成员时导入
     */
    public DimensionViewMember buildViewMemberByOldMember(DynamicObject dimMemberObj, Long viewId, Long viewMemberId, Boolean isAdd){
        // Loads the view only for its number, then delegates to the five-argument form.
        DynamicObject view = BusinessDataServiceHelper.loadSingle(viewId,"eb_dimensionview");
        return buildViewMemberByOldMember(dimMemberObj, viewId, viewMemberId, isAdd, view.getString("number"));
    }

    /**
     *  通过viewNumber来加快速度
     * @param dimMemberObj
     * @param viewId
     * @param viewMemberId
     * @param isAdd
     * @param viewNumber
     */
    public DimensionViewMember buildViewMemberByOldMember(DynamicObject dimMemberObj, Long viewId, Long viewMemberId, Boolean isAdd, String viewNumber){
        // Builds a view member bean from a master member row. With isAdd, viewMemberId is the
        // parent row (or null/0 for none) and the result is a new INNER_REF row with a fresh id.
        // Otherwise viewMemberId is the existing row, whose id, source, level, order and refview
        // are kept.
        DimensionViewMember dimensionViewMember = new DimensionViewMember();
        DynamicObject parentObject = null;
        if(isAdd){
            // With no parent row, level and dseq come from the master member. With one, level is
            // the parent's plus one and dseq goes after the parent's existing children in viewId.
            if(viewMemberId==null||viewMemberId==0){
                dimensionViewMember.setLevel(dimMemberObj.getInt("level"));
                dimensionViewMember.setDseq(dimMemberObj.getInt("dseq"));
            }else{
               parentObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
               dimensionViewMember.setLevel(parentObject.getInt("level") + 1);
               dimensionViewMember.setDseq(getMaxDSeq(parentObject.getLong("id"),"eb_viewmember",viewId)+1);
            }
            dimensionViewMember.setViewMemberId(ID.genLongId());
            dimensionViewMember.setViewMembersource(ViewMemberSourceEnum.INNER_REF.getIndex());
        }else{
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewMemberId, "eb_viewmember");
            parentObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("parent.id"), "eb_viewmember");
            dimensionViewMember.setViewMemberId(dynamicObject.getLong("id"));
            dimensionViewMember.setId(dynamicObject.getLong("id"));
            dimensionViewMember.setViewMembersource(dynamicObject.getString("membersource"));
            dimensionViewMember.setLevel(dynamicObject.getInt("level"));
            dimensionViewMember.setDseq(dynamicObject.getInt("dseq"));
            dimensionViewMember.setRefview(dynamicObject.getLong("refview.id"));
        }
        dimensionViewMember.setView(viewId);

        dimensionViewMember.setDimension(dimMemberObj.getLong("dimension.id"));
        dimensionViewMember.setMemberId(dimMemberObj.getLong("id"));
        dimensionViewMember.setAggoprt(dimMemberObj.getString("aggoprt"));
        // A level-1 member gets its number suffixed with the view number, so each view's root is
        // distinct. Example: number Entity in view V1 gives Entity_V1, which is also the
        // longnumber; an empty number falls back to the show number.
        if (dimMemberObj.getInt("level") == 1) {
            if (StringUtils.isEmpty(dimMemberObj.getString("number"))) {
                dimensionViewMember.setNumber(dimMemberObj.getString("shownumber") + "_" + viewNumber);
            } else {
                dimensionViewMember.setNumber(dimMemberObj.getString("number") + "_" + viewNumber);
            }
            dimensionViewMember.setLongNumber(dimensionViewMember.getNumber());
        } else {
            // Below the root, number and longnumber are set only when a parent row is known. The
            // longnumber is the parent's longnumber plus the master number.
            if(parentObject!=null){
                dimensionViewMember.setLongNumber(parentObject.getString("longnumber") + "!" + dimMemberObj.getString("number"));
                if (StringUtils.isEmpty(dimMemberObj.getString("number"))) {
                    dimensionViewMember.setNumber(dimMemberObj.getString("shownumber"));
                } else {
                    dimensionViewMember.setNumber(dimMemberObj.getString("number"));
                }
            }
        }
        String shownumber = dimMemberObj.getString("shownumber");
        // Show number falls back to the master number when empty.
        if (StringUtils.isEmpty(shownumber)) {
            dimensionViewMember.setShowNumber(dimMemberObj.getString("number"));
        } else {
            dimensionViewMember.setShowNumber(shownumber);
        }
        if (parentObject != null) {
            DimensionViewMember parent = new DimensionViewMember();
            parent.setViewMemberId(parentObject.getLong("id"));
            parent.setMemberId(parentObject.getLong("memberid"));
            dimensionViewMember.setParent(parent);
            dimensionViewMember.setParentId(parent.getViewMemberId());
            dimensionViewMember.setParentMemberId(parent.getMemberId());
        }
        dimensionViewMember.setName(dimMemberObj.getLocaleString("name"));
        dimensionViewMember.setSimpleName(dimMemberObj.getLocaleString("simplename"));
        dimensionViewMember.setIsLeaf(dimMemberObj.getBoolean("isleaf"));
        dimensionViewMember.setMembersource(dimMemberObj.getString("membersource"));
        
        dimensionViewMember.setModel(dimMemberObj.getLong("model.id"));
        dimensionViewMember.setStatus(dimMemberObj.getString("status"));
        boolean enable = dimMemberObj.getBoolean("enable");
        dimensionViewMember.setEnable(enable ? "1" : "0");

        String dimNumber = dimMemberObj.getString("dimension.number");
        // Merger node and offset entry are copied only for the Entity dimension; showchildren is
        // copied unless the dimension is in View.NoViewDimNums.
        if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
            dimensionViewMember.setMergernode(dimMemberObj.getString("mergernode"));
            dimensionViewMember.setIsoffsetentry(dimMemberObj.getString("isoffsetentry"));
        }
        if (!View.NoViewDimNums.contains(dimNumber)) {
            dimensionViewMember.setShowChildren(dimMemberObj.getBoolean("showchildren"));
        } 

        dimensionViewMember.setDisable(dimMemberObj.getString("disable"));
        return dimensionViewMember;
    }
    
    public void delOlapMember(List<String> delMembers, String dimNumber,IModelCacheHelper modelCache) {
        // Drops members from OLAP cubes when ShrekOlapServiceHelper.needDMLOlap reports the model
        // needs it. An empty list, or a model that does not need it, does nothing.
        if(CollectionUtils.isEmpty(delMembers)){
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelCache.getModelobj().getId(), "epm_model");
        if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            boolean isAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);
            List<Dataset> deleteDataSets = Lists.newArrayList();
            // For Account in a BGMD model, the dataset is taken from the first listed member only,
            // and every number in the call is dropped from that one dataset. Other cases ask
            // DatasetServiceHelper which datasets to drop from.
            if (isAccount && modelCache.getModelobj().isModelByBGMD()) {
                Member luckyAcc = modelCache.getMember(dimNumber, null, delMembers.get(0));
                DynamicObject datasetObj = BusinessDataServiceHelper.loadSingle(luckyAcc.getDatasetId(), "eb_dataset");
                deleteDataSets.add(new Dataset(datasetObj.getLong("id"), datasetObj.getString("number")));
            } else {
                deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNumber);
            }
            Model modelObj = Model.of(model);
            ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNumber, delMembers);
        }
    }
    
    /**
     * Sets the parent's leaf flag back to '1' in the master tree table when no master member of
     * this model and dimension still names it as parent. Custom dimensions without a
     * SysDimensionEnum entry use the Project tree table.
     */
    private void updateDimMemberParent(long modelId, Dimension dimension, Member delMember) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("parent.id", "=", delMember.getParentId()));
        SysDimensionEnum def = SysDimensionEnum.Project;
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
        if (dimensionEnum != null){
            def = dimensionEnum;
        }
        if (!QueryServiceHelper.exists(dimension.getMemberModel(), builder.toArray())) {
            DB.execute(BgBaseConstant.epm, 
                    "update " + def.getMemberTreetable() + " set fisleaf = '1' where fisleaf = '0' and  fid = ?",
                    new Object[]{delMember.getParentId()});
        }
    }
    
    /**
     * For each row, its parent is flagged as leaf when no view member of this model and dimension
     * still names that parent. One existence query runs per row, using parent ids read before the
     * delete.
     */
    private void updateViewMemberParent(Collection<DynamicObject> relViewMembers, long modelId, Dimension dimension) {
        for (DynamicObject relViewMember : relViewMembers) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", "=", modelId));
            builder.add(new QFilter("dimension", "=", dimension.getId()));
            builder.add(new QFilter("parent.id", "=", relViewMember.getLong("parent.id")));
            if (!QueryServiceHelper.exists("eb_viewmember", builder.toArray())) {
                parentToLeaf(relViewMember);
            }
        }
    }
    
    /**
     * Sets fisleaf to '1' on the row's parent without further checks; updateViewMemberParent has
     * already confirmed no child remains.
     */
    private void parentToLeaf(DynamicObject relViewMember) {
        DB.execute(BgBaseConstant.epm, "update t_eb_viewmember set fisleaf = '1' where fid = ?", new Object[]{relViewMember.getLong("parent.id")});
    }
    
    /**
     * Finds the INNER_REF copies in srcViewDy's other group views that mirror the deleted rows,
     * and deletes them with their subtrees. For originals, copies are found by member id. For
     * deleted INNER_REF rows, the copies of their non-INNER_REF parents are found, and rows under
     * those copies with the deleted member ids are deleted. Returns view id to deleted row ids.
     */
    private Map<Long, Set<Long>> deleteRefViewMember(long modelId, Dimension dimension, DynamicObject srcViewDy, Collection<DynamicObject> delViewMembers) {
        if (delViewMembers.isEmpty()) {
            return Collections.emptyMap();
        }
        List<DynamicObject> delAddList = delViewMembers.stream().filter(e -> !ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("membersource")))
                .collect(Collectors.toList());
        List<DynamicObject> delInnerList = delViewMembers.stream().filter(e -> ViewMemberSourceEnum.INNER_REF.getIndex().equals(e.getString("membersource")))
                .collect(Collectors.toList());
        
        Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(srcViewDy.getLong("id"));
        groupViewIds.removeIf(e -> e.equals(srcViewDy.getLong("id")));
        if (groupViewIds.isEmpty()) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection refMembers = new DynamicObjectCollection();
        if (!delAddList.isEmpty()) {
            QFBuilder query = new QFBuilder(new QFilter("view", "in", groupViewIds));
            query.add(new QFilter("model", "=", modelId));
            query.add(new QFilter("dimension", "=", dimension.getId()));
            query.add(new QFilter("memberid", "in", delAddList.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet())));
            query.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
            refMembers = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber,parent.id", query.toArray());
        }
        if (!delInnerList.isEmpty()) {
            // Parent ids come from all deleted rows, and only parents that are not INNER_REF
            // themselves are followed.
            Set<Long> pids = delViewMembers.stream().map(e -> e.getLong("parent.id")).collect(Collectors.toSet());
            QFBuilder qf = new QFBuilder(new QFilter("id", "in", pids));
            qf.add(new QFilter("membersource", "<>", ViewMemberSourceEnum.INNER_REF.getIndex()));
            DynamicObjectCollection parents = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber", qf.toArray());
            if (!parents.isEmpty()) {
                Set<Long> memberIdSet = parents.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet());
                QFBuilder query = new QFBuilder(new QFilter("view", "in", groupViewIds));
                query.add(new QFilter("model", "=", modelId));
                query.add(new QFilter("dimension", "=", dimension.getId()));
                query.add(new QFilter("memberid", "in", memberIdSet));
                query.add(new QFilter("membersource", "=", ViewMemberSourceEnum.INNER_REF.getIndex()));
                DynamicObjectCollection refPs = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber", query.toArray());
                Set<Long> refViews = refPs.stream().map(e -> e.getLong("view.id")).collect(Collectors.toSet());
                Set<Long> refPids = refPs.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                QFBuilder query2 = new QFBuilder(new QFilter("model", "=", modelId));
                query2.add(new QFilter("view", "in", refViews));
                query2.add(new QFilter("dimension", "=", dimension.getId()));
                query2.add(new QFilter("parent", "in", refPids));
                query2.add(new QFilter("memberid", "in", delInnerList.stream().map(e -> e.getLong("memberid")).collect(Collectors.toSet())));
                DynamicObjectCollection refMembers2 = QueryServiceHelper.query("eb_viewmember", "id,memberid,view.id,longnumber,parent.id", query2.toArray());
                refMembers.addAll(refMembers2);
            }
        }
        return deleteMemberByParent(modelId, dimension, refMembers, true);
    }

    /**
     * 删除成员及成员的下级成员
     * @param modelId
     * @param dimension
     * @param parents
     * @param includeParent
     * @return 删除的成员id
     */
    private Map<Long, Set<Long>> deleteMemberByParent(long modelId, Dimension dimension, List<DynamicObject> parents, boolean includeParent){
        // For each parent, collects every descendant in that parent's own view, plus the parent
        // when includeParent is set. All ids are deleted in one SQL statement, then the leaf flags
        // of the parents' own parents are re-checked. Returns view id to deleted ids; an empty
        // list returns an empty map.
        Set<Long> allDelIds = Sets.newHashSet();
        Map<Long, Set<Long>> delMap = Maps.newHashMapWithExpectedSize(2);
        for (DynamicObject parent : parents) {
            long viewId = parent.getLong("view.id");
            List<DimensionViewMember> children = getViewMemberAllChildren(parent.getLong("id"), parent.getString("longnumber"), viewId, modelId, dimension.getId(), false);
            Set<Long> delIdSet = children.stream().map(DimensionViewMember::getViewMemberId).collect(Collectors.toSet());
            if (includeParent) {
                delIdSet.add(parent.getLong("id"));
            }
            allDelIds.addAll(delIdSet);
            Set<Long> delSet = delMap.computeIfAbsent(viewId, v -> Sets.newHashSet());
            delSet.addAll(delIdSet);
        }
        if (!allDelIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("delete from t_eb_viewmember where ");
            sqlBuilder.appendIn("fid", allDelIds.toArray());
            DB.execute(BgBaseConstant.epm, sqlBuilder);
        }
        updateViewMemberParent(parents, modelId, dimension);
        return delMap;
    }

    /**
     * Lists (id, number) of every master member below delMember by longnumber prefix. The
     * startsWith re-check keeps only true descendants, because LIKE treats '_' and '%' in a
     * longnumber as wildcards: the pattern A_B!% also matches AXB!C, which the re-check drops.
     */
    private List<Pair<Long, String>> getDimMemberAllChildren(Member delMember, long modelId, Dimension dimension) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("longnumber", "like", delMember.getLongNumber() + "!%"));
        String fields = "id,number,longnumber";
        List<Pair<Long, String>> children = Lists.newArrayList();
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), dimension.getMemberModel(), fields, builder.toArray(), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (!StringUtils.startsWith(row.getString("longnumber"), delMember.getLongNumber() + "!")) {
                    continue;
                }
                children.add(Pair.of(row.getLong("id"),row.getString("number")));
            }
        }
        return children;
    }
    
    /**
     * Same prefix search over eb_viewmember, limited to one view and mapped to beans. With
     * includeSelf, the parent row is loaded by id and appended last.
     */
    private List<DimensionViewMember> getViewMemberAllChildren(Long parentId, String longNumber, long viewId, long modelId, Long dimensionId, boolean includeSelf) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("view.id", "=", viewId));
        builder.add(new QFilter("dimension", "=", dimensionId));
        builder.add(new QFilter("longnumber", "like", longNumber + "!%"));
        String fields = "id,parent.id,number,shownumber,name,longnumber,memberid,level,isleaf,membersource,dseq,"
                + "refview.id,model.id,dimension.id,view.id,aggoprt,status,enable,disable"
                + ",mergernode"
                + ",isoffsetentry"
                ;
        List<DimensionViewMember> children = Lists.newArrayList();
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_viewmember", fields, builder.toArray(), null)) {
            while (ds.hasNext()) {
                Row obj = ds.next();
                if (!StringUtils.startsWith(obj.getString("longnumber"), longNumber + "!")) {
                    continue;
                }
                DimensionViewMember viewMember = Builder.of(DimensionViewMember::new)
                        .with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
                        .with(DimensionViewMember::setParentId, obj.getLong("parent.id"))
                        .with(DimensionViewMember::setNumber, obj.getString("number"))
                        .with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
                        .with(DimensionViewMember::setName, obj.getString("name"))
                        .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                        .with(DimensionViewMember::setMemberId, obj.getLong("memberid"))
                        .with(DimensionViewMember::setLevel, obj.getInteger("level"))
                        .with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
                        .with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
                        .with(DimensionViewMember::setDseq, obj.getInteger("dseq"))
                        .with(DimensionViewMember::setRefview, obj.getLong("refview.id"))
                        .with(DimensionViewMember::setModel, obj.getLong("model.id"))
                        .with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
                        .with(DimensionViewMember::setView, obj.getLong("view.id"))
                        .with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
                        .with(DimensionViewMember::setStatus, obj.getString("status"))
                        .with(DimensionViewMember::setEnable, obj.getString("enable"))
                        .with(DimensionViewMember::setDisable, obj.getString("disable"))
                        .with(DimensionViewMember::setMergernode, obj.getString("mergernode"))
                        .with(DimensionViewMember::setIsoffsetentry, obj.getString("isoffsetentry"))
                        .build();
                children.add(viewMember);
            }
        }
        if (includeSelf) {
            DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentId, "eb_viewmember", fields);
            DimensionViewMember viewMember = Builder.of(DimensionViewMember::new)
                    .with(DimensionViewMember::setViewMemberId, parentObj.getLong("id"))
                    .with(DimensionViewMember::setParentId, parentObj.getLong("parent.id"))
                    .with(DimensionViewMember::setNumber, parentObj.getString("number"))
                    .with(DimensionViewMember::setShowNumber, parentObj.getString("shownumber"))
                    .with(DimensionViewMember::setName, parentObj.getString("name"))
                    .with(DimensionViewMember::setLongNumber, parentObj.getString("longnumber"))
                    .with(DimensionViewMember::setMemberId, parentObj.getLong("memberid"))
                    .with(DimensionViewMember::setLevel, parentObj.getInt("level"))
                    .with(DimensionViewMember::setIsLeaf, parentObj.getBoolean("isleaf"))
                    .with(DimensionViewMember::setViewMembersource, parentObj.getString("membersource"))
                    .with(DimensionViewMember::setDseq, parentObj.getInt("dseq"))
                    .with(DimensionViewMember::setRefview, parentObj.getLong("refview.id"))
                    .with(DimensionViewMember::setModel, parentObj.getLong("model.id"))
                    .with(DimensionViewMember::setDimension, parentObj.getLong("dimension.id"))
                    .with(DimensionViewMember::setView, parentObj.getLong("view.id"))
                    .with(DimensionViewMember::setAggoprt, parentObj.getString("aggoprt"))
                    .with(DimensionViewMember::setStatus, parentObj.getString("status"))
                    .with(DimensionViewMember::setEnable, parentObj.getString("enable"))
                    .with(DimensionViewMember::setDisable, parentObj.getString("disable"))
                    .with(DimensionViewMember::setMergernode, parentObj.getString("mergernode"))
                    .with(DimensionViewMember::setIsoffsetentry, parentObj.getString("isoffsetentry"))
                    .build();
            children.add(viewMember);
        }
        return children;
    }
    
    /**
     * Rows carrying the given member ids in every view of viewDy's group, the view itself
     * included, with only the fields needed for leaf re-flagging.
     */
    private DynamicObjectCollection getViewMemberByMemberId(Collection<Long> memberIds, DynamicObject viewDy, long modelId, Long dimensionId) {
        Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewDy.getLong("id"));
        QFBuilder builder = new QFBuilder(new QFilter("view", "in", groupViewIds));
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimensionId));
        builder.add(new QFilter("memberid", "in", memberIds));
        String fields = "id,parent.id,memberid,number";
        return QueryServiceHelper.query("eb_viewmember", fields, builder.toArray());
    }
    
    /**
     * Loads one row of viewId by its id and maps it to a bean. Both ids must be positive and the
     * row must exist, otherwise BizRequire throws.
     */
    public DimensionViewMember getViewMember(long modelId, Long viewId, Long viewMemberId) {
        BizRequire.isTrue(viewId!=null&&viewId>0, ResManager.loadKDString("视图ID不能为空。", "ViewMemberManager_15", "epm-eb-olap"));
        BizRequire.isTrue(viewMemberId!=null&&viewMemberId>0, ResManager.loadKDString("视图成员ID不能为空。", "ViewMemberManager_16", "epm-eb-olap"));
        QFBuilder builder = new QFBuilder();
        builder.add("id" ,"=", viewMemberId);
        builder.add("model.id" ,"=", modelId);
        builder.add("view.id" ,"=",viewId);
        String field = "id,parent.id,number,shownumber,name,longnumber,memberid,level,isleaf,"
                + "membersource,dseq,refview.id,model.id,dimension.id,view.id,"
                + "aggoprt,status,enable,disable"
                + ",mergernode"
                + ",isoffsetentry";
        DynamicObject obj = QueryServiceHelper.queryOne("eb_viewmember", field, builder.toArray());
        BizRequire.notNull(obj, ResManager.loadKDString("视图成员不存在。", "ViewMemberManager_17", "epm-eb-olap"));
        return Builder.of(DimensionViewMember::new)
                .with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
                .with(DimensionViewMember::setParentId, obj.getLong("parent.id"))
                .with(DimensionViewMember::setNumber, obj.getString("number"))
                .with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
                .with(DimensionViewMember::setName, obj.getString("name"))
                .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                .with(DimensionViewMember::setMemberId, obj.getLong("memberid"))
                .with(DimensionViewMember::setLevel, obj.getInt("level"))
                .with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
                .with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
                .with(DimensionViewMember::setDseq, obj.getInt("dseq"))
                .with(DimensionViewMember::setRefview, obj.getLong("refview.id"))
                .with(DimensionViewMember::setModel, obj.getLong("model.id"))
                .with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
                .with(DimensionViewMember::setView, obj.getLong("view.id"))
                .with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
                .with(DimensionViewMember::setStatus, obj.getString("status"))
                .with(DimensionViewMember::setEnable, obj.getString("enable"))
                .with(DimensionViewMember::setDisable, obj.getString("disable"))
                .with(DimensionViewMember::setMergernode, obj.getString("mergernode"))
                .with(DimensionViewMember::setIsoffsetentry, obj.getString("isoffsetentry"))
                .build();
    }
    
    /**
     * Reads a master member, not a view row: the id is matched in the dimension's member entity,
     * and the bean's viewMemberId and viewMembersource hold the master id and master membersource.
     * Parent fields are left unset.
     */
    public DimensionViewMember getDimMember(long modelId, Dimension dimension, Long viewMemberId) {
        QFBuilder builder = new QFBuilder();
        builder.add("id" ,"=", viewMemberId);
        builder.add("model.id" ,"=", modelId);
        builder.add("dimension.id" ,"=",dimension.getId());
        String field = "id,number,shownumber,name,longnumber,level,isleaf,"
                + "membersource,dseq,model.id,dimension.id,"
                + "aggoprt,status,enable,disable"
                ;
        DynamicObject obj = QueryServiceHelper.queryOne(dimension.getMemberModel(), field, builder.toArray());
        BizRequire.notNull(obj, ResManager.loadKDString("维度成员不存在。" ,"ViewMemberManager_2" ,"epm-eb-olap"));
        return Builder.of(DimensionViewMember::new)
                .with(DimensionViewMember::setViewMemberId, obj.getLong("id"))
                .with(DimensionViewMember::setNumber, obj.getString("number"))
                .with(DimensionViewMember::setShowNumber, obj.getString("shownumber"))
                .with(DimensionViewMember::setName, obj.getString("name"))
                .with(DimensionViewMember::setLongNumber, obj.getString("longnumber"))
                .with(DimensionViewMember::setLevel, obj.getInt("level"))
                .with(DimensionViewMember::setIsLeaf, obj.getBoolean("isleaf"))
                .with(DimensionViewMember::setViewMembersource, obj.getString("membersource"))
                .with(DimensionViewMember::setDseq, obj.getInt("dseq"))
                .with(DimensionViewMember::setModel, obj.getLong("model.id"))
                .with(DimensionViewMember::setDimension, obj.getLong("dimension.id"))
                .with(DimensionViewMember::setAggoprt, obj.getString("aggoprt"))
                .with(DimensionViewMember::setStatus, obj.getString("status"))
                .with(DimensionViewMember::setEnable, obj.getString("enable"))
                .with(DimensionViewMember::setDisable, obj.getString("disable"))
                .build();
    }
    
    /**
     * Delegates with the model id and dimension number held in the context.
     */
    public void syncOlapData(SaveMemberContext ctx) {
        Long modelId = ctx.getModelCache().getModelobj().getId();
        String dimNumber = ctx.getDimNumber();
        syncOlapData(modelId, dimNumber);

    }

    /**
     * Rebuilds the dimension in OLAP for every dataset of the model that uses it, with the model's
     * default config. A dimension that belongs to no dataset returns without calling OLAP.
     */
    public void syncOlapData(Long modelId,String dimNumber){
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dimNumber);
        if (datasets.size() == 0) {
            return;
        }
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        ShrekOlapServiceHelper.updateDimension(Model.of(model), datasets, dimNumber,config);
    }
    
    /**
     * 构建视图成员数据，已有数据库对象时在其上更新
     *
     * @param saveMember
     * @param dbViewMemberObj
     * @param ctx
     * @return
     */
    private DynamicObject buiViewMember(DimensionViewMember saveMember, DynamicObject dbViewMemberObj, SaveMemberContext ctx) {
        // Fills an eb_viewmember object from the bean. With no database object, a new one is
        // created that keeps the bean's viewMemberId or gets a generated global id; otherwise the
        // fields are overwritten in place. Model, dimension and view come from ctx, so the bean's
        // own view is not used.
        Dimension dimension = ctx.getModelCache().getDimension(ctx.getDimNumber());
        DynamicObject viewMember = dbViewMemberObj;
        if (dbViewMemberObj==null){
            viewMember = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            Long id = saveMember.getViewMemberId();
            if (id == null) {
                id = DBServiceHelper.genGlobalLongId();
            }
            viewMember.set("id", id);
        }
        viewMember.set("model", ctx.getModelCache().getModelobj().getId());
        viewMember.set("dimension", dimension.getId());
        viewMember.set("view", ctx.getViewId());
        Date now = DateTimeUtils.getCurrentDate();
        viewMember.set("modifydate", now);
        Long userId = UserUtils.getUserId();
        viewMember.set("modifier", userId);
        
        viewMember.set("number", saveMember.getNumber());
        viewMember.set("shownumber", saveMember.getShowNumber());
        viewMember.set("name", saveMember.getName());
        viewMember.set("simplename", saveMember.getSimpleName());
        viewMember.set("parent", saveMember.getParentId());
        viewMember.set("longnumber", saveMember.getLongNumber());
        viewMember.set("memberid", saveMember.getMemberId());
        viewMember.set("level", saveMember.getLevel());
        viewMember.set("dseq", saveMember.getDseq());
        viewMember.set("isleaf", saveMember.isLeaf());
        // An empty source leaves membersource unchanged on an update and unset on a new row.
        if (StringUtils.isNotEmpty(saveMember.getViewMembersource())){
            viewMember.set("membersource", saveMember.getViewMembersource());
        }
        viewMember.set("status", saveMember.getStatus());
        viewMember.set("enable", saveMember.getEnable());
        viewMember.set("disable", saveMember.getDisable());
        viewMember.set("aggoprt", saveMember.getAggoprt());
        viewMember.set("refview", saveMember.getRefview());
        viewMember.set("showchildren", saveMember.isShowChildren());
        if (SysDimensionEnum.Entity.getNumber().equals(ctx.getDimNumber())) {
            viewMember.set("mergernode", saveMember.getMergernode());
            viewMember.set("isoffsetentry", saveMember.getIsoffsetentry());
        } 
        return viewMember;
    }
    
    public DynamicObject buiDimMember(DimensionViewMember saveMember, SaveMemberContext ctx) {
        Dimension dimension = ctx.getModelCache().getDimension(ctx.getDimNumber());
        // Builds a new master member in ctx's member entity, or in the dimension's entity when ctx
        // has none. A missing member id is generated and written back to the bean, and
        // buiViewMember later copies it into memberid.
        DynamicObject dimMember = BusinessDataServiceHelper.newDynamicObject(kd.epm.eb.common.utils.StringUtils.isEmpty(ctx.getMemberModel()) ? 
                dimension.getMemberModel() : ctx.getMemberModel());
        dimMember.set("model", ctx.getModelCache().getModelobj().getId());
        dimMember.set("dimension", dimension.getId());
        Date now = DateTimeUtils.getCurrentDate();
        dimMember.set("createtime", now);
        dimMember.set("modifytime", now);
        Long userId = UserUtils.getUserId();
        dimMember.set("creator", userId);
        dimMember.set("modifier", userId);
        if (saveMember.getMemberId() == null){
            saveMember.setMemberId(DBServiceHelper.genGlobalLongId());
        }
        dimMember.set("id", saveMember.getMemberId());
        dimMember.set("number", saveMember.getNumber());
        dimMember.set("shownumber", saveMember.getShowNumber());
        dimMember.set("name", saveMember.getName());
        dimMember.set("parent", saveMember.getParentMemberId());
        dimMember.set("longnumber", saveMember.getLongNumber());
        dimMember.set("level", saveMember.getLevel());
        dimMember.set("dseq", saveMember.getDseq());
        dimMember.set("isleaf", saveMember.isLeaf());
        dimMember.set("membersource", saveMember.getMembersource());
        // Description is written only when the local description is non-blank.
        if(StringUtils.isNotBlank(saveMember.getLocalDescription())){
            dimMember.set("description", saveMember.getDescription());
        }
        dimMember.set("status", saveMember.getStatus());
        dimMember.set("enable", saveMember.getEnable());
        dimMember.set("disable", saveMember.getDisable());
        dimMember.set("aggoprt", saveMember.getAggoprt());
        // Account adds account type and debit/credit direction, Entity adds currency, and
        // Project-tree dimensions default datatype to '0'.
        if (SysDimensionEnum.Account.getNumber().equals(ctx.getDimNumber())) {
            dimMember.set("accounttype", saveMember.getAccountType());
            dimMember.set("drcrdirect", saveMember.getDrcrdirect()); 
        } else if (SysDimensionEnum.Entity.getNumber().equals(ctx.getDimNumber())) {
            dimMember.set("currency", saveMember.getCurrency());
        } else if (SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel())) { 
            // 项目维 datatype的默认值应为：非明细
            dimMember.set("datatype", "0");
        }

        // Simple name is stored only for Entity, Account and Project-tree dimensions.
        if (StringUtils.equalsAny(ctx.getDimNumber(), SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber())
                ||SysDimensionEnum.Project.getMemberTreemodel().equals(dimension.getMemberModel())) {
            dimMember.set("simplename", saveMember.getSimpleName());
        }
        return dimMember;
    }

    public void updateViewMemberDisableOrEnable(Set<Long> memIds, boolean disable, long modelId, String dimensionNumber, long viewId) {
        // Writes the disable flag for the given member ids on every row in the view group. Empty
        // ids, or a zero model or view id, do nothing. Disabling also covers the children that the
        // model cache returns for each non-leaf member; enabling touches only the listed members.
        if (CollectionUtils.isEmpty(memIds) || modelId == 0 || viewId == 0) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimensionNumber);
        List<Member> viewMembers = dimension.getMembers(memIds, viewId);
        Set<Member> viewMemberSet = new HashSet<>(viewMembers);
        if (disable){
            for (Member viewMember:viewMembers){
                if (!viewMember.isLeaf()){
                    List<Member> children = modelCache.getChildren(viewMember,false);
                    viewMemberSet.addAll(children);
                }
            }
        }
        Set<Long> updateMemberIds = viewMemberSet.stream().map(e -> e.getId()).collect(Collectors.toSet());
        Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(viewId);
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("view", "in", groupViewIds));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("memberid", "in", updateMemberIds));
        // Rows are loaded and saved through the entity layer; a member with no row in some view
        // simply has nothing to update there.
        DynamicObject[] viewMemberArray = BusinessDataServiceHelper.load("eb_viewmember", "id,disable", builder.toArray());
        for (DynamicObject dy : viewMemberArray) {
            dy.set("disable", disable);
        }
        SaveServiceHelper.save(viewMemberArray);
    }

    /**
     * Returns the highest dseq among the children of parentId, or 0 when there are none. For
     * eb_viewmember with a non-zero viewId, only that view's children count. Example: children
     * with dseq 1, 3 and 7 return 7, so the next child gets 8.
     */
    public int getMaxDSeq(long parentId, String entityNumber, long viewId) {
        QFBuilder builder = new QFBuilder();
        builder.add("parent", "=", parentId);
        if ("eb_viewmember".equals(entityNumber) && viewId != 0) {
            builder.add("view", "=", viewId);
        }
        int seq = 0;
        try (DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", entityNumber, "dseq", builder.toArrays(), "dseq desc", 1)) {
            if (null != ds && ds.hasNext()) {
                seq = ds.next().getInteger("dseq");
            }
        }
        return seq;
    }

    /**
     * Returns the row id of the master member in viewId, or 0L when the view has no row for it.
     */
    public Long getViewMemberByDimMemberId(Long modelId, Long dimId, Long viewId, Long dimMemberId){
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model","=", modelId));
        builder.add(new QFilter("view","=", viewId));
        builder.add(new QFilter("dimension" , "=", dimId));
        builder.add(new QFilter("memberid","=", dimMemberId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_viewmember", "id", builder.toArray());
        if (dynamicObject == null){
            return 0L;
        }else{
            return dynamicObject.getLong("id");
        }

    }

}
