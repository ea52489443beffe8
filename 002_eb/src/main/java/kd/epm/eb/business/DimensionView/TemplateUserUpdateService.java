/*
 * Migrates a model's template-user rows not yet at version V2. For each row with an entity, it
 * finds a view of the entity dimension whose cache contains that entity, writes that view's group
 * and id back, and marks the row V2. update builds a priority-ordered map from view group to views
 * using the model cache and the eb_dimensionview_group rows. getParamArray and the
 * getEbDimensionview overloads then pick the first matching view in that order. Updates run as
 * batched SQL, each batch in its own transaction.
 */
package kd.epm.eb.business.DimensionView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.DbBatchPojo;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * 模板人员表
 * （1）从旧版升级到新版的数据修复
 * （2）视图成员缓存接口升级
 *
 */
public class TemplateUserUpdateService {
    /**
     * Written by the update SQL and excluded by the query, so rows already migrated are skipped on
     * later runs.
     */
    public static final String V2 = "V2";
    /**
     * Source value that marks preset view groups in getPrefabViewGroupIdLongList.
     */
    public static final String DEFAULT_VIEW_GROUP_SOURCE = "1";

    /**
     * Returns the number of rows queued for update, or 0 when there is nothing to migrate.
     */
    public static int update(Long modelIdLong) {

        // 模板人员表，获取人员表中未升级的数据

        String ebTemplateuserSelectFieldString = "id, entityid, viewgroup, viewid";
        QFilter[] ebTemplateuserFilterArray = new QFilter("modelid", "=", modelIdLong)
                .and("version", "!=", V2)
                .toArray();
        DynamicObjectCollection ebTemplateuserDynamicObjectCollection = QueryServiceHelper.query(
                "eb_templateuser_entity", ebTemplateuserSelectFieldString, ebTemplateuserFilterArray);
        if (CollectionUtils.isEmpty(ebTemplateuserDynamicObjectCollection)) {
            return 0;
        }

        // Rows with a null or zero entityid cannot be matched to a view, so they are dropped and
        // stay unmigrated.
        List<DynamicObject> ebTemplateuserDynamicObjectList = ebTemplateuserDynamicObjectCollection.stream()
                .filter(item -> ObjUtils.notNullOrZero(item.getLong("entityid")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ebTemplateuserDynamicObjectList)) {
            return 0;
        }

        // 视图成员缓存接口

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);

        // Only views of the entity dimension are considered.
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        String ebDimensionviewGroupSelectFieldString = "id, defaultview, source";
        QFilter[] ebDimensionviewGroupFilterArray = new QFilter("model", "=", modelIdLong)
                .and("dimension", "=", dimension.getId()).toArray();
        DynamicObjectCollection ebDimensionviewGroupDynamicObjectCollection = QueryServiceHelper.query(
                "eb_dimensionview_group", ebDimensionviewGroupSelectFieldString, ebDimensionviewGroupFilterArray);

        // getViewList yields view ids, each resolved through getView. Views with no group id are
        // left out of the grouping.
        List<View> viewList = dimension.getViewList().stream()
                .map(dimension::getView)
                .filter(item -> item != null && ObjUtils.notNullOrZero(item.getViewGroupId()))
                .collect(Collectors.toList());
        // groupingBy gives unordered sets, so the priority order is imposed below.
        Map<Long, Set<View>> viewGroupIdAndViewSetMap = viewList.stream()
                .collect(Collectors.groupingBy(View::getViewGroupId, Collectors.mapping(item -> item, Collectors.toSet())));



        // 排序为（1）默认视图分组下的最新默认视图；（2）预置视图分组下的视图；（3）其他视图分组是按原顺序

        List<Long> sortViewGroupIdLongList = new ArrayList<>(16);
        List<Long> sortViewIdLongList = new ArrayList<>(16);

