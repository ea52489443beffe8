/*
 * An immutable custom property of a dimension. It is seen both as base data by id and as a
 * property-cache entry keyed by id and owned by a dimension number.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

import kd.epm.eb.common.model.IBaseData;

/**
 * 维度的自定义属性（eb_customproperty）
 */
public class CustomProperty implements IBaseData, IPropertyFilter, Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final Long dimId;
    private final String dimNumber;

    public CustomProperty(Long id, String number, String name, Long dimId, String dimNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getDimId() {
        return dimId;
    }

    @Override
    public String getKey() {
        // The key is the id as text, so a null id gives the key "null".
        return String.valueOf(id);
    }

    @Override
    public String getForeignKey() {
        // The owner key is the dimension's number, not its id; each CustomPropertyValue uses this
        // property's id text as its own owner key.
        return dimNumber;
    }
}
