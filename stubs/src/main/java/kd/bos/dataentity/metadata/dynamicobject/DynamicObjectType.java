// Stand-in for the host platform's dynamic data-entity type: a name and its properties. Properties that a
// caller sets without declaring them are added on first use, since this project ships no entity metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private IDataEntityType parent;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return name;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		IDataEntityProperty p = properties.get(name);
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	public <T extends DynamicProperty> T registerSimpleProperty(T property) {
		return addProperty(property);
	}

	/** Adds a property, or puts it in the place of the one of the same name (so positions stay). */
	public synchronized <T extends DynamicProperty> T addProperty(T property) {
		int i = properties.indexOf(property.getName());
		property.setParent(this);
		if (i >= 0) {
			properties.set(i, property);
		} else {
			properties.add(property);
		}
		return property;
	}

	/** The property of that name, added from the kind of value it is first given when it isn't declared. */
	public synchronized IDataEntityProperty getOrAddProperty(String name, Object value) {
		IDataEntityProperty p = properties.get(name);
		if (p != null) {
			return p;
		}
		if (value instanceof DynamicObjectCollection) {
			DynamicObjectType itemType = ((DynamicObjectCollection) value).getDynamicObjectType();
			if (itemType == null) {
				itemType = new DynamicObjectType(name);
				((DynamicObjectCollection) value).setDynamicObjectType(itemType);
			}
			itemType.setParent(this);
			return addProperty(new DynamicCollectionProperty(name, itemType));
		}
		if (value instanceof DynamicObject) {
			return addProperty(new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType()));
		}
		return addProperty(new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null));
	}

	@Override
	public Object createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
