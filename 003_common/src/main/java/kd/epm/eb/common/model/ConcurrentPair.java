/*
 * Holds a mutable key-value pair whose fields are volatile, so a change made by one thread is
 * visible to readers on other threads. Equality and hash code are computed from both key and
 * value.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.epm.eb.common.utils.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * ConcurrentPair,可以更新key的键值对
 */
public class ConcurrentPair<K, V> implements Serializable {
    private static final long serialVersionUID = 3249891199366617634L;
    private volatile K k;
    private volatile V v;
    public ConcurrentPair(K k, V v) {
        this.k = k;
        this.v = v;
    }
    public K getKey() {
        return this.k;
    }
    public V getValue() {
        return this.v;
    }
    /**
     * Each setter returns the value it stored. Key and value are updated separately, so a reader
     * can see the new key with the old value.
     */
    public V setValue(V value) {
        this.v = value;
        return value;
    }
    public K setKey(K key) {
        this.k = key;
        return k;
    }
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }
    /**
     * The hash changes whenever the key or value changes, so a pair must not be modified while it
     * sits in a hash-based collection.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(k).append(v).toHashCode();
    }
    public boolean equals(Object o) {
        if (!(o instanceof ConcurrentPair)) {
            return false;
        }
        ConcurrentPair p = (ConcurrentPair)o;
        return new EqualsBuilder().append(k, p.k).append(v, p.v).isEquals();
    }
}
