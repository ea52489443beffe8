package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * Locks the cells whose row or column member is not a leaf: their value is the total of the
 * members below, not entered.
 */
public class RealFixNoLeafCellLockController extends AbstractFixCellLockController {

	@Override
	public String getLockKey() {
		return "RealFixNoLeafCellLockController";
	}

	@Override
	protected boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers) {
		for (CellDimMember m : cellMembers.values()) {
			// Properties and members without a number never lock a cell here. One non-leaf row or
			// column member is enough.
			if (m != null && !m.isProperty() && m.getDimMemberNumber() != null && !m.getDimMemberNumber().isEmpty() && !m.isIsleaf())
				return true;
		}
		return false;
	}
}
