/*
 * Collects a bill's source bills into a map from source entity to the set of source bill IDs by
 * walking the bill's collection properties recursively. A collection whose name ends in the link
 * suffix is read as link rows. Any other collection is descended into, so link entries nested
 * under entries are found at any depth. get() hands out a new instance each call, and that
 * instance keeps no state.
 */
package kd.epm.eb.control.utils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 单据的来源单据（关联关系）：单据分录下的关联子分录（名称以 _lk 结尾，如 entryentity_lk），每行记着来源单据的实体
 * （&lt;子分录&gt;_stableid）与来源单据ID（&lt;子分录&gt;_sbillid）。
 */
public class BgControlRelationUtils {

	private static final String LINK_SUFFIX = "_lk";

	private BgControlRelationUtils() {
	}

	public static BgControlRelationUtils get() {
		return new BgControlRelationUtils();
	}

	/**
	 * 来源单据：实体编码 -> 单据ID
	 */
	public Map<String, HashSet<Long>> getSource(DynamicObject bizObj) {
		// The LinkedHashMap keeps entities in the order they are first met. A null bill gives an
		// empty map, never null.
		Map<String, HashSet<Long>> sources = new LinkedHashMap<>(2);
		if (bizObj != null) {
			collect(bizObj, sources);
		}
		return sources;
	}

	private void collect(DynamicObject obj, Map<String, HashSet<Long>> sources) {
		for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
			if (!(property instanceof ICollectionProperty)) {
				continue;
			}
			String name = property.getName();
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
			if (rows == null) {
				continue;
			}
			for (DynamicObject row : rows) {
				// Link rows are read but not descended into. For example, a collection named
				// "entryentity_lk" is read through "entryentity_lk_stableid" and
				// "entryentity_lk_sbillid".
				if (name.endsWith(LINK_SUFFIX)) {
					Object entity = row.get(name + "_stableid");
					Long billId = IDUtils.toLong(row.get(name + "_sbillid"));
					// A row with a null or blank entity, or with an ID that fails
					// IDUtils.isNotNull, adds nothing. An ID met twice for one entity is kept once
					// by the set.
					if (entity != null && StringUtils.isNotEmpty(String.valueOf(entity)) && IDUtils.isNotNull(billId)) {
						sources.computeIfAbsent(String.valueOf(entity), k -> new HashSet<>(4)).add(billId);
					}
				} else {
					collect(row, sources);
				}
			}
		}
	}
}
