package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;

/**
 * What the ledger's balances are asked for: the period and the organisations.
 */
public class BalanceQueryParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * May be null.
	 */
	private Long periodId;

	/**
	 * Kept as the array given, not a copy.
	 */
	private long[] orgIds;

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public long[] getOrgIds() {
		return orgIds;
	}

	public void setOrgIds(long[] orgIds) {
		this.orgIds = orgIds;
	}
}
