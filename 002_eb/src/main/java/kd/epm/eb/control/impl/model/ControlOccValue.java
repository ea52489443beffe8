package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.control.face.IControlParam;

/**
 * What is still occupied on one member combination and period of a bill: the control records of
 * that cell, occupations (positive) and what earlier write-offs released (negative).
 * A write-off takes from the occupations in the order they were recorded; earlier releases are
 * charged against them first.
 */
public class ControlOccValue {

	private final List<BgControlRecord> records = new ArrayList<>(8);

	/** what is still free on each record, in the order of records */
	private final List<BigDecimal> remains = new ArrayList<>(8);

	private BigDecimal occValue = BigDecimal.ZERO;

	private BigDecimal released = BigDecimal.ZERO;

	public void addRecord(BgControlRecord record) {
		// A record with no amount counts as zero; a zero amount goes to the release branch and
		// changes nothing.
		BigDecimal amount = record.getAmount() == null ? BigDecimal.ZERO : record.getAmount();
		occValue = occValue.add(amount);
		if (amount.signum() > 0) {
			records.add(record);
			remains.add(amount);
		} else {
			released = released.add(amount.negate());
		}
		// Run on every record, so a release larger than what is free stays in released and is
		// charged against occupations added later.
		applyReleased();
	}

	/**
	 * The write-off record made for what {@link #occupation} took from one occupation. Nothing to
	 * keep: the amount was already taken there, so what is still occupied does not change.
	 */
	public void addRecord(ControlOccRecord occRecord, BgControlRecord record) {
	}

	/**
	 * What is still occupied.
	 */
	public BigDecimal getOccValue() {
		return occValue;
	}

	/**
	 * Takes up to deductValue from the occupations, adding one {@link ControlOccRecord} per
	 * occupation it takes from to occRecords; what is taken is no longer occupied.
	 *
	 * @param param the control line that writes off
	 */
	public void occupation(List<ControlOccRecord> occRecords, BigDecimal deductValue, IControlParam param) {
		if (deductValue == null || deductValue.signum() <= 0) {
			return;
		}
		BigDecimal rest = deductValue;
		// Oldest first. Deducting more than is free leaves the excess untaken and unrecorded; e.g.
		// free 50 and 30, deducting 60 takes 50 then 10, leaving 0 and 20.
		for (int i = 0; i < records.size() && rest.signum() > 0; i++) {
			BigDecimal remain = remains.get(i);
			if (remain.signum() <= 0) {
				continue;
			}
			BigDecimal take = remain.min(rest);
			remains.set(i, remain.subtract(take));
			rest = rest.subtract(take);
			occValue = occValue.subtract(take);
			occRecords.add(new ControlOccRecord(records.get(i), take));
		}
	}

	/**
	 * Charges the releases recorded so far against the occupations, oldest first.
	 */
	private void applyReleased() {
		for (int i = 0; i < remains.size() && released.signum() > 0; i++) {
			BigDecimal remain = remains.get(i);
			if (remain.signum() <= 0) {
				continue;
			}
			BigDecimal take = remain.min(released);
			remains.set(i, remain.subtract(take));
			released = released.subtract(take);
		}
	}
}
