/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.spread.event;

/** The service a form registers to handle its spreadsheet control's events. */
public interface ISpreadAction {
	void updateCellValue(SpreadEvent event);
}
