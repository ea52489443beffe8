package kd.epm.eb.spread.listener;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.ISpreadContainer;

/**
 * A form with a spreadsheet: its spreadsheet control and the cells selected in it.
 */
public interface ISpreadBaseSupport {

	ISpreadContainer getspreadContainer();

	/** The key of the spreadsheet control on the form. */
	default String getSpreadKey() {
		// Forms whose spreadsheet control has another key must override this.
		return "report";
	}

	SpreadSelector getSpreadSelector();

	/**
	 * Setting alone does not keep the selection; cacheSpreadSelector keeps it for the next
	 * request.
	 */
	void setSpreadSelector(SpreadSelector spreadSelector);

	/** Keeps the selection in the page cache for the next request. */
	void cacheSpreadSelector();
}
