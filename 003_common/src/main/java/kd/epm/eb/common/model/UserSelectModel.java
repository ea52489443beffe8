/*
 * Carries what a user last picked on a form, with no logic of its own. It records model, business
 * model, organisation, period, currency and version as ids, plus the modifier, application, form
 * id, date and model type. Every id is a boxed Long and stays null until set; onlyModel defaults
 * to false. The object is Serializable, so every field type must be serializable too,
 * ApplicationTypeEnum included.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 用户在某表单上的上次选择：体系、业务模型、组织、期间、币别、版本
 */
public class UserSelectModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * model and bizModelId are separate ids, and each can be set without the other.
     */
    private Long model;
    private Long bizModelId;
    private Long org;
    private Long period;
    private Long currency;
    private Long version;
    private Long modifier;
    private ApplicationTypeEnum application;
    private boolean onlyModel;
    private String formid;
    /**
     * java.util.Date is mutable, and both the getter and the setter pass the same object. A caller
     * that changes the returned date therefore changes this field.
     */
    private java.util.Date date;
    private String modelType;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }
    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizModelId() {
        return bizModelId;
    }
    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrg() {
        return org;
    }
    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPeriod() {
        return period;
    }
    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCurrency() {
        return currency;
    }
    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getVersion() {
        return version;
    }
    public void setVersion(Long version) {
        this.version = version;
    }

    public Long getModifier() {
        return modifier;
    }
    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public ApplicationTypeEnum getApplication() {
        return application;
    }
    public void setApplication(ApplicationTypeEnum application) {
        this.application = application;
    }

    public boolean isOnlyModel() {
        return onlyModel;
    }
    public void setOnlyModel(boolean onlyModel) {
        this.onlyModel = onlyModel;
    }

    public String getFormid() {
        return formid;
    }
    public void setFormid(String formid) {
        this.formid = formid;
    }

    public java.util.Date getDate() {
        return date;
    }
    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getModelType() {
        return modelType;
    }
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
