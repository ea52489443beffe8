/*
 * Settings for a general-ledger source: the ledger object, the business field, and the cost-center
 * view, stored as plain getters and setters.
 */
package kd.epm.eb.business.dataintegration.entity.syssetting;

/**
 * 总账来源的设置：总账对象、业务字段（核算维度类型）及成本中心视图
 */
public class GlSysSetting extends SysSettingInfo {

    private static final long serialVersionUID = 1L;

    private Long glObj;
    private String bizField;
    private Long costView;

    public Long getGlObj() {
        return glObj;
    }

    public void setGlObj(Long glObj) {
        this.glObj = glObj;
    }

    public String getBizField() {
        return bizField;
    }

    public void setBizField(String bizField) {
        this.bizField = bizField;
    }

    public Long getCostView() {
        return costView;
    }

    public void setCostView(Long costView) {
        this.costView = costView;
    }

}
