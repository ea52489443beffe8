package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Dimension members the report reads straight from their entities.
 */
public class DimensionServiceHelper {

	/**
	 * The offset entries right under an entity: members of the entity's view (or of the model's
	 * entity tree when no view is given) whose parent is the entity and that are marked as offset
	 * entries. Each row has id, number and name.
	 */
	public static DynamicObjectCollection getOffsetEntity(Long modelId, Long viewId, String entityNumber) {
		// Matching on the parent's number keeps only direct children, not deeper ones.
		QFilter filter = new QFilter("parent.number", "=", entityNumber).and(new QFilter("isoffsetentry", "=", true));
		// With a view, only that view's members count; otherwise the model's entity tree is asked.
		if (IDUtils.isNotNull(viewId)) {
			filter.and(new QFilter("view", "=", viewId));
			return QueryServiceHelper.query("eb_viewmember", "id,number,name", filter.toArray());
		}
		filter.and(new QFilter("model", "=", modelId));
		// Both branches ask for the same three fields, so callers read the rows alike.
		return QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,name", filter.toArray());
	}
}
