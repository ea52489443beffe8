/*
 * Carries a dimension relation scheme between its DynamicObject and four tables.
 * t_eb_dimensionrelation holds the header, the _l table per-locale names, the _e table one row per
 * related dimension, and the _v table the views allowed on each dimension row. The constructor
 * resolves each entry row against the model cache into dimMap, keyed "dimension" plus the row seq.
 * DimRelationRecordDto uses those keys both to read its member columns and to order its six
 * dimension slots. Records of the scheme are collected through addDimRelationRecordDto, and each
 * table has static delete and insert SQL plus an instance method returning parameters in column
 * order.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.utils.StringUtils;

public class DimRelationSchemeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private boolean enable;
    private String affectRange;
    private Long modelId;
    private int dSeq;
    private Long version;
    private boolean update;
    //  维度信息, dimension1,dimension2...dimension6对应可设置的维度
    private Map<String, DimRelationEntry> dimMap = new LinkedHashMap<>(16);
    /**
     * Stays null until the first addDimRelationRecordDto call, so the getter returns null for a
     * scheme with no records.
     */
    private List<DimRelationRecordDto> dimRelationRecordDtoList;

    public DimRelationSchemeDto() {
    }

    public DimRelationSchemeDto(DynamicObject object,IModelCacheHelper modelCache) {
        id = object.getLong("id");
        number = object.getString("number");
        name = object.getLocaleString("name");
        enable = object.getBoolean("enable");
        affectRange = object.getString("affectrange");
        modelId = object.getLong("model.id");
        dSeq = object.getInt("dseq");
        version = object.getLong("version");
        update = object.getBoolean("update");
        DynamicObjectCollection relationEntry = object.getDynamicObjectCollection("entryentity");
        for(DynamicObject dynamicObject : relationEntry) {
            Long dimensionId = dynamicObject.getLong("dimension_id");
            DynamicObjectCollection viewList = dynamicObject.getDynamicObjectCollection("dimviews");

            // Collects the ids of the views picked in the multi-select dimviews field, in row
            // order; an empty selection gives an empty list.
            List<Long> viewIds = viewList.stream().map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toList());
            //  获取repeatable的属性id
            Long propertyId = dynamicObject.getLong("dimproperty_id");

            // The row's seq becomes the map key, so seq 3 yields "dimension3"; rows with the same
            // seq overwrite each other, and the later row wins.
            int seq = dynamicObject.getInt("seq");
            Dimension dimension = modelCache.getDimension(dimensionId);
            // Rows whose dimension does not resolve in the model cache are skipped, so dimMap can
            // hold fewer entries than the entry collection.
            if(dimension != null){
                String dimNumber = dimension.getNumber();
                DimRelationEntry entry = new DimRelationEntry(dimensionId,dimNumber,viewIds,propertyId);
                // The single dimview value is stored on the entry separately from viewIds, which
                // holds the multi-select list.
                entry.setViewId(dynamicObject.getLong("dimview_id"));
                dimMap.put("dimension"+seq,entry);
            }
        }
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getNameString() {
        if(name == null) return null;
        if (StringUtils.isEmpty(name.getLocaleValue()) && name.get("GLang") != null) {//兼容动态对象名称获取方式
            return name.get("GLang");
        }
        return name.getLocaleValue();
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public void setLocalName(String localName) {
        if(this.name == null){
            this.name = new LocaleString();
        }
        this.name.setLocaleValue(localName);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getAffectRange() {
        return affectRange;
    }

    public void setAffectRange(String affectRange) {
        this.affectRange = affectRange;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getdSeq() {
        return dSeq;
    }

    public void setdSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public Map<String, DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String, DimRelationEntry> dimMap) {
        this.dimMap = dimMap;
    }

    /**
     * Creates the list on the first record and keeps records in the order they are added.
     */
    public void addDimRelationRecordDto(DimRelationRecordDto dimRelationRecordDto) {
        if(dimRelationRecordDtoList == null){
            dimRelationRecordDtoList = new ArrayList<>(10);
        }
        dimRelationRecordDtoList.add(dimRelationRecordDto);
    }

    public List<DimRelationRecordDto> getDimRelationRecordDtoList() {
        return dimRelationRecordDtoList;
    }

    public static String getSchemeDeleteSql() {
        return "delete from t_eb_dimensionrelation where fid = ? ";
    }

    public static String getSchemeInsertSql() {
        return "insert into t_eb_dimensionrelation"
                + " (fid,fnumber,fname,faffectrange,fmodelid,fenable,fversion,fdseq,fupdate"
                + ",fcreatorid,fcreatetime,fmodifierid,fmodifytime)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Returns thirteen values in the column order of getSchemeInsertSql. The name column gets
     * getNameString, so a scheme without a name inserts null.
     */
    public Object[] getSchemeInsertParams(long creater, Date createDate,long modifier,Date modifyDate) {
        return new Object[]{this.getId(),
                this.getNumber(),
                this.getNameString(),
                this.getAffectRange(),
                this.getModelId(),
                this.isEnable(),
                this.getVersion(),
                this.getdSeq(),
                this.isUpdate(),
                creater,createDate,modifier,modifyDate
        };
    }

    public static String getSchemeLDeleteSql() {
        return "delete from t_eb_dimensionrelation_l where fid = ? ";
    }

    public static String getSchemeLInsertSql() {
        return "insert into t_eb_dimensionrelation_l"
                + "(fpkid,fid,flocaleid,fname)"
                + " values (?,?,?,?)";
    }

    /**
     * newId fills fpkid and fid takes the scheme id, so each localized name row points at the
     * header row.
     */
    public Object[] getSchemeLInsertParams(String newId,String locale,String name) {
        return new Object[]{
                newId,
                this.getId(),
                locale,
                name
        };
    }

    /**
     * Entry rows are deleted by scheme id, but view rows are deleted by fentryid through
     * getSchemeRelDimViewDeleteSql, so the entry ids are needed to clear the views.
     */
    public static String getSchemeRelDimDeleteSql() {
        return "delete from t_eb_dimensionrelation_e where fid = ? ";
    }

    public static String getRelDimInsertSql() {
        return "insert into t_eb_dimensionrelation_e"
                + "(fid,fentryid,fseq,fdimension,fdimview,fdimproperty)"
                + " values (?,?,?,?,?,?)";
    }

    /**
     * fid is this scheme's id and newId becomes fentryid; getRelDimViewInsertParams uses that same
     * entry id to link the dimension's view rows.
     */
    public Object[] getRelDimInsertParams(long newId,int seq,long dimension
            ,long viewId,long propertyId) {
        return new Object[]{
                this.getId(),
                newId,
                seq,
                dimension,
                viewId,
                propertyId
        };
    }

    public static String getSchemeRelDimViewDeleteSql() {
        return "delete from t_eb_dimensionrelation_v where fentryid  = ? ";
    }

    public static String getRelDimViewInsertSql() {
        return "insert into t_eb_dimensionrelation_v"
                + "(fpkid,fentryid,fbasedataid)"
                + " values (?,?,?)";
    }

    /**
     * newId is the view row's own key, entryId is the _e row it belongs to, and viewId is the
     * chosen view; each call yields one row for one view.
     */
    public Object[] getRelDimViewInsertParams(long newId,long entryId,long viewId) {
        return new Object[]{
                newId,
                entryId,
                viewId
        };
    }
}
