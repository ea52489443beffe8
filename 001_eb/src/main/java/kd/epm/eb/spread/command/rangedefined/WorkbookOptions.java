package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Options of the spreadsheet workbook: what the clipboard copies and the colour of the area
 * outside the sheet.
 */
public class WorkbookOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed so that an option never set stays null. The setter takes an int, so once set it cannot
	 * be cleared back to null.
	 */
	private Integer clipBoardOptions;

	private String grayAreaBackColor;

	public Integer getClipBoardOptions() {
		return clipBoardOptions;
	}

	public void setClipBoardOptions(int clipBoardOptions) {
		this.clipBoardOptions = clipBoardOptions;
	}

	public String getGrayAreaBackColor() {
		return grayAreaBackColor;
	}

	public void setGrayAreaBackColor(String grayAreaBackColor) {
		this.grayAreaBackColor = grayAreaBackColor;
	}
}
