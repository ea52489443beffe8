/*
 * Builds, in one pass over member rows, a map from each parent id to the ids of its direct
 * children, in row order.
 */
package kd.epm.eb.model.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 成员权限的上下级展开
 */
public class MemberPermSpreadLogic {

	/**
	 * 上级ID -> 直接下级ID（按行的顺序）；行取 id 与 parent（上级的ID或上级对象），没有上级的行不记
	 */
	public Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
		Map<Long, List<Long>> relation = new LinkedHashMap<>(16);
		if (doc == null) {
			return relation;
		}
		for (DynamicObject row : doc) {
			Object parent = row.get("parent");
			// The parent may be a loaded object or a raw id; both are reduced to a Long.
			Long parentId = parent instanceof DynamicObject ? IDUtils.toLong(((DynamicObject) parent).getPkValue())
					: IDUtils.toLong(parent);
			// Rows whose parent id IDUtils.isEmptyLong treats as empty are left out, so a root
			// appears only as a key, through its children.
			if (IDUtils.isEmptyLong(parentId)) {
				continue;
			}
			relation.computeIfAbsent(parentId, k -> new ArrayList<>(8)).add(row.getLong("id"));
		}
		return relation;
	}
}
