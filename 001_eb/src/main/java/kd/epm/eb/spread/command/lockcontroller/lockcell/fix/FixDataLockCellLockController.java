/*
 * Locks a value cell when the spread manager's data lock cache finds its members in a data lock.
 * Those members are the page, area page, row and column members, given as dimension number to
 * member number.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * Locks the cells whose members fall in a data lock of the business model.
 */
public class FixDataLockCellLockController extends AbstractFixCellLockController {

	@Override
	public String getLockKey() {
		return "FixDataLockCellLockController";
	}

	@Override
	protected boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers) {
		IBgmdDataLockCache dataLock = context.getEbSpreadManager().getDataLock();
		// When there is no data lock cache, no cell is locked.
		return dataLock != null && dataLock.isDataLock(members);
	}
}
