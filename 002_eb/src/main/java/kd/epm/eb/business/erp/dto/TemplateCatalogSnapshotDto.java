/*
 * Copies a template catalog row from a DynamicObject into a serializable object. It keeps the
 * node's tree position (parent id, level, sequence, long number, leaf flag), its model id and two
 * multi-language texts. getNameString and getFullNameString turn those texts into display strings
 * by the same fallback rule.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Serializable snapshot of a report template catalog node.
 */
public class TemplateCatalogSnapshotDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private ILocaleString name;

    /**
     * A second multi-language text, read from "fullname" and resolved separately by
     * getFullNameString.
     */
    private ILocaleString fullName;

    private Long parentId;

    private boolean leaf;

    /**
     * Sequence and level are primitive ints, while the id fields are Long objects that can be
     * null.
     */
    private int sequence;

    private int level;

    private Long modelId;

    private String longNumber;

    /**
     * enable and status keep the raw strings of the row, and nothing in this class interprets
     * them.
     */
    private String enable;

    private String status;

    /**
     * Leaves the object fields null, the ints 0 and leaf false, for code that fills the object
     * through the setters.
     */
    public TemplateCatalogSnapshotDto() {
    }

    /**
     * Reads each field by property name in one pass. Parent and model are stored only as ids, read
     * through their reference properties.
     */
    public TemplateCatalogSnapshotDto(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("number");
        this.name = dynamicObject.getLocaleString("name");
        this.fullName = dynamicObject.getLocaleString("fullname");
        this.parentId = dynamicObject.getLong("parent.id");
        this.leaf = dynamicObject.getBoolean("isleaf");
        this.sequence = dynamicObject.getInt("sequence");
        this.level = dynamicObject.getInt("level");
        this.modelId = dynamicObject.getLong("model.id");
        this.longNumber = dynamicObject.getString("longnumber");
        this.enable = dynamicObject.getString("enable");
        this.status = dynamicObject.getString("status");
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

    public ILocaleString getFullName() {
        return fullName;
    }

    public void setFullName(ILocaleString fullName) {
        this.fullName = fullName;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The current-locale text, or the general-language text when the locale has none; "" without
     * a name.
     */
    public String getNameString() {
        // A missing name gives "", but when the locale value is empty and GLang is absent the
        // locale value is returned as is, so the result can still be empty or null.
        if (this.name == null) {
            return "";
        }
        // For example, a locale value of "" with a GLang text of "Budget" returns "Budget", while
        // any non-empty locale value is returned in preference to GLang.
        if (StringUtils.isEmpty(this.name.getLocaleValue()) && this.name.get("GLang") != null) {
            return this.name.get("GLang");
        }
        return this.name.getLocaleValue();
    }

    /**
     * The current-locale text, or the general-language text when the locale has none; "" without
     * a fullName.
     */
    public String getFullNameString() {
        // Same fallback applied to the full name. A full name with an empty locale value and a
        // GLang text falls back to that GLang text.
        if (this.fullName == null) {
            return "";
        }
        if (StringUtils.isEmpty(this.fullName.getLocaleValue()) && this.fullName.get("GLang") != null) {
            return this.fullName.get("GLang");
        }
        return this.fullName.getLocaleValue();
    }
}
