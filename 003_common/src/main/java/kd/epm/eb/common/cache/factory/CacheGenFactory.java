/*
 * Holds four local caches that last for the whole process. Each is created once when the class
 * loads and handed out by its getter, so every caller of a getter shares one instance. Each is a
 * LocalCache backed by a Guava cache that limits how many entries it holds and drops entries left
 * unread for a set number of minutes. Callers read through getOrLoad, which runs the given loader
 * on a miss and stores a non-null result. Entries are cleared by key, by key prefix or all at
 * once.
 */
package kd.epm.eb.common.cache.factory;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.cache.ICache;

/**
 * 生成各类本地缓存：通用、临时（按处理过程）、模板模型只读、维度成员相关
 */
public class CacheGenFactory {

    /**
     * Holds up to 10000 entries and drops each one after 60 minutes without a read; TEMPORARY
     * drops unread entries after only 10 minutes, and TEMPLATE_MODEL_READ holds up to 1000.
     */
    private static final ICache COMMON = new LocalCache(10000, 60);
    private static final ICache TEMPORARY = new LocalCache(10000, 10);
    private static final ICache TEMPLATE_MODEL_READ = new LocalCache(1000, 60);
    private static final ICache DIM_MEMBER = new LocalCache(10000, 60);

    public static ICache getCommonCache() {
        return COMMON;
    }

    public static ICache getTemporaryCache() {
        return TEMPORARY;
    }

    public static ICache getTemplateModelReadCache() {
        return TEMPLATE_MODEL_READ;
    }

    public static ICache getDimMemberCacheCache() {
        return DIM_MEMBER;
    }

    /**
     * Size-bounded cache whose entries expire a while after they were last read.
     */
    static class LocalCache implements ICache {
        private final Cache<String, Object> cache;

        LocalCache(long maxSize, long expireMinutes) {
            this.cache = CacheBuilder.newBuilder().maximumSize(maxSize)
                    .expireAfterAccess(expireMinutes, TimeUnit.MINUTES).build();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getOrLoad(String key, GlobalCacheServiceHelper.ILoader<T> loader) {
            Object value = cache.getIfPresent(key);
            if (value == null) {
                // On a miss the lookup is repeated under the lock, so two threads missing the same
                // key run the loader once. The lock is this LocalCache, so loads of different keys
                // in one cache also wait for each other while a loader runs.
                synchronized (this) {
                    value = cache.getIfPresent(key);
                    if (value == null) {
                        value = loader.load();
                        // A null result is not stored, so the loader runs again on the next call
                        // for that key.
                        if (value != null) {
                            cache.put(key, value);
                        }
                    }
                }
            }
            return (T) value;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getIfPresent(String key) {
            return (T) cache.getIfPresent(key);
        }




        /**
         * Guava caches reject null values, so a null value removes the key instead of being
         * stored.
         */
        private void put(String key, Object value) {
            if (value == null) {
                cache.invalidate(key);
            } else {
                cache.put(key, value);
            }
        }


        @Override
        public void replaceCache(String key, Object value) {
            put(key, value);
        }

        @Override
        public void invalidateByKey(String key) {
            cache.invalidate(key);
        }

        @Override
        public void invalidateStartsWithKey(String prefix) {
            // A null prefix removes nothing, which also keeps startsWith from being called with
            // null.
            if (prefix == null) {
                return;
            }
            // Removing through the asMap key view drops the matching entries from the cache
            // itself.
            cache.asMap().keySet().removeIf(k -> k.startsWith(prefix));
        }

        @Override
        public void invalidateAll() {
            cache.invalidateAll();
        }
    }
}
