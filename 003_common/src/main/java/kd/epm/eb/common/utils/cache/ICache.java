/*
 * Declares the cache operations the budget code uses. It covers existence checks, plus reads and
 * writes of single string values, of fields inside a named hash ("type") and of whole hashes.
 * Writes can take optional lifetimes or a distribution policy, and entries can be removed by key.
 */
package kd.epm.eb.common.utils.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeCacheHAPolicy;

/**
 * 缓存
 */
public interface ICache {


  boolean contains(String key);

  boolean contains(String type, String key);

  String get(String key);

  String get(String type, String key);

  List<String> getAll(String type, String[] keys);

  void set(String key, String value);

  /**
   * The timeout is in seconds; Cache treats a non-positive value as its default lifetime.
   */
  void set(String key, String value, int timeoutSeconds);

  void set(String key, String value, int timeout, TimeUnit timeUnit);

  void set(String type, String key, String value);

  void set(String type, String key, String value, int timeout, TimeUnit timeUnit);

  void set(DistributeCacheHAPolicy policy, String key, String value, int timeout);

  void hmSet(String type, Map<String, String> keyValues);

  void hmSet(String type, Map<String, String> keyValues, int timeout,TimeUnit timeUnit);

  Map<String, String> hGet(String type);

  void remove(String key);


}
