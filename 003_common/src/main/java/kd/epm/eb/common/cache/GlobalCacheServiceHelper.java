/*
 * Static facade over the four caches supplied by CacheGenFactory: common, temporary,
 * template-model read and dimension-member. Temporary-cache keys are lower-cased and prefixed with
 * a node id kept in ThreadCache plus '|', so entries from different thread-cache scopes do not
 * collide, and invalidateAllCurrentCache clears them by prefix. Dimension-member keys are prefixed
 * with a short code that getEncoderKey assigns to each model number, which lets
 * invalidateAllAboutDim drop every entry for a model and key prefix. The methods that take a type
 * dispatch on CacheTypeEnum.
 */
package kd.epm.eb.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.cache.factory.CacheGenFactory;
import kd.epm.eb.common.enums.CacheTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

public class GlobalCacheServiceHelper {

    /**
     * Maps each model number to a code such as '0||' or '1||', handed out in the order first
     * requested; entries are never removed here.
     */
    private static final Map<String, String> coderMap = new ConcurrentHashMap<>();

    private static final AtomicInteger incrementer = new AtomicInteger(0);

    /**
     * 获取或者新建缓存赋值key
     */
    public static String getOrCreateCacheKey() {
        //线程缓存
        return (String) ThreadCache.get("cache_node_prefix", () -> DBServiceHelper.genStringId());
    }

    /**
     * Joins prefix and key with '|'; for example, prefix 'X' and key 'abc' give 'X|abc'.
     */
    private static String packKey(String prefix, String key) {
        return prefix + "|" + key;
    }

    /**
     * 从公共缓存加载key
     */
    public static <T> T getOrLoadFromCommonCache(String key, ILoader<T> loader) {
        return CacheGenFactory.getCommonCache().getOrLoad(key, loader);
    }

    /**
     * 获取key对应的编码前缀
     *
     * @param key 供缓存的Key
     */
    public static String getEncoderKey(String key) {
        // The fast path reads without locking. On a miss, putIfAbsent under the lock keeps the
        // first code, so threads racing on a new key agree, though the losing thread still uses up
        // a counter value and codes may skip numbers.
        if (coderMap.get(key) != null) {
            return coderMap.get(key);
        }
        synchronized (coderMap) {
            coderMap.putIfAbsent(key, "" + incrementer.getAndIncrement() + "||");
        }
        return coderMap.get(key);
    }

    /**
     * 从临时缓存加载对应的值
     *
     * @param key    缓存键
     * @param loader 对应的Loader
     * @param <T>    加载对应的类型
     */
    public static <T> T getOrLoadNode(String key, ILoader<T> loader) {
        // The key is lower-cased, so lookups ignore case, and is then scoped by the thread's node
        // prefix; getIfPresent builds the same key to find the entry.
        return CacheGenFactory.getTemporaryCache().getOrLoad(packKey(getOrCreateCacheKey(), key.toLowerCase()), loader);
    }

    /**
     * 从缓存查询 临时固定key的值
     */
    @SdkDeprecated
    public static <T> T getOrLoadNodeFixKey(String key, ILoader<T> loader) {
        // No node prefix is added, so the entry is shared by every caller using the same key,
        // still lower-cased.
        return CacheGenFactory.getTemporaryCache().getOrLoad(key.toLowerCase(), loader);
    }

    /**
     * 从节点缓存中获取到对应的Key
     *
     * @param key 对应的缓存Key
     */
    public static <T> T getIfPresent(String key) {
        return CacheGenFactory.getTemporaryCache().getIfPresent(packKey(getOrCreateCacheKey(), key.toLowerCase()));
    }


    /**
     * 清除所有节点缓存
     */
    public static void invalidateAllCurrentCache(String processId) {
        // Removes every temporary entry whose key starts with processId; passing the value of
        // getOrCreateCacheKey clears that scope's node entries.
        CacheGenFactory.getTemporaryCache().invalidateStartsWithKey(processId);
    }

    /**
     * 从缓存清除键
     */
    public static void invalidateCacheByKey(String key) {
        // The key is used exactly as given, not lower-cased or prefixed, so it must be the full
        // stored key.
        CacheGenFactory.getTemporaryCache().invalidateByKey(key);
    }

    /**
     * 从缓存读取到一个对象
     */
    public static <T> T getImmutableTemplateModelOn(String key, ILoader<T> loader) {
        return CacheGenFactory.getTemplateModelReadCache().getOrLoad(key, loader);
    }


