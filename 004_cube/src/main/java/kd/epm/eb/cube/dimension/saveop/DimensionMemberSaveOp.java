/*
 * Handles saving a planning dimension member, with work split across three operation phases that
 * share state through instance fields. beginOperationTransaction reads the view context from
 * operation variables and loads the stored row to decide between add and update. It then
 * recomputes the tree path and level, marks a leaf parent as non-leaf, snapshots old property
 * values and cascades a disable to enabled children. For dimensions that use views in non-EB
 * models, it also saves a view member. afterExecuteOperationTransaction syncs OLAP data when that
 * view-member save asked for it. endOperationTransaction bumps the model cache version when
 * flagged, pushes the member into OLAP cubes for dimensions without views or for EB models, and,
 * for non-EB models, handles custom property changes and posts a factor change event.
 */
package kd.epm.eb.cube.dimension.saveop;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.MessageType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.SimpleNameUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.cube.dimension.savevalidator.DimensionMemberSaveValidator;
import kd.epm.eb.olap.service.view.ViewMemberManager;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Keeps per-operation state in fields (isAdd, isEb, oldPropertyIds, needSyncOlapMeta,
 * upModelCacheVersion, oldMember), so one instance must see beginOperationTransaction before the
 * later phases of the same save.
 */
public class DimensionMemberSaveOp extends AbstractOperationServicePlugIn {
    /**
     * 当前执行的操作是新增还是更新
     */
    protected boolean isAdd = true;
    /**
     * True when the model's reporttype equals the EB application index; it sends OLAP updates
     * through the EB helper and skips view-member, custom-property and factor-event handling.
     */
    protected boolean isEb = false;

    /**
     * Maps property value id to property id for the stored member's property entries; it stays
     * null on add or when the entity has no propertyentry.
     */
    protected Map<Long, Long> oldPropertyIds = null;

    /**
     * Holds the result of saveViewMemberOnlyDb; when true, OLAP data for the dimension is synced
     * once the transaction has run.
     */
    private boolean needSyncOlapMeta;

