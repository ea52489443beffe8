package kd.epm.eb.spread.command.lockcontroller.lockcell.fix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Locks value cells of the areas of a fixed template one by one, for the reason a subclass
 * decides from the members of the cell (page members, the area's own page members, then the
 * members of the cell's row and column). Locked cells get the lock style (grey unless the area
 * keeps the user's style). Only for fixed templates.
 */
abstract class AbstractFixCellLockController implements ISpreadLockControl {

	@Override
	public void control(SpreadLockContext lockContext) {
		// these locks are made for fixed templates only
	}

	/**
	 * Whether the whole report is locked before looking at any cell.
	 */
	protected boolean lockAll(FixSpreadLockContext context) {
		return false;
	}

	/**
	 * Whether the cell with these members (dimension number to member number) is locked.
	 */
	protected abstract boolean isLocked(FixSpreadLockContext context, MultiAreaManager area, Map<String, String> members,
			Map<String, CellDimMember> cellMembers);

	@Override
	public void controlfix(FixSpreadLockContext context) {
		IEbSpreadManager manager = context.getEbSpreadManager();
		if (manager == null)
			return;
		// Asked once for the whole report, not for each area.
		boolean all = lockAll(context);
		for (MultiAreaManager area : manager.getMultiAreaManager()) {
			CellArea values = area.getValueArea();
			int rowStart = area.getValueAreaStart().getRow_start();
			int colStart = area.getValueAreaStart().getCol_start();
			List<CellArea> locked = new ArrayList<>(16);
			// Every value cell is visited, not only those in view. The end is exclusive, so r runs
			// from R to R+Rc-1.
			for (int r = values.getR(); r < values.getR() + values.getRc(); r++) {
				for (int c = values.getC(); c < values.getC() + values.getCc(); c++) {
					// Even when all is locked, cells are added one by one, so the style covers the
					// same cells as a partial lock would.
					if (all) {
						locked.add(new CellArea(r, c, 1, 1));
						continue;
					}
					Map<String, CellDimMember> cellMembers = new HashMap<>(16);
					Map<String, CellDimMember> rowMembers = area.getRowpartitionDimMemsByRow(r - rowStart);
					Map<String, CellDimMember> colMembers = area.getColpartitionDimMemsByCol(c - colStart);
					// Column members replace row members of the same dimension.
					if (rowMembers != null)
						cellMembers.putAll(rowMembers);
					if (colMembers != null)
						cellMembers.putAll(colMembers);
					// A fresh map for each cell, since the cell's members are added into it.
					Map<String, String> members = pageMembers(manager, area);
					// Properties are left out of members but stay in cellMembers, which subclasses
					// also receive.
					cellMembers.forEach((dim, m) -> {
						if (m != null && !m.isProperty())
							members.put(dim, m.getDimMemberNumber());
					});
					if (isLocked(context, area, members, cellMembers))
						locked.add(new CellArea(r, c, 1, 1));
				}
			}
			// Areas with no locked cell get no style.
			if (!locked.isEmpty()) {
				CellStyleInfo style = new CellStyleInfo();
				if (!area.isUserStyle())
					style.setBkc("#E6E8EE");
				style.setL(true);
				context.getAreasStyles().add(new AreasStyle(locked, style));
			}
		}
	}

	/**
	 * Area page members replace report page members of the same dimension.
	 */
	protected static Map<String, String> pageMembers(IEbSpreadManager manager, MultiAreaManager area) {
		Map<String, String> members = new HashMap<>(16);
		put(members, manager.getPageViewDims());
		put(members, area.getAreaPageViewDims());
		return members;
	}

	private static void put(Map<String, String> members, Map<String, PageViewDimMember> pageDims) {
		if (pageDims == null)
			return;
		pageDims.forEach((dim, m) -> {
			// Null members are skipped. A member with a null number is kept as a null value.
			if (m != null)
				members.put(dim, m.getNumber());
		});
	}
}
