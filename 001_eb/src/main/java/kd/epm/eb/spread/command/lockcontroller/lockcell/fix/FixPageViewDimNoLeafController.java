package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * Locks the whole report while a page member that is not a leaf is chosen, and an area while one
 * of its own page members is not a leaf: such values are totals.
 */
public class FixPageViewDimNoLeafController extends AbstractFixCellLockController {

	private final IFormView view;

	public FixPageViewDimNoLeafController(IFormView view) {
		this.view = view;
	}

	@Override
	public String getLockKey() {
		return "FixPageViewDimNoLeafController";
	}

	@Override
	protected boolean lockAll(FixSpreadLockContext context) {
		// Report page members decide for every area at once. The spread manager is not null here,
		// since controlfix returns before this when it is.
		return hasNoLeaf(context.getEbSpreadManager().getPageViewDims());
	}

	@Override
	protected boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers) {
		// The answer is the same for every cell of the area, so an area with one non-leaf page
		// member is locked whole.
		return hasNoLeaf(area.getAreaPageViewDims());
	}

	private static boolean hasNoLeaf(Map<String, PageViewDimMember> pageDims) {
		if (pageDims == null)
			return false;
		for (PageViewDimMember m : pageDims.values()) {
			// A null member counts as a leaf.
			if (m != null && !m.isIsleaf())
				return true;
		}
		return false;
	}

	public IFormView getView() {
		return view;
	}
}
