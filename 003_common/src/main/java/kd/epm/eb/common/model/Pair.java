/*
 * Key/value pair whose value can be replaced, usable wherever a Map.Entry is expected. equals and
 * hashCode cover both key and value, so calling setValue changes the hash. A Pair stored in a hash
 * set, or used as a hash map key, may then not be found again.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * 键值对，值可更新
 */
public class Pair<K, V> implements Map.Entry<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    private final K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> onePair(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /**
     * Returns the previous value, as Map.Entry.setValue requires.
     */
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public boolean equals(Object o) {
        // Only another Pair can be equal. A different Map.Entry implementation with the same key
        // and value is not.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(key, p.key) && Objects.equals(value, p.value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
