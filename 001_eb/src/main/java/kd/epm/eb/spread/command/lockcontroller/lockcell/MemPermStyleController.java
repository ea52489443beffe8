/*
 * Checks the user's write permission on each value cell that falls inside the shown view area,
 * area by area on a fixed template, and adds one lock style per area for the denied cells. A
 * cell's member group is built in this order: the report's page members, the area's page members,
 * the row members, then the column members. Each member is resolved in the area's dimension view,
 * and a later source overwrites an earlier one for the same dimension. The checker is fetched once
 * and then kept on the instance.
 */
package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Locks the value cells in view that the user may not write: the members of the cell (page,
 * area page, row and column) are checked against the user's member permissions. Without a
 * checker of its own it takes the user's write checker of the report's dataset.
 */
public class MemPermStyleController implements ISpreadStyleControl {

	private final OlapQuerySync.ViewArea viewArea;

	private DimMemberPermChecker checker;

	public MemPermStyleController(OlapQuerySync.ViewArea viewArea, DimMemberPermChecker checker) {
		this.viewArea = viewArea;
		this.checker = checker;
	}

	@Override
	public void controlFix(FixSpreadStyleControlContext context) {
		IEbSpreadManager manager = context.getEbSpreadManager();
		if (manager == null)
			return;
		// This is fetched on first use and kept in the field; a checker passed to the constructor
		// is used as it is.
		if (checker == null)
			checker = MemPermControllerHelper.getWritePermChecker(manager);
		// With no checker or with full permission, nothing is locked and the cell loop is skipped.
		if (checker == null || checker.hasAllPerm())
			return;
		IModelCacheHelper modelCache = manager.getModelCacheHelper();
		for (MultiAreaManager area : manager.getMultiAreaManager()) {
			CellArea values = area.getValueArea();
			int rowStart = area.getValueAreaStart().getRow_start();
			int colStart = area.getValueAreaStart().getCol_start();
			// This clamps the value area to the view. For example, value rows 5..24 (r=5, rc=20)
			// with view rows 0..14 give r0=5 and r1=14. Without overlap, r0 > r1 and no cell is
			// visited.
			int r0 = Math.max(values.getR(), viewArea.getStartrow());
			int r1 = Math.min(values.getR() + values.getRc() - 1, viewArea.getEndrow());
			int c0 = Math.max(values.getC(), viewArea.getStartcol());
			int c1 = Math.min(values.getC() + values.getCc() - 1, viewArea.getEndcol());
			List<CellArea> locked = new ArrayList<>(16);
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					Map<String, MemberItem> group = new HashMap<>(16);
					putPage(group, modelCache, manager, area.getAreaIndex(), manager.getPageViewDims());
					putPage(group, modelCache, manager, area.getAreaIndex(), area.getAreaPageViewDims());
					// The row and column member maps are indexed from the value area's start, so
					// the sheet row is offset by rowStart. For example, row 7 in an area starting
					// at row 5 reads index 2.
					putCell(group, modelCache, manager, area.getAreaIndex(), area.getRowpartitionDimMemsByRow(r - rowStart));
					putCell(group, modelCache, manager, area.getAreaIndex(), area.getColpartitionDimMemsByCol(c - colStart));
					// A cell whose members resolve to nothing stays unlocked instead of being
					// checked with an empty group.
					if (!group.isEmpty() && !checker.check(group))
						locked.add(new CellArea(r, c, 1, 1));
				}
			}
			if (!locked.isEmpty()) {
				CellStyleInfo style = new CellStyleInfo();
				if (!area.isUserStyle())
					style.setBkc("#E6E8EE");
				style.setL(true);
				context.getAreasStyles().add(new AreasStyle(locked, style));
			}
		}
	}

	private static void putPage(Map<String, MemberItem> group, IModelCacheHelper modelCache, IEbSpreadManager manager, String areaIndex,
			Map<String, PageViewDimMember> pageDims) {
		if (pageDims != null)
			pageDims.forEach((dim, m) -> put(group, modelCache, manager, areaIndex, dim, m == null ? null : m.getNumber()));
	}

	private static void putCell(Map<String, MemberItem> group, IModelCacheHelper modelCache, IEbSpreadManager manager, String areaIndex,
			Map<String, CellDimMember> cellMembers) {
		if (cellMembers != null)
			cellMembers.forEach((dim, m) -> put(group, modelCache, manager, areaIndex, dim, m == null ? null : m.getDimMemberNumber()));
	}

	private static void put(Map<String, MemberItem> group, IModelCacheHelper modelCache, IEbSpreadManager manager, String areaIndex,
			String dim, String number) {
		// Missing or empty numbers and unknown members put nothing, so they never replace a member
		// already put for that dimension.
		if (number == null || number.isEmpty())
			return;
		Long viewId = DimensionViewServiceHelper.getViewId(manager.getDimemsionViews(), dim, areaIndex);
		Member member = modelCache.getMember(dim, viewId, number);
		if (member != null)
			group.put(dim, new MemberItem(true, member.getId(), member.getNumber()));
	}
}
