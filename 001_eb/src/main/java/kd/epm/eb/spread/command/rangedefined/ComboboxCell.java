package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A cell at row r, column c shown by the spreadsheet with its items.
 */
public class ComboboxCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private int r;

	private int c;

	private java.util.List<String> items;

	public ComboboxCell(int r, int c, java.util.List<String> items) {
		this.r = r;
		this.c = c;
		// The list is kept as given, not copied, so later changes to it show here.
		this.items = items;
	}

	public int getR() {
		return r;
	}

	public int getC() {
		return c;
	}

	public java.util.List<String> getItems() {
		return items;
	}
}
