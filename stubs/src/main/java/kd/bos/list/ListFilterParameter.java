/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters and order of a list. */
public class ListFilterParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<QFilter> qFilters = new ArrayList<>();
	private String orderBy;

	public ListFilterParameter() {
	}

	public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
		this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
		this.orderBy = orderBy;
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	@Override
	public String toString() {
		return "filters=" + qFilters + (orderBy == null ? "" : ", orderBy=" + orderBy);
	}
}
