/*
 * Resolves dimension views and view groups by reading the eb_dimensionview and
 * eb_dimensionview_group entities. A view's viewgroup record counts as the group itself when its
 * type is "1"; any other type makes its parent the group, and several methods repeat this rule to
 * find a source group id. getAllGroup widens a list of group ids by one level of direct children,
 * and getAllViewByGroupId then loads the ids of all views in those groups. Apart from the shared
 * instance and a constant, the helper keeps no state.
 */
package kd.epm.eb.common.utils.viewgroup;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;

public class ViewGroupServiceHelper {
    public static final String EB_DIMENSIONVIEW_GROUP = "eb_dimensionview_group";

    /**
     * Created eagerly; getInstance always returns this same object.
     */
    private static final ViewGroupServiceHelper instance = new ViewGroupServiceHelper();

    public static ViewGroupServiceHelper getInstance() {
        return instance;
    }
    
    /**
     * Returns the ids of views in the given groups and their direct child groups. For example,
     * group [5] with children 8 and 9 yields the views whose viewgroup is 5, 8 or 9. If no view
     * matches, an empty immutable set is returned.
     */
    public Set<Long> getAllViewByGroupId(List<Long> groupIds){
        //获取所有分组
        Set<Long> ids = getAllGroup(groupIds);

        // Only the id field is loaded, because nothing else is read from the views.
        Map<Object, DynamicObject> views = BusinessDataServiceHelper.loadFromCache("eb_dimensionview", "id" ,new QFilter("viewgroup","in", ids).toArray());
        if (CollectionUtils.isEmpty(views)) {
            return Collections.emptySet();
        }
        return views.values().stream().map(x->x.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Returns the input ids, de-duplicated, plus the ids of groups whose parent is one of them; a
     * single query is run, so grandchildren are not reached.
     */
    private Set<Long> getAllGroup(List<Long> sourceGroupIds) {
        Set<Long> ids = Sets.newHashSet(sourceGroupIds);
        // 查询下方所有子分组
        Map<Object, DynamicObject> query = BusinessDataServiceHelper.loadFromCache("eb_dimensionview_group", "id" ,new QFilter("parent","in", sourceGroupIds).toArray());

        if(CollectionUtils.isNotEmpty(query)){
            query.values().forEach(x->ids.add(x.getLong("id")));
        }
        return ids;
    }

    /**
     * 根据视图ID 获得同分组下的所有视图
     * @param viewId
     * @return  所有在同一分组下的视图 包含 viewId
     */
    public Set<Long> getViewsByViewId(long viewId){
        return getViewsByViewId(viewId, null);
    }
    
    /**
     * 根据视图ID 获得同分组下的所有视图
     * @param viewId
     * @param viewObj
     * @return  所有在同一分组下的视图 包含 viewId
     */
    public Set<Long> getViewsByViewId(long viewId, DynamicObject viewObj) {
        // A caller that already holds the view can pass it to skip the load by id. A view without
        // a viewgroup makes the getString call below throw NullPointerException.
        DynamicObject dynamicObject = viewObj;
        if (dynamicObject == null) {
             dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        }
        DynamicObject viewGroup = dynamicObject.getDynamicObject("viewgroup");
        // 当前视图上级是否为分组 如果为分组 则全查 如果为视图则只找对应同级视图
        String type = viewGroup.getString("type");
        long sourceGroupId;
        // Example: a viewgroup record of type "1" with id 10 resolves to group 10, while a record
        // of another type whose parent is 5 resolves to group 5.
        if ("1".equals(type)) {
            sourceGroupId = viewGroup.getLong("id");
        } else {
            sourceGroupId = viewGroup.getLong("parent.id");
        }

        return getAllViewByGroupId(Collections.singletonList(sourceGroupId));
    }
    
    /**
     * 获得视图对应的分组及全部子分组ID集合
     * @param viewId
     */
    public Set<Long> getViewGroupIdByViewId(long viewId) {
    	DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
    	
    	DynamicObject viewgroup = dynamicObject.getDynamicObject("viewgroup");
        String type = viewgroup.getString("type");
        long sourceGroupId;
        if ("1".equals(type)) {
            sourceGroupId = viewgroup.getLong("id");
        } else {
            sourceGroupId = viewgroup.getLong("parent.id");
        }
        
        // Uses the same group resolution as getViewsByViewId, but returns group ids (the source
        // group plus its direct children) instead of view ids.
        return getAllGroup(Collections.singletonList(sourceGroupId));
    }
    
    /**
     * 获得视图对应的分组ID
     * @param viewId
     */
    public long getViewGroupByViewId(long viewId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        DynamicObject viewgroup = dynamicObject.getDynamicObject("viewgroup");
        // 当前视图上级是否为分组 如果为分组 则全查 如果为视图则只找对应同级视图
        String type = viewgroup.getString("type");
        long sourceGroupId;
        if ("1".equals(type)) {
            sourceGroupId = viewgroup.getLong("id");
        } else {
            sourceGroupId = viewgroup.getLong("parent.id");
        }

        return sourceGroupId;
    }
    
    /**
     * 根据视图ID 检查视图是否分组的默认视图
     * @param viewId
     */
    public Boolean isDefaultView(long viewId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
        
        DynamicObject viewgroup = dynamicObject.getDynamicObject("viewgroup");
        
        // 当前视图上级是否为分组 如果为分组 则全查 如果为视图则只找对应同级视图
        String type = viewgroup.getString("type");
        long sourceGroupId;
        if ("1".equals(type)) {
            sourceGroupId = viewgroup.getLong("id");
        } else {
            sourceGroupId = viewgroup.getLong("parent.id");
        }
        
        // The resolved group is loaded to read its defaultview reference; the comparison is
        // between primitive longs, so the boxed result is never null.
        DynamicObject sourceGroup = BusinessDataServiceHelper.loadSingle(sourceGroupId, "eb_dimensionview_group");
        
        return viewId == sourceGroup.getLong("defaultview.id");
    }
    
    /**
     * viewids 是否都在一个分组下
     * @param viewIds 视图id列表
     * @return boolean
     */
    public boolean isSameGroupIdByViews(List<Long> viewIds) {
    	DynamicObject[] viewObjs = BusinessDataServiceHelper.load("eb_dimensionview", "viewgroup", new QFilter("id", "in", viewIds).toArray());
    	// A null or empty result, including an empty id list, counts as a single group.
    	if (viewObjs == null || viewObjs.length == 0) {
    		return true;
    	}else {
    		Set<Long> viewGroupIds = Arrays.stream(viewObjs).map(obj -> obj.getLong("viewgroup_id")).collect(Collectors.toSet());
    		// When every view points at the same viewgroup record, the answer is settled without a
    		// second query.
    		if (viewGroupIds.size() == 1) {
    			return true;
    		}else {
    			DynamicObject[] viewGroupObjs = BusinessDataServiceHelper.load("eb_dimensionview_group", "id, type, parent", new QFilter("id", "in", viewGroupIds).toArray());
    			Set<Long> groupIds = new HashSet<>(2);
    			 
    			Arrays.stream(viewGroupObjs).forEach(obj -> {
    				String type = obj.getString("type");
    				long id = obj.getLong("id");
    				long parent = obj.getLong("parent.id");
    				// Here type "2" records map to their parent and all others map to themselves,
    				// so views under two type "2" records that share parent 5 still count as one
    				// group.
    				if ("2".equals(type)) {
    					groupIds.add(parent);
    				}else {
    					groupIds.add(id);
    				}
    			});
    			
    			return groupIds.size() == 1;
    		}
    	}
    }
}
