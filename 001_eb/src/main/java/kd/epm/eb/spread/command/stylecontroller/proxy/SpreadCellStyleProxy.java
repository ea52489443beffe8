/*
 * Batches cell-lock, unlock and style commands for one control key, so the control gets at most
 * one call of each kind per execute. Callers queue with proxyCommand, possibly many times, then
 * executeCommand sends the queues and empties them.
 */
package kd.epm.eb.spread.command.stylecontroller.proxy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.control.proxy.ISpreadProxy;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Collects the lock, unlock and style commands for one spreadsheet control and sends each kind
 * as one call: locks first, then unlocks, then styles, in the order they came.
 */
public class SpreadCellStyleProxy implements ISpreadProxy {

	private final String key;

	private final IClientViewProxy clientViewProxy;

	private final List<CellArea> locks = new ArrayList<>(16);

	private final List<CellArea> unlocks = new ArrayList<>(16);

	private final List<AreasStyle> styles = new ArrayList<>(16);

	public SpreadCellStyleProxy(String key, IClientViewProxy clientViewProxy) {
		this.key = key;
		this.clientViewProxy = clientViewProxy;
	}

	@Override
	public void proxyCommand(String command, List<?> paras) {
		if (paras == null)
			return;
		for (Object para : paras) {
			if ("S".equals(command)) {
				// Items that are not area styles are skipped without notice.
				if (para instanceof AreasStyle)
					styles.add((AreasStyle) para);
			} else {
				// For lock and unlock, a single cell becomes a one-by-one area and an area is
				// taken as is; other items are skipped, and a command other than L or U queues
				// nothing.
				CellArea area = para instanceof ECell ? new CellArea(((ECell) para).getRow(), ((ECell) para).getCol(), 1, 1)
						: para instanceof CellArea ? (CellArea) para : null;
				if (area == null)
					continue;
				if ("L".equals(command))
					locks.add(area);
				else if ("U".equals(command))
					unlocks.add(area);
			}
		}
	}

	@Override
	public void executeCommand() {
		// Copies are sent, so the clears below do not empty the lists handed to the control.
		if (!locks.isEmpty())
			clientViewProxy.invokeControlMethod(key, SpreadProperties.LockCellMethod.LOACKCELL.k(), new Object[] { new ArrayList<>(locks) });
		if (!unlocks.isEmpty())
			clientViewProxy.invokeControlMethod(key, SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), new Object[] { new ArrayList<>(unlocks) });
		if (!styles.isEmpty()) {
			Object paras = SpreadContainer.packageAreaStyles(styles);
			// No style call is made when packaging the styles yields null.
			if (paras != null)
				clientViewProxy.invokeControlMethod(key, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), new Object[] { paras });
		}
		// Reached only when no call threw; after an exception the queued commands stay for the
		// next execute.
		locks.clear();
		unlocks.clear();
		styles.clear();
	}
}
