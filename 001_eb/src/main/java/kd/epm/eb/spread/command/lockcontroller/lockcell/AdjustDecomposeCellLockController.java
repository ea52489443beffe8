/*
 * Locks whole value areas of a fixed template when the report comes from a central approval bill.
 * One lock style is added to the context for each multi-area, covering its entire value area, and
 * no members are checked. Dynamic templates, a missing or non-central bill, and a context without
 * a spread manager leave everything unlocked.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import kd.bos.form.IFormView;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;

import java.util.Collections;

/**
 * A report opened from a central approval bill is changed by adjusting and decomposing through
 * the bill, so its value cells are locked against entry.
 */
public class AdjustDecomposeCellLockController implements ISpreadLockControl {

	private final IFormView view;

	private final ApproveBillInfo approveBillInfo;

	public AdjustDecomposeCellLockController(IFormView view, ApproveBillInfo approveBillInfo) {
		this.view = view;
		this.approveBillInfo = approveBillInfo;
	}

	@Override
	public String getLockKey() {
		return "AdjustDecomposeCellLockController";
	}

	@Override
	public void control(SpreadLockContext lockContext) {
		// made for fixed templates only
	}

	@Override
	public void controlfix(FixSpreadLockContext context) {
		// If any of these holds, no style is added and the cells stay as the other controllers
		// leave them.
		if (approveBillInfo == null || !approveBillInfo.isCentralBill() || context.getEbSpreadManager() == null)
			return;
		for (MultiAreaManager area : context.getEbSpreadManager().getMultiAreaManager()) {
			CellArea values = area.getValueArea();
			CellStyleInfo style = new CellStyleInfo();
			// An area that keeps the user's style keeps its own background; only the lock flag is
			// set.
			if (!area.isUserStyle())
				style.setBkc("#E6E8EE");
			style.setL(true);
			// These styles join those of other controllers in the shared context list.
			context.getAreasStyles().add(new AreasStyle(Collections.singletonList(values), style));
		}
	}

	public IFormView getView() {
		return view;
	}
}