    /**
     * 清除缓存键
     */
    public static void invalidateTemplateModel(String key) {
        CacheGenFactory.getTemplateModelReadCache().invalidateByKey(key);
    }

    /**
     * 获取缓存对象
     *
     * @param modelNum 模型编码
     * @param key      字符串
     */
    public static <T> T getOrLoadAboutDim(String modelNum, String key, ILoader<T> loader) {
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        return CacheGenFactory.getDimMemberCacheCache().getOrLoad(cacheKey, loader);
    }

    /**
     * 清除对应的对象
     *
     * @param modelNum 编码
     * @param key      缓存键
     */
    public static void invalidateAboutDim(String modelNum, String key) {
        String cacheKey = packAboutDimCacheKey(modelNum, key);
        CacheGenFactory.getDimMemberCacheCache().invalidateByKey(cacheKey);
    }


    /**
     * 清除包含前缀
     *
     * @param modelNum 模型编码
     * @param key      对应的key
     */
    public static void invalidateAllAboutDim(String modelNum, String key) {
        // Because each model code ends in '||', prefix removal stays within one model: prefix
        // '0||' does not match keys under '10||'.
        String prefix = packAboutDimCacheKey(modelNum, key);
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(prefix);
    }

    /**
     * 清除对应前缀
     *
     * @param key 对应的key
     */
    public static void invalidateAllAboutDimByFixedKey(String key) {
        // Used without the model code, so the caller must pass an already-encoded prefix to reach
        // dimension-member entries.
        CacheGenFactory.getDimMemberCacheCache().invalidateStartsWithKey(key);
    }

    /**
     * 打包模型缓存的键值
     *
     * @param modelNum 模型编码
     * @param key      键Key值
     */
    private static String packAboutDimCacheKey(String modelNum, String key) {
        return getEncoderKey(modelNum) + key;
    }

    /**
     * 清除所有缓存的键值
     */
    public static void invalidateAnyCache(CacheTypeEnum cacheType) {
        // Any other type, including null and TemporaryCache, clears the three non-temporary
        // caches; the temporary cache is not cleared by this method.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().invalidateAll();
        } else {
            CacheGenFactory.getDimMemberCacheCache().invalidateAll();
            CacheGenFactory.getTemplateModelReadCache().invalidateAll();
            CacheGenFactory.getCommonCache().invalidateAll();
        }
    }

    /**
     * 替换缓存中的键值
     * 不做校验， 注意使用
     */
    public static void replaceCache(CacheTypeEnum cacheType, String cacheKey, Object value) {
        // Unlike invalidateAnyCache, the fallback here is the temporary cache, and the key is
        // neither prefixed nor lower-cased.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            CacheGenFactory.getDimMemberCacheCache().replaceCache(cacheKey, value);
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            CacheGenFactory.getTemplateModelReadCache().replaceCache(cacheKey, value);
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            CacheGenFactory.getCommonCache().replaceCache(cacheKey, value);
        } else {
            CacheGenFactory.getTemporaryCache().replaceCache(cacheKey, value);
        }
    }

    /**
     * 获取缓存对象
     * 不做校验， 注意使用
     */
    public static ICache getCache(CacheTypeEnum cacheType) {
        // Unknown or null types throw a RuntimeException here instead of falling back to a default
        // cache.
        if (CacheTypeEnum.DimMemberCache == cacheType) {
            return CacheGenFactory.getDimMemberCacheCache();
        } else if (CacheTypeEnum.TemplateModelReadCache == cacheType) {
            return CacheGenFactory.getTemplateModelReadCache();
        } else if (CacheTypeEnum.CommonCache == cacheType) {
            return CacheGenFactory.getCommonCache();
        } else if (CacheTypeEnum.TemporaryCache == cacheType) {
            return CacheGenFactory.getTemporaryCache();
        } else {
            throw new RuntimeException(String.format("not support cache type %s", cacheType == null ? "null" : cacheType.toString()));
        }
    }

    public static ICache getCommonCache() {
        return getCache(CacheTypeEnum.CommonCache);
    }

    /**
     * 获取维员缓存对象
     * 不做校验， 注意使用
     */
    public static ICache getDimMemberCache() {
        return getCache(CacheTypeEnum.DimMemberCache);
    }

    /**
     * 缓存value加载接口
     * @param <T> 加载的数据类型
     */
    public static interface ILoader<T> {
        public T load();
    }


}
