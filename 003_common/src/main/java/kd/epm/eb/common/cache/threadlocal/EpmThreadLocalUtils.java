/*
 * Caches the results of expensive lookups for the life of the current thread, and also holds
 * per-thread flags that change how callers behave. Cached lookups include model permission lists,
 * account checks, adjustment queries, member permission sets and checkers, member ranges,
 * dimension relations, cell styles and values built by caller-supplied loaders. One ThreadLocal
 * holds a two-level map: the outer key is a category constant, and the inner key is that constant
 * joined with the call's arguments by '.'. Each accessor fetches its category map through
 * getDataMap, builds its key and calls computeIfAbsent, so the loader runs at most once per key
 * per thread. Nothing clears entries except remove(), so results and flags stay on that thread
 * until it is called.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.NotNull;

/**
 * Every member is static, and all state lives in COMM_LOCAL, so each thread sees only its own
 * entries and no locking is used.
 */
public class EpmThreadLocalUtils {
    /**
     * 通用多层MAP
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> COMM_LOCAL = ThreadLocal.withInitial(HashMap::new);

    /**
     * 数据关键字
     *
     * @see ModelServiceHelper#getLimitedModelListByUser(ApplicationTypeEnum, Long)
     */
    private static final String LIMIT_MODEL_PERM_KEY = "LIMIT_MODEL_PERM_KEY";
    /**
     * @see FunPermissionHelper#getEffectiveByPermModel(Long, String, ApplicationTypeEnum)
     */
    private static final String EFFECTIVE_MODEL_PERM_KEY = "EFFECTIVE_MODEL_PERM_KEY";
    /**
     * data/common/DataSourceUtils#verifyAccountByPrivate(java.lang.Long, java.lang.String)
     */
    private static final String EPM_SHREK_CHECK_ACCOUNT_KEY = "EPM_SHREK_CHECK_ACCOUNT_KEY";
    /**
     * @see #getAdjustDys(java.lang.String, java.lang.String, kd.bos.orm.query.QFilter)
     */
    private static final String EPM_DECOMPOSE_ADJUST_DATA_KEY = "EPM_DECOMPOSE_ADJUST_DATA_KEY";
    /**
     * Outer category for member-number permission sets; the text differs from the constant's name,
     * and only the string value acts as the map key.
     */
    private static final String EPM_PERM_DATA_KEY = "EPM_PERM_NUM_DATA_KEY";
    /**
     * Outer category for member-ID permission sets built by getPermMembIds.
     */
    private static final String EPM_PERM_ID_DATA_KEY = "EPM_PERM_ID_DATA_KEY";
    /**
     * Outer category for the permission checkers built by getPermChecker.
     */
    private static final String EPM_PERM_CHECK_DATA_KEY = "EPM_PERM_CHECK_DATA_KEY";
    /**
     * Outer category for the checkers built by getDimPermChecker from an explicit dimension list.
     */
    private static final String EPM_PERM_CHECK_DIM_DATA_KEY = "EPM_PERM_CHECK_DIM_DATA_KEY";
    /**
     * 当前线程标识不校验维度对应的版本，获取版本时不判断versionNum
     */
    private static final String DIM_VER_CHECK = "DIM_VER_NO_CHECK_KEY";
    /**
     * 当前线程标识不校验维度成员权限
     */
    private static final String MEM_PERM_NO_CHECK = "MEM_PERM_NO_CHECK_KEY";
    /**
     * 获取成员的关联范围成员
     */
    private static final String DIM_VIEW_MEM_RANGE = "DIM_VIEW_MEM_RANGE";

    /**
     * 获取成员的关联范围成员id
     */
    private static final String DIM_VIEW_MEM_RANGE_ID = "DIM_VIEW_MEM_RANGE_ID";

    /**
     * 预算表导出标识
     */
    private static final String BUDGET_EXPORT_FLAG = "BUDGET_EXPORT_FLAG";

    /**
     * 校验数据参数
     */
    private static final String CHECK_DATA_PARAM = "CHECK_DATA_PARAM";
    /**
     * 前置维度关联
     */
    private static final String DIM_REL_MEM_NUMBER = "DIM_REL_MEM_NUMBER";
    /**
     * 后置维度关联成员
     */
    private static final String DIM_REL_POST_NODE = "DIM_REL_POST_NODE";

    /**
     * 维度关联节点是否有效
     */
    private static final String DIM_REL_VALID = "DIM_REL_VALID";

