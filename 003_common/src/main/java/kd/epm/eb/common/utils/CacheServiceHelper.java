/*
 * Wraps the shared cache inherited from AbstractCacheServiceHelper with budget-control lookups and
 * invalidations: control-parameter flags, start-version models, centralized-fill configuration,
 * float and relation data, field sets and dimension-member mappings. Most entries are maps stored
 * under one constant key, so an update reads the whole map, changes it and writes it back with
 * put. Loaders read through the cache: they serve the cached value when it is present and usable,
 * and otherwise query a service helper, store the result and return it. Centralized-fill data
 * pairs a JSON list with a separate version entry, and a mismatch between the two forces a reload.
 * The matching clear methods drop both entries by model-id prefix.
 */
package kd.epm.eb.common.utils;

import com.fasterxml.jackson.databind.JavaType;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.epm.eb.common.control.dimmaterule.DimmateruleUtils;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.cache.AbstractCacheServiceHelper;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.control.Centralized;
import kd.epm.eb.common.utils.control.StartVersionServiceHelper;

import org.jetbrains.annotations.NotNull;

public class CacheServiceHelper extends AbstractCacheServiceHelper {

    /**
     * CONTROL_PARAM_CACHE holds entity number, then parameter key (such as IS_CONTROL or
     * IS_SHOWBALANCE), then a map of Boolean flags, as the methods below read it.
     */
    public static final String CONTROL_PARAM_CACHE = "CONTROL_PARAM_CACHE";
    public static final String CONTROL_MEMBER_CACHE = "CONTROL_MEMBER_CACHE";
    public static final String CONTROL_VERSION_CACHE = "CONTROL_VERSION_CACHE";
    public static final String CONTROL_MAPPING_CACHE_ID = "CONTROL_MAPPING_CACHE_ID1";
    public static final String CONTROL_MAPPING_TIMESTAMP_CACHE_ID = "CONTROL_MAPPING_TIMESTAMP_CACHE_ID";
    public static final String CONTROL_LOCK_CACHE = "CONTROL_LOCK_CACHE";
    public static final String CONTROL_LOCK_TIMESTAMP_CACHE = "CONTROL_LOCK_TIMESTAMP_CACHE";
    public static final String CONTROL_CENTRALIZED_CACHE = "CONTROL_CENTRALIZED_CACHE_NEW3";
    public static final String CONTROL_CENTRALIZED_VERSION_CACHE = "CONTROL_CENTRALIZED_VERSION_CACHE";
    public static final String CONTROL_WHITE_LIST_CACHE = "CONTROL_WHITE_LIST_CACHE3";
    public static final String CONTROL_WHITE_LIST_TIMESTAMP_CACHE = "CONTROL_WHITE_LIST_TIMESTAMP_CACHE3";
    public static final String CONTROL_FIELDS_CACHE = "CONTROL_FIELDS_CACHE";

    public static final String CONTROL_MEMBER_DETAILS_CACHE = "CONTROL_MEMBER_DETAILS_CACHE";

    private static final String BUDGET_FLOAT_DATA = "BUDGET_FLOAT_DATA";
    public static final String BUDGET_RELATION_DATA = "BUDGET_RELATION_DATA";



    /**
     * 删除实体的元数据DT、过滤DT
     *
     * @param entityNumber 业务单据编码：单据号
     * */
    public static void clearEntityCache(@NotNull String entityNumber) {

        //清理元数据
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The cache manager is bound to this entity's data-entity type, so both removals affect
        // only that entity's cached entries.
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
        cacheManager.removeByDt();
        cacheManager.removeByFilterDt();
    }


    /**
     * 清除页面是否显示相关缓存数据
     *
     * @param entityNumber 模型编码
     * @param paramKey  参数key
     */
    public static void clearShowControlParamByEntityAndParamKey(String entityNumber, String paramKey)
    {

        // Without an entity number there is no entry to find, so the method returns without
        // touching the cache.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        Map<String, Map<String, Map<String, Boolean>>> entityCache = get(CONTROL_PARAM_CACHE, Map.class);
        // A missing cache becomes an empty map, which is still written back below.
        if (entityCache == null) entityCache = new HashMap<>(16);

        Map<String, Map<String, Boolean>> paramsCache = entityCache.get(entityNumber);
        if (paramsCache != null) {
            Map<String, Boolean> paramMap = paramsCache.get(paramKey);
            if (paramMap != null) {
                // The inner flag map is emptied rather than removed, so the entity and parameter
                // keys stay in place.
                paramMap.clear();
            }
        }
        // The whole entity map is stored again under CONTROL_PARAM_CACHE, even when nothing was
        // cleared.
        put(CONTROL_PARAM_CACHE, entityCache);
    }

