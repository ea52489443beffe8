/*
 * Snapshots the properties of a DynamicObject into its own concurrent map and keeps a reference to
 * the source object. The typed getters read that map and cast the value to the requested type.
 * Subclasses add their own keys through set.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 自定义的 DynamicObject，属性值复制到独立的映射中保存
 */
public abstract class BgDynamicObject  implements Serializable {
    private static final long serialVersionUID = 6458907704390744591L;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why set drops nulls.
     */
    private Map<String,Object> values = new ConcurrentHashMap<String, Object>();

    private DynamicObject object=null;

    public DynamicObject getObject() {
        return object;
    }

    public BgDynamicObject() {

    }

    /**
     * Copies every declared property value by name. Null values are skipped, so a null property
     * and a missing one both read back as null. A null object, or one without an entity type,
     * leaves the map empty.
     */
    public BgDynamicObject(DynamicObject object) {
        this.object=object;
        if(object!=null && object.getDataEntityType()!=null){
            DataEntityPropertyCollection props = object.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : props) {
                set(prop.getName(), object.get(prop.getName()));
            }
        }
    }

    public final Collection<String> getProperties() {
        return values.keySet();
    }

    public final Collection<Object> getValues() {
        return values.values();
    }

    /**
     * Returns the live backing map, not a copy, so direct puts on it skip the null check in set.
     */
    public Map<String,Object> getValueMap(){
        return this.values;
    }

    /**
     * A null name or value is ignored without error, so set can never remove an existing key.
     */
    public final void set(String propertyName,Object value) {
        if(propertyName ==null || value==null){
            return;
        }
        values.put(propertyName, value);
    }

    @SdkDeprecated
    public final Object get(String propertyName) {
        return values.get(propertyName);
    }

    public void setId(Long id){
        set("id",id);
    }

    public Long getId(){
        // A missing key yields null; a stored value of another type throws ClassCastException at
        // the cast.
        return (Long) get("id");
    }

    public Long getLong(String propertyName){
        return (Long) get(propertyName);
    }

    public String getString(String propertyName){
        return (String) get(propertyName);
    }

    public Boolean getBoolean(String propertyName){
        return (Boolean) get(propertyName);
    }

    public DynamicObject getDynamicObject(String propertyName){
        return (DynamicObject) get(propertyName);
    }

    @SdkDeprecated
    public BigDecimal getBigDecimal(String propertyName){
        return (BigDecimal) get(propertyName);
    }

    public Date getDate(String propertyName){
        return (Date) get(propertyName);
    }
}
