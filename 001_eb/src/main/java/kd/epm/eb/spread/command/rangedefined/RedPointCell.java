package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A cell at row r, column c shown by the spreadsheet with its tag.
 */
public class RedPointCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private int r;

	private int c;

	private String tag;

	/**
	 * Row, column and tag are kept exactly as passed, with no range or null check, and there are
	 * no setters.
	 */
	public RedPointCell(int r, int c, String tag) {
		this.r = r;
		this.c = c;
		this.tag = tag;
	}

	public int getR() {
		return r;
	}

	public int getC() {
		return c;
	}

	public String getTag() {
		return tag;
	}
}
