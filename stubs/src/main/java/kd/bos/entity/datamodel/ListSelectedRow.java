/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.entity.datamodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A row picked in a list: its primary key, number, name and entry key. */
public class ListSelectedRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object primaryKeyValue;
	private String number;
	private String name;
	private Map<String, Object> dataMap = new HashMap<>();

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Other values of the selected row, by field. */
	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	@Override
	public String toString() {
		return "ListSelectedRow{" + primaryKeyValue + (number == null ? "" : ", " + number) + (name == null ? "" : ", " + name) + "}";
	}
}
