/*
 * Holds a template's localized description together with its own id and the owning template's id.
 * The DynamicObject constructor copies these from a loaded row, or they can be set through
 * setters. getDescString reduces the description to one string.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class TemplateWeaveDescSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long templateId;

    private ILocaleString desc;

    public TemplateWeaveDescSnapshot() {

    }

    public TemplateWeaveDescSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.templateId = dynamicObject.getLong("template.id");
        this.desc = dynamicObject.getLocaleString("desc");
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

    public ILocaleString getDesc() {
        return desc;
    }

    public void setDesc(ILocaleString desc) {
        this.desc = desc;
    }

    /**
     * Returns an empty string when no description object is set. When the current-locale value is
     * empty and GLang is not null, it returns GLang, so an empty locale value with GLang "Notes"
     * gives "Notes"; otherwise it returns the current-locale value.
     */
    public String getDescString() {
        if (this.desc == null) {
            return "";
        }
        // fall back to the general-language value when the current locale has none
        if (StringUtils.isEmpty(this.desc.getLocaleValue()) && this.desc.get("GLang") != null) {
            return this.desc.get("GLang");
        }
        return this.desc.getLocaleValue();
    }
}