    public static void clearShowControlParam() {

        Map<String, Map<String, Map<String, Boolean>>> entityCache = get(CONTROL_PARAM_CACHE, Map.class);
        if (entityCache == null) entityCache = new HashMap<>(16);
        // Only the three display flags are cleared for each entity; other parameter maps such as
        // IS_CONTROL are left as they are.
        for (Map<String, Map<String, Boolean>> paramsCache : entityCache.values()) {
            if (paramsCache == null) continue;
            Map<String, Boolean> showBalanceMap = paramsCache.get("IS_SHOWBALANCE");
            if (showBalanceMap != null) showBalanceMap.clear();
            Map<String, Boolean> showCheckMemPermissionMap = paramsCache.get("IS_SHOWCHECKMEMPERMISSION");
            if (showCheckMemPermissionMap != null) showCheckMemPermissionMap.clear();
            Map<String, Boolean> showBeyondMessageMap = paramsCache.get("IS_SHOWBEYONDMESSAGE");
            if (showBeyondMessageMap != null) showBeyondMessageMap.clear();
        }
        // Written back unconditionally, so an absent cache ends up stored as an empty map.
        put(CONTROL_PARAM_CACHE, entityCache);
    }

    /**
     * 清除管控规则控制相关缓存数据
     */
    public static void updateProcessByControl() {

        // Records whether any IS_CONTROL map had entries, so the write below is skipped when
        // nothing changed.
        boolean hasSave = false;
        Map<String, Map<String, Map<String, Boolean>>> entityCache = get(CONTROL_PARAM_CACHE, Map.class);
        if (entityCache == null) entityCache = new HashMap<>();
        for (Iterator<Map<String, Map<String, Boolean>>> iter = entityCache.values().iterator(); iter.hasNext(); ) {
            Map<String, Map<String, Boolean>> paramsCache = iter.next();
            if (paramsCache != null) {
                Map<String, Boolean> controlMap = paramsCache.get("IS_CONTROL");
                if (controlMap != null && !controlMap.isEmpty()) {
                    controlMap.clear();
                    hasSave = true;
                }
            }
        }
        //保存
        if (hasSave) {
            put(CONTROL_PARAM_CACHE, entityCache);
        }
    }

    /**
     * 获取所有配置了起始版本的模型（不按业务时间过滤）
     */
    public static Collection<BizModel> queryCacheByScenVerNoTime() {
        // Passing null turns off the time filter in queryCacheByScenVerByTime, so every version
        // that has an effective time is returned.
        return queryCacheByScenVerByTime(null);
    }

    /**
     * 获取在业务时间内生效的配置了起始版本的模型
     */
    public static Collection<BizModel> queryCacheByScenVer(Date bizTime) {

        // A null time returns null rather than an empty collection; queryCacheByScenVerNoTime
        // gives the unfiltered result.
        if (bizTime == null) return null;
        return queryCacheByScenVerByTime(bizTime);
    }

