/*
 * Copies one template part row into a serializable snapshot holding its id, number, localized
 * name, status and enable strings, part type, model id, dseq and owning template id. The
 * DynamicObject constructor fills every field at once. The no-argument constructor plus setters
 * lets callers build or adjust a snapshot by hand. getNameString turns the localized name into a
 * single display string.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class TemplatePartSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    /**
     * Kept as the full multi-language value rather than one string, so getNameString can pick a
     * language when the text is needed.
     */
    private ILocaleString name;

    private String status;

    private String enable;

    private String partType;

    private Long modelId;

    private Long dseq;

    private Long templateId;



    public TemplatePartSnapshot() {

    }

    public TemplatePartSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("number");
        this.name = dynamicObject.getLocaleString("name");
        this.status = dynamicObject.getString("status");
        this.enable = dynamicObject.getString("enable");
        this.partType = dynamicObject.getString("partType");
        // The model and template links come through reference paths, so only the referenced ids
        // are stored.
        this.modelId = dynamicObject.getLong("model.id");
        this.dseq = dynamicObject.getLong("dseq");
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

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getPartType() {
        return partType;
    }

    public void setPartType(String partType) {
        this.partType = partType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDseq() {
        return dseq;
    }

    public void setDseq(Long dseq) {
        this.dseq = dseq;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Returns an empty string when no name object is set. Otherwise it returns the current-locale
     * text, or the GLang entry when that text is empty and GLang is not null. For example, an
     * empty locale value with GLang "Budget" yields "Budget", while a locale value "Plan" yields
     * "Plan" whatever GLang holds.
     */
    public String getNameString() {
        if (this.name == null) {
            return "";
        }
        // fall back to the general-language value when the current locale has none
        if (StringUtils.isEmpty(this.name.getLocaleValue()) && this.name.get("GLang") != null) {
            return this.name.get("GLang");
        }
        return this.name.getLocaleValue();

    }
}
