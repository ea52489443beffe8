package kd.epm.eb.spread.utils.adjustdecompose;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

/**
 * The dimension views a report cell's members are read in, for adjusting or decomposing the cell.
 */
public class AdjustDecomposeServiceHelper {

	/**
	 * On a dynamic template: a dimension laid out on the cell's row or column takes the view of its
	 * partition (r0, c1 ...); any other dimension its template-wide view. Views are given as text;
	 * a dimension without a view is left out.
	 */
	public static Map<String, String> getDimViewMap(Map<String, Long> dimensionViews, Map<String, String> memberMap,
			IModelCacheHelper modelCacheHelper, Map<String, CellDimMember> rowMembers, Map<String, CellDimMember> colMembers) {
		Map<String, String> views = new HashMap<>(16);
		// Only dimensions in memberMap get a view.
		for (String dim : memberMap.keySet()) {
			// If a dimension appears on both the row and the column, the row's partition is used.
			CellDimMember cellMember = rowMembers != null ? rowMembers.get(dim) : null;
			if (cellMember == null && colMembers != null)
				cellMember = colMembers.get(dim);
			// A missing partition is passed as an empty string.
			String partition = cellMember == null || cellMember.getPartition() == null ? "" : cellMember.getPartition();
			put(views, dim, DimensionViewServiceHelper.getViewId(dimensionViews, dim, partition));
		}
		return views;
	}

	/**
	 * On a fixed template every dimension takes the view set for the cell's area.
	 */
	public static Map<String, String> getDimViewMapFix(Map<String, Long> dimensionViews, Map<String, String> memberMap,
			IModelCacheHelper modelCacheHelper, String areaIndex) {
		Map<String, String> views = new HashMap<>(16);
		// areaIndex is the partition for every dimension alike.
		for (String dim : memberMap.keySet())
			put(views, dim, DimensionViewServiceHelper.getViewId(dimensionViews, dim, areaIndex));
		return views;
	}

	private static void put(Map<String, String> views, String dim, Long viewId) {
		// A null or 0 view id means no view, and the dimension is left out of the result.
		if (viewId != null && viewId != 0L)
			views.put(dim, String.valueOf(viewId));
	}
}
