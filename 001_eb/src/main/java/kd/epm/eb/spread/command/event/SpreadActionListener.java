package kd.epm.eb.spread.command.event;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;

/**
 * What a spreadsheet form is told of the user's actions on the sheet.
 */
public interface SpreadActionListener {

	void cellClick(SpreadSelector selector);

	/**
	 * The form changes the outcome through the event's cancel, reset and clear settings.
	 */
	void cellValueUpdate(CellValueEvent cellValueEvent);

	void afterCellValueUpdate();
}
