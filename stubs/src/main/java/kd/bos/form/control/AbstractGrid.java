/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.control;

import java.io.Serializable;

import kd.bos.form.container.Container;

/** A grid of rows (an entry's rows): paging, focused and selected rows. */
public class AbstractGrid extends Container {
	private final GridState entryState = new GridState();
	private int[] selectRows = new int[0];

	public GridState getEntryState() {
		return entryState;
	}

	public int getPageRow() {
		return entryState.getPageRows();
	}

	public void setPageRow(int pageRow) {
		entryState.setPageRows(pageRow);
		setState("pageRow", pageRow);
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	/** The user selects these rows (the first becomes the focused row). */
	public void selectRows(int... rows) {
		this.selectRows = rows == null ? new int[0] : rows.clone();
		entryState.setFocusRow(this.selectRows.length == 0 ? -1 : this.selectRows[0]);
		setState("selectRows", this.selectRows);
	}

	/** The paging and focus state of a grid. */
	public static class GridState implements Serializable {
		private static final long serialVersionUID = 1L;
		private Integer pageRows = 50;
		private int focusRow = -1;

		public Integer getPageRows() {
			return pageRows;
		}

		public void setPageRows(Integer pageRows) {
			this.pageRows = pageRows;
		}

		public int getFocusRow() {
			return focusRow;
		}

		public void setFocusRow(int focusRow) {
			this.focusRow = focusRow;
		}
	}
}
