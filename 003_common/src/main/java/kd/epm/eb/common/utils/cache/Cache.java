/*
 * Wraps the platform's distributed sessionless cache behind ICache as a lazily created singleton.
 * Every operation first resolves a cache region named by the account id followed by
 * "budget-cache", then maps the caller's key or type through getCacheKey, which subclasses may
 * override. Plain keys hold single strings, while a "type" key holds a hash of field/value pairs.
 * Writes without an explicit lifetime use the page-cache key timeout in seconds. Most writes, and
 * remove, return without doing anything when given a null key or type.
 */
package kd.epm.eb.common.utils.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

/**
 * 缓存
 */
public class Cache implements ICache {

  protected static final Log log = LogFactory.getLog(Cache.class);

  public static final String CACHE_REGION = "budget-cache";

  /**
   * 默认的过期时间
   */
  public static final int defaultTimeOut = CacheKeyUtil.getPageCacheKeyTimeout();

  /**
   * 默认的缓存单位
   */
  public static final TimeUnit defaultTimeUnit = TimeUnit.SECONDS;

  /**
   * Marked volatile so the double-checked locking in get() publishes a fully constructed instance
   * to other threads.
   */
  private volatile static ICache cache = null;

  public static ICache get() {
    if (cache == null) {
      synchronized (Cache.class) {
        // The second null test inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (cache == null) {
          cache = new Cache();
        }
      }
    }
    return cache;
  }


  /**
   * 获取缓存
   */
  protected DistributeSessionlessCache getCache() {
    // The region handle is looked up from the factory on each call rather than kept in a field.
    return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(getBudgetCacheKey(null));
  }

  /**
   * 根据缓存的标识取获取分组
   *
   * @param cacheGroupKey 缓存分组的key
   * @return DistributeSessionlessCache
   */
  protected DistributeSessionlessCache getCache(@NotNull final String cacheGroupKey) {
    return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(getBudgetCacheKey(cacheGroupKey));
  }

  /**
   * 获取缓存(指定分布策略)
   *
   * @param cachePolicy 分布策略
   * @return DistributeSessionlessCache
   */
  protected DistributeSessionlessCache getCache(@NotNull final DistributeCacheHAPolicy cachePolicy) {
    return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(getBudgetCacheKey(null), cachePolicy);
  }

  /**
   * 拼接缓存区域的key
   *
   * @param cacheGroupKey 缓存分组的key，可为空
   * @return 缓存区域的key
   */
  private String getBudgetCacheKey(String cacheGroupKey) {
    StringBuilder _cacheKey = new StringBuilder();
    // No separator is inserted. For example, account id 100 with group key " sales " gives
    // "100budget-cachesales".
    _cacheKey.append(CacheKeyUtil.getAcctId()).append(CACHE_REGION);
    if (cacheGroupKey != null) {
      _cacheKey.append(cacheGroupKey.trim());
    }
    return _cacheKey.toString();
  }


  /**
   * 负责返回缓存Key，子类可以覆盖,控制Key
   *
   * @param cacheKey 缓存的key
   * @return String
   */
  protected String getCacheKey(String cacheKey) {
    return cacheKey;
  }

  @Override
  public boolean contains(String key) {
    return getCache().contains(getCacheKey(key));
  }

  @Override
  public boolean contains(String type, String key) {
    // Only the type goes through getCacheKey; the field key inside the hash is used unchanged.
    return getCache().contains(getCacheKey(type), key);
  }

  @Override
  public String get(String key) {
    return getCache().get(getCacheKey(key));
  }

  @Override
  public String get(String type, String key) {
    return getCache().get(getCacheKey(type), key);
  }

  @Override
  public List<String> getAll(String type, String[] keys) {
    return getCache().get(getCacheKey(type), keys);
  }

  @Override
  public void set(String key, String value) {
    this.set(key, value, defaultTimeOut, defaultTimeUnit);
  }

  @Override
  public void set(String key, String value, int timeoutSeconds) {
    // A zero or negative timeout falls back to the default lifetime here rather than storing
    // without expiry.
    if (timeoutSeconds <= 0) {
      this.set(key, value);
    } else {
      this.set(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }
  }

  @Override
  public void set(String key, String value, int timeout, TimeUnit timeUnit) {
    if (key == null) {
      return;
    }
    // Stores without a lifetime when the timeout is not positive or the unit is null. So set(k, v,
    // 0, SECONDS) called directly stores with no expiry, unlike the three-argument overload.
    if (timeout > 0 && null != timeUnit) {
      this.getCache().put(getCacheKey(key), value, timeout, timeUnit);
    } else {
      this.getCache().put(getCacheKey(key), value);
    }
  }

  @Override
  public void set(String type, String key, String value) {
    this.set(type, key, value, defaultTimeOut, defaultTimeUnit);
  }

  @Override
  public void set(String type, String key, String value, int timeout, TimeUnit timeUnit) {
    if (type == null || key == null) {
      return;
    }
    // Unlike the single-key form, timeout and unit are passed through unchecked.
    getCache().put(getCacheKey(type), key, value, timeout, timeUnit);
  }

  @Override
  public void set(DistributeCacheHAPolicy policy, String key, String value, int timeout) {
    if (policy == null) {
      // Without a policy this goes through the seconds overload, so a non-positive timeout becomes
      // the default lifetime.
      this.set(key, value, timeout);
    } else {
      // With a policy, the timeout is handed over as given with no unit and no null-key check.
      getCache(policy).put(getCacheKey(key), value, timeout);
    }
  }

  @Override
  public void hmSet(String type, Map<String, String> keyValues) {
    hmSet(type, keyValues, defaultTimeOut, defaultTimeUnit);
  }

  @Override
  public void hmSet(String type, Map<String, String> keyValues, int timeout, TimeUnit timeUnit) {
    if (type == null) {
      return;
    }
    if (timeout > 0 && null != timeUnit) {
      this.getCache().put(getCacheKey(type), keyValues, timeout, timeUnit);
    } else {
      this.getCache().put(getCacheKey(type), keyValues);
    }
  }

  @Override
  public Map<String, String> hGet(String type) {
    if (type == null) {
      // A null type gives null, not an empty map.
      return null;
    }
    return this.getCache().getAll(this.getCacheKey(type));
  }

  @Override
  public void remove(String key) {
    if (key == null) {
      return;
    }
    getCache().remove(getCacheKey(key));
  }
}
