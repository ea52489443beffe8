// Stand-in for the host platform's property of a dynamic data-entity type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Class<?> propertyType;
	private Object defaultValue;
	private boolean dbIgnore;
	private IDataEntityType parent;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
		this.name = name;
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(name, value);
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	@Override
	public String getAlias() {
		return name;
	}

	@Override
	public boolean isDbIgnore() {
		return dbIgnore;
	}

	public void setDbIgnore(boolean dbIgnore) {
		this.dbIgnore = dbIgnore;
	}

	@Override
	public String toString() {
		return name;
	}
}
