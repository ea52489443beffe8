/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

/** A spreadsheet action service bound to a plug-in; handles no event itself. */
public class SpreadActionAdapter implements ISpreadAction {
	protected AbstractFormPlugin plugin;

	public SpreadActionAdapter(AbstractFormPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void updateCellValue(SpreadEvent event) {
	}
}