        // The dimension's default view and its group go first in both order lists.
        Long dimensionDefaultViewIdLong = dimension.getDefaultViewId();
        if (ObjUtils.notNullOrZero(dimensionDefaultViewIdLong)) {
            View view = LambdaUtils.getTarget(viewList, item -> dimensionDefaultViewIdLong.equals(item.getId()));
            if (view != null) {
                sortViewGroupIdLongList.add(view.getViewGroupId());
                sortViewIdLongList.add(view.getId());
            }
        }

        sortViewGroupIdLongList.addAll(getPrefabViewGroupIdLongList(ebDimensionviewGroupDynamicObjectCollection));
        sortViewGroupIdLongList.addAll(viewGroupIdAndViewSetMap.keySet());
        // Groups are ordered as: the default view's group, then preset groups in query order, then
        // the rest; distinct keeps first occurrences. For example, default group 7, preset groups
        // [3,7] and map keys {3,5,7} give [7,3,5].
        sortViewGroupIdLongList = sortViewGroupIdLongList.stream()
                .filter(item -> ObjUtils.notNullOrZero(item))
                .distinct().collect(Collectors.toList());

        // Views are ordered as: the dimension default, then group default views, then the
        // dimension's own view list.
        sortViewIdLongList.addAll(getDefaultViewIdLongList(ebDimensionviewGroupDynamicObjectCollection));
        sortViewIdLongList.addAll(dimension.getViewList());
        sortViewIdLongList = sortViewIdLongList.stream()
                .filter(item -> ObjUtils.notNullOrZero(item))
                .distinct().collect(Collectors.toList());

        // LinkedHashMap keeps the group priority. Groups with no grouped views are skipped.
        Map<Long, Set<View>> sortViewGroupIdAndViewSetMap = new LinkedHashMap<>(viewGroupIdAndViewSetMap.size());
        for (Long viewGroupIdLong : sortViewGroupIdLongList) {
            Set<View> viewSet = viewGroupIdAndViewSetMap.get(viewGroupIdLong);
            if (CollectionUtils.isEmpty(viewSet)) {
                continue;
            }

            Set<View> sortViewSet = new LinkedHashSet<>(viewSet.size());
            Map<Long, View> viewMap = viewSet.stream().collect(Collectors.toMap(View::getId, item -> item));
            // Each group's views are re-collected in the order of sortViewIdLongList into a
            // LinkedHashSet, so later lookups try views in priority order.
            for (Long viewIdLong : sortViewIdLongList) {
                View view = viewMap.get(viewIdLong);
                if (view == null) {
                    continue;
                }

                sortViewSet.add(view);
            }

            sortViewGroupIdAndViewSetMap.put(viewGroupIdLong, sortViewSet);
        }

        // 批量保存

        DbBatchPojo dbBatchPojo = new DbBatchPojo();
        dbBatchPojo.setDbRoute(DbUtils.EPM_DBROUTE);
        // Parameters follow the placeholders: view group id, view id, then row id.
        dbBatchPojo.setSqlString("update t_eb_templateuser set fviewgroupid=?,fviewid=?,fversion='V2' where fid=?");
        dbBatchPojo.setParamArrayList(new ArrayList<>(16));

        int countInteger = 0;
        for (DynamicObject ebTemplateuserDynamicObject : ebTemplateuserDynamicObjectList) {
            Object[] paramArray = getParamArray(modelCacheHelper, sortViewGroupIdAndViewSetMap, ebTemplateuserDynamicObject);
            // Rows whose entity is found in no candidate view are skipped and stay non-V2.
            if (ArrayUtils.isEmpty(paramArray)) {
                continue;
            }

            dbBatchPojo.getParamArrayList().add(paramArray);
            countInteger++;

            // Flushes once more than 500 rows are queued, i.e. at 501. Each flush commits in its
            // own transaction, so a later failure leaves earlier batches applied.
            if (dbBatchPojo.getParamArrayList().size() > 500) {
                try(TXHandle txHandle = TX.required("TemplateUserUpdateService.update")) {
                    try {
                        DbUtils.executeBatch(dbBatchPojo);
                    } catch (Throwable e) {
                        // Marks the transaction for rollback, then rethrows so the caller sees the
                        // failure.
                        txHandle.markRollback();
                        throw e;
                    }
                }
                dbBatchPojo.getParamArrayList().clear();
            }
        }

