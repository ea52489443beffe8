/*
 * Holds one member relation record of a dimension relation scheme and writes it to
 * t_eb_dimmemberrelation. The constructor walks the scheme's dimension map, whose keys such as
 * "dimension1" also name the record's columns. For each dimension it builds a RelationMemRangeDto,
 * keyed by dimension number, holding member id, range, view id and a display number and name.
 * getRelationInsertParams later walks a scheme map in its iteration order to fill six fixed
 * dimension slots, so it should receive the same map that built the record. Records are deleted
 * for a whole scheme through frelationid rather than one at a time.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.PropertyInfo;

public class DimRelationRecordDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long schemeId;
    private Long modelId;
    private boolean status;
    /**
     * startDate and endDate hold the period ids read from startperiod.id and endperiod.id, not
     * dates.
     */
    private long startDate;
    private long endDate;
    private int dSeq;

    /**
     * Keyed by dimension number, in the iteration order of the scheme map given to the
     * constructor; it stays null until the constructor or setMemRangeDtoMap sets it.
     */
    private Map<String,RelationMemRangeDto> memRangeDtoMap;

    public DimRelationRecordDto() {
    }

    public DimRelationRecordDto(DynamicObject object, Map<String,DimRelationEntry> schemeDimMap,
                                IModelCacheHelper modelCache,
                                Map<Long, PropertyInfo> propertyValueInfoMap) {
        id = object.getLong("id");
        schemeId = object.getLong("relationid_id");
        modelId = object.getLong("model_id");
        status = object.getBoolean("status");
        startDate = object.getLong("startperiod.id");
        endDate = object.getLong("endperiod.id");
        dSeq = object.getInt("dseq");
        Map<String,RelationMemRangeDto> memRangeDtoMap = new LinkedHashMap<>(16);
        // Each scheme key, for example "dimension2", is also the prefix of the record's columns:
        // the member is under "dimension2", its view under "dimension2view_id" and its range under
        // "dimension2range".
        for(Map.Entry<String,DimRelationEntry> entry : schemeDimMap.entrySet()){
            DimRelationEntry relationEntry = entry.getValue();
            //  模式下的属性id
            Long propertyId = relationEntry.getPropertyId();
            // Every dimension id in the scheme map must resolve in the model cache, because its
            // number is read without a check.
            Dimension dimension = modelCache.getDimension(relationEntry.getDimensionId());
            String dimNumber = dimension.getNumber();
            long memberId = object.getLong(entry.getKey());
            long viewId = object.getLong(entry.getKey()+"view_id");
            int rangeValue = object.getInt(entry.getKey()+"range");

            RelationMemRangeDto relationMemRangeDto = new RelationMemRangeDto();
            relationMemRangeDto.setMemId(memberId);
            relationMemRangeDto.setRange(rangeValue);
            // Dimensions listed in View.NoViewDimNums leave the view id unset on the range DTO.
            if (!View.NoViewDimNums.contains(dimNumber)) {
                relationMemRangeDto.setViewId(viewId);
            }
            //获取多应对象
            if(propertyId != null && propertyId != 0L) {
                relationMemRangeDto.setProp(true);
                PropertyInfo propertyValue = propertyValueInfoMap.get(propertyId);
                //  对应明细属性值数据
                if(propertyValue != null) {
                    relationMemRangeDto.setMemNum(propertyValue.getNumber());
                    relationMemRangeDto.setMemName(propertyValue.getName());
                }
            }else{
                //  获取对应成员信息
                Member member = dimension.getMember(viewId,memberId);
                if(member != null) {
                    relationMemRangeDto.setMemNum(member.getNumber());
                    relationMemRangeDto.setMemName(member.getName());
                }
            }
            memRangeDtoMap.put(dimNumber,relationMemRangeDto);
        }
        this.setMemRangeDtoMap(memRangeDtoMap);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public Map<String, RelationMemRangeDto> getMemRangeDtoMap() {
        return memRangeDtoMap;
    }

    public void setMemRangeDtoMap(Map<String, RelationMemRangeDto> memRangeDtoMap) {
        this.memRangeDtoMap = memRangeDtoMap;
    }

    public static String getDeleteRecordSql() {
        return "delete from t_eb_dimmemberrelation where frelationid = ? ";
    }

    public static String getInsertRecordSql() {
        return "insert into t_eb_dimmemberrelation"
                + "(fid,fstatus,fmodel,fdseq,frelationid,fstartperiod,fendperiod"
                + ",fcreator,fcreatetime,fmodifier,fmodifytime"
                + ",fdimension1,fdimension1range,fdimension1view"
                + ",fdimension2,fdimension2range,fdimension2view"
                + ",fdimension3,fdimension3range,fdimension3view"
                + ",fdimension4,fdimension4range,fdimension4view"
                + ",fdimension5,fdimension5range,fdimension5view"
                + ",fdimension6,fdimension6range,fdimension6view"
                + ")"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Builds the 29 parameters of getInsertRecordSql: eleven header values, then three values for
     * each of six dimension slots. Slots are filled in the iteration order of schemeDimMap, and
     * each slot is matched to memRangeDtoMap by the entry's dimension number. A slot with no
     * scheme entry or no matching range DTO is written as 0, "0", 0. For example, a scheme with
     * two dimensions fills slots 1 and 2 and pads slots 3 to 6.
     */
    public Object[] getRelationInsertParams(long creater, Date createDate,long modifier,Date modifyDate,Map<String,DimRelationEntry> schemeDimMap) {
        List<Object> params = new ArrayList<>(Arrays.asList( this.getId(),
                //  dimStatus
                this.isStatus(),
                //  fmodel
                this.getModelId(),
                this.getdSeq(),
                //  frelationid
                this.getSchemeId(),
                this.getStartDate(),
                this.getEndDate(),
                creater,
                createDate,
                modifier,
                modifyDate));
        Iterator<Map.Entry<String, DimRelationEntry>> iterator = schemeDimMap.entrySet().iterator();
        // Exactly six slots are always written, so the parameter count stays at 29; scheme entries
        // beyond the sixth are not written.
        for(int i=0;i < 6;i++){
            if(iterator.hasNext()){
                Map.Entry<String, DimRelationEntry> next = iterator.next();
                String dimNumber = next.getValue().getDimNumber();
                RelationMemRangeDto relationMemRangeDto = this.getMemRangeDtoMap().get(dimNumber);
                if(relationMemRangeDto != null){
                    params.add(relationMemRangeDto.getMemId());
                    // The range column receives the range as text, so a range of 2 is sent as "2",
                    // in the same form as the "0" used for empty slots.
                    params.add(String.valueOf(relationMemRangeDto.getRange()));
                    params.add(relationMemRangeDto.getViewId());
                    continue;
                }
            }
            params.add(0L);
            params.add("0");
            params.add(0L);
        }

        return params.toArray();
    }
}
