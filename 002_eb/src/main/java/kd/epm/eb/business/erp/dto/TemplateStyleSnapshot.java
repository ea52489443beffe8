/*
 * Copies a template style row into a serializable snapshot: id, model id, number, localized name
 * and five JSON strings (rowJson, colJson, celJson, attrJson, titJson). The JSON is held as raw
 * text and is not parsed or validated here. The DynamicObject constructor fills every field from
 * its lowercase key. Setters allow hand-built snapshots, and getNameString flattens the localized
 * name.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

public class TemplateStyleSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    private Long modelId;

    private String number;

    private ILocaleString name;

    /**
     * Each of the five Json fields is copied as the raw string stored on the row, so empty or
     * malformed content passes through unchanged.
     */
    private String rowJson;

    private String colJson;

    private String celJson;

    private String attrJson;

    private String titJson;

    public TemplateStyleSnapshot() {

    }

    public TemplateStyleSnapshot(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.modelId = dynamicObject.getLong("model.id");
        this.number = dynamicObject.getString("number");
        this.name = dynamicObject.getLocaleString("name");
        this.rowJson = dynamicObject.getString("rowjson");
        this.colJson = dynamicObject.getString("coljson");
        this.celJson = dynamicObject.getString("celjson");
        this.attrJson = dynamicObject.getString("attrjson");
        this.titJson = dynamicObject.getString("titjson");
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

    public String getRowJson() {
        return rowJson;
    }

    public void setRowJson(String rowJson) {
        this.rowJson = rowJson;
    }

    public String getColJson() {
        return colJson;
    }

    public void setColJson(String colJson) {
        this.colJson = colJson;
    }

    public String getCelJson() {
        return celJson;
    }

    public void setCelJson(String celJson) {
        this.celJson = celJson;
    }

    public String getAttrJson() {
        return attrJson;
    }

    public void setAttrJson(String attrJson) {
        this.attrJson = attrJson;
    }

    public String getTitJson() {
        return titJson;
    }

    public void setTitJson(String titJson) {
        this.titJson = titJson;
    }


    /**
     * Returns an empty string when no name object exists. Otherwise it returns the GLang entry
     * when the current-locale value is empty and GLang is not null, or else the current-locale
     * value. For example, a locale value "Style A" returns "Style A" even if GLang differs.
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