        // When nothing remains after the last flush, no final transaction is opened.
        if (CollectionUtils.isEmpty(dbBatchPojo.getParamArrayList())) {
            return countInteger;
        }

        try(TXHandle txHandle = TX.required("TemplateUserUpdateService.update")) {
            try {
                DbUtils.executeBatch(dbBatchPojo);
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }

        return countInteger;
    }

    private static List<Long> getDefaultViewIdLongList(DynamicObjectCollection ebDimensionviewGroupDynamicObjectCollection) {
        return ebDimensionviewGroupDynamicObjectCollection.stream()
                .map(item -> item.getLong("defaultview"))
                .filter(item -> ObjUtils.notNullOrZero(item))
                .collect(Collectors.toList());
    }

    private static List<Long> getPrefabViewGroupIdLongList(DynamicObjectCollection ebDimensionviewGroupDynamicObjectCollection) {
        return ebDimensionviewGroupDynamicObjectCollection.stream()
                .filter(item -> DEFAULT_VIEW_GROUP_SOURCE.equals(item.getString("source")))
                .map(item -> item.getLong("id"))
                .collect(Collectors.toList());
    }

    public static Object[] getParamArray(IModelCacheHelper modelCacheHelper, Map<Long, Set<View>> sortViewGroupIdAndViewSetMap, DynamicObject ebTemplateuserDynamicObject) {
        // A zero group id makes getEbDimensionview search every group.
        long viewgroupIdLong = ebTemplateuserDynamicObject.getLong("viewgroup");
        long entityIdLong = ebTemplateuserDynamicObject.getLong("entityid");

        View view = getEbDimensionview(modelCacheHelper, sortViewGroupIdAndViewSetMap, viewgroupIdLong, entityIdLong);
        if (view == null) {
            return null;
        }

        // Writes the found view's own group id. When the row already had a group, the search stays
        // inside it, so the group is unchanged.
        return ObjUtils.getObjectArray(view.getViewGroupId(), view.getId(), ebTemplateuserDynamicObject.getLong("id"));
    }

    /**
     * When the row has no group, views from all groups are searched. They are collected into an
     * ordered set, so the priority order is kept and the first matching view is returned.
     */
    public static View getEbDimensionview(IModelCacheHelper modelCacheHelper, Map<Long, Set<View>> sortViewGroupIdAndViewSetMap, Long viewgroupIdLong, Long entityIdLong) {
        Set<View> viewSet;
        // With a group id, only that group's views are searched. A group absent from the map gives
        // a null set and so a null result.
        if (ObjUtils.notNullOrZero(viewgroupIdLong)) {
            viewSet = sortViewGroupIdAndViewSetMap.get(viewgroupIdLong);
        } else {
            // The flattened LinkedHashSet keeps the group order and then the view order within
            // each group.
            viewSet = sortViewGroupIdAndViewSetMap.values().stream()
                    .flatMap(item -> item.stream())
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        return getEbDimensionview(modelCacheHelper, viewSet, entityIdLong);
    }

    /**
     * Returns the first view, in set order, whose cache holds the entity member. Returns null for
     * an empty set or when no view matches.
     */
    public static View getEbDimensionview(IModelCacheHelper modelCacheHelper, Set<View> viewSet, Long entityIdLong) {
        if (CollectionUtils.isEmpty(viewSet)) {
            return null;
        }

        for (View view : viewSet) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), view.getId(), entityIdLong);
            if (member != null) {
                return view;
            }
        }

        return null;
    }
}
