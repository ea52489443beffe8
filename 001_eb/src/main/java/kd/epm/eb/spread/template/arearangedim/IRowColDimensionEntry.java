package kd.epm.eb.spread.template.arearangedim;

import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * A dimension laid out on rows or columns with its members; a floating one grows with the data,
 * and with quick add new members go under the default parent.
 */
public interface IRowColDimensionEntry extends IPageDimensionEntry {

	boolean isFloat();

	void setFloat(boolean isFloat);

	boolean isQuickAddNew();

	void setQuickAddNew(boolean quickAddNew);

	/**
	 * Read together with isQuickAddNew. The interface puts no rule on its value when quick add is
	 * off.
	 */
	String getDefaultParentNum();

	void setDefaultParentNum(String defaultParentNum);
}
