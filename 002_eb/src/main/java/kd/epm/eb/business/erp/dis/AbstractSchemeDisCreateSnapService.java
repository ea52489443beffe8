/*
 * Builds distribution-scheme snapshots of business-entity records for the scheme's model, while
 * subclasses supply the strategy and fill in each record's details. addBizEntitySnapshot queries
 * primary keys and splits them into batches of 1000. Each batch is loaded either in full or with
 * selected properties. In check mode each record only goes through the fill hook; otherwise each
 * record gets a new detail row on the shared snapshot builder, which is saved after each batch.
 * The strategy beans, model cache and selected view members are cached lazily and all come from
 * the context's scheme bean, so the context must be set through the three-argument constructor.
 * Member replacement records collect in a set that is flushed once it passes 1000 entries, so a
 * final saveDisMemberReplaceDtoList call is needed to persist whatever remains.
 */
package kd.epm.eb.business.erp.dis;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.service.ErpSchemeCheckService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.business.erp.bean.McStrategyBean;
import kd.epm.epbs.business.erp.service.ErpMcStrategyHelper;

import org.apache.commons.collections4.MapUtils;

public abstract class AbstractSchemeDisCreateSnapService implements ISchemeDisCreateSnapshotService {
    private DisSchemeContext disSchemeContext;
    private McSnapshotDynamicBuilder mcSnapshotDynamicBuilder;
    private List<McDisSchemeDetailBean> mcDisSchemeDetailBeans;

    private boolean onlyCheck = false;
    private Map<String, McStrategyBean> strategyBeans = null;

    public Map<String, McStrategyBean> getStrategyBeans(){
        // The model's master strategy beans are fetched once; a null result is replaced by an
        // empty map, so callers never get null and the helper is not called again.
        if (strategyBeans == null){
            strategyBeans = ErpMcStrategyHelper.getMasterBeans(getDisSchemeContext().getSchemeBean().getModelId());
        }
        if (strategyBeans == null){
            strategyBeans = new HashMap<>(1);
        }
        return  strategyBeans;
    }



    /**
     * Leaves the context, builder and detail beans null, so any getter that reads the scheme bean
     * would throw NullPointerException.
     */
    public AbstractSchemeDisCreateSnapService() {
    }

    public AbstractSchemeDisCreateSnapService(DisSchemeContext disSchemeContext,
                                              McSnapshotDynamicBuilder mcSnapshotDynamicBuilder,
                                              List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        this.disSchemeContext = disSchemeContext;
        this.mcSnapshotDynamicBuilder = mcSnapshotDynamicBuilder;
        this.mcDisSchemeDetailBeans = mcDisSchemeDetailBeans;
    }

    /**
     * Queries the ids matching the filters and snapshots them in batches of 1000.
     *
     * @param bizEntity business entity to load
     * @param filters query filters
     */
    public void addBizEntitySnapshot(BizEntityLoadProperty bizEntity, QFilter[] filters){
        String entityNumber = bizEntity.getEntityNumber();
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityNumber, filters, null, -1);
        // An empty query result returns before any load or save happens.
        if (idList.isEmpty()){
            return;
        }
        // For example, 2500 ids give batches of 1000, 1000 and 500, and each batch is loaded and
        // saved separately.
        List<List<Object>> partitionList = Lists.partition(idList, 1000);

