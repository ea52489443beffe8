package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A cell at row r, column c shown by the spreadsheet with its text.
 */
public class ButtonCell implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row, column and text are set once; there are no setters.
	 */
	private int r;

	private int c;

	private String text;

	public ButtonCell(int r, int c, String text) {
		this.r = r;
		this.c = c;
		this.text = text;
	}

	public int getR() {
		return r;
	}

	public int getC() {
		return c;
	}

	public String getText() {
		return text;
	}
}
