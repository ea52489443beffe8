/*
 * Settings for an EAS source: the source object, the business field, the filter fields, and a flag
 * for using more than one business field.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * EAS 来源的设置：来源对象、业务字段及过滤字段
 */
public class EasSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long obj;
    private String bizField;
    /**
     * The getter returns the stored array itself, and a clone shares it. Changing an element
     * changes the array for every holder.
     */
    private String[] filterFields;
    /**
     * Defaults to false until set.
     */
    private boolean useMulBizField;

    public Long getObj() {
        return obj;
    }

    public void setObj(Long obj) {
        this.obj = obj;
    }

    public String getBizField() {
        return bizField;
    }

    public void setBizField(String bizField) {
        this.bizField = bizField;
    }

    public String[] getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(String[] filterFields) {
        this.filterFields = filterFields;
    }

    public boolean isUseMulBizField() {
        return useMulBizField;
    }

    public void setUseMulBizField(boolean useMulBizField) {
        this.useMulBizField = useMulBizField;
    }

}
