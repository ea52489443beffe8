// Stand-in for the host platform's DynamicObject: a data entity with properties by name (case-insensitive),
// references to other entities (a DynamicObject value) and entry rows (a DynamicObjectCollection value).
// "x_id" reads and writes the primary key of the reference in "x"; a dotted name reads through references.
// JSON (Jackson) writes it as its field values.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DynamicObjectJsonSerializer;
import kd.bos.orm.store.EntityStore;

@JsonSerialize(using = DynamicObjectJsonSerializer.class)
public class DynamicObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType dt;
	private final ArrayStorage dataStorage = new ArrayStorage();
	private Object parent;
	private final DataEntityState state = new DataEntityState();

	public DynamicObject() {
		this(new DynamicObjectType("dynamicobject"));
	}

	public DynamicObject(DynamicObjectType type) {
		this.dt = type == null ? new DynamicObjectType("dynamicobject") : type;
		DataEntityPropertyCollection props = this.dt.getProperties();
		dataStorage.ensureSize(props.size());
		for (int i = 0; i < props.size(); i++) {
			IDataEntityProperty p = props.get(i);
			if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
				dataStorage.setLocalValue(i, ((DynamicProperty) p).getDefaultValue());
			}
		}
	}

	public DynamicObject(DynamicObjectType type, Object pk) {
		this(type);
		set("id", pk);
	}

	private static String key(String name) {
		return name.toLowerCase();
	}

	/** Whether a value was set for the property of that name. */
	private boolean has(String name) {
		return dataStorage.isSet(dt.getProperties().indexOf(name));
	}

	private Object raw(String name) {
		return dataStorage.getLocalValue(dt.getProperties().indexOf(name));
	}

	private void put(String name, Object value) {
		int i = dt.getProperties().indexOf(name);
		if (i < 0) {
			dt.getOrAddProperty(name, value);
			i = dt.getProperties().indexOf(name);
		}
		dataStorage.ensureSize(dt.getProperties().size());
		dataStorage.setLocalValue(i, value);
	}

	public DynamicObjectType getDynamicObjectType() {
		return dt;
	}

	public IDataEntityType getDataEntityType() {
		return dt;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		return raw("id");
	}

	public boolean containsProperty(String name) {
		return dt.getProperties().containsKey(name);
	}

	/** The names of the properties that hold a value here, in property order. */
	public List<String> valueNames() {
		List<String> names = new ArrayList<>();
		DataEntityPropertyCollection props = dt.getProperties();
		for (int i = 0; i < props.size(); i++) {
			if (dataStorage.isSet(i)) {
				names.add(props.get(i).getName());
			}
		}
		return names;
	}

	public Object get(String name) {
		String k = key(name);
		IDataEntityProperty p = dt.getProperties().get(name);
		if (p != null && has(name)) {
			return raw(name);
		}
		if (p instanceof ICollectionProperty) {
			return getDynamicObjectCollection(name);
		}
		if (has(name + "_id")) {
			return raw(name + "_id");
		}
		if (p != null) {
			return null;
		}
		if (k.endsWith("_id") && k.length() > 3) {
			String base = k.substring(0, k.length() - 3);
			if (has(base) || dt.getProperties().get(base) instanceof IComplexProperty) {
				Object ref = raw(base);
				return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
			}
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			String rest = name.substring(dot + 1);
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(rest);
			}
			if (head != null && "id".equalsIgnoreCase(rest)) {
				return head;
			}
		}
		return null;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public Object get(int index) {
		return get(dt.getProperties().get(index).getName());
	}

	public void set(String name, Object value) {
		String k = key(name);
		if (!dt.getProperties().containsKey(name) && k.endsWith("_id") && k.length() > 3) {
			String base = k.substring(0, k.length() - 3);
			IDataEntityProperty baseProp = dt.getProperties().get(base);
			if (baseProp instanceof IComplexProperty || raw(base) instanceof DynamicObject) {
				setReferenceKey(base, baseProp, value);
				return;
			}
		}
		IDataEntityProperty p = dt.getOrAddProperty(name, value);
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		if (p instanceof ICollectionProperty && !(value instanceof DynamicObjectCollection) && value != null) {
			throw new IllegalArgumentException("property " + name + " holds rows, not " + value.getClass().getName());
		}
		put(name, value);
	}

	private void setReferenceKey(String base, IDataEntityProperty baseProp, Object pk) {
		if (pk == null || Values.isEmptyKey(pk)) {
			put(base, null);
			return;
		}
		DynamicObjectType refType = null;
		Object old = raw(base);
		if (old instanceof DynamicObject) {
			refType = ((DynamicObject) old).getDynamicObjectType();
		} else if (baseProp instanceof DynamicComplexProperty) {
			refType = ((DynamicComplexProperty) baseProp).getComplexType();
		}
		put(base, reference(refType, pk));
	}

	private static DynamicObject reference(DynamicObjectType refType, Object pk) {
		if (refType != null) {
			DynamicObject found = EntityStore.get().loadReference(refType.getName(), pk);
			if (found != null) {
				return found;
			}
		}
		DynamicObject ref = new DynamicObject(refType == null ? new DynamicObjectType("reference") : refType);
		ref.set("id", pk);
		return ref;
	}

	public void set(IDataEntityProperty property, Object value) {
		set(property.getName(), value);
	}

	public void set(int index, Object value) {
		set(dt.getProperties().get(index).getName(), value);
	}

	public String getString(String name) {
		return Values.toStr(get(name));
	}

	public String getString(IDataEntityProperty property) {
		return getString(property.getName());
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public long getLong(IDataEntityProperty property) {
		return getLong(property.getName());
	}

	public int getInt(String name) {
		return Values.toInt(get(name));
	}

	public int getInt(IDataEntityProperty property) {
		return getInt(property.getName());
	}

	public boolean getBoolean(String name) {
		return Values.toBool(get(name));
	}

	public boolean getBoolean(IDataEntityProperty property) {
		return getBoolean(property.getName());
	}

	public BigDecimal getBigDecimal(String name) {
		BigDecimal d = Values.toDecimal(get(name));
		return d == null ? BigDecimal.ZERO : d;
	}

	public BigDecimal getBigDecimal(IDataEntityProperty property) {
		return getBigDecimal(property.getName());
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public Date getDate(IDataEntityProperty property) {
		return getDate(property.getName());
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		if (v instanceof LocaleString) {
			return (LocaleString) v;
		}
		if (v instanceof ILocaleString) {
			return LocaleString.fromMap((ILocaleString) v);
		}
		LocaleString ls = new LocaleString(v == null ? null : Values.toStr(v));
		if (v != null) {
			put(name, ls);
		}
		return ls;
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		if (Values.isEmptyKey(v)) {
			return null;
		}
		IDataEntityProperty p = dt.getProperties().get(name);
		DynamicObjectType refType = p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
		return reference(refType, v);
	}

	public DynamicObject getDynamicObject(IDataEntityProperty property) {
		return getDynamicObject(property.getName());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object v = raw(name);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		IDataEntityProperty p = dt.getProperties().get(name);
		DynamicObjectType itemType;
		if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
			itemType = ((DynamicCollectionProperty) p).getItemType();
		} else {
			itemType = new DynamicObjectType(name);
			itemType.setParent(dt);
			if (p == null) {
				dt.addProperty(new DynamicCollectionProperty(name, itemType));
			}
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(itemType, this);
		put(name, rows);
		return rows;
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
		return getDynamicObjectCollection(property.getName());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.valueOf(dt.getName())).append('{');
		for (String name : valueNames()) {
			Object v = raw(name);
			sb.append(name).append('=').append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v).append(", ");
		}
		return sb.append('}').toString();
	}
}
