package kd.epm.eb.common.cache.utils;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * 对象复用缓存：相等的值（编码、ID、标识）共用一个实例，减少成员缓存的内存
 */
public class ObjectCache {

    private static final ObjectCache INSTANCE = new ObjectCache();

    /**
     * Weak, so a pooled instance can be collected once nothing else refers to it. Pooled values
     * need consistent equals and hashCode.
     */
    private final Interner<Object> interner = Interners.newWeakInterner();

    public static ObjectCache get() {
        return INSTANCE;
    }

    /**
     * The instance already held for an equal value, else this one; null stays null.
     */
    @SuppressWarnings("unchecked")
    public <T> T valueOf(T value) {
        // Guava's interner does not accept null.
        if (value == null) {
            return null;
        }
        return (T) interner.intern(value);
    }
}
