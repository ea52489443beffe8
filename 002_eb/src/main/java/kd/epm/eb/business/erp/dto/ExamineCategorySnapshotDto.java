/*
 * Turns an examine category row into a serializable object, reading its fields from a
 * DynamicObject in the constructor. getNameString turns the multi-language name into one display
 * string.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.eb.common.utils.StringUtils;

/**
 * Serializable snapshot of an examine (check) category of a business model, with the dimension
 * member ranges set on it.
 */
public class ExamineCategorySnapshotDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private ILocaleString name;

    private Long bizModelId;

    private Long parentId;

    private Long level;

    private boolean leaf;

    /**
     * Neither constructor creates this list, so it stays null until setExamineCategoryDimList is
     * called.
     */
    private List<ExamineCategoryDimDto> examineCategoryDimList;

    /**
     * Leaves each field null or false, for code that fills the object through the setters.
     */
    public ExamineCategorySnapshotDto() {
    }

    /**
     * The category's number is kept in its "code" field. The dimension ranges are filled by the
     * caller.
     */
    public ExamineCategorySnapshotDto(DynamicObject dynamicObject) {
        this.id = dynamicObject.getLong("id");
        this.number = dynamicObject.getString("code");
        this.name = dynamicObject.getLocaleString("name");
        // The business model and parent are stored only as ids, read through their reference
        // properties, not as the referenced objects.
        this.bizModelId = dynamicObject.getLong("businessmodel.id");
        this.parentId = dynamicObject.getLong("parent.id");
        this.level = dynamicObject.getLong("level");
        // Kept as a primitive boolean, so the snapshot never holds a null leaf flag.
        this.leaf = dynamicObject.getBoolean("isleaf");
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

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getLevel() {
        return level;
    }

    public void setLevel(Long level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<ExamineCategoryDimDto> getExamineCategoryDimList() {
        return examineCategoryDimList;
    }

    public void setExamineCategoryDimList(List<ExamineCategoryDimDto> examineCategoryDimList) {
        this.examineCategoryDimList = examineCategoryDimList;
    }

    /**
     * The current-locale name, or the general-language name when the locale has none; "" without a
     * name.
     */
    public String getNameString() {
        // A missing name gives "", but a name whose locale value is empty and which has no GLang
        // text returns that locale value unchanged, which may be empty or null.
        if (this.name == null) {
            return "";
        }
        // For example, a locale value of "" with a GLang text of "Budget" returns "Budget", while
        // a non-empty locale value always wins over GLang.
        if (StringUtils.isEmpty(this.name.getLocaleValue()) && this.name.get("GLang") != null) {
            return this.name.get("GLang");
        }
        return this.name.getLocaleValue();
    }
}
