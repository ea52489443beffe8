// Part of the host platform stand-in: a data entity's values in an array (position = property position).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Arrays;

public class ArrayStorage implements IDataStorage, Serializable {

	private static final long serialVersionUID = 1L;

	private Object[] values = new Object[0];
	private boolean[] set = new boolean[0];

	@Override
	public Object getLocalValue(int ordinal) {
		return ordinal < 0 || ordinal >= values.length ? null : values[ordinal];
	}

	/** Makes room for size values (one per property of the type), so the array matches the property list. */
	public void ensureSize(int size) {
		if (size > values.length) {
			values = Arrays.copyOf(values, size);
			set = Arrays.copyOf(set, size);
		}
	}

	@Override
	public void setLocalValue(int ordinal, Object value) {
		ensureSize(ordinal + 1);
		values[ordinal] = value;
		set[ordinal] = true;
	}

	@Override
	public boolean isSet(int ordinal) {
		return ordinal >= 0 && ordinal < set.length && set[ordinal];
	}
}
