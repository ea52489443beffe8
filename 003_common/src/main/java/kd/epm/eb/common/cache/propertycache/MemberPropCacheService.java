/*
 * Keeps one MemberPropCache per model key in a process-wide map, and keeps a version string for
 * each model and dimension in the shared Cache. getOrCreate returns the cached instance, starting
 * from an empty one, and passes it through makeSureNew on every call. updateVersion writes a new
 * version value and getVersion reads it back. initMemberProp queries the properties, values and
 * member links of the named dimensions and returns a new cache built from them, without storing it
 * in the map.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.utils.cache.Cache;

/**
 * 成员自定义属性缓存：按体系缓存属性、属性值及成员关联；各维度的属性数据带版本，版本变了重新读取
 */
public class MemberPropCacheService {

    private static final String VERSION_KEY = "eb_memberprop_version_";
    private static final String DEFAULT_VERSION = "0";

    /**
     * Keyed by getAcctId of the model, so models that give the same key share one entry. remove
     * clears every entry at once.
     */
    private static final Map<String, MemberPropCache> CACHES = new ConcurrentHashMap<>();

    private static String key(Long modelId) {
        return ModelCacheContext.getAcctId(modelId);
    }

    public static MemberPropCache getOrCreate(Long modelId) {
        // Starts with no dimension loaded; each dimension's data is read on first use.
        MemberPropCache cache = CACHES.computeIfAbsent(key(modelId), k -> new MemberPropCache(modelId,
                Collections.emptySet(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyMap(), Collections.emptyMap()));
        // Runs for a newly created instance as well as a cached one, so no caller gets the cache
        // without this step.
        cache.makeSureNew();
        return cache;
    }

    /**
     * Drops all cached property data.
     */
    public static void remove() {
        CACHES.clear();
    }

    private static String versionKey(Long modelId, Long dimensionId) {
        // For model 10 and dimension 20 the key is eb_memberprop_version_10_20, so each dimension
        // of each model has its own version.
        return VERSION_KEY + modelId + "_" + dimensionId;
    }

    /**
     * The version of a dimension's property data; "0" before any change.
     */
    public static String getVersion(Long modelId, Long dimensionId) {
        String version = Cache.get().get(versionKey(modelId, dimensionId));
        return version == null ? DEFAULT_VERSION : version;
    }

    public static String getVersionByCache(Long modelId, Long dimensionId) {
        // Same lookup as getVersion, including the "0" default when nothing is stored.
        return getVersion(modelId, dimensionId);
    }

    /**
     * Marks a dimension's property data changed, so caches read it again.
     */
    public static void updateVersion(Long modelId, Long dimensionId) {
        // Only the change of value matters. nanoTime is not a time of day, so stored versions must
        // not be compared for order.
        Cache.get().set(versionKey(modelId, dimensionId), String.valueOf(System.nanoTime()));
    }

    /**
     * Reads the properties, values and member links of the given dimensions of the model.
     */
    public static MemberPropCache initMemberProp(Long modelId, Set<String> dimensionNumbers) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<CustomProperty> properties = new ArrayList<>();
        List<CustomPropertyValue> values = new ArrayList<>();
        List<CustomPropRelation> relations = new ArrayList<>();
        Map<String, Map<String, CustomPropertyValue>> valueMap = new HashMap<>();
        Map<String, Map<String, Set<Long>>> refMemberMap = new HashMap<>();
        // Counts across all dimensions of this call, so values are numbered by the set's iteration
        // order and then by dseq within each dimension.
        int order = 0;
        for (String dimNumber : dimensionNumbers) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Numbers the model does not know are skipped here, but they are still passed to the
            // new cache with the other dimension numbers.
            if (dimension == null) {
                continue;
            }
            Map<Long, CustomProperty> dimProps = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimension.getId())}, "dseq")) {
                CustomProperty property = new CustomProperty(row.getLong("id"), row.getString("number"), row.getString("name"),
                        dimension.getId(), dimNumber);
                dimProps.put(property.getId(), property);
                properties.add(property);
            }
            // A dimension without properties has no values or links, so the value query and the
            // member scan are skipped for it.
            if (dimProps.isEmpty()) {
                continue;
            }
            Map<Long, CustomPropertyValue> dimValues = new LinkedHashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,name,property.id",
                    new QFilter[]{new QFilter("property", "in", dimProps.keySet())}, "dseq")) {
                CustomPropertyValue value = new CustomPropertyValue(row.getLong("id"), row.getString("number"),
                        row.getString("name"), dimProps.get(row.getLong("property.id")), order++);
                dimValues.put(value.getId(), value);
                values.add(value);
                // valueMap maps dimension number, then value long number, to the value. A later
                // value with the same long number replaces the earlier one.
                valueMap.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(value.getLongNumber(), value);
            }
            List<Long> memberIds = new ArrayList<>();
            for (Member member : dimension.getAllMembers()) {
                memberIds.add(member.getId());
            }
            // With no members, the link query is not run and links stays null.
            Map<Long, Set<Long>> links = memberIds.isEmpty() ? null : CustomPropertyUtils.queryPropertyValue(memberIds);
            if (links != null) {
                for (Map.Entry<Long, Set<Long>> link : links.entrySet()) {
                    for (Long valueId : link.getValue()) {
                        CustomPropertyValue value = dimValues.get(valueId);
                        // A link to a value that is not one of this dimension's properties' values
                        // is dropped. As a result, relations and refMemberMap hold only this
                        // dimension's values.
                        if (value != null) {
                            relations.add(new CustomPropRelation(link.getKey(), valueId));
                            // refMemberMap maps dimension number, then value long number, to
                            // member ids. The ids keep link order and have duplicates removed.
                            refMemberMap.computeIfAbsent(dimNumber, k -> new HashMap<>())
                                    .computeIfAbsent(value.getLongNumber(), k -> new LinkedHashSet<>()).add(link.getKey());
                        }
                    }
                }
            }
        }
        return new MemberPropCache(modelId, dimensionNumbers, properties, values, relations, valueMap, refMemberMap);
    }
}
