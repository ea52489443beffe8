package kd.epm.eb.spread.command.style;

/**
 * Vertical alignment of a cell, by the index the spreadsheet control uses.
 */
public enum VerticalAlignEnum {
	/**
	 * CellStyleInfo.setVa stores this index, not the constant.
	 */
	TOP(0), Center(1), BOTTOM(2);

	private final int index;

	VerticalAlignEnum(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}
}
