/*
 * Identity that a cached object exposes: its id, its number and its name.
 */
package kd.epm.eb.common.cache.face;

/**
 * 缓存对象标识：id、编码、名称
 */
public interface ICache {

    Long getId();

    String getNumber();

    String getName();
}
