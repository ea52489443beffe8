package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;

import kd.epm.eb.control.face.IControlAmount;

/**
 * The part of an earlier occupation that a write-off takes: the occupation (a control record) and
 * the amount taken from it.
 */
public class ControlOccRecord {

	private final IControlAmount amount;

	private final BigDecimal occValue;

	/**
	 * Only ControlOccValue.occupation builds these, with a positive amount no larger than what was
	 * still free on that occupation.
	 */
	public ControlOccRecord(IControlAmount amount, BigDecimal occValue) {
		this.amount = amount;
		this.occValue = occValue;
	}

	/**
	 * The occupation the amount is taken from.
	 */
	public IControlAmount getAmount() {
		return amount;
	}

	/**
	 * The amount taken.
	 */
	public BigDecimal getOccValue() {
		return occValue;
	}
}
