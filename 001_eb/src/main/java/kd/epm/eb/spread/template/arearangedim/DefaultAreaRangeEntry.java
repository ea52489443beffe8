/*
 * Holds the row and column dimensions of an area, the headers for each side and the metric
 * orientation flag. Each list starts empty, so a fresh entry never returns null from its getters.
 * The getters hand back the stored list itself, so adding to that list changes the entry.
 */
package kd.epm.eb.spread.template.arearangedim;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

public class DefaultAreaRangeEntry implements IAreaRangeEntry {

	private static final long serialVersionUID = 1L;

	private List<IDimension> rowdimensions = new ArrayList<>(16);

	private List<IDimension> coldimensions = new ArrayList<>(16);

	private List<IHeaderInfo> rowHeaders = new ArrayList<>(16);

	private List<IHeaderInfo> colHeaders = new ArrayList<>(16);

	/**
	 * False on a new entry, meaning the metrics are not on the rows until set.
	 */
	private boolean metricInRow;

	@Override
	public List<IDimension> getRowdimensions() {
		return rowdimensions;
	}

	/**
	 * Stores the given list as is, so passing null makes the getter return null.
	 */
	public void setRowdimensions(List<IDimension> rowdimensions) {
		this.rowdimensions = rowdimensions;
	}

	@Override
	public List<IDimension> getColdimensions() {
		return coldimensions;
	}

	public void setColdimensions(List<IDimension> coldimensions) {
		this.coldimensions = coldimensions;
	}

	@Override
	public List<IHeaderInfo> getRowHeaders() {
		return rowHeaders;
	}

	public void setRowHeaders(List<IHeaderInfo> rowHeaders) {
		this.rowHeaders = rowHeaders;
	}

	@Override
	public List<IHeaderInfo> getColHeaders() {
		return colHeaders;
	}

	public void setColHeaders(List<IHeaderInfo> colHeaders) {
		this.colHeaders = colHeaders;
	}

	@Override
	public boolean isMetricInRow() {
		return metricInRow;
	}

	@Override
	public void setMetricInRow(boolean metricInRow) {
		this.metricInRow = metricInRow;
	}
}
