/*
 * Answers lookups about business models, meaning records of the eb_businessmodel entity, and the
 * datasets, dimensions, view groups and views linked to them. Some methods run raw SQL through the
 * epm database route and others use ORM queries or cached loads. The static helpers read a loaded
 * business model's "viewentry" collection, where an entry pairs a dimension with a view group that
 * may carry a default view, and most of them return maps keyed by dimension number. Instance
 * methods are reached through the getInstance singleton, and no method keeps state between calls.
 * A null or 0 id is mostly treated as absent and gives an empty collection, null or 0L, depending
 * on the method.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;

import org.jetbrains.annotations.NotNull;

public class BusinessModelServiceHelper {

    private BusinessModelServiceHelper() {
    }

    /**
     * Single shared instance returned by getInstance; the class declares no instance fields, so
     * callers share nothing mutable through it.
     */
    private static final BusinessModelServiceHelper instance = new BusinessModelServiceHelper();

    /**
     * Dotted path from a business model through its view entry and view group to the default view.
     * It is passed as the selected field and then used again as the key to read the value from the
     * returned row.
     */
    private static final String VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW = "viewentry.viewgroup.defaultview";
    private static final String VIEW_ENTRY_VIEW_GROUP = "viewentry.viewgroup";
    /**
     * Same path but relative to one view entry row, for walking entries that are already loaded.
     */
    private static final String VIEW_GROUP_DEFAULT_VIEW = "viewgroup.defaultview";

    public static BusinessModelServiceHelper getInstance() {
        return instance;
    }

    /**
     * Collects the fid of every t_eb_dataset row whose fbizmodelid matches, in the order the query
     * returns them. A null or 0 id returns the empty list without touching the database.
     */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> datasetIds = new LinkedList<>();
        if (Objects.isNull(bizModelId) || Objects.equals(bizModelId, 0L)) {
            return datasetIds;
        }
        // Try-with-resources closes the DataSet even if reading a row fails; the single
        // placeholder binds bizModelId.
        try (DataSet ds = DB.queryDataSet("dataset", DBRoute.of("epm"), "select fid from t_eb_dataset where fbizmodelid = ?", new Object[]{bizModelId})) {
            Row row = null;
            if (Objects.nonNull(ds)) {
                while (ds.hasNext()) {
                    row = ds.next();
                    datasetIds.add(row.getLong("fid"));
                }
            }
        }
        return datasetIds;

    }

    /**
     * Reads fdatasetdim for every t_eb_datasetdim row whose fid is in the list. The HashSet folds
     * dimensions that several datasets share into one entry. A null or empty list returns before
     * any SQL is built.
     */
    public Set<Long> queryDimId(List<Long> dataSetIds) {
        Set<Long> dimIds = new HashSet<>();
        if (Objects.isNull(dataSetIds) || dataSetIds.size() == 0) {
            return dimIds;
        }

        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdatasetdim from t_eb_datasetdim where ");
        sql.appendIn("fid", dataSetIds.toArray());
        try (DataSet ds = DB.queryDataSet("datasetDim", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    dimIds.add(row.getLong("fdatasetdim"));
                }
            }
        }
        return dimIds;
    }

    /**
     * Chains the two queries: business model to dataset ids, then dataset ids to dimension ids.
     * Example: datasets 11 and 12 referencing dimensions 5, 6 and 6, 7 give {5, 6, 7}. A null or 0
     * id yields an empty list in the first step, so the second step returns an empty set.
     */
    public Set<Long> queryDimIdByBizModelId(Long bizModelId) {
        List<Long> datasetIds = queryDataSetIds(bizModelId);
        return queryDimId(datasetIds);
    }

    /**
     * Existence check: true when some t_eb_viewentry row has fid equal to bizModelId and
     * fdimensionid equal to dimensionId. "top 1" stops at the first row because only whether one
     * exists matters.
     */
    public boolean queryDimIdByBizModelId(@NotNull Long bizModelId, @NotNull Long dimensionId) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select top 1 fid from t_eb_viewentry where fid = ?", bizModelId)
                .append(" and fdimensionid = ?", dimensionId);
        try (DataSet ds = DB.queryDataSet("queryDimId", BgBaseConstant.epm, sql)) {
            return ds != null && ds.hasNext();
        }
    }

    /**
     * Keeps the dimensions from the given list whose number appears among the business model's
     * view entries, in the list's own order. Example: entries for ORG and ACCOUNT and an input of
     * ACCOUNT, PERIOD, ORG give ACCOUNT, ORG. A null or 0 id, a model that can't be loaded, or no
     * view entries give an empty list.
     */
    public static List<Dimension> getRefDim(Long busModelId, List<Dimension> dimensions) {
        List<Dimension> refDims = new LinkedList<>();
        if (Objects.nonNull(busModelId) && !Objects.equals(busModelId, 0L)) {
            DynamicObject busModel = queryBusModel(busModelId);
            if (Objects.nonNull(busModel) && busModel.getDynamicObjectCollection("viewentry") != null) {
                DynamicObjectCollection entries = busModel.getDynamicObjectCollection("viewentry");
                Set<String> refDimNumbers = new HashSet<>(entries.size());
                for (DynamicObject entry : entries) {
                    refDimNumbers.add(entry.getString("dimension.number"));
                }
                for (Dimension dimension : dimensions) {
                    if (refDimNumbers.contains(dimension.getNumber())) {
                        refDims.add(dimension);
                    }
                }
                return refDims;
            } else {
                return refDims;
            }
        } else {
            return refDims;
        }
    }

    /**
     * Cached load limited to the id and the view entry's dimension and view properties, which is
     * what getRefDim reads.
     */
    private static DynamicObject queryBusModel(Long busModelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel", "id, viewentry.dimension, viewentry.view");
    }

    /**
     * Converts the dimension number to an id within the model through getDimId. It then reads that
     * dimension's view group default view on the business model and returns 0L when no row
     * matches. An unknown number makes getDimId return 0L, and that 0 is still used as the filter
     * value.
     */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId) {
        Long dimId = this.getDimId(dimNumber, modelId);
        QFilter qf1 = new QFilter("id", "=", busModelId);
        QFilter qf2 = new QFilter("viewentry.dimension", "=", dimId);
        DynamicObject query = QueryServiceHelper.queryOne("eb_businessmodel", VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW,
            new QFilter[]{qf1.and(qf2)});
        if (null != query) {
            return query.getLong(VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW);
        } else {
            return 0L;
        }
    }

    /**
     * Same lookup as the overload above, with the two conditions collected through QFBuilder
     * instead of chained QFilter.and.
     */
    public Long getViewId(Long busModelId, String dimNumber, Long modelId, boolean needBaseView) {
        Long dimId = this.getDimId(dimNumber, modelId);
        QFBuilder qb = new QFBuilder();
        qb.add("id", "=", busModelId);
        qb.add("viewentry.dimension", "=", dimId);

        DynamicObject query = QueryServiceHelper.queryOne("eb_businessmodel",
            VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW, qb.toArrays());
        if (null != query) {
            return query.getLong(VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW);
        } else {
            return 0L;
        }
    }

    /**
     * Maps each requested dimension id to its default view id on the business model, turning a
     * missing view into 0L. It returns null, not an empty map, when no row matches, so callers
     * must check for null. If two rows carry the same dimension, the later one overwrites the
     * earlier.
     */
    public Map<Long, Long> getViewIds(Long busModelId, Set<Long> dims) {
        QFilter qf1 = new QFilter("id", "=", busModelId);
        QFilter qf2 = new QFilter("viewentry.dimension", "in", dims);
        Map<Long, Long> map = new HashMap<>(16);
        DynamicObjectCollection queryIds = QueryServiceHelper.query("eb_businessmodel",
            "viewentry.dimension, viewentry.viewgroup.defaultview", new QFilter[]{qf1.and(qf2)});
        if (queryIds != null && queryIds.size() > 0) {
            for (DynamicObject dy : queryIds) {
                Long view = dy.getLong(VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW);
                if (view == null) {
                    view = 0L;
                }

                map.put(dy.getLong("viewentry.dimension"), view);
            }

            return map;
        } else {
            return null;
        }
    }

    /**
     * 获取维度视图map信息,key-dim,value-view
     */
    public static Map<String, Long> getViewIds(Long busModelId) {
        // The full business model is loaded from cache with no field list, so the nested view
        // group and default view are there for getDefaultViewIdByBusModel. A null or 0 id gives
        // Collections.emptyMap, which is immutable, so callers must not add to the result.
        if (Objects.nonNull(busModelId) && !Objects.equals(0L, busModelId)) {
            DynamicObject busModel = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel");
            return getDefaultViewIdByBusModel(busModel);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 查询业务模型维度-视图组关联信息,key-dim,value-viewgroup
     *
     * @param busModelId 业务模型id
     * @return 业务模型维度-视图组关联
     */
    public static Map<String, Long> getViewGroupIds(Long busModelId) {
        // Same load-then-delegate pattern as getViewIds, but the map values are view group ids,
        // not default view ids.
        if (Objects.nonNull(busModelId) && !Objects.equals(0L, busModelId)) {
            DynamicObject busModel = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel");
            return getViewGroupIdByBusModel(busModel);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 获取维度视图map信息,key-dim,value-view
     *
     * @param busModelId 业务模型id
     * @return 业务模型维度-视图关系
     */
    public static Map<String, Long> getViewIds(Long busModelId, boolean includeBase) {
        // Follows the same path as the single-argument getViewIds: full cached load, then default
        // view per dimension number.
        if (Objects.nonNull(busModelId) && !Objects.equals(0L, busModelId)) {
            DynamicObject busModel = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel");

            // 获取维度视图默认视图
            return getDefaultViewIdByBusModel(busModel);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * 获取维度视图组
     *
     * @param busModel 业务模型
     * @return key维度编码,value维度视图组ID
     */
    public static Map<String, Long> getViewGroupIdsByBusinessModel(DynamicObject busModel) {
        // busModel must not be null and every entry that has a view group must have a dimension,
        // because both are dereferenced with no check. Entries without a view group are skipped,
        // and a repeated dimension number keeps the last view group id.
        Map<String, Long> viewGroupIds = Maps.newHashMap();
        DynamicObjectCollection viewEntry = busModel.getDynamicObjectCollection("viewentry");
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewEntry)) {
            for (DynamicObject entry : viewEntry) {
                DynamicObject viewGroup = entry.getDynamicObject("viewgroup");
                if (viewGroup != null) {
                    viewGroupIds.put(entry.getDynamicObject("dimension").getString("number"), viewGroup.getLong("id"));
                }
            }
        }
        return viewGroupIds;
    }



    /**
     * 获取维度的所有视图id列表
     *
     * @param busModelId 业务模型id
     * @return 维度所有视图列表
     */
    public static Map<String, List<Long>> getViewGroupViewIdsByBusinessModel(Long busModelId) {
        // Loads the whole business model from cache and delegates to the object overload. A null
        // or 0 id returns an immutable empty map.
        if (Objects.nonNull(busModelId) && !Objects.equals(0L, busModelId)) {
            DynamicObject busModel = BusinessDataServiceHelper.loadSingleFromCache(busModelId, "eb_businessmodel");
            return getViewGroupViewIdsByBusinessModel(busModel);
        }
        return Collections.emptyMap();
    }

    /**
     * Groups view ids by dimension number through the callback. Each list is created only when the
     * first view of its dimension arrives, so dimensions with no views are absent from the map.
     */
    public static Map<String, List<Long>> getViewGroupViewIdsByBusinessModel(DynamicObject busModel) {
        Map<String, List<Long>> viewIdsMap = new HashMap<>(16);
        //获取视图组
        getViewGroupViewsByBusinessModel(busModel, viewObj -> {
            List<Long> viewIds = viewIdsMap.computeIfAbsent(viewObj.getString("dimension.number"), k -> new ArrayList<>(16));
            viewIds.add(viewObj.getLong("id"));
        });

        return viewIdsMap;
    }

    /**
     * 获取维度的所有视图编码与id列表
     *
     * @param busModel 业务模型
     * @return 维度视图的编码与id的映射关联
     */
    public static Map<String, Map<String, Long>> getViewGroupViewNumIdsByBusinessModel(DynamicObject busModel) {
        // Like the list form, but each dimension maps view number to view id. If a dimension has
        // two views with the same number, the last one seen wins.
        Map<String, Map<String, Long>> viewIdsMap = new HashMap<>(16);
        //获取视图组
        getViewGroupViewsByBusinessModel(busModel, viewObj -> {
            Map<String, Long> viewIdNumMap = viewIdsMap.computeIfAbsent(viewObj.getString("dimension.number"), k -> new HashMap<>(16));
            viewIdNumMap.put(viewObj.getString("number"), viewObj.getLong("id"));
        });

        return viewIdsMap;
    }

    /**
     * Works in three steps. It collects the view group id of each entry, adds the groups whose
     * parent is one of those ids, then queries views whose view group is in the combined list and
     * passes each view to the consumer. Example: group 100 with child group 101 gives the views
     * under both 100 and 101. A null model or no view entries means the consumer is never called.
     */
    public static void getViewGroupViewsByBusinessModel(DynamicObject busModel, Consumer<DynamicObject> viewConsumer) {
        if (Objects.isNull(busModel)) {
            return;
        }
        DynamicObjectCollection viewEntry = busModel.getDynamicObjectCollection("viewentry");
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewEntry)) {
            List<Long> viewGroupAndDirIds = new ArrayList<>(16);
            for (DynamicObject entry : viewEntry) {
                DynamicObject viewGroup = entry.getDynamicObject("viewgroup");
                if (Objects.nonNull(viewGroup)) {
                    viewGroupAndDirIds.add(viewGroup.getLong("id"));
                }
            }
            // Only groups whose parent is directly one of the collected view group ids are added,
            // so groups nested two or more levels below a view group are not searched.
            QFilter qFilter = new QFilter("parent", "in", viewGroupAndDirIds);
            DynamicObjectCollection viewGroupDirs = QueryServiceHelper.query("eb_dimensionview_group", "id", qFilter.toArray());
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewGroupDirs)) {
                for (DynamicObject viewGroupDir : viewGroupDirs) {
                    viewGroupAndDirIds.add(viewGroupDir.getLong("id"));
                }
            }

            QFilter qFilter1 = new QFilter("viewgroup", "in", viewGroupAndDirIds);
            // The selected fields number, id and dimension.number are exactly the keys the
            // callbacks in this class read.
            DynamicObjectCollection viewIdDynList = QueryServiceHelper.query("eb_dimensionview", "number,id,dimension.number", qFilter1.toArray());
            //逐个回调视图
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(viewIdDynList)) {
                for (DynamicObject viewId : viewIdDynList) {
                    viewConsumer.accept(viewId);
                }
            }
        }
    }

    /**
     * 获取维度视图map信息,key-dim,value-view
     */
    public static Map<String, Long> getEditViewIds(Long busModelId) {
        // Delegates unchanged to getViewIds, so the edit view of a dimension is its view group's
        // default view.
        return getViewIds(busModelId);
    }

    /**
     * 获取业务模型下所有维度的默认视图id
     *
     * @param busModel DynamicObject
     * @return 业务模型维度视图关系
     */
    public static Map<String, Long> getDefaultViewIdByBusModel(DynamicObject busModel) {
        // An entry is skipped when its view group, default view or dimension is missing, or when
        // IDUtils.isEmptyLong rejects the default view id. A later entry with the same dimension
        // number overwrites an earlier one. A null model returns an immutable empty map, while a
        // model with no entries returns an empty mutable map.
        if (Objects.isNull(busModel)) {
            return Collections.emptyMap();
        }

        Map<String, Long> views = Maps.newHashMapWithExpectedSize(32);
        DynamicObjectCollection entries = busModel.getDynamicObjectCollection("viewentry");
        if (entries == null) {
            return views;
        } else {
            for (DynamicObject entry : entries) {
                DynamicObject viewGroup = entry.getDynamicObject("viewgroup");
                if (viewGroup == null) {
                    continue;
                }

                DynamicObject defaultView = viewGroup.getDynamicObject("defaultview");
                if (defaultView == null) {
                    continue;
                }

                Long viewId = defaultView.getLong("id");
                if (IDUtils.isEmptyLong(viewId)) {
                    continue;
                }

                DynamicObject dimension = entry.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }
                String dimNumber = dimension.getString("number");
                views.put(dimNumber, viewId);
            }
            return views;
        }
    }

    /**
     * 获取业务模型下所有维度视图组
     *
     * @param busModel DynamicObject
     * @return 所有维度视图组信息
     */
    public static Map<String, Long> getViewGroupIdByBusModel(DynamicObject busModel) {
        // An entry is skipped when it has no view group or no dimension. Unlike the default view
        // map, the view group id is stored without an emptiness check.
        if (Objects.isNull(busModel)) {
            return Collections.emptyMap();
        }

        Map<String, Long> viewGroups = Maps.newHashMapWithExpectedSize(32);
        DynamicObjectCollection entries = busModel.getDynamicObjectCollection("viewentry");
        if (entries == null) {
            return viewGroups;
        } else {
            for (DynamicObject entry : entries) {
                //维度视图组
                DynamicObject viewGroup = entry.getDynamicObject("viewgroup");
                if (viewGroup == null) {
                    continue;
                }

                //业务模型维度
                DynamicObject dimension = entry.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }

                Long viewGroupId = viewGroup.getLong("id");
                String dimNumber = dimension.getString("number");
                viewGroups.put(dimNumber, viewGroupId);
            }
            return viewGroups;
        }
    }

    /**
     * Finds the epm_dimension row with this number inside the model and returns 0L when none
     * exists; callers then use that value directly as a filter.
     */
    private Long getDimId(String dimNumber, Long modelId) {
        QFilter qf1 = new QFilter("number", "=", dimNumber);
        QFilter qf2 = new QFilter("model", "=", modelId);
        DynamicObject query = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qf1.and(qf2)});
        if (null != query) {
            return query.getLong("id");
        } else {
            return 0L;
        }
    }

    /**
     * Returns the cached map keyed by business model id, holding only id, name and number. A null
     * or 0 model id returns null, not an empty map.
     */
    public Map<Object, DynamicObject> getBusModelsByModelId(Long modelId) {
        if (modelId != null && !modelId.equals(0L)) {
            QFilter qf1 = new QFilter("model", "=", modelId);
            return BusinessDataServiceHelper.loadFromCache("eb_businessmodel",
                "id, name, number", new QFilter[]{qf1});
        } else {
            return null;
        }
    }


    public List<Long> getBusModelIdsByModelId(Long modelId) {
        if (modelId != null && !modelId.equals(0L)) {
            QFilter qf1 = new QFilter("model", "=", modelId);
            Map<Object, DynamicObject> busModels = BusinessDataServiceHelper.loadFromCache("eb_businessmodel",
                "id, name, number", new QFilter[]{qf1});

            List<Long> bizModelIds = new ArrayList<>();
            // Each key is cast to Long, so the cache keys are expected to be Long ids.
            busModels.keySet().forEach(bizmodelId -> bizModelIds.add((Long) bizmodelId));
            return bizModelIds;
        } else {
            return null;
        }
    }

    /**
     * Finds business models whose view entry default view equals viewId. An id that IDUtils.isNull
     * rejects returns an immutable empty list.
     */
    public List<Long> getBusModelIdsByViewId(Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return Collections.emptyList();
        }

        List<Long> busModelIds = new ArrayList<>(32);
        QFilter qf = new QFilter(VIEW_ENTRY_VIEW_GROUP_DEFAULT_VIEW, "=", viewId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{qf});
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                busModelIds.add(dynamicObject.getLong("id"));
            }
        }
        return busModelIds;
    }

    /**
     * 根据Id和视图组Id查询业务模型Id列表
     *
     * @param modelId      模型id
     * @param viewGroupIds 视图组Id
     * @return 业务模型id列表
     */
    public List<Long> getBusModelIdsByViewGroupId(Long modelId, Set<Long> viewGroupIds) {
        // Both a model id and at least one view group id are needed; otherwise an immutable empty
        // list is returned without a query.
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(viewGroupIds)) {
            return Collections.emptyList();
        }

        List<Long> busModelIds = new ArrayList<>(32);

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("viewentry.viewgroup", "in", viewGroupIds);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", "id", builder.toArray());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                busModelIds.add(dynamicObject.getLong("id"));
            }
        }
        return busModelIds;
    }

    /**
     * 获取模型默认业务模型
     *
     * @param modelId 模型id
     * @return 默认的业务模型
     */
    public DynamicObject getDefaultBusModel(Long modelId, String fields) {
        // Filters on the model and a fixed business model number. With an empty field list every
        // property is loaded from cache; otherwise only the listed fields. A model id that
        // IDUtils.isNull rejects returns null.
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", "AunnalBudget");
        if (StringUtils.isEmpty(fields)) {
            return BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", builder.toArray());
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", fields, builder.toArray());
        }
    }

    /**
     * 获取引用基础维度的业务模型集合
     *
     * @param modelId 模型id
     * @param dimId   维度id
     * @return 业务模型列表
     */
    public List<Long> getRefBaseViewBizModelIdsByDimId(Long modelId, Long dimId) {
        // Queries the business models in the model that reference the dimension and keeps an id
        // only when the returned viewGroup value passes IDUtils.isNotEmptyLong.
        List<Long> bizModelIds = new ArrayList<>();
        //查询引用该维度的业务模型
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("viewentry.dimension", "=", dimId);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", "id,viewentry.viewgroup as viewGroup", builder.toArray());
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dynamicObjects)) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (IDUtils.isNotEmptyLong(dynamicObject.getLong("viewGroup"))) {
                    bizModelIds.add(dynamicObject.getLong("id"));
                }
            }
        }

        return bizModelIds;
    }

    /**
     * 获取引用视图的业务模型集合
     * 1.viewId如果为空或0，那么则取所有业务模型
     * 2.viewId不为0，取引用视图的业务模型集合
     *
     * @param viewId  视图ID
     * @param modelId 模型ID
     * @return 引用视图的业务模型
     */
    public List<Long> getRefBizModelIdsByViewId(Long viewId, Long modelId) {
        // Loads every business model of the model from cache. With a null or 0 viewId every id is
        // returned. Otherwise an id is added once, at the first view entry whose view group's
        // default view equals viewId, because the break stops the scan. Example: viewId 9 and
        // models A (default views 3, 9) and B (default view 4) give only A.
        List<Long> bizModelIds = new ArrayList<>();
        // 视图Id为空或0时，返回所有业务模型ID
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        Map<Object, DynamicObject> bizModelObjs = BusinessDataServiceHelper.loadFromCache("eb_businessmodel", "viewentry.viewgroup,id,number", qfBuilder.toArray());
        //视图id不为0 判断视图是否匹配
        boolean checkView = viewId != null && !viewId.equals(0L);
        bizModelObjs.values().forEach(obj -> {
            long id = obj.getLong("id");
            if (checkView) {
                DynamicObjectCollection viewentry = obj.getDynamicObjectCollection("viewentry");
                if (viewentry != null) {
                    for (DynamicObject entryRow : viewentry) {
                        // Reads the default view through the entry's view group in one nested
                        // path.
                        DynamicObject defaultView = entryRow.getDynamicObject(VIEW_GROUP_DEFAULT_VIEW);
                        if (defaultView == null) {
                            continue;
                        }
                        Long vId = defaultView.getLong("id");
                        if (viewId.equals(vId)) {
                            bizModelIds.add(id);
                            break;
                        }
                    }
                }
            } else {
                bizModelIds.add(id);
            }
        });
        return bizModelIds;
    }

    /**
     * Queries business models whose id is in the given set and groups the dimension ids of their
     * view entries under each id. The HashSet removes repeated dimension ids for the same model.
     */
    public static Map<Long, Set<Long>> getRefDimsByBCRIds(Set<Long> bizCtrlRangeIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        DynamicObjectCollection dynamicObject = QueryServiceHelper.query("eb_businessmodel",
                "id,viewentry.dimension as dimId", new QFilter[]{new QFilter("id", "in", bizCtrlRangeIds)});
        for (DynamicObject obj : dynamicObject) {
            Long bcrId = obj.getLong("id");
            Long dimId = obj.getLong("dimId");
            Set<Long> dimIds = result.computeIfAbsent(bcrId, key -> new HashSet<>(16));
            dimIds.add(dimId);
        }
        return result;
    }

    /**
     * 通过业务模型id来，获取业务模型对象
     *
     * @param businessModelId 业务模型id
     * @return 业务模型对象
     */
    public DynamicObject getBusinessModel(Long businessModelId) {
        // Cached load of id, name and number for one business model; a null or 0 id returns null.
        if (businessModelId != null && !businessModelId.equals(0L)) {
            QFilter qf1 = new QFilter("id", "=", businessModelId);
            return BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_businessmodel",
                    "id, name, number",
                    new QFilter[]{qf1});
        } else {
            return null;
        }
    }

    /**
     * 检查业务模型下是否有指定编码的维度
     *
     * @return true-存在，false-不存在
     */
    public static boolean checkExistDim(IModelCacheHelper modelCacheHelper, Long busModelId, String dimensionNumber) {
        // Returns false unless the helper, a usable business model id and a non-empty number are
        // all present. It then scans the model's dimensions and stops at the first number match,
        // so an empty dimension list also gives false.
        if (null != modelCacheHelper && !IDUtils.isNull(busModelId) && !StringUtils.isEmpty(dimensionNumber)) {
            List<Dimension> dimensions = modelCacheHelper.getDimensionListByBusModel(busModelId);
            boolean checkICDim = false;
            for (Dimension dim : dimensions) {
                checkICDim = StringUtils.equals(dimensionNumber, dim.getNumber());
                if (checkICDim) {
                    break;
                }
            }
            return checkICDim;
        }

        return false;
    }

    /**
     * 检查是否有对应视图的填报视图组或者填报视图
     * @param modelId 模型id
     * @param viewId 视图id
     * @return 是否有对应视图的填报视图组或者填报视图
     */
    public static boolean hasEditView(@NotNull Long modelId, @NotNull Long viewId) {
        boolean re = false;
        // True when at least one t_eb_dimensionview_group row in the model names this view as its
        // fdefaultview; "top 1" stops at the first such row.
        try (DataSet ds = DB.queryDataSet("queryEditView", BgBaseConstant.epm, "select top 1 fdefaultview from t_eb_dimensionview_group where fmodelid = ? and fdefaultview = ?", new Object[]{modelId, viewId})) {
            if (null != ds && ds.hasNext()) {
                re = true;
            }
        }
        return re;
    }
}
