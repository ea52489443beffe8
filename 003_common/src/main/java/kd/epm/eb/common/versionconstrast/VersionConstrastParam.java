/*
 * Carries the inputs of one version comparison as a serializable bean that callers fill through
 * setters and read back through getters. Every field starts null except two: the unit starts as
 * the index of DataUnitEnum.YUAN written as a string, and the float flag starts false. Readers
 * must therefore handle unset values. The dataset id is the one value that is computed rather than
 * stored, and it is read through the comparison range.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.DataUnitEnum;
import kd.epm.eb.common.examine.request.ReportCheckRange;

public class VersionConstrastParam implements Serializable {

    /**
     * Fixed serialization id: changing it makes instances serialized with the old id fail to
     * deserialize.
     */
    private static final long serialVersionUID = -4217524148450124350L;
    
    
    // 模型ID
    private Long modelId = null;

    public void setModelId(Long modelId) {

        this.modelId = modelId;
    }

    public Long getModelId() {

        return modelId;
    }

    // 流程ID
    private Long processId = null;


    public Long getProcessId() {

        return processId;
    }

    public void setProcessId(Long processId) {

        this.processId = processId;
    }

    // 任务流程ID
    private Long taskProcessId = null;


    public Long getTaskProcessId() {

        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {

        this.taskProcessId = taskProcessId;
    }

    // 处理类型
    private String processType = null;

    public String getProcessType() {

        return processType;
    }

    public void setProcessType(String processType) {

        this.processType = processType;
    }

    // 对比范围
    private ReportCheckRange reportCheckRange = null;

    /**
     * The setter's name differs from the getter's, so tools that pair accessors by name do not
     * treat them as one property. getDataSetId reads the range back through getReportCheckRange.
     */
    public void setCheckRange(ReportCheckRange reportCheckRange) {
        this.reportCheckRange = reportCheckRange;
    }

    public ReportCheckRange getReportCheckRange() {
        return reportCheckRange;
    }

    /**
     * Returns 0 when no range has been set. Otherwise it returns whatever the range reports as its
     * dataset id.
     */
    public Long getDataSetId() {

        return getReportCheckRange() == null ? Long.valueOf(0L) : getReportCheckRange().getDatasetId();
    }
    

    // 是否有浮动行
    private boolean hasFloat = false;

    public void setHasFloat(boolean hasFloat) {

        this.hasFloat = hasFloat;
    }

    public boolean isHasFloat() {

        return hasFloat;
    }

    /**
     * Null until set. Nothing in this class keeps it consistent with hasFloat, so callers must set
     * both.
     */
    private Set<String> floatRow = null;

    
    public Set<String> getFloatRow() {

        return floatRow;
    }

    public void setFloatRow(Set<String> floatRow) {

        this.floatRow = floatRow;
    }
    
    
    // 单位
    private String unit = String.valueOf(DataUnitEnum.YUAN.getIndex());

    /**
     * The default is the YUAN index as a String, not the enum itself, so compare against that
     * string form.
     */
    public String getUnit() {

        return unit;
    }

    public void setUnit(String unit) {

        this.unit = unit;
    }
    
    
    // 单位设置
    private Map<String, Pair<Boolean, BigDecimal>> unitSetting = null;

    /**
     * Null until set. The getter returns the stored map itself, so a caller's changes to it are
     * seen by every later reader.
     */
    public Map<String, Pair<Boolean, BigDecimal>> getUnitSetting() {

        return unitSetting;
    }

    public void setUnitSetting(Map<String, Pair<Boolean, BigDecimal>> unitSetting) {

        this.unitSetting = unitSetting;
    }
    
    
    
    
    // 缺省的维度值
    private Map<String, Long> defaultDimMember = null;

    /**
     * Keyed by a string and holding Long member ids. It is null until set, so callers must check
     * before lookups.
     */
    public Map<String, Long> getDefaultDimMember() {

        return defaultDimMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {

        this.defaultDimMember = defaultDimMember;
    }
    
    
    
    // 主体number
    private String currentEntityNumber = null;

    public void setCurrentEntityNumber(String currentEntityNumber) {

        this.currentEntityNumber = currentEntityNumber;
    }

    public String getCurrentEntityNumber() {

        return currentEntityNumber;
    }
    
    
    // 主体longNumber
    private String currentEntityLongNumber = null;

    /**
     * Stored separately from the entity number; neither setter updates the other.
     */
    public void setCurrentEntityLongNumber(String currentEntityLongNumber) {

        this.currentEntityLongNumber = currentEntityLongNumber;
    }

    public String getCurrentEntityLongNumber() {

        return currentEntityLongNumber;
    }
    
    
    
    // 当前主体视图ID
    private String currentEntityViewId = null;

    public String getCurrentEntityViewId() {

        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(String currentEntityViewId) {

        this.currentEntityViewId = currentEntityViewId;
    }
    
    
    
    // 期间
    private String periodId = null;

    /**
     * Unlike the Long ids above, the period id is kept as a String.
     */
    public void setPeriodId(String periodId) {

        this.periodId = periodId;
    }

    public String getPeriodId() {

        return periodId;
    }

    
    // 视图分组对应的视图
    Map<String, List<Long>> viewGroupViewsMap = null;

    /**
     * The field has no access modifier, so classes in this package can also read or replace it
     * directly without this getter.
     */
    public Map<String, List<Long>> getViewGroupViewsMap() {
    
        return viewGroupViewsMap;
    }

    public void setViewGroupViewsMap(Map<String, List<Long>> viewGroupViewsMap) {
    
        this.viewGroupViewsMap = viewGroupViewsMap;
    }
    
    
    
    
 
    // 维度视图
    Map<String, Long> dimensionViews = null;
    
    /**
     * The map is stored by reference; later changes made by the caller show through
     * getDimensionViews.
     */
    public void setDimensionViews(Map<String, Long> dimensionViews) {
        
        this.dimensionViews = dimensionViews;
    }
    
    public Map<String, Long> getDimensionViews() {

        return dimensionViews;
    }
    

}
