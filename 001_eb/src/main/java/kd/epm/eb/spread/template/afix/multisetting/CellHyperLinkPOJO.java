/*
 * A row and column pair compared and hashed by both numbers alone, so a set keeps one entry per
 * cell.
 */
package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.Objects;

/**
 * A cell (row r, column c) of an area that carries a hyperlink to another template.
 */
public class CellHyperLinkPOJO implements Serializable {

	private static final long serialVersionUID = 1L;

	private int r;

	private int c;

	/**
	 * With no arguments both stay 0 until the setters run.
	 */
	public CellHyperLinkPOJO() {
	}

	public CellHyperLinkPOJO(int r, int c) {
		this.r = r;
		this.c = c;
	}

	public int getR() {
		return r;
	}

	/**
	 * Changing r or c while the object is in a hash set changes its hash, so the set may no longer
	 * find it.
	 */
	public void setR(int r) {
		this.r = r;
	}

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CellHyperLinkPOJO))
			return false;
		CellHyperLinkPOJO that = (CellHyperLinkPOJO) o;
		return r == that.r && c == that.c;
	}

	@Override
	public int hashCode() {
		return Objects.hash(r, c);
	}
}
