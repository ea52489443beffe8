package kd.epm.eb.spread.template.dimension;

import java.io.Serializable;

/**
 * The member currently chosen for a page (or hidden) dimension of a report: its number and whether
 * it is a leaf.
 */
public class PageViewDimMember implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;

	private boolean isleaf;

	public PageViewDimMember() {
	}

	public PageViewDimMember(String number, boolean isleaf) {
		this.number = number;
		this.isleaf = isleaf;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * isIsleaf and isLeaf return the same field. Changing one changes both.
	 */
	public boolean isIsleaf() {
		return isleaf;
	}

	public boolean isLeaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	/**
	 * Returns the number as is, so it is null when no number was set.
	 */
	@Override
	public String toString() {
		return number;
	}

	/**
	 * Null unless set. No constructor fills it.
	 */
	private String use;

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}
}
