/*
 * Holds one compared cell: its current and target values as strings, its row and column position,
 * and display settings for unit, precision and metric type. Jackson's JsonProperty gives each
 * field a short JSON key. build fills most fields from a DynamicObject whose field names are
 * listed in queryFields. Fields that build does not read, such as id and the select flag, keep
 * their defaults.
 */
package kd.epm.eb.common.versionconstrast;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.StringUtils;

public class VersionConstrastSimpleData implements IVersionConstrastData, Serializable {

    private static final long serialVersionUID = -2296859122941700371L;
    
    
    @JsonProperty("id")
    private Long id = null;
    @Override
    public Long getId() {
    
        return id;
    }

    @Override
    public void setId(Long id) {
    
        this.id = id;
    }
    
    
    @JsonProperty("cv")
    private String curValue = null;

    public String getCurValue() {
    
        return curValue;
    }
    
    

    public void setCurValue(String curValue) {
    
        this.curValue = curValue;
    }

    
    @JsonProperty("tv")
    private String targetValue = null;

    public String getTargetValue() {
    
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
    
        this.targetValue = targetValue;
    }
    
    /**
     * -1 marks a position that has not been set. The int setter means this field cannot be set to
     * null through it.
     */
    @JsonProperty("r")
    private Integer rowSeq = -1;
    @Override
    public Integer getRowSeq() {

        return rowSeq;
    }

    
    @Override
    public void setRowSeq(int rowSeq) {

        this.rowSeq = rowSeq;
    }

    
    @JsonProperty("c")
    private Integer colSeq = -1;
    @Override
    public Integer getColSeq() {

        return colSeq;
    }

    
    @Override
    public void setColSeq(int colSeq) {

        this.colSeq = colSeq;
    }

    
    /**
     * Starts false; build never changes it.
     */
    @JsonProperty("sel")
    private Boolean sel = false; 
    @Override
    public Boolean getSelectFlag() {

        return sel;
    }

    
    @Override
    public void setSelectFlag(Boolean sel) {

        this.sel = sel;
    }
    
    
    @JsonProperty("u")
    private DataUnitEnum unit = DataUnitEnum.YUAN;

    public DataUnitEnum getUnit() {
    
        return unit;
    }

    public void setUnit(DataUnitEnum unit) {
    
        this.unit = unit;
    }
    
    @JsonProperty("mid")
    private Long metricId = null;

    public Long getMetricId() {
    
        return metricId;
    }

    public void setMetricId(Long metricId) {
    
        this.metricId = metricId;
    }
    
    /**
     * The default of 2 applies only until build, which always overwrites it with the record's
     * precision.
     */
    @JsonProperty("pc")
    private int precision = 2;

    public int getPrecision() {
    
        return precision;
    }

    public void setPrecision(int precision) {
    
        this.precision = precision;
    }
    
    @JsonProperty("mdt")
    private MetricDataTypeEnum metricDataType = MetricDataTypeEnum.CURRENCY;
    
    public MetricDataTypeEnum getMetricDataType() {
    
        return metricDataType;
    }

    public void setMetricDataType(MetricDataTypeEnum metricDataType) {
    
        this.metricDataType = metricDataType;
    }
    
    @JsonProperty("dr")
    private boolean  isDynamicrow = false;

    
    public void setDynamicrow(boolean isDynamicrow) {
    
        this.isDynamicrow = isDynamicrow;
    }
    
    public boolean isDynamicrow() {
    
        return isDynamicrow;
    }

    /**
     * Lists more fields than build reads; for example, diffvalue, diffrate and member are not read
     * here.
     */
    public static String queryFields = "id,colseq,curvalue,curnote,diffvalue,diffrate,member,fullmember,metric.id,rowseq,targetnote,targetvalue,dynamicrow,detail,unit,precision,points";
    
    public void build(DynamicObject obj) {

        // A null record leaves every default in place.
        if (obj != null) {
            setColSeq(obj.getInt("colseq"));
            setCurValue(obj.getString("curvalue"));
            setMetricId(obj.getLong("metric.id"));
            setRowSeq(obj.getInt("rowseq"));
            setTargetValue(obj.getString("targetvalue"));
            setDynamicrow(obj.getBoolean("dynamicrow"));
            // The unit is stored as a numeric index. An empty value keeps YUAN, and non-numeric
            // text throws NumberFormatException.
            if(StringUtils.isNotEmpty(obj.getString("unit")))
                setUnit(DataUnitEnum.getEnumByIndex(Integer.parseInt(obj.getString("unit"))));
            setPrecision(obj.getInt("precision"));
        }
    }


    /**
     * Returns a fresh object with default values, ignoring this instance's state.
     */
    public VersionConstrastSimpleData newInstance() {

        return new VersionConstrastSimpleData();
    }

}
