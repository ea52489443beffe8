/*
 * Stores values in a form's page cache as strings and reads them back. Strings and numbers go in
 * as text, RuleBatchPlanPojo uses ObjectSerialUtil byte serialization, and every other type
 * becomes JSON. The typed get overloads use byte deserialization only for RuleBatchPlanPojo and
 * JSON for everything else, while the Serialize methods always use byte serialization, so reads
 * must use the same scheme as the write. Keys default to the value's class name. Non-plan values
 * stored under RULE_BATCH_CELL_POJO_MAP are also copied to the shared Cache.
 */
package kd.epm.eb.common.utils.base;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.concurrent.TimeUnit;

import kd.bos.form.IPageCache;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.lang3.StringUtils;

public class CacheUtils {

    public static <T> T get(IPageCache pageCache, String keyString, Class<T> clazz) {
        String valueString = pageCache.get(keyString);
        // A missing or blank entry returns null rather than being parsed.
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        if (RuleBatchPlanPojo.class.equals(clazz)) {
            return ObjectSerialUtil.deSerializedBytes(valueString);
        }
        return JsonUtils.readValue(valueString, clazz);
    }

    public static <T> T get(IPageCache pageCache, String keyString, TypeReference<T> typeReference) {
        String valueString = pageCache.get(keyString);
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        // This matches only when the reference's type is exactly the RuleBatchPlanPojo class; a
        // generic type such as a list of them goes through JSON.
        if (RuleBatchPlanPojo.class.equals(typeReference.getType())) {
            return ObjectSerialUtil.deSerializedBytes(valueString);
        }
        return JsonUtils.readValue(valueString, typeReference);
    }

    public static <T> T put(IPageCache pageCache, String keyString, T t) {
        // A null value or a blank string is not stored and returns null, leaving any earlier value
        // under the key in place.
        if (t == null) {
            return null;
        } else if (t instanceof String) {
            String contentString = (String) t;
            if (StringUtils.isBlank(contentString)) {
                return null;
            }
            pageCache.put(keyString, contentString);
            putRuleBatchCellPojoMapCache(keyString, contentString);
        } else if (t instanceof Number) {
            Number number = (Number) t;
            String contentString = number.toString();
            pageCache.put(keyString, contentString);
            putRuleBatchCellPojoMapCache(keyString, contentString);
        } else if (t instanceof RuleBatchPlanPojo) {
            // Byte-serialized plan objects are not copied to the shared cache.
            pageCache.put(keyString, ObjectSerialUtil.toByteSerialized(t));
        } else {
            String contentString = JsonUtils.getJsonString(t);
            pageCache.put(keyString, contentString);
            putRuleBatchCellPojoMapCache(keyString, contentString);
        }
        return t;
    }

    private static void putRuleBatchCellPojoMapCache(String keyString, String jsonString) {
        // Only this exact key is mirrored into the cache returned by Cache.get(), with a 10-minute
        // expiry.
        if ("RULE_BATCH_CELL_POJO_MAP".equals(keyString)) {
            Cache.get().set(keyString, jsonString, 10, TimeUnit.MINUTES); // 用于规则批算场景
        }
    }

    public static <T> T put(IPageCache pageCache, T t) {
        if (t == null) {
            return null;
        }
        // The key is the runtime class name; for example, an ArrayList is stored under
        // java.util.ArrayList, so get(pageCache, clazz) must be given that same class.
        return put(pageCache, t.getClass().getName(), t);
    }

    public static String get(IPageCache pageCache, String keyString) {
        return pageCache.get(keyString);
    }

    public static <T> T get(IPageCache pageCache, Class<T> clazz) {
        String valueString = pageCache.get(clazz.getName());
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        if (RuleBatchPlanPojo.class.equals(clazz)) {
            return ObjectSerialUtil.deSerializedBytes(valueString);
        }
        return JsonUtils.readValue(valueString, clazz);
    }

    public static <T> String getJsonString(IPageCache pageCache, Class<T> clazz) {
        return pageCache.get(clazz.getName());
    }

    public static String getAndRemove(IPageCache pageCache, String keyString) {
        try {
            // The finally block removes the key after the value has been read, so the entry is
            // gone even if the read throws.
            return pageCache.get(keyString);
        } finally {
            pageCache.remove(keyString);
        }
    }

    public static <T> void remove(IPageCache pageCache, T t) {
        // A String argument is the key itself and a Class supplies its name; any other object is
        // removed under its class name, matching put(pageCache, t). A null argument reaches the
        // last branch and throws NullPointerException.
        if (t instanceof String) {
            pageCache.remove((String) t);
        } else if (t instanceof Class) {
            pageCache.remove(((Class<?>) t).getName());
        } else {
            pageCache.remove(t.getClass().getName());
        }
    }

    /** 缓存boolean值true，即设置keyString的缓存 */
    public static boolean setBoolean(IPageCache pageCache, String keyString) {
        return setBoolean(pageCache, keyString, true);
    }

    /** 缓存boolean值，若参数为true，则设置keyString的缓存，否则删除keyString的缓存 */
    public static boolean setBoolean(IPageCache pageCache, String keyString,
            boolean cacheKeyBoolean) {
        if (cacheKeyBoolean) {
            // Presence is the flag: the key is stored as its own value, and getBoolean treats any
            // non-empty value as true.
            pageCache.put(keyString, keyString);
        } else {
            pageCache.remove(keyString);
        }
        return cacheKeyBoolean;
    }

    /** 获取缓存中的boolean值 */
    public static boolean getBoolean(IPageCache pageCache, String keyString) {
        // Any non-empty value under this key, even one written by put, reads as true.
        return StringUtils.isNotEmpty(pageCache.get(keyString));
    }

    /** 获取并删除缓存中的boolean值 */
    public static boolean getAndRemoveBoolean(IPageCache pageCache, String keyString) {
        boolean resultBoolean = getBoolean(pageCache, keyString);
        pageCache.remove(keyString);
        return resultBoolean;
    }

    /** 缓存对象：序列化存储 */
    public static <T> T putBySerialize(IPageCache pageCache, T t) {
        if (t == null) {
            return null;
        }
        return putBySerialize(pageCache, t.getClass().getName(), t);
    }

    public static <T> T putBySerialize(IPageCache pageCache, String keyString, T t) {
        if (t == null) {
            return null;
        }
        // Unlike put, every type here, strings and numbers included, is byte-serialized, so it
        // must be read back with getBySerialize.
        pageCache.put(keyString, ObjectSerialUtil.toByteSerialized(t));
        return t;
    }

    /** 获取对象：序列化存储 */
    public static <T> T getBySerialize(IPageCache pageCache, String keyString) {
        String valueString = pageCache.get(keyString);
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        return ObjectSerialUtil.deSerializedBytes(valueString);
    }

    /** 获取对象：序列化存储 */
    public static <T> T getBySerialize(IPageCache pageCache, Class<T> clazz) {
        String valueString = pageCache.get(clazz.getName());
        if (StringUtils.isBlank(valueString)) {
            return null;
        }
        return ObjectSerialUtil.deSerializedBytes(valueString);
    }

}
