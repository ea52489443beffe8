// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry or of a query result,
// all of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private DynamicObjectType dynamicObjectType;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.dynamicObjectType = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public void setDynamicObjectType(DynamicObjectType dynamicObjectType) {
		this.dynamicObjectType = dynamicObjectType;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
		for (DynamicObject row : this) {
			if (row != null) {
				row.setParent(parent);
			}
		}
	}

	public int getRowCount() {
		return size();
	}

	public DynamicObject addNew() {
		if (dynamicObjectType == null) {
			dynamicObjectType = new DynamicObjectType("entry");
		}
		DynamicObject row = new DynamicObject(dynamicObjectType);
		row.set("id", 0L);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (row != null) {
			if (dynamicObjectType == null) {
				dynamicObjectType = row.getDynamicObjectType();
			}
			if (parent != null) {
				row.setParent(parent);
			}
		}
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			add(row);
		}
		return !rows.isEmpty();
	}
}
