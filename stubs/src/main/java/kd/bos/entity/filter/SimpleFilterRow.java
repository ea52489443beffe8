// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's one row of a stored filter: a field, a comparison (a QFilter
 * operator such as "=", "in", "like"), its values, and how it joins the rows before it ("and" or
 * "or").
 */
public class SimpleFilterRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;
	private String compareType = "=";
	private List<Object> value = new ArrayList<>();
	private String logic = "and";

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	public List<Object> getValue() {
		return value;
	}

	public void setValue(List<Object> value) {
		this.value = value;
	}

	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}
}
