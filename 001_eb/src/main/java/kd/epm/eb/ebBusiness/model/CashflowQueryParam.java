/*
 * Holds one query for the ledger's cash flow amounts. GlServiceHelper.getCashFlowAmount passes it
 * unchanged to the ledger's CashflowService, and the selectors name the fields each returned row
 * carries.
 */
package kd.epm.eb.ebBusiness.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the ledger's cash flow amounts are asked for: organisation, book type, period, currency,
 * cash flow items, and the fields to give back.
 */
public class CashflowQueryParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until set. The primitive bookTypeId and periodId instead default to
	 * 0.
	 */
	private Long orgId;

	private long bookTypeId;

	private long periodId;

	private Long currencyId;

	private long[] cfitemIds;

	/**
	 * Never replaced. addSelector appends to it, duplicates included, and getSelectors returns
	 * this same list, so adding to that list also changes the query.
	 */
	private final List<String> selectors = new ArrayList<>(4);

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public long[] getCfitemIds() {
		return cfitemIds;
	}

	public void setCfitemIds(long[] cfitemIds) {
		this.cfitemIds = cfitemIds;
	}

	public List<String> getSelectors() {
		return selectors;
	}

	public void addSelector(String selector) {
		selectors.add(selector);
	}

	@Override
	public String toString() {
		// Arrays.toString gives "null" for an unset cfitemIds and the items in order otherwise,
		// e.g. cfitems=[1, 2].
		return "org=" + orgId + ",bookType=" + bookTypeId + ",period=" + periodId + ",currency=" + currencyId
				+ ",cfitems=" + Arrays.toString(cfitemIds) + ",selectors=" + selectors;
	}
}
