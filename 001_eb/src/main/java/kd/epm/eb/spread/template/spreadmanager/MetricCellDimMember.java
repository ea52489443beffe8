/*
 * Carries a metric member at a row or column, extending CellDimMember with the metric's data type,
 * decimal places, sign and use as plain fields. Each of its constructors marks the member as a
 * metric after the superclass constructor has run.
 */
package kd.epm.eb.spread.template.spreadmanager;

/**
 * A metric member at a row/column: the metric's data type, decimal places and sign come with it.
 */
public class MetricCellDimMember extends CellDimMember {

	private static final long serialVersionUID = 1L;

	private Integer datatype;

	/**
	 * Held as text, not as a number.
	 */
	private String decimalnum;

	private String sign;

	/**
	 * Even the no-argument constructor sets the metric flag, so no instance starts with it false.
	 */
	public MetricCellDimMember() {
		setMetric(true);
	}

	public MetricCellDimMember(boolean isleaf, String dimMemberNumber) {
		super(isleaf, dimMemberNumber);
		setMetric(true);
	}

	public MetricCellDimMember(boolean isleaf, String dimMemberNumber, String partition) {
		super(isleaf, dimMemberNumber, partition);
		setMetric(true);
	}

	public Integer getDatatype() {
		return datatype;
	}

	public void setDatatype(Integer datatype) {
		this.datatype = datatype;
	}

	public String getDecimalnum() {
		return decimalnum;
	}

	public void setDecimalnum(String decimalnum) {
		this.decimalnum = decimalnum;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Kept apart from the other fields but set and read like them.
	 */
	private String use;

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}
}
