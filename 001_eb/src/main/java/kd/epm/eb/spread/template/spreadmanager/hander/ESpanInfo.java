/*
 * Holds a cell's row and column span, both 1 unless set.
 */
package kd.epm.eb.spread.template.spreadmanager.hander;

import java.io.Serializable;

/**
 * How many rows and columns a cell spans (1 x 1 is no span).
 */
public class ESpanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int rowcount = 1;

	private int colcount = 1;

	public ESpanInfo() {
	}

	/**
	 * Takes the counts as given; SpanMergeHandler treats any count below 1 as 1.
	 */
	public ESpanInfo(int rowcount, int colcount) {
		this.rowcount = rowcount;
		this.colcount = colcount;
	}

	public int getRowcount() {
		return rowcount;
	}

	public void setRowcount(int rowcount) {
		this.rowcount = rowcount;
	}

	public int getColcount() {
		return colcount;
	}

	public void setColcount(int colcount) {
		this.colcount = colcount;
	}
}
