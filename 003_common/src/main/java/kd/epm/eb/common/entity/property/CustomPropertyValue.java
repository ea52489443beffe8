/*
 * An immutable value of a custom property. It keeps the owning property, a model-wide order, and
 * keys for the property cache, where values are grouped under their property's id.
 */
package kd.epm.eb.common.entity.property;

import java.io.Serializable;

import kd.epm.eb.common.model.IBaseData;

/**
 * 自定义属性的取值（eb_custompropertyvalue）；长编码为 属性编码!值编码
 */
public class CustomPropertyValue implements IBaseData, IPropertyFilter, Serializable {
    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private final String name;
    private final CustomProperty prop;
    private final int globalOrder;

    public CustomPropertyValue(Long id, String number, String name, CustomProperty prop, int globalOrder) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.prop = prop;
        this.globalOrder = globalOrder;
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

    public CustomProperty getProp() {
        return prop;
    }

    /**
     * Position among all values of the model, in property then value order.
     */
    public int getGlobalOrder() {
        return globalOrder;
    }

    public String getLongNumber() {
        // Property number "P1" and value number "V2" give "P1!V2". With no property, the plain
        // number is returned.
        return prop == null ? number : prop.getNumber() + "!" + number;
    }

    @Override
    public String getKey() {
        return String.valueOf(id);
    }

    @Override
    public String getForeignKey() {
        // The id text of the owning property, the same text as CustomProperty.getKey, so values
        // can be matched to their property. With no property, the owner key is null.
        return prop == null ? null : String.valueOf(prop.getId());
    }
}
