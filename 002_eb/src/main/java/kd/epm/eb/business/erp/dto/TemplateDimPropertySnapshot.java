/*
 * Copies a template's dimension property setting, including each row of its "entryentity"
 * collection, from a DynamicObject into a serializable object. Each entry row becomes a
 * TemplateDimPropertyEntry through that class's own constructor, so the nested data follows that
 * class's mapping. getNameString turns the multi-language name into one display string.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Serializable snapshot of a template's dimension property setting, with its dimension entries
 * and their property sub-entries.
 */
public class TemplateDimPropertySnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long templateId;

    private String number;

    private ILocaleString name;

    private String status;

    private String enable;

    /**
     * Kept as the raw "arearange" string, and nothing here parses it.
     */
    private String areaRange;

    /**
     * After the DynamicObject constructor this list is never null, only empty when the row has no
     * entries. The no-arg constructor leaves it null.
     */
    private List<TemplateDimPropertyEntry> templateDimPropertyEntryList;

    /**
     * Leaves every field null, including the entry list, for code that fills the object through
     * the setters.
     */
    public TemplateDimPropertySnapshot() {
    }

    public TemplateDimPropertySnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        // Only the referenced template's id is kept, not the template object.
        this.templateId = dynamicObject.getLong("template.id");
        this.number = dynamicObject.getString("number");
        this.name = dynamicObject.getLocaleString("name");
        this.status = dynamicObject.getString("status");
        this.enable = dynamicObject.getString("enable");
        this.areaRange = dynamicObject.getString("arearange");
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
        // Capacity matches the entry count, or 0 for a null collection. For example, 3 entry rows
        // give a list sized for 3 that the loop fills in collection order.
        this.templateDimPropertyEntryList = new ArrayList<>(entryEntity == null ? 0 : entryEntity.size());
        // The null check lets a row without the entry collection still produce a snapshot with an
        // empty list.
        if (entryEntity != null) {
            for (DynamicObject entry : entryEntity) {
                this.templateDimPropertyEntryList.add(new TemplateDimPropertyEntry(entry));
            }
        }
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

    public String getAreaRange() {
        return areaRange;
    }

    public void setAreaRange(String areaRange) {
        this.areaRange = areaRange;
    }

    public List<TemplateDimPropertyEntry> getTemplateDimPropertyEntryList() {
        return templateDimPropertyEntryList;
    }

    public void setTemplateDimPropertyEntryList(List<TemplateDimPropertyEntry> templateDimPropertyEntryList) {
        this.templateDimPropertyEntryList = templateDimPropertyEntryList;
    }

    /**
     * The current-locale text, or the general-language text when the locale has none; "" without
     * a name.
     */
    public String getNameString() {
        if (this.name == null) {
            return "";
        }
        // For example, a locale value of "" with a GLang text of "Budget" returns "Budget". With
        // neither text present, the empty or null locale value is returned, not "".
        if (StringUtils.isEmpty(this.name.getLocaleValue()) && this.name.get("GLang") != null) {
            return this.name.get("GLang");
        }
        return this.name.getLocaleValue();
    }
}
