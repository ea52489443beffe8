// Stand-in for the host platform: the columns of a result, found by name (case-insensitive) or index.
package kd.bos.algo;

import java.io.Serializable;
import java.util.List;

public class RowMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	/** Columns named after fields, typed from the first non-null value in each. */
	public static RowMeta of(List<String> names, List<Object[]> rows) {
		Field[] fields = new Field[names.size()];
		for (int i = 0; i < fields.length; i++) {
			Object sample = null;
			for (Object[] row : rows) {
				if (row[i] != null) {
					sample = row[i];
					break;
				}
			}
			fields[i] = new Field(names.get(i), DataType.of(sample));
		}
		return new RowMeta(fields);
	}

	public Field[] getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public Field getField(int index) {
		return fields[index];
	}

	public Field getField(String name) {
		int i = getFieldIndex(name, false);
		return i < 0 ? null : fields[i];
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	public int getFieldIndex(String name, boolean failIfMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name) || fields[i].getAlias().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (failIfMissing) {
			throw new IllegalArgumentException("field not in result: " + name);
		}
		return -1;
	}

	public DataType getDataType(int index) {
		return fields[index].getDataType();
	}
}
