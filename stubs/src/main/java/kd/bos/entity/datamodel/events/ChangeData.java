/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/** One changed value: the row (data entity) it sits on, its row index, the old and new value. */
public class ChangeData {
	private final DynamicObject dataEntity;
	private final int rowIndex;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(DynamicObject dataEntity, int rowIndex, Object oldValue, Object newValue) {
		this.dataEntity = dataEntity;
		this.rowIndex = rowIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	@Override
	public String toString() {
		return "row " + rowIndex + ": " + oldValue + " -> " + newValue;
	}
}
