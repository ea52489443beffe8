/*
 * Adds the row and column layout settings to the page dimension entry it extends: the floating and
 * quick-add flags, the default parent number and the view id. The flags start false and the
 * strings start null until they are set.
 */
package kd.epm.eb.spread.template.arearangedim;

import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;

/**
 * Row/column dimension entry; the view id (as text) is the dimension view its members come from.
 */
public class DefaultRowColDimensionEntry extends DefaultPageDimensionEntry implements IRowColDimensionEntry {

	private static final long serialVersionUID = 1L;

	private boolean isFloat;

	private boolean quickAddNew;

	private String defaultParentNum;

	private String viewId;

	@Override
	public boolean isFloat() {
		return isFloat;
	}

	@Override
	public void setFloat(boolean isFloat) {
		this.isFloat = isFloat;
	}

	@Override
	public boolean isQuickAddNew() {
		return quickAddNew;
	}

	@Override
	public void setQuickAddNew(boolean quickAddNew) {
		this.quickAddNew = quickAddNew;
	}

	@Override
	public String getDefaultParentNum() {
		return defaultParentNum;
	}

	@Override
	public void setDefaultParentNum(String defaultParentNum) {
		this.defaultParentNum = defaultParentNum;
	}

	/**
	 * Only this class declares the view id, so code that holds the entry as IRowColDimensionEntry
	 * must cast it to read or set the id.
	 */
	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}
}
