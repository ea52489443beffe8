/*
 * Builds a dimension distribution snapshot for a scheme. For each dimension with selected members,
 * it gathers the dimension record, the chosen views (or, for the account dimension, datasets),
 * their parent groups or categories, and a set of preset members, then serializes them into one
 * config entry. Related records are loaded once up front as id-to-text maps, and addParent walks
 * each chosen item's parent chain inside those maps. saveDto adds every collected view group,
 * view, dataset category and dataset as its own detail entry under the same strategy and scheme.
 * In only-check mode the whole pass runs, but nothing is added to the snapshot builder or saved.
 */
package kd.epm.eb.business.erp.dis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.erp.dto.DimensionSnapshotDto;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;

public class SchemeDisDimensionCreateSnapshotService extends AbstractSchemeDisCreateSnapService {
    private static final Log log = LogFactory.getLog(SchemeDisDimensionCreateSnapshotService.class);

    public SchemeDisDimensionCreateSnapshotService(final DisSchemeContext disSchemeContext, final McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, final List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    @Override
    public void createBizSnapshot() {
        final DisSchemeContext disSchemeContext = getDisSchemeContext();
        final IModelCacheHelper modelCacheHelper = getModelCache();
        Map<String, Map<Long, List<Long>>> selectedMemberIds = disSchemeContext.getSelectedMemberIds();
        if (selectedMemberIds == null) {
            return;
        }
        // Copied so that adding the budget period entry below does not change the map held by the
        // context.
        selectedMemberIds = new HashMap<>(selectedMemberIds);
        // Putting key 0L with an empty list means BudgetPeriod always has a non-empty inner map,
        // so it is never skipped by the empty check below; any selection already stored under key
        // 0 for it is replaced.
        selectedMemberIds.computeIfAbsent(SysDimensionEnum.BudgetPeriod.getNumber(), f -> new HashMap<>(1)).put(0L, new ArrayList<>(1));//加入大数周期
        //视图组
        Map<String, Long> viewGroups =modelCacheHelper.getViewGroupsByBusModel(disSchemeContext.getSchemeBean().getBizModelId());
        QFBuilder  builder = new QFBuilder("id","in",new HashSet<>(viewGroups.values()));
        // Only the business model's view groups and their direct children are loaded, so parent
        // chains built by addParent stop at that depth.
        builder.or("parent.id","in",new HashSet<>(viewGroups.values()));//同时加载子节点
        // Values are JSON text keyed by id; saveDto later parses them back to read the id.
        Map<Long,String> viewGroupMap =   loadDynamicObject(BizEntityLoadProperty.EB_VIEWGROUP, builder, "id");

        //视图
        builder = new QFBuilder("viewgroup.id","in",new HashSet<>(viewGroupMap.keySet()));
        Map<Long,String> viewMap =  loadDynamicObject(BizEntityLoadProperty.EB_DIMENSION_VIEW, builder, "id");


        //数据集分类
        builder = new QFBuilder("model.id","=",disSchemeContext.getSchemeBean().getModelId());
        Map<Long,String> dataSetCategoryMap =  loadDynamicObject(BizEntityLoadProperty.EB_DATASET_CATEGORY, builder, "id");

        // 数据集
        builder = new QFBuilder("businessmodel","=",disSchemeContext.getSchemeBean().getBizModelId());
        Map<Long,String> dataSetMap =  loadDynamicObject(BizEntityLoadProperty.EB_DATASET, builder, "id");
        //维度
        builder = new QFBuilder("model","=",disSchemeContext.getSchemeBean().getModelId());
        Map<Long,String> dimensionMap =  loadDynamicObject(BizEntityLoadProperty.EB_DIMENSION, builder, "id");

        // Outer key is the dimension number; inner keys are view ids, or dataset ids for the
        // account dimension. The member id lists themselves are not read in this method.
        for (Map.Entry<String, Map<Long, List<Long>>> entry : selectedMemberIds.entrySet()) {
            String dimnumber = entry.getKey();//维度
            Dimension dimension =  modelCacheHelper.getDimension(dimnumber);
            Long dimensionId = dimension.getId();
            DimensionSnapshotDto dto = new DimensionSnapshotDto();
            dto.setDimension(dimensionMap.get(dimensionId));///维度
            // Checked after the dimension record is set on the dto, but nothing is recorded for a
            // skipped dimension.
            if(entry.getValue().isEmpty()){
                log.info("selectedMemberIds-empty-dimension="+dimnumber);
                continue;
            }
            //如果是会计科目天数数据集，视图没有
            for (Long viewId : entry.getValue().keySet()) {
                if (SysDimensionEnum.Account.getNumber().equals(dimnumber)) {/// 特例,会计科目是数据集
                    // For the account dimension the key is looked up among the datasets, not the
                    // views.
                    String dataset =  dataSetMap.get(viewId);
                    dto.getDatasets().add(dataset);
                    //添加父
                    addParent(dto.getDatasettypes(),IDUtils.toLong(ErpCommonHelper.getProp(dataset,"catalog.id")),dataSetCategoryMap,"parent.id");

                } else {
                    //检查是否有视图的，【公共场景】 的无视图维度跳过
                    if (!View.NoViewDimNums.contains(dimnumber)&&viewMap.containsKey(viewId)) {
                        String view =viewMap.get(viewId);
                        dto.getViews().add(view);
                        //添加父
                        addParent(dto.getViewGroups(),IDUtils.toLong(ErpCommonHelper.getProp(view,"viewgroup.id")),viewGroupMap,"parent.id");
                    }
                }
            }

            // Collects the members stored as presets; the same member may be added more than once
            // from the branches below.
            List<Member> presetMembers = new ArrayList<>(12);
            //大数周期
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimnumber)){//大数全部加入
                // The budget period keeps every member, not only roots.
                presetMembers.addAll(dimension.getAllMembers());
            }
            //用户自定义非大数维度
            else  if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)){//用户自定义的维度，不存在预定义成员
                //表示用户自定义的维度
                //获取那根节点
                List<Member> rootMembers =   dimension.getRootMember();
                if(rootMembers!=null){
                    presetMembers.addAll(rootMembers);
                }
                //加入 无 成员
                presetMembers.add( dimension.getMemberByNoView(dimension.getNoneNumber()));
            }else{
                //获取预设成员编码
                Set<String> presetNumbers =   ErpCommonHelper.getPersetNumbers(dimnumber);

                // Without configured preset numbers, the dimension's root members are used
                // instead.
                if(presetNumbers==null||presetNumbers.isEmpty()){//无预设成员
                    //获取那根节点
                    List<Member> rootMembers  =   dimension.getRootMember();
                    if(rootMembers!=null){
                        presetMembers.addAll(rootMembers);

                    }
                }else{
                    for (String number : presetNumbers) {
                        Member member = dimension.getMemberByNoView(number);
                        // Preset numbers that do not resolve to a member in this dimension are
                        // skipped.
                        if(member!=null){
                            presetMembers.add(dimension.getMemberByNoView(number));
                        }
                    }
                }
            }

            //检查是否有视图的，【公共场景】 的无视图维度跳过
            if (!View.NoViewDimNums.contains(dimnumber)) {
                //对于有视图得维度，需要把 分配得 视图汇总 分配的数据，
                Set<Long> viewIds =entry.getValue().keySet() ;
                // Each selected view's root members are added as presets too, so totals of a
                // distributed view can be rolled up.
                for (Long viewId : viewIds) {
                    View view =  dimension.getView(viewId);
                    List<Member> rootMembers =   view.getRootMember();
                    if(rootMembers!=null){
                        presetMembers.addAll(rootMembers);
                    }
                }
            }
            //存储认定的预设成员
            for (Member member : presetMembers) {
                // Keyed by member number, so duplicates collapse into one entry and a later put
                // overwrites an earlier id.
                dto.getPresets().put(member.getNumber(), member.getId());
            }
            McDisSchemeDetailBean bizBean=new McDisSchemeDetailBean();
            bizBean.setBizId(dimensionId);
            bizBean.setStrategyNum(EbStrategyEnum.DIMENSION.getNumber());
            bizBean.setSchemeId(disSchemeContext.getSchemeBean().getId());
            bizBean.setEntityNumber(BizEntityLoadProperty.EB_DIMENSION.getEntityNumber());
            // The whole dto, including views, datasets and presets, is stored as this dimension
            // entry's config text.
            bizBean.setConfig(JSONUtils.toString(dto));
            if (!isOnlyCheck()){
                getSnapShotBuilder().newDy(bizBean).setBiz(bizBean.getBizId()).setBigText(null,bizBean.getConfig());
            }
            // Each related record becomes a separate detail entry carrying the dimension entry's
            // strategy and scheme id.
            saveDto(BizEntityLoadProperty.EB_VIEWGROUP, dto.getViewGroups(),bizBean);
            saveDto(BizEntityLoadProperty.EB_DIMENSION_VIEW,dto.getViews(),bizBean);
            saveDto(BizEntityLoadProperty.EB_DATASET_CATEGORY,dto.getDatasettypes(),bizBean);
            saveDto(BizEntityLoadProperty.EB_DATASET,dto.getDatasets(),bizBean);

        }
        // A single save runs after all dimensions have been added to the builder.
        if(!isOnlyCheck()){
            getSnapShotBuilder().save();
        }

    }
    /**
     * Adds one detail entry per JSON record in propList, using the record's own id as the business
     * id. Null or empty input does nothing, and in only-check mode the records are still parsed
     * but not added.
     */
    private void saveDto(BizEntityLoadProperty bizEntityLoadProperty,List<String> propList,McDisSchemeDetailBean mainBean ){
        if(bizEntityLoadProperty==null||propList==null||propList.isEmpty()||mainBean==null){
            return;
        }
        for(String prop:propList){
            Map<String,Object> map =    JSONUtils.parse(prop,HashMap.class);
            Long id=IDUtils.toLong(map.get("id"));
            McDisSchemeDetailBean bean=new McDisSchemeDetailBean();
            bean.setBizId(id);
            bean.setStrategyNum(mainBean.getStrategyNum());
            bean.setSchemeId(mainBean.getSchemeId());
            bean.setEntityNumber(bizEntityLoadProperty.getEntityNumber());
            bean.setConfig(prop);
            if (!isOnlyCheck()) {
                getSnapShotBuilder().newDy(bean).setBiz(bean.getBizId()).setBigText(null,bean.getConfig());
            }
        }
    }
    /**
     * Appends the record for parentId and then recurses through the parentprop value of each
     * record, stopping at a null id or an id missing from objMap. For example, for a view in group
     * 12 whose parent is 5, with 5 at the top level, the list receives 12 and then 5. Records
     * already in the list are not added again, but recursion still continues through them.
     */
    private void addParent (List<String> dtomap,Long parentId,Map<Long, String> objMap,String parentprop){
        if(objMap==null||dtomap==null||  IDUtils.isNull(parentId)){
            return ;
        }
        String obj = objMap.get(parentId);
        if(obj!=null){
            if(!dtomap.contains(obj)){
                dtomap.add(obj);
            }
            if(StringUtils.isNotEmpty(parentprop)){
                //继续加父
                parentId=IDUtils.toLong(ErpCommonHelper.getProp(obj,parentprop));
                addParent(dtomap,parentId,objMap,parentprop) ;
            }
        }
    }
    /**
     * No extra fields are set for dimension snapshot beans; all content is built in
     * createBizSnapshot.
     */
    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {


    }

    @Override
    public EbStrategyEnum getStrategyEnum() {
        // The same strategy number is written on every detail entry this class builds.
        return EbStrategyEnum.DIMENSION;
    }
}
