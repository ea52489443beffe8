package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Frozen panes of a sheet: rows r and columns c frozen at the top and left, tr and tc at the
 * bottom and right (null for none).
 */
public class SheetFrozenInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer r;

	private Integer tr;

	private Integer c;

	private Integer tc;

	/**
	 * Integer rather than int so that any side can be left null; the values are stored as given,
	 * with no range check and no setters.
	 */
	public SheetFrozenInfo(Integer r, Integer tr, Integer c, Integer tc) {
		this.r = r;
		this.tr = tr;
		this.c = c;
		this.tc = tc;
	}

	public Integer getR() {
		return r;
	}

	public Integer getTr() {
		return tr;
	}

	public Integer getC() {
		return c;
	}

	public Integer getTc() {
		return tc;
	}
}
