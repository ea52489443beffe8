/*
 * Looks up dimension views (called tabs in the comments) of budget models and the ids tied to
 * them, mostly through filtered ORM queries on eb_dimensionview, eb_viewmember,
 * eb_dimensionview_group, eb_businessmodel and epm_changetypemembertree, plus two raw SQL queries
 * on the epm route. Instance methods are reached through the single shared instance. Static
 * methods decide which view applies to a dimension: from a map keyed by dimension number or
 * dimension_partition, from a business model's view entries, or from a data set's default view
 * through the model cache. No state is kept between calls, so methods can be called in any order.
 * Most lookups return 0L or an empty map when nothing matches, and a few return null, as noted at
 * each method.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;

public class DimensionViewServiceHelper {

    private static final Log log = EpmLogFactory.getLog(DimensionViewServiceHelper.class);

    private DimensionViewServiceHelper() {
        super();
    }

    /**
     * Eagerly created singleton; the private constructor keeps it the only instance, and it has no
     * instance fields.
     */
    private static final DimensionViewServiceHelper instance = new DimensionViewServiceHelper();

    public static DimensionViewServiceHelper getInstance() {
        return instance;
    }

    /**
     * 根据成员ids 查询视图成员id
     */
    public List<Long> queryViewIdsByMemberId(List<Long> memberIds) {
        List<Long> viewIds = new ArrayList<>(16);
        // Collects the id of each eb_viewmember row whose memberid is in the list, one entry per
        // row, so the result holds view-member record ids rather than the ids of the views
        // themselves.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryViewIdsByMemberId",
                "eb_viewmember",
                "id",
                new QFilter[]{new QFilter("memberid", "in", memberIds)},
                "")) {

            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    viewIds.add(row.getLong("id"));
                }
            }
        }
        return viewIds;
    }

    /**
     * 根据成员ids 查询视图成员id
     */
    public List<Long> queryViewIdsByMemberId(Long... memberIds) {
        List<Long> viewIds = new ArrayList<>(16);
        // Varargs form of the list version above, running the same query.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryViewIdsByMemberId",
                "eb_viewmember",
                "id",
                new QFilter[]{new QFilter("memberid", "in", memberIds)},
                "")) {

            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    viewIds.add(row.getLong("id"));
                }
            }
        }
        return viewIds;
    }

    /**
     * 根据维度ids 查询基础视图组
     *
     * @param dimIds
     * @return
     */
    public Map<Long, Long> queryViewGroupIdByDimIds(List<Long> dimIds) {

        Map<Long, Long> ids = new HashMap<>(16);
        // Only base (source 1) groups of type 1 with a non-zero default view count; if several
        // such groups share a dimension, the row read last wins.
        QFilter qFilter = new QFilter("source", "=", "1");
        QFilter qFilter1 = new QFilter("dimension", "in", dimIds);
        QFilter qFilter2 = new QFilter("defaultview", "is not null", "");
        qFilter2.and(new QFilter("defaultview", "!=", 0L));
        QFilter qFilter3 = new QFilter("type", "=", "1");

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryViewGroupIdByDimIds",
                "eb_dimensionview_group",
                "id,dimension",
                new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3},
                "")) {

            if (!dataSet.isEmpty()) {
                for (Row row : dataSet) {
                    ids.put(row.getLong("dimension"), row.getLong("id"));
                }
            }
        }
        // Every requested dimension appears in the result, and one without a matching group maps
        // to 0L, e.g. dimIds [5, 7] with a group only for 5 gives {5=that group's id, 7=0}.
        for (Long id : dimIds) {
            ids.putIfAbsent(id, 0L);
        }
        return ids;

    }

    /**
     * 根据模型和维度id查看视图id(基础)
     */
    public Long queryBaseViewId(Long modId, Long dimId) {
        // source "1" selects the base view; loadSingle yields at most one record, and 0L stands
        // for no base view.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modId);
        qfBuilder.add("dimension", "=", dimId);
        qfBuilder.add("source", "=", "1");
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id", qfBuilder.toArray());

        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * 根据视图编号查询视图id
     */
    public Long queryViewIdByViewNumber(Long modId, Long dimId, String viewNumber) {
        // Views are matched on model, dimension and number together; 0L means no match.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modId);
        qfBuilder.add("dimension", "=", dimId);
        qfBuilder.add("number", "=", viewNumber);
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id", qfBuilder.toArray());
        if (object != null) {
            return object.getLong("id");
        }
        return 0L;
    }

    /**
     * 根据模型查询维度视图信息
     */
    public Map<Long, Map<String, Long>> queryDimViewMap(Long modId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modId);
        Map<Long, Map<String, Long>> dimViewMap = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,number,dimension", qfBuilder.toArray());
        if (query != null && query.size() > 0) {
            for (DynamicObject dynamicObject : query) {
                Long dimension = dynamicObject.getLong("dimension");
                // Groups the rows as dimension id to (view number to view id), so the view
                // numbered V of dimension 9 is found at get(9).get(V).
                Map<String, Long> viewMap = dimViewMap.computeIfAbsent(dimension, k -> Maps.newHashMapWithExpectedSize(16));
                viewMap.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
            }
        }
        return dimViewMap;
    }

    public boolean isBaseView(Long viewId) {
        // A null id, a zero id and an id without a stored record are all treated as base;
        // otherwise source "1" marks a base view, the same value queryBaseViewId filters on.
        if (viewId == null || viewId == 0) {
            return true;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview", "source");
        if (object != null) {
            return "1".equals(object.getString("source"));
        }
        return true;
    }

    public Long queryBaseViewIdByNumber(Long modelId, String dimnumber) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        // Same as queryBaseViewId, but the dimension is matched by its number through the
        // dimension reference.
        qfBuilder.add("dimension.number", "=", dimnumber);
        qfBuilder.add("source", "=", "1");
        Long viewId = 0L;
        DynamicObject obj = QueryServiceHelper.queryOne("eb_dimensionview", "id", qfBuilder.toArray());
        if (obj != null) {
            viewId = obj.getLong("id");
        }
        return viewId;
    }

    public Map<String, String> queryCTFormula(Long viewId, Long bgmodel) {
        Map<String, String> map = new HashMap<>();
        QFilter filter_model = new QFilter("model", "=", bgmodel);
        QFilter filter_formulview = new QFilter("entryentity_formul.formulview", "=", viewId);
        // Each row is one formula entry of a change-type member whose formula view is viewId; keys
        // are member ids as strings, entries with empty names are skipped, and a member with
        // several entries keeps the name read last.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionViewServiceHelp.queryFormula", "epm_changetypemembertree",
                "id,entryentity_formul.formulaname",
                new QFilter[]{filter_model,filter_formulview}, "")) {
            for (Row row : dataSet) {
                if (StringUtils.isNotEmpty(row.getString("entryentity_formul.formulaname"))) {
                    map.put(row.getString("id"), row.getString("entryentity_formul.formulaname"));
                }
            }
        }
        return map;

    }

    /**
     * 获取变动类型成员的视图
     * @param id
     * @return
     */
    public Long getChangeTypeViewId(Long id) {
        // Reads the view field of one change-type member; 0L when no such member exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_changetypemembertree", "view",
                new QFilter[]{new QFilter("id", "=", id)});

        if (dynamicObject != null) {
            return dynamicObject.getLong("view");
        }

        return 0L;
    }

    /**
     * 根据页签编码获取页签id
     * @param modelId
     * @param viewNumbers
     * @return
     */
    public Map<String, Long> getViewIdByNumber(Long modelId, Long dimensionId, List<String> viewNumbers) {
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
        Model model = helper.getModelobj();
        // Models for which isModelByEB is true get an empty map and no query is run.
        if (model.isModelByEB()) {
            // EB 不支持查询页签信息
            return new HashMap<>(16);
        }

        // 过滤表达式
        QFilter q1 = new QFilter("model", "=", modelId);
        QFilter q2 = new QFilter("dimension", "=", dimensionId);
        QFilter q3 = new QFilter("number", "in", viewNumbers);

        DynamicObjectCollection viewObjs = QueryServiceHelper.query("eb_dimensionview", "id, number", new QFilter[] { q1, q2, q3});
        if (CollectionUtils.isEmpty(viewObjs)) {
            return new HashMap<>(16);
        }

        // Maps view number to id; toMap is given no merge function, so each number must occur only
        // once among the rows or it throws IllegalStateException.
        return viewObjs.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));
    }

    /**
     * 获取视图信息
     * @param viewIds
     * @return
     */
    public Map<Long, DynamicObject> getViewInfoById(List<Long> viewIds) {
        // 过滤表达式
        QFilter q = new QFilter("id", "in", viewIds);

        DynamicObjectCollection viewObjs = QueryServiceHelper.query("eb_dimensionview", "id, number, name, dimension", q.toArray());
        if (CollectionUtils.isEmpty(viewObjs)) {
            return new HashMap<>(16);
        }

        // Keys by view id; if the same id came back twice, the first row is kept.
        return viewObjs.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (o1, o2) -> o1));
    }

    /**
     * 获取视图信息
     * @param viewId
     */
    public DynamicObject getViewInfo(Long viewId) {
        // 过滤表达式
        QFilter q = new QFilter("id", "=", viewId);

        // Returns null when the id has no record.
        return BusinessDataServiceHelper.loadSingle("eb_dimensionview", "id, number, name", q.toArray());
    }

    public static Map<String, Long> getViewIds(Map<String, Long> dimViews, String partition) {
        // With a null map or a null partition, the input map itself is returned, not a copy.
        if (dimViews == null || partition == null) {
            return dimViews;
        }
        Map<String, Long> viewIds = new HashMap<>(16);
        Set<String> viewKeySet = dimViews.keySet();
        // Keys are either a plain dimension number or dimension_partition. Example with partition
        // A and {Entity=1, Entity_A=2, Account=3}: Entity is dropped because Entity_A exists,
        // Entity_A is stored under Entity as 2, and Account keeps 3, giving {Entity=2, Account=3}.
        // With partition B, Entity drops out entirely, since its plain key is skipped and there is
        // no Entity_B.
        dimViews.forEach((k, v) -> {
            // 基类维度
            if (!k.contains("_")) {
                // An empty partition keeps every plain key, whatever partition variants exist.
                if (StringUtils.isEmpty(partition) || viewKeySet.stream().noneMatch(key -> key.startsWith(k + "_"))) {
                    viewIds.put(k, v);
                }
            } else {
                if (k.contains("_") && k.endsWith("_" + partition)) {
                    // The number is cut at the first underscore, so any key containing an
                    // underscore is read as dimension_partition.
                    viewIds.put(k.substring(0, k.indexOf("_")), v);
                }
            }
        });
        return viewIds;
    }

    /**
     * Passes no data set, so only the map can supply the view.
     */
    public static Long getViewId(Map<String, Long> dimViews, String dimNumber, String partition) {
        return getViewId(dimViews, null, dimNumber, partition);
    }

    /**
     * Picks a view for one dimension in this order: null for dimensions in View.NoViewDimNums;
     * with a null or empty map, the data set default when dataSetId is non-zero; otherwise the
     * dimension_partition entry, then the plain dimension entry, then the data set default. The
     * result is null when no source applies and can be 0L from the data set path, e.g. a non-empty
     * map lacking the dimension with dataSetId 0 gives 0L.
     */
    public static Long getViewId(Map<String, Long> dimensionViews, Long dataSetId, String dimNumber, String partition) {
        Long viewId = null;
        // 对于不需要取页签的维度直接返回空
        if (View.NoViewDimNums.contains(dimNumber)) {
            return viewId;
        }
        if (dimensionViews == null || dimensionViews.isEmpty()) {
            // 基础数据
            if (IDUtils.isNotNull(dataSetId)) {
                viewId = getViewId(dataSetId, dimNumber);
            }
        } else {
            // 组间视图
            if (dimNumber != null && partition != null && dimensionViews.containsKey(dimNumber + "_" + partition)) {
                viewId = dimensionViews.get(dimNumber + "_" + partition);
            } else if (dimNumber != null && dimensionViews.containsKey(dimNumber)) {
                viewId = dimensionViews.get(dimNumber);
            } else if (dataSetId != null) {
                // 数据集默认视图
                viewId = getViewId(dataSetId, dimNumber);
            }
        }
        return viewId;
    }

    public static Long getViewId(Long dataSet, String dimensionNumber) {
        // Delegates with isAll set to true.
        return getViewId(dataSet, dimensionNumber, true);
    }

    public static Long getViewId(Long dataSet, String dimensionNumber, boolean isAll) {
        // 0L covers a null dimension number, a null or zero data set id, an unknown data set and a
        // missing model cache helper.
        if (dimensionNumber == null || IDUtils.isNull(dataSet)) {
            return 0L;
        }

        // 获取数据集模型ID
        DynamicObject dySet = QueryServiceHelper.queryOne("eb_dataset", "model.id",
                new QFilter[]{new QFilter("id", "=", dataSet)});
        if (dySet == null) {
            return 0L;
        }

        // The model cache of the data set's model supplies the default view for each data set and
        // dimension number.
        IModelCacheHelper helper = ModelCacheContext.getOrCreate(dySet.getLong("model.id"));
        if (helper == null) {
            return 0L;
        }

        // 获取默认预算视图
        return helper.getViewByDataSetAndDimNumber(dataSet, dimensionNumber);
    }

    /**
     * 获取模型的所有页签ID和编码信息
     * @param modelId 模型ID
     * @return
     */
    public static Map<Long, String> getViewIdNumberByModelId(Long modelId) {
        Map<Long, String> result = new HashMap<>(16);
        String selectFields = "id,number";
        // Every view of the model, id to number.
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_dimensionview", selectFields, new QFilter[]{new QFilter("model", "=", modelId)});
        for (DynamicObject object : dys) {
            result.put(object.getLong("id"), object.getString("number"));
        }
        return result;
    }

    /**
     * 根据元数据查询视图页签
     * key 维度编码
     * Value 页签id
     */
    public static Map<String, Long> getViewIdByBusModelId(Long busModelId) {
        // The immutable empty map is returned for a null or zero id.
        if (IDUtils.isNull(busModelId)) {
            return Collections.emptyMap();
        }
        Map<String, Long> viewIds = Maps.newHashMapWithExpectedSize(32);
        QFilter filter = new QFilter("id", "=", busModelId);
        // Each row is one view entry of the business model; a dimension number listed more than
        // once keeps the view read last.
        String selectFields = "viewentry.dimension.number as dimnumber, viewentry.view as viewId";
        DynamicObjectCollection dys = QueryServiceHelper.query("eb_businessmodel", selectFields, filter.toArray());
        if (dys != null) {
            for (DynamicObject dy : dys) {
                viewIds.put(dy.getString("dimnumber"), dy.getLong("viewId"));
            }
        }
        return viewIds;
    }

    /**
     * 获取默认视图
     * @param busModelId
     * @param dimensionNumber
     * @return
     */
    public static Long getViewIdByBusModelId(Long busModelId, String dimensionNumber) {
        Long viewId = null;
        // A null number, or a dimension for which hasView is false, gives 0L; a business model
        // without an entry for the dimension gives null instead.
        if (dimensionNumber == null || !hasView(dimensionNumber)) {
            return 0L;
        }
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("id", "=", busModelId));
        filters.add(new QFilter("viewentry.dimension.number", "=", dimensionNumber));

        String selectFields = "viewentry.view as viewId";
        DynamicObject dy = QueryServiceHelper.queryOne("eb_businessmodel", selectFields, filters.toArray(new QFilter[0]));
        if (dy != null) {
            viewId = dy.getLong("viewId");
        }
        return viewId;
    }

    public static boolean hasView(String dimensionNumber) {
        return hasView(dimensionNumber, true);
    }

    public static boolean hasView(String dimensionNumber, boolean checkChangeType) {
        // Any number not found in SysDimensionEnum counts as having views; among system dimensions
        // only Entity, InternalCompany and, when checkChangeType is true, ChangeType do.
        SysDimensionEnum sysDimension = SysDimensionEnum.getEnumByNumber(dimensionNumber);
        if (sysDimension == null) {
            return true;
        }
        return SysDimensionEnum.Entity == sysDimension
                || (checkChangeType && SysDimensionEnum.ChangeType == sysDimension)
                || SysDimensionEnum.InternalCompany == sysDimension;
    }

    /**
     * 获取所有应用于编辑视图的分析视图
     * @param modelId
     * @param editViewId
     * @param dimId 维度
     * @return
     */
    public static Set<Long> queryAnalyseViewIdByUse(long modelId, long editViewId, long dimId) {
        // 获取模型
       QFilter qFilter = new QFilter("model" , "=", modelId);
       QFilter qFilter1 = new QFilter("baseview", "=", editViewId);
       QFilter qFilter2 = new QFilter("usage", "=", ViewUsageEnum.ANALYSIS.getIndex());
       QFilter qFilter3 = new QFilter("dimension", "=", dimId);
       // A zero editViewId is replaced by the dimension's base view (source 1); if there is none,
       // the filter on baseview 0 is kept.
       if (editViewId == 0) {
           DynamicObject obj =  QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[]{qFilter, qFilter3, new QFilter("source","=", "1")});
           if (obj != null){
               qFilter1 = new QFilter("baseview", "=", obj.getLong("id"));
           }
       }
       // queryPrimaryKeys returns at most 1000 ids here.
       List<Object> analyseViewIds = QueryServiceHelper.queryPrimaryKeys("eb_dimensionview", new QFilter[]{qFilter, qFilter1, qFilter2}, "", 1000);
       return new HashSet<Long>(IDUtils.toLongs(analyseViewIds));
    }

    /**
     * 获取所有应用于编辑页签的计算页签
     * @param modelId
     * @param viewId 当前页签
     * @return 计算策略的页签id编码信息
     */
    @Deprecated
    public static Map<Long, String> getAnalyseViews(Long modelId, Long viewId) {
        if (IDUtils.isNull(viewId)) {
            return Collections.emptyMap();
        }
        Map<Long, String> analyseViews = new LinkedHashMap<Long, String>();
        SqlBuilder sql = new SqlBuilder();
        // Raw SQL on the epm route: views of the model whose parent is viewId and whose usage is
        // 1, in query order, which the LinkedHashMap keeps.
        sql.append("select fid, fnumber from t_eb_dimensionview where fmodelid = ? and fparentid = ? and fusage = ?", modelId, viewId, '1');
        try (DataSet ds = DB.queryDataSet("queryAnalyseView", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    analyseViews.put(row.getLong("fid"), row.getString("fnumber"));
                }
            }
        }
        return analyseViews;
    }

    public static Long queryViewIdByMemberId(Long modelId, Long businessModel, Long dimensionid, Long viewGroupId,
                                             Set<Long> memberIds, Long viewId) {
        // Returns null when the business model, the member set, the model or the dimension is
        // missing; only the last two cases are logged.
        if (IDUtils.isNull(businessModel)) {
            return null;
        }
        // 校验参数
        if (memberIds == null || memberIds.isEmpty()) {
            return null;
        }
        if (IDUtils.isNull(modelId) || IDUtils.isNull(dimensionid)) {
            log.warn("modelId or dimensionId is null.");
            return null;
        }

        // 查询库表
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fmemberid, fviewid from t_eb_viewmember where ");
        sql.append("fmodelid = ?", modelId);
        sql.append(" and fdimensionid = ?", dimensionid);
        // 通过元数据的页签组过滤
        if (IDUtils.isNotNull(businessModel) && IDUtils.isNotNull(viewGroupId)) {
            Set<Long> allViewByGroupId = ViewGroupServiceHelper.getInstance().getAllViewByGroupId(Collections.singletonList(viewGroupId));
            if (CollectionUtils.isNotEmpty(allViewByGroupId)) {
                sql.append(" and ").appendIn("fviewid", allViewByGroupId.toArray());
            }
        }
        sql.append(" and ").appendIn("fmemberid", memberIds.toArray());

        // Builds view id to the member ids found in that view, from this query's rows.
        Map<Long, Set<Long>> viewMemberMap = Maps.newHashMapWithExpectedSize(16);
        try (DataSet ds = DB.queryDataSet("queryViewId", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    Set<Long> _memberIds = viewMemberMap.computeIfAbsent(row.getLong("fviewid"), f -> Sets.newHashSet());
                    _memberIds.add(row.getLong("fmemberid"));
                }
            }
        }

        // 优先返回原页签
        Set<Long> viewIds = Sets.newHashSetWithExpectedSize(16);
        // A view qualifies only if it holds every requested member, e.g. members {1,2} match a
        // view holding {1,2,3} but not one holding only {1}.
        for (Map.Entry<Long, Set<Long>> entry : viewMemberMap.entrySet()) {
            if (entry.getValue().containsAll(memberIds)) {
                viewIds.add(entry.getKey());
            }
        }
        if (!viewIds.isEmpty()) {
            // The caller's current view wins when it qualifies; otherwise one qualifying view is
            // picked in HashSet iteration order, and null is returned when none qualifies.
            if (viewIds.contains(viewId)) {
                return viewId;
            } else {
               return viewIds.iterator().next();
            }
        }

        return null;
    }

    /**
     * 根据视图id查找对应一个页签组的所有视图id
     * @param viewId
     * @return
     */
    public static Set<Long> getViewsByViewId(Long viewId) {
        Set<Long> viewIds = new HashSet<>(16);
        if (IDUtils.isNotEmptyLong(viewId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(viewId, "eb_dimensionview");
            if (dynamicObject != null) {
                DynamicObject viewgroup = dynamicObject.getDynamicObject("viewgroup");
                if (viewgroup != null) {
                    String type = viewgroup.getString("type");
                    long sourceGroupId;
                    // 基础
                    if ("1".equals(type)) {
                        sourceGroupId = viewgroup.getLong("id");
                    } else {
                        sourceGroupId = viewgroup.getLong("parent.id");
                    }

                    Set<Long> ids = Sets.newHashSet(sourceGroupId);

                    // 获取子页签组id
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview_group", "id", new QFilter("parent", "=", sourceGroupId).toArray());
                    if (CollectionUtils.isNotEmpty(query)) {
                        query.forEach(x -> ids.add(x.getLong("id")));
                    }

                    // 获取每个组下的存在的页签
                    DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview","id", new QFilter("viewgroup", "in", ids).toArray());
                    if (CollectionUtils.isNotEmpty(views)) {
                        views.forEach(viewObj -> viewIds.add(viewObj.getLong("id")));
                    }
                }
            }
        }
        return viewIds;
    }
}
