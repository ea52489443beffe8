/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values of several new entry rows, field by field (field names kept in lower case). */
public class TableValueSetter {
	private final Set<String> fields = new LinkedHashSet<>();
	private final List<Map<String, Object>> rows = new ArrayList<>();

	public TableValueSetter(String... fields) {
		for (String f : fields) {
			this.fields.add(f.toLowerCase());
		}
	}

	public void set(String field, Object value, int rowIndex) {
		String key = field.toLowerCase();
		fields.add(key);
		while (rows.size() <= rowIndex) {
			rows.add(new LinkedHashMap<>());
		}
		rows.get(rowIndex).put(key, value);
	}

	public Object get(String field, int rowIndex) {
		return rowIndex < rows.size() ? rows.get(rowIndex).get(field.toLowerCase()) : null;
	}

	public Set<String> getFields() {
		return fields;
	}

	public int getCount() {
		return rows.size();
	}

	public Map<String, Object> getRow(int rowIndex) {
		return rows.get(rowIndex);
	}

	public void clear() {
		rows.clear();
	}
}
