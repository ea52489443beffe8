// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's stored filter: its rows in order. */
public class FilterCondition implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<SimpleFilterRow> filterRow = new ArrayList<>();

	public List<SimpleFilterRow> getFilterRow() {
		return filterRow;
	}

	public void setFilterRow(List<SimpleFilterRow> filterRow) {
		this.filterRow = filterRow;
	}
}
