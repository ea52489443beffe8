/*
 * Copies four ids from a DynamicObject row into plain Long fields so the setting can be serialized
 * and passed around apart from the entity; it can also be filled field by field through the
 * setters after the no-argument constructor.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Serializable snapshot of an exclusive-dimension setting of a template.
 */
public class TemplateExclusiveSnapshot implements Serializable {

    /**
     * A fixed serialVersionUID keeps already serialized snapshots readable while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long modelId;

    private Long templateId;

    private Long dimensionId;

    public TemplateExclusiveSnapshot() {
    }

    public TemplateExclusiveSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        // The dotted paths read the id of the referenced model, template and dimension rather than
        // the referenced objects themselves.
        this.modelId = dynamicObject.getLong("model.id");
        this.templateId = dynamicObject.getLong("template.id");
        this.dimensionId = dynamicObject.getLong("dimension.id");
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
