package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * Locks the cells of the total rows a float area rolls up (members shown with a total title:
 * format, prefix or suffix).
 */
public class FixRollCellLockController extends AbstractFixCellLockController {

	@Override
	public String getLockKey() {
		return "FixRollCellLockController";
	}

	@Override
	protected boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers) {
		// Any non-null title part marks the cell, even on a property member; an empty prefix
		// counts too.
		for (CellDimMember m : cellMembers.values()) {
			if (m != null && (m.getFormat() != null || m.getPrefix() != null || m.getSuffix() != null))
				return true;
		}
		return false;
	}
}