    /**
     * Keeps start versions in CONTROL_VERSION_CACHE as a map from id to a Base64-serialized row
     * map. An absent or empty cache triggers a query to StartVersionServiceHelper that fills and
     * stores the map; otherwise the rows are deserialized from the cache. Either way the rows are
     * then filtered by bizTime and turned into BizModel instances.
     */
    private static Collection<BizModel> queryCacheByScenVerByTime(Date bizTime) {

        Map<Long, String> startVersion = get(CONTROL_VERSION_CACHE, Map.class);
        if (startVersion == null) startVersion = new HashMap<>();

        Collection<Map<String, Object>> versions = new ArrayList<>();
        if (startVersion.isEmpty()) {

            versions = StartVersionServiceHelper.queryStartVersion();
            if (versions != null) {
                for (Map<String, Object> version : versions) {
                    // The id field must be a Long, or this cast throws ClassCastException.
                    startVersion.put((Long) version.get("id"), SerializationUtils.serializeToBase64(version));
                }
            }
            // The map is stored even when the query returned nothing; an empty map counts as a
            // miss, so the next call queries again.
            put(CONTROL_VERSION_CACHE, startVersion);
        } else {
            Map<String, Object> version = null;
            for (Iterator<String> iter = startVersion.values().iterator(); iter.hasNext(); ) {

                version = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(iter.next());
                versions.add(version);
            }
        }

        Date beginTime = null;
        Date endTime = null;
        Collection<BizModel> result = new ArrayList<>();
        if (versions != null) {

            for (Map<String, Object> version : versions) {

                // A row is skipped when it has no effective time, or when bizTime is given and
                // falls before effectivetime or after invalidtime; a null invalidtime means no
                // end. The comparisons are strict, so a bizTime equal to either bound is kept. For
                // example, a bizTime between the two times keeps the row, and a bizTime later than
                // invalidtime drops it.
                beginTime = (Date) version.get("effectivetime");
                endTime = (Date) version.get("invalidtime");
                //已生效数据
                if (beginTime == null || (bizTime != null && (bizTime.compareTo(beginTime) < 0 || (endTime != null && endTime.compareTo(bizTime) < 0)))) continue;

                BizModel bizModel = StartVersionServiceHelper.getBizModel(version);
                // Rows for which getBizModel returns null are left out of the result.
                if (bizModel != null) result.add(bizModel);
            }
        }
        return result;
    }

    /**
     * 清除所有生效的配置了起始版本的模型
     */
    public static void clearCacheByScenVer() {
        // Removing the whole key makes the next queryCacheByScenVer call reload from
        // StartVersionServiceHelper.
        remove(CONTROL_VERSION_CACHE);
    }

    /**
     * Returns the centralized-fill list for one model and business model. The cached JSON is used
     * only when the version of its first element equals the separately stored version. Otherwise,
     * or when nothing is cached, it queries CentralizedServiceHelper and rewrites both entries.
     * stats gets begin and end markers for each phase.
     */
    public static List<Centralized> queryCacheByCentralized(@NotNull Long modelId, @NotNull Long busModelId, @NotNull LogStats stats) {

        stats.addInfo("begin-load-Centralized.");
        Map<String, String> centMapCache = get(CONTROL_CENTRALIZED_CACHE, Map.class);
        if (centMapCache == null) {
            centMapCache = new HashMap<>();
        }

        // The key has the form modelId@busModelId, for example 10@20; the clear methods match it
        // by the modelId prefix.
        String centralizedKey = modelId + "@" + busModelId;
        List<Centralized> centralizeds = null;
        // 0 stands for an empty or missing list, so an empty cached list counts as current when
        // the stored version is 0.
        Long oldVersion = 0L;
        String centData = centMapCache.get(centralizedKey);
        if (StringUtils.isNotEmpty(centData)) {
            stats.addInfo("begin-cache-Centralized.");
            JavaType centType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class, Centralized.class);
            centralizeds = JSONUtils.parse(centData, centType);
            stats.add("end-cache-Centralized.");
            if (centralizeds != null && !centralizeds.isEmpty()) {
                oldVersion = centralizeds.get(0).getVersion();
            }
        }
        Long cacheVersion = getVersionCacheByCentralized(centralizedKey);
        // For example, a cached list whose first element has version 5, with a stored version of
        // 6, forces a reload; a missing version entry always does.
        if (cacheVersion == null || cacheVersion.compareTo(oldVersion) != 0) centralizeds = null;