    /**
     * 维度成员属性缓存 缓存在member字段
     */
    private static final String DIM_MEM_PROP_CACHE = "DIM_MEM_PROP_CACHE";

    /**
     * 成员权限类型缓存
     */
    private static final String DIM_MEM_PERM_CACHE = "DIM_MEM_PERM_CACHE";

    /**
     * 单元格样式
     */
    private static final String CELL_STYLE_CACHE = "CELL_STYLE_CACHE";

    /**
     * 模板缓存
     */
    private static final String TEMPLATE_DYN_CACHE = "TEMPLATE_DYN_CACHE";

    /**
     * 会计期表缓存
     */
    private static final String EBPERIODVARIABLE_LIST_CACHE = "EBPERIODVARIABLE_LIST_CACHE";

    /**
     * 维度视图映射缓存
     */
    private static final String DIM_VIEW_MAP_CACHE = "DIM_VIEW_MAP_CACHE";

    /**
     * 业务模型映射缓存
     */
    private static final String BUS_MODEL_MAP_CACHE = "BUS_MODEL_MAP_CACHE";

    /**
     * Protected access to the shared ThreadLocal, so code in the same package or in a subclass can
     * reach the same per-thread maps.
     */
    protected static ThreadLocal<Map<String, Map<String, Object>>> getCommLocal() {
        return COMM_LOCAL;
    }

    /**
     * Creates the inner map the first time a category is used on this thread, so callers never
     * receive null from here.
     */
    private static Map<String, Object> getDataMap(String key) {
        return getCommLocal().get()
                .computeIfAbsent(key, f -> new HashMap<>(16));
    }

    /**
     * 获取应用编码
     */
    private static String getApplicationNum(ApplicationTypeEnum application) {
        // Substitutes "nullApp" so a null application still yields a stable key part instead of
        // the text "null" from an enum call.
        return application != null ? application.getIndex() : "nullApp";
    }

    /**
     * Drops the whole per-thread map: every cached value and every flag (version check, member
     * permission, export) is reset at once. The next access rebuilds an empty map through
     * withInitial.
     */
    public static void remove() {
        getCommLocal().remove();
    }

    /**
     * 获取缓存后的建模列表
     * 注意：用户不变，应用类型不变
     *
     * @param application 应用类型
     * @param userId      用户ID
     * @return 建模ID列表
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Long userId) {
        Map<String, Object> _dataMap = getDataMap(LIMIT_MODEL_PERM_KEY);
        // IDUtils decides what counts as a missing user ID, and the current user is substituted in
        // that case. The key is therefore always built from a real user.
        final Long _userId = IDUtils.isNull(userId)
                ? UserUtils.getUserId()
                : userId;
        // Starts as an empty set, so the method returns an empty set rather than null when the
        // cached value is not a Set.
        Set<Long> modelIds = new HashSet<>();
        // Example: application index "EB" and user 100 give the key LIMIT_MODEL_PERM_KEY.EB.100.
        String _localKey = LIMIT_MODEL_PERM_KEY + '.' + getApplicationNum(application) + '.' + _userId;

        // The $-prefixed helper does the real lookup. It runs only when this thread has no entry
        // for the key yet.
        Object _result = _dataMap.computeIfAbsent(
                _localKey,
                f -> ModelServiceHelper.$getLimitedModelListByUser(application, _userId));

        if (_result instanceof Set) {
            // Returns a new HashSet, so changes the caller makes to the result never reach the
            // cached set.
            modelIds = new HashSet<>((Set<Long>) _result);
        }
        return modelIds;
    }

    /**
     * 有权限的模型
     *
     * @param userId      userId
     * @param entity      entity
     * @param application application
     * @return 模型ID
     * @see FunPermissionHelper#getEffectiveByPermModel(Long, String, ApplicationTypeEnum)
     */
    public static Set<Long> getEffectiveByPermModel(Long userId, String entity, ApplicationTypeEnum application) {
        Map<String, Object> _dataMap = getDataMap(EFFECTIVE_MODEL_PERM_KEY);
        // Here only null is treated as missing, unlike the IDUtils check used for the limited
        // model list.
        Long _userId = userId != null ? userId : UserUtils.getUserId();
        Set<Long> modelIds = new HashSet<>();
        // The entity name is part of the key, so the same user and application get a separate
        // entry for each entity.
        String _localKey = EFFECTIVE_MODEL_PERM_KEY + '.' + _userId + '.' + getApplicationNum(application) + '.' + entity;

        Object _result = _dataMap.computeIfAbsent(
                _localKey,
                f -> FunPermissionHelper.$getEffectiveByPermModel(_userId, entity, application));

        // Copies the cached set, as getLimitedModelListByUser does, and falls back to an empty set
        // for a non-Set value.
        if (_result instanceof Set) {
            modelIds = new HashSet<>((Set<Long>) _result);
        }
        return modelIds;
    }

