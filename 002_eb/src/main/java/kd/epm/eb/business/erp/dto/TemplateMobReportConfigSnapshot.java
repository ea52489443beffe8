/*
 * Copies the id, number, mobile configuration text and referenced template id of a DynamicObject
 * row into plain fields so the configuration can be serialized apart from the entity, or built
 * through the setters after the no-argument constructor.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Serializable snapshot of the mobile report configuration of a template.
 */
public class TemplateMobReportConfigSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String mobConfig;

    private Long templateId;

    public TemplateMobReportConfigSnapshot() {
    }

    public TemplateMobReportConfigSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("number");
        // The mobile configuration is kept as the raw string from the row; nothing here parses or
        // checks it.
        this.mobConfig = dynamicObject.getString("mobconfig");
        // Only the referenced template's id is read, through the dotted path.
        this.templateId = dynamicObject.getLong("template.id");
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

    public String getMobConfig() {
        return mobConfig;
    }

    public void setMobConfig(String mobConfig) {
        this.mobConfig = mobConfig;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }
}
