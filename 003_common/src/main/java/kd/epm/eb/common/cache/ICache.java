/*
 * Callers supply a loader to getOrLoad; replaceCache overwrites a value, and the invalidate
 * methods drop one key, every key with a prefix, or everything.
 */
package kd.epm.eb.common.cache;

/**
 * 本地内存缓存：按键取值，缺失时由加载器加载
 */
public interface ICache {

    <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader);

    <T> T getIfPresent(String key);

    void replaceCache(String key, Object value);

    void invalidateByKey(String key);

    void invalidateStartsWithKey(String prefix);

    void invalidateAll();
}
