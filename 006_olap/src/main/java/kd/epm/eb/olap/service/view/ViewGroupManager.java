/*
 * Finds which dimension views share a view group by querying the view entity. Given a view id, or
 * a view object that may be unsaved, it returns the view plus every view in the same group;
 * isCrossGroup checks whether a base view lies outside that set. One shared instance is used, and
 * it holds no state.
 */
package kd.epm.eb.olap.service.view;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度视图分组：同一分组内的视图共享成员（内部引用）
 */
public class ViewGroupManager {

    private static final String VIEW_ENTITY = "eb_dimensionview";

    private static final ViewGroupManager INSTANCE = new ViewGroupManager();

    public static ViewGroupManager getInstance() {
        return INSTANCE;
    }

    private ViewGroupManager() {
    }

    /**
     * 与视图同组的全部视图（含视图本身）；视图不属于任何分组时只有它自己
     */
    public Set<Long> getViewsByViewId(Long viewId) {
        Set<Long> viewIds = new LinkedHashSet<>(8);
        // A null or zero id yields an empty set, not a set holding the id.
        if (viewId == null || viewId == 0L) {
            return viewIds;
        }
        viewIds.add(viewId);
        DynamicObject view = QueryServiceHelper.queryOne(VIEW_ENTITY, "id,viewgroup", new QFilter("id", "=", viewId).toArray());
        if (view == null) {
            return viewIds;
        }
        // A group of zero means the view has no group, so only its own id is returned.
        long groupId = view.getLong("viewgroup");
        if (groupId == 0L) {
            return viewIds;
        }
        // The LinkedHashSet keeps the given view first and ignores it when the group query returns
        // it again.
        for (DynamicObject groupView : QueryServiceHelper.query(VIEW_ENTITY, "id", new QFilter("viewgroup", "=", groupId).toArray())) {
            viewIds.add(groupView.getLong("id"));
        }
        return viewIds;
    }

    /**
     * 同 getViewsByViewId，视图对象（可能尚未保存）给出时以它的分组为准
     */
    public Set<Long> getViewsByViewId(Long viewId, DynamicObject viewObj) {
        if (viewObj == null) {
            return getViewsByViewId(viewId);
        }
        Set<Long> viewIds = new LinkedHashSet<>(8);
        if (viewId != null && viewId != 0L) {
            viewIds.add(viewId);
        }
        Object group = viewObj.get("viewgroup");
        // The group field may be a loaded object, a raw id or absent; each form becomes a long,
        // and an absent group counts as zero.
        long groupId = group instanceof DynamicObject ? ((DynamicObject) group).getLong("id")
                : (group == null ? 0L : Long.parseLong(group.toString()));
        if (groupId == 0L) {
            return viewIds;
        }
        for (DynamicObject groupView : QueryServiceHelper.query(VIEW_ENTITY, "id", new QFilter("viewgroup", "=", groupId).toArray())) {
            viewIds.add(groupView.getLong("id"));
        }
        return viewIds;
    }

    /**
     * 基础视图与当前视图是否不在同一分组
     */
    public boolean isCrossGroup(String baseViewId, Long currViewId, DynamicObject viewObj) {
        // baseViewId must parse as a long, because Long.valueOf throws on null or non-numeric
        // text.
        return !getViewsByViewId(currViewId, viewObj).contains(Long.valueOf(baseViewId));
    }

    /**
     * 维度下的全部视图
     */
    public DynamicObjectCollection getViewByDimensionId(Long modelId, Long dimensionId) {
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId));
        return QueryServiceHelper.query(VIEW_ENTITY, "id,number,name,viewgroup,source", filter.toArray());
    }
}
