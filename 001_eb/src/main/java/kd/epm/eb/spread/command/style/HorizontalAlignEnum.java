package kd.epm.eb.spread.command.style;

/**
 * Horizontal alignment of a cell, by the index the spreadsheet control uses.
 */
public enum HorizontalAlignEnum {
	/**
	 * CellStyleInfo.setHa stores this index, not the constant.
	 */
	LEFT(0), Center(1), RIGHT(2);

	private final int index;

	HorizontalAlignEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
