/*
 * Snapshots the dimension relation schemes linked to the selected templates. createBizSnapshot
 * registers the scheme entity with an id filter through the inherited addBizEntitySnapshot.
 * fillMcSnapShotBeanOtherInfo turns one loaded scheme into a DTO that holds its relation records
 * and stores it compressed as origin data. It then rewrites that same DTO's records through the
 * member replace service and stores the result as replace data. Each record is expanded into one
 * copy per combination of replaced member ranges, and a record is dropped when any of its
 * dimensions has no replacement.
 */
package kd.epm.eb.business.erp.dis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.business.erp.dto.DimRelationRecordDto;
import kd.epm.eb.business.erp.dto.DimRelationSchemeDto;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.dto.RelationMemRangeDto;
import kd.epm.eb.business.erp.dto.SnapshotConfigInfo;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.enums.EbStrategyEnum;
import kd.epm.eb.business.erp.helper.ErpDimRelationHelper;
import kd.epm.eb.business.erp.memreplace.ErpMemberRangeDtoReplaceService;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;
import kd.epm.epbs.business.erp.bean.McSnapshotBean;
import kd.epm.epbs.business.erp.bean.McSnapshotDynamicBuilder;
import kd.epm.epbs.common.util.MapInitHelper;

/**
 * 关系快照
 */
public class SchemeDisRelationCreateSnapshotService extends AbstractSchemeDisCreateSnapService{

    /**
     * Built lazily by getMemberRangeDtoReplaceService, so read it through that getter.
     */
    private ErpMemberRangeDtoReplaceService memberRangeDtoReplaceService;

    public SchemeDisRelationCreateSnapshotService(DisSchemeContext disSchemeContext, McSnapshotDynamicBuilder mcSnapshotDynamicBuilder, List<McDisSchemeDetailBean> mcDisSchemeDetailBeans) {
        super(disSchemeContext, mcSnapshotDynamicBuilder, mcDisSchemeDetailBeans);
    }

    @Override
    public void createBizSnapshot() {
        DisSchemeContext disSchemeContext = getDisSchemeContext();
        // Scheme ids come from the templates selected in the context, and the filter matches
        // scheme rows by their primary id.
        List<Long> disSchemeRelDimRelationSchemeIds = ErpDimRelationHelper.getTemplateRelRelationSchemeIds(disSchemeContext.getSelectedTemplateIds());
        addBizEntitySnapshot(BizEntityLoadProperty.DIM_RELATION_SCHEME, new QFilter("id", "in", disSchemeRelDimRelationSchemeIds).toArray());
    }

    @Override
    public void fillMcSnapShotBeanOtherInfo(McSnapshotBean mcSnapshotBean, BizEntityLoadProperty bizEntity, DynamicObject obj, boolean onlyCheck) {

        // Stays empty for any entity other than the relation scheme, and is still written as data
        // in that case.
        SnapshotConfigInfo snapshotConfigInfo = new SnapshotConfigInfo();

        if (BizEntityLoadProperty.DIM_RELATION_SCHEME == bizEntity) {
            DisSchemeContext disSchemeContext = getDisSchemeContext();
            disSchemeContext.getSchemeBean().getModelId();
            DimRelationSchemeDto dimRelationSchemeDto = new DimRelationSchemeDto(obj, getModelCache());
            // Property ids of all dimensions in the scheme are gathered once, so one lookup map
            // built here is shared by every record DTO.
            Set<Long> propertyIds = dimRelationSchemeDto.getDimMap().values().stream().map(DimRelationEntry::getPropertyId).collect(Collectors.toSet());
            Map<Long, PropertyInfo> propertyValueInfoMap = DimensionRelationUtils.getPropertyValueInfoMap(propertyIds);
            ErpDimRelationHelper.getDisSchemeRelDimRelationRecord(dimRelationSchemeDto.getId())
                    .forEach(object -> dimRelationSchemeDto.addDimRelationRecordDto(new DimRelationRecordDto(object, dimRelationSchemeDto.getDimMap(), getModelCache(), propertyValueInfoMap)));
            // The origin must be compressed before the replacement below, because
            // getDimRelationRecordReplaceData clears and refills this same DTO's record list; in
            // the reverse order the replaced records would be stored as origin.
            snapshotConfigInfo.setOriginData(NewGzipUtils.compressToBase64(dimRelationSchemeDto));


            snapshotConfigInfo.setReplaceData(NewGzipUtils.compressToBase64(getDimRelationRecordReplaceData(dimRelationSchemeDto)));
        }

        // The replacement work above still runs when onlyCheck is true; only writing the data into
        // the bean is skipped.
        if(!onlyCheck){
            mcSnapshotBean.setData(SerializationUtils.toJsonString(snapshotConfigInfo));
        }
    }

