package kd.epm.eb.ebSpread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The cells selected in the spreadsheet: the block from (startRow, startCol) to (endRow, endCol),
 * 0-based and inclusive, and any further blocks of a multiple selection (each a map of row, col,
 * rowCount and colCount). Positions are given the Excel way ("B3").
 */
public class SpreadSelector implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int startRow;

	private final int startCol;

	private final int endRow;

	private final int endCol;

	private final List<int[]> selections = new ArrayList<>(2);

	public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
		this.startRow = startRow;
		this.startCol = startCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public SpreadSelector(int startRow, int startCol, int endRow, int endCol, List<Map<String, Object>> selections) {
		this(startRow, startCol, endRow, endCol);
		if (selections != null) {
			for (Map<String, Object> s : selections) {
				// A block with no row or col starts where the main block starts; a missing count
				// means 1.
				int row = toInt(s.get("row"), startRow);
				int col = toInt(s.get("col"), startCol);
				// Kept as inclusive ends: row 2 with rowCount 3 ends at row 4.
				this.selections.add(new int[] { row, col, row + toInt(s.get("rowCount"), 1) - 1, col + toInt(s.get("colCount"), 1) - 1 });
			}
		}
	}

	private static int toInt(Object value, int def) {
		// Numbers are cut to int; text goes through Integer.parseInt and throws
		// NumberFormatException when not an integer.
		return value instanceof Number ? ((Number) value).intValue() : value == null ? def : Integer.parseInt(value.toString());
	}

	public int getStartRow() {
		return startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	/**
	 * The first selected cell, e.g. "B3".
	 */
	public String getStartPosition() {
		return position(startRow, startCol);
	}

	/**
	 * The selected block, e.g. "B3:D5" ("B3" for one cell).
	 */
	public String getRect() {
		// One cell gives no colon.
		if (startRow == endRow && startCol == endCol)
			return getStartPosition();
		// The end corner is shown as stored, even when it lies before the start.
		return getStartPosition() + ":" + position(endRow, endCol);
	}

	/**
	 * Every selected cell, row by row, each once; the blocks of a multiple selection included.
	 */
	public List<String> getRangePosition() {
		// Overlapping blocks list a cell once, in the order first reached.
		Set<String> positions = new LinkedHashSet<>();
		List<int[]> blocks = new ArrayList<>(selections.size() + 1);
		blocks.add(new int[] { startRow, startCol, endRow, endCol });
		blocks.addAll(selections);
		for (int[] b : blocks) {
			// min and max let a block be given from either corner.
			for (int r = Math.min(b[0], b[2]); r <= Math.max(b[0], b[2]); r++) {
				for (int c = Math.min(b[1], b[3]); c <= Math.max(b[1], b[3]); c++) {
					positions.add(position(r, c));
				}
			}
		}
		return new ArrayList<>(positions);
	}

	private static String position(int row, int col) {
		StringBuilder letters = new StringBuilder();
		// Letters are base 26 without a zero digit: column 0 is A, 25 is Z, 26 is AA and 27 is AB
		// (c = 28 gives B, then c = 1 gives A). A negative column gives no letters.
		int c = col + 1;
		while (c > 0) {
			int rem = (c - 1) % 26;
			letters.insert(0, (char) ('A' + rem));
			c = (c - 1) / 26;
		}
		// Rows are shown 1-based: row 2 is "3".
		return letters.toString() + (row + 1);
	}
}