        for (List<Object> ids: partitionList) {
            addBizEntitySnapshotPart(bizEntity, ids);

        }
    }

    /**
     * Snapshots one batch of business entity records.
     * @param bizEntity business entity to load
     * @param ids ids of the records
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public void addBizEntitySnapshotPart(BizEntityLoadProperty bizEntity, List<?> ids){
        addBizEntitySnapshotPart(bizEntity,ids, null);
    }

    /**
     * The function is only handed to the five-argument fill hook; its default implementation
     * ignores it, so it matters only where a subclass overrides that overload.
     */
    public void addBizEntitySnapshotPart(BizEntityLoadProperty bizEntity, List<?> ids, Function<DynamicObject, Object> function){
        DynamicObject[] load;
        // A load-all entity is read with its full metadata type; otherwise only the listed
        // properties are read, through an id "in" filter.
        if (bizEntity.isLoadAll()){
            load = BusinessDataServiceHelper.load(ids.toArray(),
                    MetadataServiceHelper.getDataEntityType(bizEntity.getEntityNumber()));
        }else{
            load = BusinessDataServiceHelper.load(bizEntity.getEntityNumber(), bizEntity.getLoadProperties(),
                    new QFilter("id", "in", ids).toArray());
        }

        if (isOnlyCheck()){
            // Check mode passes a null snapshot bean with onlyCheck true, so nothing is written to
            // the builder or saved.
            for (DynamicObject object: load) {
                fillMcSnapShotBeanOtherInfo(null, bizEntity, object, true, function);
            }

        }else{
            List<McDisSchemeDetailBean> mcDisSchemeDetailBeans = getMcDisSchemeDetailBeans();
            long schemeId = getDisSchemeContext().getSchemeBean().getId();
            // The operation type is copied from the first existing detail bean and falls back to
            // "2" when that list is null or empty.
            String opType = CollectionUtils.isNotEmpty(mcDisSchemeDetailBeans) ? mcDisSchemeDetailBeans.get(0).getOpType(): "2";
            for (DynamicObject object: load) {
                McDisSchemeDetailBean mcDisSchemeDetailBean = new McDisSchemeDetailBean();
                mcDisSchemeDetailBean.setSchemeId(schemeId);
                mcDisSchemeDetailBean.setStrategyNum(getStrategyEnum().getNumber());
                mcDisSchemeDetailBean.setEntityNumber(bizEntity.getEntityNumber());
                mcDisSchemeDetailBean.setOpType(opType);
                // Entities without a number property store a null number.
                String numberString = object.containsProperty("number") ? object.getString("number") : null;
                // Each record starts a new row on the shared builder, keyed by its id and number,
                // before the subclass fills in the rest.
                getSnapShotBuilder().newDy(mcDisSchemeDetailBean).setBiz(object.getLong("id"), numberString);
                fillMcSnapShotBeanOtherInfo(getSnapShotBuilder().getDynamic2Bean(), bizEntity, object, false, function);
            }
            // Saves once per batch, after every row of the batch has been added.
            getSnapShotBuilder().save();
        }
    }

    /**
     * Fills the remaining snapshot information from the loaded record.
     * @param obj loaded record
     * @param onlyCheck whether only checking, without building a snapshot
     */
    public abstract void fillMcSnapShotBeanOtherInfo(
            McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity,
                                                     DynamicObject obj, boolean onlyCheck);


    /**
     * By default the function is dropped and the call is delegated to the abstract four-argument
     * hook.
     */
    public void fillMcSnapShotBeanOtherInfo(
            McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity,
            DynamicObject obj, boolean onlyCheck,
            Function<DynamicObject, Object> function) {
        fillMcSnapShotBeanOtherInfo(mcSnapshotBean, bizEntity, obj, onlyCheck);
    }

        /**
         * Its number is stamped on every detail bean created in addBizEntitySnapshotPart.
         */
        public abstract EbStrategyEnum getStrategyEnum();



    private Set<ErpDisMemberReplaceDto> disMemberReplaceDtoList;

    public Set<ErpDisMemberReplaceDto> getDisMemberReplaceDtoList(){
        // Created lazily; as a set, entries that are equal are kept only once.
        if (disMemberReplaceDtoList == null){
            disMemberReplaceDtoList = new HashSet<>(10);
        }
        return disMemberReplaceDtoList;
    }

    public void addDisMemberReplaceDto(ErpDisMemberReplaceDto dto){
        Set<ErpDisMemberReplaceDto> disMemberReplaceDtoList = getDisMemberReplaceDtoList();
        disMemberReplaceDtoList.add(dto);
        // The set is flushed on its 1001st distinct entry and is emptied by the save.
        if (disMemberReplaceDtoList.size() > 1000){
            saveDisMemberReplaceDtoList();
        }
    }


    @Override
    public DisSchemeContext getDisSchemeContext() {
        return disSchemeContext;
    }

    @Override
    public McSnapshotDynamicBuilder getSnapShotBuilder() {
        return mcSnapshotDynamicBuilder;
    }


    public List<McDisSchemeDetailBean> getMcDisSchemeDetailBeans() {
        return mcDisSchemeDetailBeans;
    }

    private IModelCacheHelper modelCache;
    public IModelCacheHelper getModelCache(){
        // The model cache is fetched once per instance for the scheme's model.
        if (modelCache == null){
            modelCache = ModelCacheContext.getOrCreate(getDisSchemeContext().getSchemeBean().getModelId());
        }
        return modelCache;
    }

    public void setOnlyCheck(boolean onlyCheck) {
        this.onlyCheck = onlyCheck;
    }

    public boolean isOnlyCheck() {
        return onlyCheck;
    }

    private Map<String, Map<Long, Set<Member>>> cacheSelectedViewMembers;

    public Map<String, Map<Long, Set<Member>>> getSelectedViewMembers() {
        // If the context returns null, the context is asked again on the next call.
        if (cacheSelectedViewMembers == null){
            cacheSelectedViewMembers = getDisSchemeContext().getSelectedViewMembers();

        }
        return cacheSelectedViewMembers;
    }


    public Set<Member> getSelectViewMembers(String dimNum, Long viewId){

        Map<String, Map<Long, Set<Member>>> selectedViewMembers = getSelectedViewMembers();
        // Returns an empty set when there are no selections or the dimension has none; a null
        // viewId is looked up as key 0. An absent view key yields whatever Map.get returns.
        if (MapUtils.isNotEmpty(selectedViewMembers)){
            Map<Long, Set<Member>> viewMembers = selectedViewMembers.get(dimNum);
            if (MapUtils.isNotEmpty(viewMembers)){
                if (viewId == null){
                    viewId = 0L;
                }
                return viewMembers.get(viewId);
            }
        }
        return Collections.emptySet();
    }

    public Map<Long, String> loadDynamicObject(BizEntityLoadProperty loadProp,
                                               QFBuilder builder,
                                               String idKey){
        // Loads the records matching the builder's filters with loadProp's properties and converts
        // them with ErpCommonHelper.toJson into a map keyed by the idKey value.
        DynamicObject[] objs = BusinessDataServiceHelper.load(loadProp.getEntityNumber(), loadProp.getLoadProperties(), builder.toArray());
        return  ErpCommonHelper.toJson(objs, loadProp.getLoadProperties(), idKey);
    }


    public void saveDisMemberReplaceDtoList(){
        Set<ErpDisMemberReplaceDto> disMemberReplaceDtoList = getDisMemberReplaceDtoList();
        // Does nothing when the set is empty; clearing after the save stops the same entries from
        // being saved again.
        if (CollectionUtils.isNotEmpty(disMemberReplaceDtoList)){
            ErpSchemeCheckService.getInstance().saveErpDisMemberReplaceDtoList(disSchemeContext.getSchemeBean().getId(), disMemberReplaceDtoList);
            disMemberReplaceDtoList.clear();
        }
    }

}
