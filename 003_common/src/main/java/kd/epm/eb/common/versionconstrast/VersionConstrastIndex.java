/*
 * Identifies a cell by sequence, row and column, and converts it to and from a "seq!row!col"
 * string key.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;

import kd.epm.eb.common.utils.StringUtils;

public class VersionConstrastIndex implements Serializable {
	private static final long serialVersionUID = -4181654894177541594L;

	private int seq = -1;
	public int getSeq() { return seq; }
	public void setSeq(int seq) { this.seq = seq; }
	
	private int row = -1;
	public int getRow() { return row; }
	public void setRow(int row) { this.row = row; }
	
	private int col = -1;
	public int getCol() { return col; }
	public void setCol(int col) { this.col = col; }
	
	/**
	 * For example, seq 2, row 5, col 7 gives "2!5!7". Unset fields give "-1!-1!-1", which parse
	 * reads back because parseInt accepts the minus sign.
	 */
	public String getIndexKey() { return getSeq() + "!" + getRow() + "!" + getCol(); }
	public static VersionConstrastIndex parse(String indexKey) {
		if(StringUtils.isEmpty(indexKey)) {
			return null;
		}
		// A key with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
		// non-numeric part throws NumberFormatException.
		String[] strs = indexKey.split("!");
		VersionConstrastIndex index = new VersionConstrastIndex();
		index.setSeq(Integer.parseInt(strs[0]));
		index.setRow(Integer.parseInt(strs[1]));
		index.setCol(Integer.parseInt(strs[2]));
		return index;
	}
}
