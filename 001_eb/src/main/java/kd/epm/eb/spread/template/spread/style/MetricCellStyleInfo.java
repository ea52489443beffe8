/*
 * A plain holder for one metric, identified by the metric number it stores. Its fields start null,
 * or 0 for the data type, until they are set.
 */
package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;

/**
 * How the cells of one metric are shown: data type, number format, must-input, whether the
 * report unit applies and its own unit.
 */
public class MetricCellStyleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String metricNumber;

	private int datatype;

	/**
	 * The number format, held as a string; nothing here checks its syntax.
	 */
	private String fm;

	/**
	 * These are Boolean objects, not primitives: null means the value was never set, and unboxing
	 * null into a boolean throws NullPointerException.
	 */
	private Boolean mustInput;

	private Boolean useRptunit;

	private String unit;

	public String getMetricNumber() {
		return metricNumber;
	}

	public void setMetricNumber(String metricNumber) {
		this.metricNumber = metricNumber;
	}

	public int getDatatype() {
		return datatype;
	}

	public void setDatatype(int datatype) {
		this.datatype = datatype;
	}

	public String getFm() {
		return fm;
	}

	public void setFm(String fm) {
		this.fm = fm;
	}

	public Boolean getMustInput() {
		return mustInput;
	}

	public void setMustInput(Boolean mustInput) {
		this.mustInput = mustInput;
	}

	public Boolean getUseRptunit() {
		return useRptunit;
	}

	public void setUseRptunit(Boolean useRptunit) {
		this.useRptunit = useRptunit;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}
