/*
 * Keeps export-related data of a template as a serializable snapshot: its own id, the owning
 * template's id, the spread serial string and the creation time. The DynamicObject constructor
 * copies these from a loaded row.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateExportInfoSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long templateId;

    private String spreadSerial;

    private Date createTime;

    public TemplateExportInfoSnapshot() {

    }

    public TemplateExportInfoSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        // Read through the template reference path, so only the id, not the referenced template
        // row, goes into the snapshot.
        this.templateId = dynamicObject.getLong("template.id");
        this.spreadSerial = dynamicObject.getString("spreadserial");
        this.createTime = dynamicObject.getDate("createtime");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getSpreadSerial() {
        return spreadSerial;
    }

    public void setSpreadSerial(String spreadSerial) {
        this.spreadSerial = spreadSerial;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