    /**
     * The same validator is registered for every dimension that uses this save operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 全维度执行更新的校验器
        e.addValidator(new DimensionMemberSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 保存之前查询, 新增或更新
        String viewIdString = getOption().getVariableValue("viewId", "0");
        // A missing variable defaults to "0" and an empty one maps to 0; a non-numeric value makes
        // Long.parseLong throw NumberFormatException.
        long viewId = StringUtils.isEmpty(viewIdString) ? 0L : Long.parseLong(viewIdString);

        String viewMemberIdString = getOption().getVariableValue("viewMemberId", "0");
        // The parent view member id is used only when building the view member below.
        long parentViewMemberId = StringUtils.isEmpty(viewMemberIdString) ? 0L : Long.parseLong(viewMemberIdString);

        // Only the first data entity of the operation is handled.
        DynamicObject dyTree = e.getDataEntities()[0];
        String entityNumber = dyTree.getDynamicObjectType().getName();
        boolean hasSimpleName = SimpleNameUtils.hasSimpleName(entityNumber);
        Long memberId = dyTree.getLong("id");
        String dimNumber = dyTree.getString("dimension.number");
        isEb = ApplicationTypeEnum.EB.getIndex().equals(dyTree.getString("model.reporttype"));

        // simplename is queried only for entities that carry a simple name field.
        String fields = hasSimpleName ? "id,name,disable,simplename" : "id,name,disable";

        // No stored row with this id means the member is new, which sets isAdd.
        DynamicObject oldMember = QueryServiceHelper.queryOne(entityNumber, fields,
                new QFilter[]{new QFilter("id", "=", memberId)});
        // 分为修改与新增
        isAdd = (oldMember == null);
        // 所有的都需要处理
        dyTree.set("longnumber",dyTree.get("parent.longnumber")+"!"+dyTree.get("number"));
        // Level is one deeper than the parent, e.g. parent level 2 gives 3.
        dyTree.set("level",dyTree.getInt("parent.level")+1);

        // Every add flags the model cache version for a bump in endOperationTransaction.
        if (isAdd) {
            // 父节点设置非叶子节点
            setUpModelCacheVersion();
            // If the parent was a leaf, a freshly loaded copy is saved with isleaf 0, because it
            // now has a child.
            boolean isleaf = dyTree.getDynamicObject("parent").getBoolean("isleaf");
            if (isleaf) {
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(dyTree.getLong("parent.id"), entityNumber);
                parent.set("isleaf", 0); // 非叶子节点
                SaveServiceHelper.save(new DynamicObject[]{parent});
            }

            // 修改状态
            dyTree.set("status", "C");
            dyTree.set("enable", "1");
        } else {
            // 内存更新之前记录数据
            DynamicObject dyTreeOld =  getOldMember(memberId, entityNumber);
            if (dyTreeOld.getDynamicObjectType().getProperties().containsKey("propertyentry")) {
                DynamicObjectCollection properties = dyTreeOld.getDynamicObjectCollection("propertyentry");

                // Rows with no property value are skipped; if two rows share a value id, the later
                // row's property id is kept.
                oldPropertyIds = properties.stream().filter(pv -> pv.get("propertyvalue") != null)
                .collect(Collectors.toMap(p -> p.getLong("propertyvalue.id"), p -> p.getLong("propertyvalue.property.id"),
                        (o1, o2) -> o2));
            }

            // The cache version is flagged only when one of the compared fields differs.
            boolean equalDynamicObject = equalDynamicObject(dyTree, dyTreeOld);
            if (!equalDynamicObject) {
                setUpModelCacheVersion();
            }

            boolean disable = dyTree.getBoolean("disable");
            boolean oldDisable = dyTreeOld.getBoolean("disable");
            // Cascading happens only when the disable flag changes; switching to enabled does not
            // touch the children.
            if (disable != oldDisable) {
                long modelId = dyTree.getLong("model_id");
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                // The member is looked up in the model cache under the view from the operation
                // variables.
                Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
                if(disable) { // 禁用成员
                 // Children that are already disabled are filtered out, so only enabled children
                 // get a new disable date and disabler.
                 List<Member> children = modelCacheHelper.getChildren(member, false).stream()
                                .filter(o -> !o.isDisable()).collect(Collectors.toList()); // 获取全部未禁用的
                        List<Long> ids = children.stream().map(BaseCache::getId).collect(Collectors.toList());
                    // With no enabled children, nothing is loaded or saved.
                    if(CollectionUtils.isNotEmpty(ids)){
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and(new QFilter("id", "in", ids));
                        DynamicObject[] dys = BusinessDataServiceHelper.load(entityNumber, "id,disable,disabledate,disabler", qFilter.toArray());
                        for(DynamicObject dy : dys){
                            dy.set("disable", true);
                            dy.set("disabledate", TimeServiceHelper.now());
                            dy.set("disabler", UserUtils.getUserId());
                        }
                        SaveServiceHelper.save(dys);

                        // 同步至成员视图表
                        QFilter qFilter1 = new QFilter("dimension", "=", dyTree.getLong("dimension.id"));
                        qFilter1.and(new QFilter("memberid", "in", ids));
                        DynamicObject[] viewMembers = BusinessDataServiceHelper.load("eb_viewmember", "id,disable", qFilter1.toArray());
                        for(DynamicObject dy : viewMembers){
                            dy.set("disable", true);
                        }
                        SaveServiceHelper.save(viewMembers);
                    }
                }
            }
        }

        // This branch and the direct OLAP push in endOperationTransaction cover opposite cases:
        // view-based non-EB dimensions here, dimensions without views or EB models there.
        if (!View.NoViewDimNums.contains(dimNumber)&& !isEb) {
            // 构建并保存视图成员
            DimensionViewMember dimensionViewMember = ViewMemberManager.getInstance().buildViewMemberByOldMember(dyTree, viewId, parentViewMemberId, isAdd);
            if (dimensionViewMember != null) {
                // The return value records whether OLAP metadata must be synced after the
                // transaction.
                needSyncOlapMeta = ViewMemberManager.getInstance().saveViewMemberOnlyDb(dimensionViewMember.getModel(), dimNumber, viewId, dimensionViewMember);
                OperationResult operationResult = this.getOperationResult();
                // Passes the saved view member id back to the caller as a hidden Notice message.
                operationResult.setMessage(String.valueOf(dimensionViewMember.getViewMemberId()));
                operationResult.setMessageType(MessageType.Notice.getValue());
                operationResult.setShowMessage(false);
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Runs only when the view-member save in beginOperationTransaction requested it.
        if (needSyncOlapMeta) {
            DynamicObject dyTree = e.getDataEntities()[0];
            long modelId = dyTree.getLong("model_id");

            String dimNumber = dyTree.getString("dimension.number");
            ViewMemberManager.getInstance().syncOlapData(modelId, dimNumber);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);


        DynamicObject savedMember = e.getDataEntities()[0];
        // Runs before the property handling, because whether the centralized cache is cleared
        // there depends on the same flag.
        upModelCacheVersion(savedMember);

        String dimensionNumber = savedMember.getDynamicObject("dimension").getString("number");

        // New members are added to cubes and existing ones are updated in place, based on isAdd
        // from beginOperationTransaction.
        if (View.NoViewDimNums.contains(dimensionNumber) || isEb) {
            if (isAdd) {
                syncOlapData(savedMember);
            } else {
                updateMemberToOlap(savedMember);
            }
        }

        if (!isEb) {
            Long dimensionId = savedMember.getLong("dimension_id");

            String memKey = SysDimensionEnum.getMemberTreemodelByNumber(dimensionNumber);
            // Property changes are tracked only for member entities that define custom properties.
            if (CustomPropertyUtils.hasCustomPropertyByEntityNumber(memKey)) {
                DynamicObjectCollection properties = savedMember.getDynamicObjectCollection("propertyentry");
                // No merge function is given here, so two rows with the same property value id
                // make Collectors.toMap throw IllegalStateException.
                Map<Long, Long> propertyValueIds = properties.stream().filter(pv -> pv.get("propertyvalue") != null)
                        .collect(Collectors.toMap(p -> p.getLong("propertyvalue.id"), p -> p.getLong("propertyvalue.property.id")));


                // Any difference between the value id maps counts as a property change.
                if (!ObjectUtils.equals(propertyValueIds, oldPropertyIds)) {
                    // Collects the property ids whose value id was added or removed, using the old
                    // map from beginOperationTransaction.
                    Set<Long> checkPropertyIds = new HashSet<>();
                    for (Map.Entry<Long, Long> entry : propertyValueIds.entrySet()) {
                        if (oldPropertyIds != null && !oldPropertyIds.containsKey(entry.getKey())) {
                            checkPropertyIds.add(entry.getValue());
                        }
                    }
                    if (oldPropertyIds != null) {
                        for (Map.Entry<Long, Long> entry : oldPropertyIds.entrySet()) {
                            if (!propertyValueIds.containsKey(entry.getKey())) {
                                checkPropertyIds.add(entry.getValue());
                            }
                        }
                    }
                    long modelId = savedMember.getLong("model.id");
                    // The member property cache version is bumped on every detected property
                    // change.
                    MemberPropCacheService.updateVersion(modelId, dimensionId);
                    // The explicit centralized cache clear and the permission version update run
                    // only when the model cache version was not flagged in this operation.
                    if (!isUpModelCacheVersion()) {
                        CubeUtils.clearCentralizedCache(modelId, dimensionId);
                        DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimensionId,"DimensionMemberSaveOp_1");
                    }
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("维度成员更新自定义属性", "DimensionMemberSaveOp_0", "epm-eb-cube");
                    OperationLogUtil.log("bgmd", memKey, savedMember.getString("number"), "save", opName, null, null);
                    // Listeners are notified asynchronously with only the model id.
                    EventBusUtil.asyncPost(new PropValueChangeEvent(modelId));

                }
            }

            // 触发因子事件
            Long modelId = savedMember.getLong("model_id");
            Long parentId = savedMember.getLong("parent_id");
            Long userId = UserUtils.getUserId();
            String traceId = RequestContext.get().getTraceId();
            EventBusUtil.asyncPost(new FactoryChangeEvent(modelId, dimensionId,
                    kd.epm.eb.common.utils.CollectionUtils.asSet(new Long[]{savedMember.getLong("id"), parentId}), userId, traceId));

        }
    }

    /**
     * Set during beginOperationTransaction and read in endOperationTransaction.
     */
    private boolean upModelCacheVersion = false;