    /**
     * 校验科目编码
     *
     * @param dataSourceId 数据源ID
     * @param accountId    数据源科目
     * @return boolean
     * @see DataSourceUtils#verifyAccountByPrivate(java.lang.Long, java.lang.String)
     */
    public static boolean verifyAccountId(Long dataSourceId, String accountId) {
        Map<String, Object> _dataMap = getDataMap(EPM_SHREK_CHECK_ACCOUNT_KEY);
        boolean verify = true;
        // Example: data source 7 and account "1001" give EPM_SHREK_CHECK_ACCOUNT_KEY.7.1001.
        String _localKey = EPM_SHREK_CHECK_ACCOUNT_KEY + '.' + dataSourceId + '.' + accountId;

        Object _result = _dataMap.computeIfAbsent(
                _localKey,
                f -> DataSourceUtils.$verifyAccountByPrivate(dataSourceId, accountId));

        // If the cached value is not a Boolean, the result stays true.
        if (_result instanceof Boolean) {
            verify = (boolean) _result;
        }
        return verify;
    }

    /**
     * 获取调整数据
     *
     * @param entity 实体
     * @param field  列表
     * @param filter 过滤条件
     * @return 集合
     */
    public static DynamicObjectCollection getAdjustDys(String entity, String field, QFilter filter) {
        Map<String, Object> _dataMap = getDataMap(EPM_DECOMPOSE_ADJUST_DATA_KEY);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // The key is built from the filter's string form, so filter must not be null.
        String _localKey = EPM_DECOMPOSE_ADJUST_DATA_KEY + '.' + filter.toString();

        Object _result = _dataMap.computeIfAbsent(
                _localKey,
                f -> QueryServiceHelper.query(entity, field, filter.toArray()));

        // The cached collection itself is returned, not a copy, so every caller on this thread
        // shares the same object.
        if (_result instanceof DynamicObjectCollection) {
            result = (DynamicObjectCollection) _result;
        }
        return result;
    }

