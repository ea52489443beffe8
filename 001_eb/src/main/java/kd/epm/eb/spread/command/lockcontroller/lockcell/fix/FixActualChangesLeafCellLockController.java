/*
 * Locks a value cell when its change type member is a leaf and either it or one of its ancestors
 * is numbered ActualChanges. A cell stays open when it has no change type, its member is unknown,
 * or its member is not a leaf.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * Locks the cells of the leaf change types under "ActualChanges": their values come from the
 * actual business, not from entry.
 */
public class FixActualChangesLeafCellLockController extends AbstractFixCellLockController {

	private static final String ACTUAL_CHANGES = "ActualChanges";

	@Override
	public String getLockKey() {
		return "FixActualChangesLeafCellLockController";
	}

	@Override
	protected boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers) {
		String changeType = members.get(SysDimensionEnum.ChangeType.getNumber());
		if (changeType == null)
			return false;
		IModelCacheHelper modelCache = context.getEbSpreadManager().getModelCacheHelper();
		// The member is looked up without a view id, so the area's dimension view does not apply
		// here.
		Member member = modelCache.getMember(SysDimensionEnum.ChangeType.getNumber(), null, changeType);
		if (member == null || !member.isLeaf())
			return false;
		// The walk starts at the member itself, so a leaf numbered ActualChanges is locked too.
		for (Member m = member; m != null; m = m.getParent()) {
			if (ACTUAL_CHANGES.equals(m.getNumber()))
				return true;
		}
		return false;
	}
}