    protected boolean isUpModelCacheVersion() {
        return upModelCacheVersion;
    }

    /**
     * 标记需要更新体系缓存版本
     */
    protected void setUpModelCacheVersion() {
        upModelCacheVersion = true;
    }

    /**
     * Does nothing unless the flag was set; otherwise it checks the member against the model cache
     * and logs a model version update under the model number.
     */
    protected void upModelCacheVersion(DynamicObject member) {
        if (isUpModelCacheVersion()) {
            // 更新model缓存标识
            CubeUtils.get().checkMember(member);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("更新体系版本", "DimensionMemberSaveOp_1", "epm-eb-cube");
            OperationLogUtil.log("bgmd", "epm_model", member.getString("model.number"), "update", opName);
        }
    }

    /**
     * 实体上需要比对的字段
     */
    private static final String[] equalsProp = new String[]{"number", "name", "aggoprt", "parent", "disable",
                "hasAgg","simplename"};

    /**
     * Only fields present on the new object's type are compared, so entities without simplename or
     * hasAgg still compare. The method returns false at the first field whose values differ.
     */
    protected boolean equalDynamicObject(DynamicObject newObj, DynamicObject oldObj) {
        // newObj是否需要更新model的缓存版本
        DataEntityPropertyCollection properties = newObj.getDataEntityType().getProperties();
        for (String property : equalsProp) {
            if (properties.containsKey(property)) {
                if (!ObjectUtils.equals(newObj.get(property), oldObj.get(property))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cached copy of the stored member, filled on the first getOldMember call.
     */
    private DynamicObject oldMember = null;

    /**
     * After the first load, later calls return the cached entity and ignore their arguments.
     */
    public DynamicObject getOldMember(Long memberId, String entityNumber) {
        if (oldMember == null) {
            oldMember = BusinessDataServiceHelper.loadSingle(memberId, entityNumber);
        }
        return oldMember;
    }

    /**
     * On add, the member is pushed into the cubes of the datasets found; nothing is sent when
     * there are none.
     */
    protected void syncOlapData(DynamicObject dyTree) {
        DynamicObject modelObj = dyTree.getDynamicObject("model");
        String dimensionNumber = dyTree.getDynamicObject("dimension").getString("number");
        List<Dataset> datasets = getDataSets(dyTree, false);
        if (datasets.size() > 0) {
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
            // The account flag is passed to Member.of only when the dimension number is exactly
            // "Account".
            boolean isAccount = "Account".equals(dimensionNumber);
            ShrekOlapServiceHelper.addCubeMembers(Model.of(modelObj), datasets, dimensionNumber,
                    Member.of(Collections.singletonList(dyTree), isAccount), config);
        }
    }

    /**
     * For a BGMD model that needs DML OLAP, an Account member targets just the dataset referenced
     * on the member. Any other case asks the dataset helper for the modify list or the add list,
     * depending on isModify.
     */
    protected List<Dataset> getDataSets(DynamicObject dyTree, boolean isModify) {
        DynamicObject modelObj = dyTree.getDynamicObject("model");
        String dimensionNumber = dyTree.getDynamicObject("dimension").getString("number");
        if (ModelServiceHelper.isBGMDModel(modelObj.getLong("id"))
                && ShrekOlapServiceHelper.needDMLOlap(modelObj)
                && SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            DynamicObject datasetDoj = dyTree.getDynamicObject("dataset");
            Dataset dataset = new Dataset(datasetDoj.getLong("id"), datasetDoj.getString("number"));
            return Collections.singletonList(dataset);
        }
        if (isModify) {
            return DatasetServiceHelper.getDatasetsForModify(modelObj, dimensionNumber);
        }
        return DatasetServiceHelper.getDatasets(modelObj, dimensionNumber);
    }

    /**
     * On update, pushes the cached member and its parent into the cubes, through the EB helper or
     * per dataset.
     */
    private void updateMemberToOlap(DynamicObject dyTree) {
        DynamicObject modelObj = dyTree.getDynamicObject("model");
        String dimensionNumber = dyTree.getDynamicObject("dimension").getString("number");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelObj.getLong("id"));
        Model model = Model.of(modelObj);
        // For EB, the member and its parent are read from the cache with a null view and each one
        // is updated.
        if(isEb){
            Member member = modelCacheHelper.getMember(dimensionNumber, null, dyTree.getLong("id"));
            Member parent = modelCacheHelper.getParent(null, member);
            EbShrekOlapServiceHelper.updateCubeMember(model, dimensionNumber, member);
            EbShrekOlapServiceHelper.updateCubeMember(model, dimensionNumber, parent);
        } else {
            List<Dataset> datasets = getDataSets(dyTree, true);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelObj);
            if (CollectionUtils.isNotEmpty(datasets)) {
                for (Dataset dataset : datasets) {
                    // The map is keyed by dimension number and lists view ids for this dataset.
                    Map<String,List<Long>> viewsMap = modelCacheHelper.getViewGroupViewsByDataSet(dataset.getId());
                    Member member = null;
                    // With no map, the system-level member (view 0) is used. With a map but no
                    // views for this dimension, member stays null and the dataset is skipped.
                    if (viewsMap != null) {
                        List<Long> viewIds = viewsMap.get(dimensionNumber);
                        if (CollectionUtils.isNotEmpty(viewIds)) {
                            // 以第一个取到的成员为准更新
                            for (Long view : viewIds) {
                                member = modelCacheHelper.getMember(dimensionNumber, view, dyTree.getLong("id"));
                                if (member != null) {
                                    break;
                                }
                            }
                        }
                    } else {
                        // 无视图时取系统级成员
                        member = modelCacheHelper.getMember(dimensionNumber, 0L, dyTree.getLong("id"));
                    }
                    if (member != null) {
                        // The saved aggregation operator is copied onto the cached member before
                        // it is pushed.
                        member.setAggType(dyTree.getString("aggoprt"));
                        ShrekOlapServiceHelper.updateCubeMember(model, dataset, dimensionNumber, member, config);

                        // The view id stays 0 unless the member is a ViewMember, so the parent is
                        // looked up in the same view as the member.
                        Long viewId = 0L;
                        if ((Object) member instanceof ViewMember) {
                            viewId = ((ViewMember) (Object) member).getViewId();
                        }
                        Member parent = modelCacheHelper.getParent(viewId, member);
                        if (parent != null) {
                            ShrekOlapServiceHelper.updateCubeMember(model, dataset, dimensionNumber, parent, config);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the name, and the simple name when required, onto every eb_viewmember row with this
     * member id.
     */
    protected void updateViewMemberProperties(DynamicObject member) {
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_viewmember", "name,simplename",
                new QFilter[]{new QFilter("memberid", "=", member.getLong("id"))});
        if (load != null && load.length > 0) {
            String name = member.getString("name");
            boolean isNeedUpdateSimple = isNeedUpdateSimpleName();
            for (DynamicObject object : load) {
                object.set("name", name);
                if (isNeedUpdateSimple) {
                    object.set("simplename", member.getString("simplename"));
                }
            }
            SaveServiceHelper.save(load);
        }
    }

    /**
     * Returns null in this class; isNeedUpdateSimpleName calls getNumber on the result, so it
     * relies on an override returning a dimension.
     */
    public SysDimensionEnum getCurrentDimensionEnum() {
        return null;
    }

    /**
     * 是否需要更新简称
     */
    protected boolean isNeedUpdateSimpleName() {
        // True for the Entity dimension, or for any dimension number that
        // SysDimensionEnum.include(number, true) rejects.
        String dimensionNumber = getCurrentDimensionEnum().getNumber();
        return SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                || !SysDimensionEnum.include(dimensionNumber, true);
    }
}
