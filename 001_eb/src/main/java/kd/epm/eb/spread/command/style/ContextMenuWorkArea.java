package kd.epm.eb.spread.command.style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Where of the sheet a context menu item shows: on row headers, column headers, cells or the
 * corner.
 */
public class ContextMenuWorkArea implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean rowHeader;

	private boolean colHeader;

	private boolean viewport;

	private boolean corner;

	/**
	 * Each setter returns this so the areas can be chained.
	 */
	public ContextMenuWorkArea setRowHeader(boolean rowHeader) {
		this.rowHeader = rowHeader;
		return this;
	}

	public ContextMenuWorkArea setColHeader(boolean colHeader) {
		this.colHeader = colHeader;
		return this;
	}

	public ContextMenuWorkArea setViewport(boolean viewport) {
		this.viewport = viewport;
		return this;
	}

	public ContextMenuWorkArea setCorner(boolean corner) {
		this.corner = corner;
		return this;
	}

	/**
	 * The areas as the spreadsheet names them.
	 */
	public List<String> getList() {
		// The order is always rowHeader, colHeader, viewport, corner. With no area set, the list
		// is empty, not null.
		List<String> list = new ArrayList<>(4);
		if (rowHeader)
			list.add("rowHeader");
		if (colHeader)
			list.add("colHeader");
		if (viewport)
			list.add("viewport");
		if (corner)
			list.add("corner");
		return list;
	}
}
