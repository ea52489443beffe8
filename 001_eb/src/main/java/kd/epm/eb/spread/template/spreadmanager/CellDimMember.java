package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.Objects;

/**
 * The member of one row or column dimension at a row/column of a report: its number, whether it
 * is a leaf, the partition (r0, c1 ...) it was laid out in, and the title format of a total row.
 * Two members are equal when their numbers are.
 */
public class CellDimMember implements Serializable, Cloneable {

	/**
	 * Equality and hash use dimMemberNumber only. Two members with the same number in different
	 * partitions, or with different flags, collapse to one entry in a set or map.
	 */
	private static final long serialVersionUID = 1L;

	private boolean isleaf;

	private String dimMemberNumber;

	private String partition;

	private boolean isMetric;

	private boolean isProperty;

	private String format;

	private String suffix;

	private String prefix;

	/**
	 * Leaves every field null or false.
	 */
	public CellDimMember() {
	}

	public CellDimMember(String dimMemberNumber) {
		this.dimMemberNumber = dimMemberNumber;
	}

	public CellDimMember(boolean isleaf, String dimMemberNumber) {
		this.isleaf = isleaf;
		this.dimMemberNumber = dimMemberNumber;
	}

	/**
	 * Partition is a label such as r0 or c1. Flags and title format start unset.
	 */
	public CellDimMember(boolean isleaf, String dimMemberNumber, String partition) {
		this.isleaf = isleaf;
		this.dimMemberNumber = dimMemberNumber;
		this.partition = partition;
	}

	public boolean isIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public String getDimMemberNumber() {
		return dimMemberNumber;
	}

	public void setDimMemberNumber(String dimMemberNumber) {
		this.dimMemberNumber = dimMemberNumber;
	}

	public String getPartition() {
		return partition;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public boolean isMetric() {
		return isMetric;
	}

	public void setMetric(boolean isMetric) {
		this.isMetric = isMetric;
	}

	public boolean isProperty() {
		return isProperty;
	}

	public void setProperty(boolean isProperty) {
		this.isProperty = isProperty;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * A copy with the same member, flags and title format.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CellDimMember))
			return false;
		// Number only. isleaf, partition, isMetric, isProperty, format, prefix, suffix and disable
		// are ignored.
		return Objects.equals(dimMemberNumber, ((CellDimMember) o).dimMemberNumber);
	}

	@Override
	public int hashCode() {
		// Matches equals. A null number hashes to 0.
		return Objects.hashCode(dimMemberNumber);
	}

	@Override
	public String toString() {
		// Null when no number was set.
		return dimMemberNumber;
	}

	/**
	 * Not part of equals or hashCode.
	 */
	private boolean disable;

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}
}