    /**
     * 获取核心公共类 DimMembPermHelper中方法的缓存
     */
    public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permTypeEnum, boolean needHasPerm) {
        // Resolves the current user and delegates, so this overload shares cache entries with the
        // explicit-user form.
        return getPermMembNumbers(UserUtils.getUserId(), dimensionNumber, modelId, bizModelId, viewId, permTypeEnum, needHasPerm);
    }

    /**
     * {@link #getPermMembNumbers(String, Long, Long, Long, DimMembPermType, boolean)}
     */
    public static Set<String> getPermMembNumbers(Long userId, String dimensionNumber, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permTypeEnum, boolean needHasPerm) {
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_DATA_KEY);

        Set<String> result = null;
        // Every argument, including the enum name and the boolean, is part of the key. A change in
        // any one of them is a separate entry.
        String _localKey = EPM_PERM_DATA_KEY + '.' + userId + '.' + dimensionNumber + '.' + modelId + '.' + bizModelId + '.' + viewId + '.' + permTypeEnum + '.' + needHasPerm;

        // The set is wrapped as unmodifiable before it is stored, so callers cannot alter the
        // shared cached set.
        Object _result = _dataMap.computeIfAbsent(_localKey, f -> {
            Set<String> _permData = DimMembPermHelper.getPermMembNumbers(userId, dimensionNumber, modelId, bizModelId, viewId, permTypeEnum, needHasPerm);
            // HashMap.computeIfAbsent records no mapping when the function returns null. A null
            // result is therefore loaded again on every call, and the method returns null.
            return _permData != null ? Collections.unmodifiableSet(_permData) : null;
        });

        if (_result instanceof Set) {
            result = (Set) _result;
        }
        return result;
    }

    /**
     * 获取包含权限的成员ID集合
     *
     * @param dimensionNumber 维度编码
     * @param modelId         模型
     * @param viewId          视图ID
     * @param permTypeEnum    权限类型
     * @param needHasPerm     是否需要包含权限的
     * @return 返回ID集合
     */
    public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizModelId, Long viewId,
                                           DimMembPermType permTypeEnum, final boolean needHasPerm) {
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_ID_DATA_KEY);

        Set<Long> result = null;
        // This key holds the same argument list as the number variant, minus the user ID.
        String _localKey = EPM_PERM_ID_DATA_KEY + '.' + dimensionNumber + '.' + modelId + '.' + bizModelId + '.' + viewId + '.' + permTypeEnum + '.' + needHasPerm;

        // As with member numbers, the set is stored unmodifiable, and null results are not cached.
        Object _result = _dataMap.computeIfAbsent(_localKey, f -> {
            Set<Long> _permData = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId, bizModelId, viewId, permTypeEnum, needHasPerm);
            return _permData != null ? Collections.unmodifiableSet(_permData) : null;
        });

        if (_result instanceof Set) {
            result = (Set) _result;
        }
        return result;
    }

    /**
     * Convenience form for write permission. It passes a null user, so the key part and the
     * checker lookup both get null for the user.
     */
    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, null, DimMembPermType.WRITE);
    }

    /**
     * A null userId is passed through unchanged and appears as "null" in the key.
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType permType) {
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_CHECK_DATA_KEY);
        String _localKey = EPM_PERM_CHECK_DATA_KEY + '.' + modelId + '.' + datasetId + '.' + userId + '.' + permType;
        // The cached checker is returned as is, so the same instance is reused for identical
        // arguments on this thread.
        return (DimMemberPermChecker) _dataMap.computeIfAbsent(_localKey, f -> {
            return DimMembPermHelper.getPermChecker(modelId, datasetId, userId, permType);
        });
    }

    public static DimMemberPermChecker getDimPermChecker(
            @NotNull Long modelId,
            @NotNull Long busModelId,
            @NotNull List<String> dimNums,
            Long userId,
            @NotNull DimMembPermType permType
    ) {
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_CHECK_DIM_DATA_KEY);
        // A null userId is replaced with the current user before the checker is built.
        Long _userId = userId != null
                ? userId
                : UserUtils.getUserId();

        // dimNums is serialized with JSONUtils, so list order matters: ["A","B"] and ["B","A"]
        // produce two entries.
        String _localKey = EPM_PERM_CHECK_DIM_DATA_KEY + '.' + modelId + '.' + busModelId + '.'
                + JSONUtils.toString(dimNums) + '.' + userId + '.' + permType;

        // The resolved user is passed to DimMembPermHelper here.
        return (DimMemberPermChecker) _dataMap.computeIfAbsent(_localKey, f -> {
            return DimMembPermHelper.getPermChecker(modelId, busModelId, dimNums, _userId, permType);
        });
    }

    /**
     * 不检查维度关联版本
     */
    public static void setDimNoCheckVersion(long modelId) {
        // The flag is stored as the presence of a key such as DIM_VER_NO_CHECK_KEY42 for model 42.
        // The stored value is never read.
        final String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = getDataMap(DIM_VER_CHECK);
        map.put(key, "noCheck");
    }

    /**
     * 检查维度关联版本
     */
    public static void setDimNeedCheckVersion(long modelId) {
        // Removing the model's key restores the default, in which the version is checked.
        String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = getDataMap(DIM_VER_CHECK);

        // getDataMap always returns a map, so the removal always runs.
        if (map != null) {
            map.remove(key);
        }
    }

    /**
     * Returns true unless setDimNoCheckVersion was called for this model on this thread and
     * neither setDimNeedCheckVersion nor remove() has run since.
     */
    public static boolean needDimCheckVersion(long modelId) {
        final String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = getDataMap(DIM_VER_CHECK);
        // Since getDataMap never returns null, the result depends only on whether the key is
        // present.
        return map == null || !map.containsKey(key);
    }

    /**
     * 当前线程不检查成员权限
     */
    public static void setNoCheckMemPerm(long modelId) {
        // No method here clears this flag for a single model; only remove() resets it.
        final String key = MEM_PERM_NO_CHECK + modelId;
        Map<String, Object> map = getDataMap(MEM_PERM_NO_CHECK);
        map.put(key, "noCheck");
    }

    /**
     * 当前模型 当前线程 是否使用成员权限
     */
    public static boolean isNoCheckMemPerm(long modelId) {
        // True only after setNoCheckMemPerm(modelId) on the current thread.
        final String key = MEM_PERM_NO_CHECK + modelId;
        Map<String, Object> map = getDataMap(MEM_PERM_NO_CHECK);
        return map != null && map.containsKey(key);
    }


    /**
     * Delegates to the model cache's getMember for the member and range code. The list it returns
     * is cached and handed back directly, so callers share it.
     */
    public static List<Member> getMemberRange(long modelId, String dimNumber, long viewId, String memNumber, int range) {
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_MEM_RANGE);
        String _localKey = DIM_VIEW_MEM_RANGE + '.' + modelId + '.' + dimNumber + '.' + viewId + '.' + memNumber + '.' + range;
        // ModelCacheContext.getOrCreate runs only on a miss, so repeated calls for the same range
        // skip the model cache entirely.
        return (List<Member>) _dataMap.computeIfAbsent(_localKey, f -> {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            return modelCache.getMember(dimNumber, viewId, memNumber, range);
        });
    }

    /**
     * Uses its own category, apart from getMemberRange, so asking for IDs neither fills nor reads
     * the cached member lists.
     */
    public static Set<Long> getMemberRangeIdSet(long modelId, String dimNumber, long viewId, String memNumber, int range) {
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_MEM_RANGE_ID);
        String _localKey = DIM_VIEW_MEM_RANGE_ID + '.' + modelId + '.' + dimNumber + '.' + viewId + '.' + memNumber + '.' + range;
        return (Set<Long>) _dataMap.computeIfAbsent(_localKey, f -> {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Collects member IDs into a set, so duplicate IDs collapse to one.
            return modelCache.getMember(dimNumber, viewId, memNumber, range).stream()
                    .map(item -> item.getId())
                    .collect(Collectors.toSet());
        });
    }

    /**
     * Marks the current thread as running a budget export. It stays set until remove().
     */
    public static void setBudgetExportFlag() {
        Map<String, Object> map = getDataMap(BUDGET_EXPORT_FLAG);
        map.put(BUDGET_EXPORT_FLAG, "export");
    }

    /**
     * True only after setBudgetExportFlag on this thread.
     */
    public static boolean budgetExportFlag() {
        Map<String, Object> map = getDataMap(BUDGET_EXPORT_FLAG);
        return map != null && map.containsKey(BUDGET_EXPORT_FLAG);
    }

    /**
     * Checks whether dimNum is among the dimensions under permission control for the model. That
     * dimension set is built once per model per thread.
     */
    public static boolean needCheckDataPerm(String dimNum, Long modelId) {
        Map<String, Object> _dataMap = getDataMap(CHECK_DATA_PARAM);
        String _localKey = CHECK_DATA_PARAM + '.' + modelId + '.';
        // The whole set is built on the first call for the model, from the dimensions
        // DimMembPermUtil reports. Later calls for any dimension of that model only test
        // membership.
        Set<String> needCheckDimNums = (Set<String>) _dataMap.computeIfAbsent(_localKey, f -> {
            List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(modelId);
            return permControlDim.stream().map(d -> d.getNumber()).collect(Collectors.toSet());
        });
        return needCheckDimNums.contains(dimNum);
    }

    /**
     * Caches related member numbers for a dimension, keyed by model, dimension, period and the
     * values of the preceding dimensions.
     */
    public static Set<String> getRelationMemNum(long modelId, String dimNumber, Long currPeriodId, Map<String, String> preDimMap, Supplier<Set<String>> supplier) {

        Map<String, Object> _dataMap = getDataMap(DIM_REL_MEM_NUMBER);
        // Only the map's values are joined, in its iteration order. For example, values E1 and A1
        // give "E1.A1", and the keys of preDimMap do not appear.
        String preMemStr = preDimMap.values().stream().collect(Collectors.joining('.' + ""));
        String _localKey = DIM_REL_MEM_NUMBER + '.' + modelId + '.' + dimNumber + '.' + currPeriodId + '.' + preMemStr;
        // The supplier runs only on a miss. The caller gets an unmodifiable view, while the stored
        // set stays the one the supplier returned.
        Set<String> numbers = (Set<String>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
        return Collections.unmodifiableSet(numbers);
    }

    /**
     * Keyed by dimension and previous node key only. The supplier computes the following nodes on
     * a miss, and the result is returned as an unmodifiable view.
     */
    public static <T> Set<T> getRelationPostNode(String dimNumber, String preNodeKey, Supplier<Set<T>> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_REL_POST_NODE);
        String _localKey = DIM_REL_POST_NODE + '.' + dimNumber + '.' + preNodeKey;
        Set<T> nodeKeyList = (Set<T>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
        return Collections.unmodifiableSet(nodeKeyList);
    }

    /**
     * Caches a validity answer per node key. The supplier is called once per key per thread.
     */
    public static boolean getRelationIsValid(String nodeKey, Supplier<Boolean> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_REL_VALID);
        String _localKey = DIM_REL_VALID + '.' + nodeKey;
        return (boolean) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    /**
     * The list from the supplier is stored once per model and dimension, and callers get an
     * unmodifiable view of it.
     */
    public static <T> List<T> getDimMemPropCache(long modelId, String dimNumber, Supplier<List<T>> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_MEM_PROP_CACHE);
        // A null dimension number becomes the text "null" in the key, so it shares one entry per
        // model.
        String _localKey = DIM_MEM_PROP_CACHE + '.' + modelId + '.' + (dimNumber == null ? "null" : dimNumber);
        List<T> list = (List<T>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
        return Collections.unmodifiableList(list);

    }

    /**
     * Loads the eb_permcontroldim record for the model, with fields model and permcontroldim,
     * through the platform's cache-backed loader. The result is kept per thread.
     */
    public static DynamicObject getPermControlDim(Long modelId) {
        Map<String, Object> _dataMap = getDataMap(DIM_MEM_PERM_CACHE);
        String _localKey = DIM_MEM_PERM_CACHE + '.' + modelId;
        return (DynamicObject) _dataMap.computeIfAbsent(_localKey, f -> {
            QFilter filter = new QFilter("model", "=", modelId);
            // The returned object is stored as is, so later calls for the same model return that
            // same object.
            return BusinessDataServiceHelper.loadSingleFromCache("eb_permcontroldim",
                    "model,permcontroldim", filter.toArray());
        });
    }

    /**
     * Keeps one error style per workbook on this thread, because a POI CellStyle is created by and
     * belongs to a single Workbook.
     */
    public static CellStyle getErrorStyle(@NotNull Workbook workbook) {
        Map<String, Object> _dataMap = getDataMap(CELL_STYLE_CACHE);
        // The key uses System.identityHashCode, so the workbook instance decides the entry, not
        // its equals or contents.
        String _localKey = CELL_STYLE_CACHE + '.' + System.identityHashCode(workbook);
        return (CellStyle) _dataMap.computeIfAbsent(_localKey, f -> POIUtils.$getErrorStyle(workbook));
    }

    /**
     * Keyed by template ID alone. The supplier builds the template object on a miss, and that
     * object is then shared by later callers on the thread.
     */
    public static DynamicObject getTemplateDynamicCache(long templateId, Supplier<DynamicObject> supplier) {
        Map<String, Object> _dataMap = getDataMap(TEMPLATE_DYN_CACHE);
        String _localKey = TEMPLATE_DYN_CACHE + '.' + templateId + '.';
        return (DynamicObject) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    /**
     * One period-variable list per model. The supplier runs only on the first request, and the
     * list is returned uncopied.
     */
    public static List<EbPeriodvariable> getEbPeriodvariableListCache(long modelIdLong, Supplier<List<EbPeriodvariable>> supplier) {
        Map<String, Object> _dataMap = getDataMap(EBPERIODVARIABLE_LIST_CACHE);
        String _localKey = EBPERIODVARIABLE_LIST_CACHE + '.' + modelIdLong + '.';
        return (List<EbPeriodvariable>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    /**
     * Caches a caller-built nested map per model. The supplier runs only on a miss, and the stored
     * map is returned directly, so callers share it.
     */
    public static Map<Long, Map<String, Long>> getDimViewMapCache(long modelIdLong, Supplier<Map<Long, Map<String, Long>>> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_MAP_CACHE);
        String _localKey = DIM_VIEW_MAP_CACHE + '.' + modelIdLong + '.';
        return (Map<Long, Map<String, Long>>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    /**
     * Caches the business-model map per model. Like the other supplier-based caches, it calls the
     * supplier once per key and returns the stored map itself.
     */
    public static Map<Long, DynamicObject> getBusModelMapCache(long modelIdLong, Supplier<Map<Long, DynamicObject>> supplier) {
        Map<String, Object> _dataMap = getDataMap(BUS_MODEL_MAP_CACHE);
        String _localKey = BUS_MODEL_MAP_CACHE + '.' + modelIdLong + '.';
        return (Map<Long, DynamicObject>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

}
