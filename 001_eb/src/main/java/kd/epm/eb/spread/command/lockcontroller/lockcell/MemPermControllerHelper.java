package kd.epm.eb.spread.command.lockcontroller.lockcell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * Member permissions of a report's cells: the permission groups of the dataset (dimensions whose
 * member combinations are granted together), the user's write checker, and the member groups of a
 * cell to check.
 */
public class MemPermControllerHelper {

	public static List<PermDimGroup> getPermDimGroupsWithData(Long modelId, Long datasetId) {
		return DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);
	}

	public static DimMemberPermChecker getWritePermChecker(IEbSpreadManager spreadManager) {
		// Uses the spread manager's dataset, within the model of its model object.
		return DimMembPermHelper.getWritePermChecker(spreadManager.getModelobj().getId(), spreadManager.getDatasetid());
	}

	/**
	 * The groups that hold a dimension laid out on the area's rows (or columns).
	 */
	public static List<PermDimGroup> getRowColPermGroup(MultiAreaManager area, boolean isRow, List<PermDimGroup> groups) {
		List<PermDimGroup> result = new ArrayList<>(4);
		// Gives an empty list, not null, when no groups are given.
		if (groups == null)
			return result;
		List<String> dims = isRow ? area.getRowpartitionDims() : area.getColpartitionDims();
		for (PermDimGroup group : groups) {
			// One laid-out dimension is enough for a match. Groups without dimension numbers never
			// match.
			if (group.getDimNums() != null && group.getDimNums().stream().anyMatch(dims::contains))
				result.add(group);
		}
		return result;
	}

	/**
	 * The chosen page members of the report, as members of the model.
	 */
	public static Map<String, Member> getPageViewDimMemIds(IEbSpreadManager spreadManager) {
		Map<String, Member> members = new HashMap<>(16);
		Map<String, PageViewDimMember> pageDims = spreadManager.getPageViewDims();
		if (pageDims == null)
			return members;
		IModelCacheHelper modelCache = spreadManager.getModelCacheHelper();
		pageDims.forEach((dim, m) -> {
			if (m == null)
				return;
			// Page members are looked up with an empty area index, where cell members use the
			// area's own index.
			Long viewId = DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), dim, "");
			Member member = modelCache.getMember(dim, viewId, m.getNumber());
			// Page members not found in the model are left out.
			if (member != null)
				members.put(dim, member);
		});
		return members;
	}

	/**
	 * Adds the cell's members of the dimensions the group checks: the k-th dimension laid out
	 * takes the k-th member of the cell that is not a property, read in the area's view.
	 */
	public static void putInMemberGroup(IModelCacheHelper modelCache, Map<String, Long> dimensionViews, List<String> dims,
			List<CellDimMember> cellDimMembers, Set<String> groupDims, Map<String, MemberItem> memberGroup, String areaIndex) {
		if (dims == null || cellDimMembers == null)
			return;
		// k counts only members that are not properties, so a property does not shift the pairing.
		// For example, cell members [A, prop, B] with dims [Entity, Account] pair A with Entity
		// and B with Account.
		int k = 0;
		for (CellDimMember cellMember : cellDimMembers) {
			if (cellMember != null && cellMember.isProperty())
				continue;
			// Cell members beyond the laid-out dimensions are ignored.
			if (k >= dims.size())
				break;
			String dim = dims.get(k++);
			// A null member still uses up its dimension's slot. Dimensions outside the group are
			// skipped.
			if (cellMember == null || !groupDims.contains(dim))
				continue;
			Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dim, areaIndex);
			Member member = modelCache.getMember(dim, viewId, cellMember.getDimMemberNumber());
			if (member != null)
				memberGroup.put(dim, new MemberItem(true, member.getId(), member.getNumber()));
		}
	}
}
