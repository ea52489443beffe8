/*
 * Adds a dimension number, a sign and a decimal-places value to the member fields it inherits, and
 * keeps all three as strings.
 */
package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.dimension.DefaultDimMember;

/**
 * A metric laid out in a partition of a dynamic template.
 */
public class DefaultMetricDimMember extends DefaultDimMember implements IMetricDimMmeber {

	private static final long serialVersionUID = 1L;

	private String dimnumber;

	private String sign;

	private String decimalnum;

	@Override
	public String getDimnumber() {
		return dimnumber;
	}

	@Override
	public void setDimnumber(String dimnumber) {
		this.dimnumber = dimnumber;
	}

	@Override
	public String getSign() {
		return sign;
	}

	/**
	 * The sign and decimal setters exist only on this class, because IMetricDimMmeber declares
	 * just their getters.
	 */
	public void setSign(String sign) {
		this.sign = sign;
	}

	@Override
	public String getDecimalnum() {
		return decimalnum;
	}

	public void setDecimalnum(String decimalnum) {
		this.decimalnum = decimalnum;
	}
}
