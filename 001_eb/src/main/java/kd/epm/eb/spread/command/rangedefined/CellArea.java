package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;
import java.util.Objects;

/**
 * A block of cells: first row r, first column c, and how many rows (rc) and columns (cc) it
 * covers; 0-based. Made from an Excel range such as "B3:D5" or one cell "B3" as well.
 */
public class CellArea implements Serializable {

	private static final long serialVersionUID = 1L;

	private int r;

	private int c;

	/**
	 * A default area is the single cell at row 0, column 0.
	 */
	private int rc = 1;

	private int cc = 1;

	public CellArea() {
	}

	public CellArea(int r, int c, int rc, int cc) {
		this.r = r;
		this.c = c;
		this.rc = rc;
		this.cc = cc;
	}

	public CellArea(String range) {
		// Ends may come in either order and in lower case: "d5:b3" gives r 2, c 1, rc 3, cc 3.
		String[] ends = range.trim().toUpperCase().split(":");
		int[] start = toRowCol(ends[0]);
		int[] end = ends.length > 1 ? toRowCol(ends[1]) : start;
		this.r = Math.min(start[0], end[0]);
		this.c = Math.min(start[1], end[1]);
		this.rc = Math.abs(end[0] - start[0]) + 1;
		this.cc = Math.abs(end[1] - start[1]) + 1;
	}

	private static int[] toRowCol(String cell) {
		int col = 0;
		int i = 0;
		while (i < cell.length() && Character.isLetter(cell.charAt(i))) {
			// Letters count in base 26 from one: "AB" gives 1*26+2 = 28, which is column 27
			// 0-based.
			col = col * 26 + (cell.charAt(i) - 'A' + 1);
			i++;
		}
		// A range without a row number, such as "B", throws NumberFormatException.
		return new int[] { Integer.parseInt(cell.substring(i)) - 1, col - 1 };
	}

	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	public int getRc() {
		return rc;
	}

	public void setRc(int rc) {
		this.rc = rc;
	}

	public int getCc() {
		return cc;
	}

	public void setCc(int cc) {
		this.cc = cc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CellArea))
			return false;
		CellArea a = (CellArea) o;
		// Equal by position and size only.
		return r == a.r && c == a.c && rc == a.rc && cc == a.cc;
	}

	@Override
	public int hashCode() {
		return Objects.hash(r, c, rc, cc);
	}
}
