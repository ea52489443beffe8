package kd.epm.eb.spread.template.afix.multimanager;

/**
 * Where a cell of the sheet falls in an area of a fixed template: the area, the cell's row and
 * column relative to the start of the area's values, and that start.
 */
public class AreaInfo {

	private final MultiAreaManager multiAreaManager;

	private final int relativerow;

	private final int relativecol;

	private final int row_start;

	private final int col_start;

	public AreaInfo(MultiAreaManager multiAreaManager, int relativerow, int relativecol, int row_start, int col_start) {
		this.multiAreaManager = multiAreaManager;
		// Relative values are the cell's position minus the start: a cell at row 7, column 3 in an
		// area starting at row 5, column 2 is row 2, column 1.
		this.relativerow = relativerow;
		this.relativecol = relativecol;
		this.row_start = row_start;
		this.col_start = col_start;
	}

	public MultiAreaManager getMultiAreaManager() {
		return multiAreaManager;
	}

	public int getRelativerow() {
		return relativerow;
	}

	public int getRelativecol() {
		return relativecol;
	}

	public int getRow_start() {
		return row_start;
	}

	public int getCol_start() {
		return col_start;
	}
}
