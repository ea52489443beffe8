package kd.epm.eb.common.utils.cache;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 共享缓存（Cache）中按键存取对象：对象以序列化文本保存，取出时得到一个副本
 */
public abstract class AbstractCacheServiceHelper {

    /**
     * The object under the key, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Class<T> clazz) {
        String text = Cache.get().get(key);
        // Empty text counts as no value.
        if (text == null || text.isEmpty()) {
            return null;
        }
        Object value = SerializationUtils.deSerializeFromBase64(text);
        // A stored value of another class gives null instead of a ClassCastException.
        return clazz.isInstance(value) ? (T) value : null;
    }

    /**
     * Stores the object (it must be serializable); null removes the key.
     */
    public static void put(String key, Object value) {
        // A null value removes the key rather than storing it.
        if (value == null) {
            remove(key);
            return;
        }
        Cache.get().set(key, SerializationUtils.serializeToBase64(value));
    }

    public static void remove(String key) {
        Cache.get().remove(key);
    }
}
