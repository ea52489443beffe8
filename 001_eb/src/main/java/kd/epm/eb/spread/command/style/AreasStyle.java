/*
 * Pairs one cell style with the cell blocks it covers, so one style command can serve many areas.
 */
package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * One style for a set of cell blocks.
 */
public class AreasStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty by default so the no-argument form has a list to fill; the other constructor and
	 * setRange keep the given list itself, not a copy.
	 */
	private List<CellArea> range = new ArrayList<>(16);

	private CellStyleInfo style;

	public AreasStyle() {
	}

	public AreasStyle(List<CellArea> range, CellStyleInfo style) {
		this.range = range;
		this.style = style;
	}

	public List<CellArea> getRange() {
		return range;
	}

	public void setRange(List<CellArea> range) {
		this.range = range;
	}

	public CellStyleInfo getStyle() {
		return style;
	}

	public void setStyle(CellStyleInfo style) {
		this.style = style;
	}
}
