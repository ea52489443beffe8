/*
 * Keeps a partition's dimension entries and its metric members as two lists that start empty. The
 * getters return the lists themselves, and the setters replace them with the caller's list.
 */
package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * One row or column partition: its dimensions with their members, and the metrics laid out in it.
 */
public class RowColPartition implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>(16);

	private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>(16);

	public List<IRowColDimensionEntry> getRowColDimensionEntries() {
		return rowColDimensionEntries;
	}

	public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
		this.rowColDimensionEntries = rowColDimensionEntries;
	}

	/**
	 * Appends to whatever list is currently held and returns that list's add result, which is true
	 * for the initial ArrayList. After setRowColDimensionEntries(null), this method throws
	 * NullPointerException.
	 */
	public boolean addOneRowColDimensionEntry(IRowColDimensionEntry entry) {
		return rowColDimensionEntries.add(entry);
	}

	public List<IMetricDimMmeber> getMetricDimMmebers() {
		return metricDimMmebers;
	}

	public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
		this.metricDimMmebers = metricDimMmebers;
	}
}