    /**
     * Rewrites originData in place and returns the same object. Each dimension's member range of a
     * record is passed alone to the replace service, together with the members selected for that
     * dimension and view. The results are then combined, and each combination becomes a
     * deep-cloned record. An empty record list is returned untouched.
     */
    private DimRelationSchemeDto getDimRelationRecordReplaceData(DimRelationSchemeDto originData){
        List<DimRelationRecordDto> dimRelationRecordDtoList = originData.getDimRelationRecordDtoList();
        if(CollectionUtils.isNotEmpty(dimRelationRecordDtoList)){
            List<DimRelationRecordDto> newDimRelationRecordDtoList = new ArrayList<>(10);
            for(DimRelationRecordDto dimRelationRecordDto : dimRelationRecordDtoList){
                Map<String, RelationMemRangeDto> memRangeDtoMap = dimRelationRecordDto.getMemRangeDtoMap();
                Map<String, List<RelationMemRangeDto>> replaceMap = new HashMap<>(16);
                // Scheme id, name and number identify the source for the replace service and are
                // the same for every record.
                SimpleObject bizDataInfo = new SimpleObject(originData.getId(), originData.getNameString(), originData.getNumber());
                for(Map.Entry<String, RelationMemRangeDto> entry : memRangeDtoMap.entrySet()){
                    String dimNum = entry.getKey();
                    RelationMemRangeDto relationMemRangeDto = entry.getValue();
                    long viewId = relationMemRangeDto.getViewId();
                    List<RelationMemRangeDto> relationMemRangeDtos = getMemberRangeDtoReplaceService().replace(BizEntityLoadProperty.DIM_RELATION_RECORD.getEntityNumber(), bizDataInfo, dimNum, viewId, Collections.singletonList(relationMemRangeDto), getSelectViewMembers(dimNum, viewId));
                    // An empty replacement for one dimension stops the loop and leaves replaceMap
                    // smaller than memRangeDtoMap, so the whole record is dropped below.
                    if(!CollectionUtils.isNotEmpty(relationMemRangeDtos)){
                        break;
                    }
                    replaceMap.put(dimNum, relationMemRangeDtos);
                }
                // Example: dimension A replaced by two ranges and B by three gives six cloned
                // records. A record with no member ranges passes this check, but it combines to an
                // empty list and is dropped as well.
                if(replaceMap.size() == memRangeDtoMap.size()){
                    List<Map<String, RelationMemRangeDto>> combineList = getDimRelationMemRangeConbineList(replaceMap);
                    for(Map<String, RelationMemRangeDto> relationMemRangeDtoMap : combineList){
                        // Each combination gets its own deep clone, so the new records do not
                        // share state with the original or with each other.
                        DimRelationRecordDto cloneRecordDto = (DimRelationRecordDto)JsonUtils.deepClone(dimRelationRecordDto);
                        cloneRecordDto.setMemRangeDtoMap(relationMemRangeDtoMap);
                        newDimRelationRecordDtoList.add(cloneRecordDto);
                    }
                }
            }
            // Replaces the content of the list owned by originData rather than assigning a new
            // list.
            dimRelationRecordDtoList.clear();
            dimRelationRecordDtoList.addAll(newDimRelationRecordDtoList);
        }
        return originData;
    }
    /**
     * Builds the Cartesian product of the per-dimension alternatives one dimension at a time.
     * Example: with A=[a1,a2] and B=[b1,b2,b3], after A the list holds {A=a1} and {A=a2}; for B,
     * each alternative copies every existing map and adds itself, which gives six maps. Each copy
     * is a fresh HashMap, so combinations never share entries. An empty input map yields an empty
     * list.
     */
    private static List<Map<String, RelationMemRangeDto>> getDimRelationMemRangeConbineList(Map<String, List<RelationMemRangeDto>> replaceMap){
        List<Map<String, RelationMemRangeDto>> combineList = new ArrayList<>();
        for(Map.Entry<String, List<RelationMemRangeDto>> entry : replaceMap.entrySet()){
            List<RelationMemRangeDto> curDimMemberRangeDtoList = entry.getValue();
            List<Map<String, RelationMemRangeDto>> tempCombineList = new ArrayList<>();
            curDimMemberRangeDtoList.forEach(e -> {
                if(combineList.isEmpty()){
                    tempCombineList.add(MapInitHelper.ofMap(entry.getKey(), e));
                }else {
                    for(Map<String, RelationMemRangeDto> memRangeDtoEntry : combineList){
                        Map<String, RelationMemRangeDto> map = new HashMap<>(memRangeDtoEntry);
                        map.put(entry.getKey(), e);
                        tempCombineList.add(map);
                    }
                }
            });
            combineList.clear();
            combineList.addAll(tempCombineList);
        }
        return combineList;
    }

    /**
     * Created on the first call with this service and the model cache, then reused.
     */
    public ErpMemberRangeDtoReplaceService getMemberRangeDtoReplaceService() {
        if(this.memberRangeDtoReplaceService == null){
            this.memberRangeDtoReplaceService = new ErpMemberRangeDtoReplaceService(this, getModelCache());
        }
        return memberRangeDtoReplaceService;
    }

    @Override
    public EbStrategyEnum getStrategyEnum() {
        return EbStrategyEnum.RELATION;
    }
}