        if (centralizeds == null) {

            //刷新缓存数据
            stats.addInfo("begin-query-Centralized.");
            centralizeds = CentralizedServiceHelper.queryCentralized(modelId, busModelId, stats);
            centMapCache.put(centralizedKey, JSONUtils.toString(centralizeds));
            put(CONTROL_CENTRALIZED_CACHE, centMapCache);

            if (centralizeds.isEmpty()) {
                // An empty result is recorded as version 0, matching the default oldVersion used
                // when the cached list is empty.
                oldVersion = 0L;
            } else {
                oldVersion = centralizeds.get(0).getVersion();
            }
            // Storing this version lets the next call's comparison with the first element's
            // version succeed, so the cached list is reused.
            setVersionCacheByCentralized(centralizedKey, oldVersion);
            stats.add("end-query-Centralized.");
        }
        stats.addInfo("end-load-Centralized.");
        return centralizeds;
    }

    /**
     * 清除某模型所有集中填报配置数据缓存
     */
    public static void clearCacheByCentralized(@NotNull Long modelId, @NotNull LogStats stats) {
        // Keys are matched by string prefix, and they have the form modelId@busModelId.
        String _modelId = String.valueOf(modelId);
        Map<String, String> centMapCache = get(CONTROL_CENTRALIZED_CACHE, Map.class);
        if (centMapCache == null || centMapCache.isEmpty()) return;

        // Keys are collected first and removed after the loop, because removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException.
        Set<String> remove = Sets.newHashSetWithExpectedSize(centMapCache.size());
        for (String _centKey : centMapCache.keySet()) {
            if (_centKey.startsWith(_modelId)) {
                remove.add(_centKey);
                stats.addInfo("release-redis-key:" + _centKey);
            } else {
                stats.addInfo("ignore-redis-key:" + _centKey);
            }
        }
        // The map is written back only when at least one key matched.
        if (!remove.isEmpty()) {
            for (String _centKey : remove) {
                centMapCache.remove(_centKey);
            }
            put(CONTROL_CENTRALIZED_CACHE, centMapCache);
        }
    }

    //集中填报版本号缓存
    public static Long getVersionCacheByCentralized(@NotNull String centralizedKey) {

        // Versions are stored as strings; null is returned when the map or the key is absent, and
        // the caller treats that as stale.
        Map<String, String> versionCache = get(CONTROL_CENTRALIZED_VERSION_CACHE, Map.class);
        if (versionCache != null) {
            String _version = versionCache.get(centralizedKey);
            if (_version != null) return Long.valueOf(_version);
        }
        return null;
    }

    public static void setVersionCacheByCentralized(@NotNull String centralizedKey, @NotNull Long version) {

        Map<String, String> versionCache = get(CONTROL_CENTRALIZED_VERSION_CACHE, Map.class);
        if (versionCache == null) versionCache = new HashMap<>();
        // Overwrites any earlier version for this key; other keys in the map are kept.
        versionCache.put(centralizedKey, version.toString());
        put(CONTROL_CENTRALIZED_VERSION_CACHE, versionCache);
    }

    /**
     * 清除某模型所有集中填报版本号缓存
     */
    public static void clearVersionCacheByCentralized(@NotNull Long modelId, @NotNull LogStats stats) {

        // Uses the same prefix match and two-pass removal as clearCacheByCentralized, applied to
        // the version map.
        String _modelId = modelId.toString();
        Map<String, String> versionCache = get(CONTROL_CENTRALIZED_VERSION_CACHE, Map.class);
        if (versionCache == null || versionCache.isEmpty()) return;

        Set<String> remove = Sets.newHashSetWithExpectedSize(versionCache.size());
        for (String _versionKey : versionCache.keySet()) {
            if (_versionKey.startsWith(_modelId)) {
                remove.add(_versionKey);
                stats.addInfo("release-redis-version-key:" + _versionKey);
            } else {
                stats.addInfo("ignore-redis-version-key:" + _versionKey);
            }
        }
        if (!remove.isEmpty()) {
            for (String _versionKey : remove) {
                versionCache.remove(_versionKey);
            }
            put(CONTROL_CENTRALIZED_VERSION_CACHE, versionCache);
        }
    }


    /**
     * Parses the JSON stored under floatKey in BUDGET_FLOAT_DATA into a Map of String to List of
     * List of String[]. It returns null for an empty key, a missing cache or a missing entry.
     */
    public static Map<String, List<List<String[]>>> getFloatDataByCache(String floatKey) {
        if (StringUtils.isEmpty(floatKey)) return null;

        Map<String, String> floatCache = get(BUDGET_FLOAT_DATA, Map.class);
        if (floatCache != null) {

            String floatData = floatCache.get(floatKey);
            if (StringUtils.isNotEmpty(floatData)) {
                // The Jackson type is built from the inside out: a List of String[], then a List
                // of those, then a map with String keys.
                JavaType flatDataType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class, String[].class);
                JavaType floatAreaType = JSONUtils.getMapper().getTypeFactory().constructCollectionType(List.class, flatDataType);
                JavaType floatMapType = JSONUtils.getMapper().getTypeFactory().constructMapType(Map.class, JSONUtils.strType, floatAreaType);
                return JSONUtils.parse(floatData, floatMapType);
            }
        }
        return null;
    }

    public static void clearFloatDataByCache() {
        // Drops the float data for every key at once.
        remove(BUDGET_FLOAT_DATA);
    }

    public static void clearRelation(Long relationId) {
        // An empty id, as judged by IDUtils.isEmptyLong, leaves the cache untouched.
        if (IDUtils.isEmptyLong(relationId)) {
            return;
        }
        Map<String, String> relationDataMap = get(BUDGET_RELATION_DATA, Map.class);
        //删除关联缓存数据
        if (relationDataMap != null && relationDataMap.size() > 0) {
            // Entries are keyed by the id's decimal string; the map is written back only when an
            // entry was actually removed.
            String relData = relationDataMap.remove(relationId.toString());
            if (relData != null) {
                put(BUDGET_RELATION_DATA, relationDataMap);
            }
        }

    }

    /**
     * Gives one key per entity and flag, for example CONTROL_FIELDS_CACHE_<entity>_true, so the
     * open-API and normal field sets are cached apart.
     */
    private static String getFieldCacheKey(String entitynumber, boolean isopenapi) {
        return CONTROL_FIELDS_CACHE+ "_" + entitynumber+ "_" + isopenapi;
    }
    public static void clearFieldsCache(String entitynumber) {
        // Both flag variants are removed, so neither field set survives a clear.
        remove(getFieldCacheKey(entitynumber, true));
        remove(getFieldCacheKey(entitynumber, false));
    }
    public static Set<String> getFieldsCache(String entitynumber, boolean isopenapi) {
        // Returns null when nothing is cached for that entity and flag.
        return get(getFieldCacheKey(entitynumber, isopenapi), Set.class);
    }
    public static void setFieldsCache(String entitynumber, boolean isopenapi, Set<String> fields) {
          put(getFieldCacheKey(entitynumber, isopenapi), fields);
    }


    /**
     * 获取维度和普通维度映射(包括级次)关系
     */
    public static Map<String, Map<Long, Long>> queryCacheNotLeafMemberMapping(@NotNull Long modelId, @NotNull Long busModelId) {

        // The key looks like CONTROL_MEMBER_DETAILS_CACHE#10_20 for model 10 and business model
        // 20; clearCacheNotLeafMemberMapping builds the same key.
        String cacheKey = CONTROL_MEMBER_DETAILS_CACHE + '#' + modelId + '_' + busModelId;
        String cacheStr = get(cacheKey, String.class);
        if (cacheStr != null) {
            // The cached value is the map compressed and Base64-encoded by NewGzipUtils, and it is
            // decoded here back into a HashMap.
            Map<String, Map<Long, Long>> cacheMap = (HashMap) NewGzipUtils.unCompressFormBase64(cacheStr);
            return cacheMap;
        }
        Map<String, Map<Long, Long>> queryDatas = DimmateruleUtils.initDimensionMemberMap(modelId, busModelId);
        // A null query result is not cached, so the next call queries again; this call returns a
        // new empty map.
        if (queryDatas != null) {
            put(cacheKey, NewGzipUtils.compressToBase64(queryDatas));
            return queryDatas;
        }
        return new HashMap<>();
    }

    /**
     * 清除维度和普通维度映射(包括级次)关系缓存
     */
    public static void clearCacheNotLeafMemberMapping(@NotNull Long modelId, @NotNull Long busModelId) {
        // Must match the key format in queryCacheNotLeafMemberMapping, or the entry is not
        // removed.
        String cacheKey = CONTROL_MEMBER_DETAILS_CACHE + '#' + modelId + '_' + busModelId;
        remove(cacheKey);
    }

}
