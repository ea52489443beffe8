// Stand-in for the host platform's per-thread cache: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String key) {
		return VALUES.get().get(key);
	}

	/** The value cached under key, made by supplier and cached when there is none. */
	public static Object get(String key, Supplier<?> supplier) {
		Map<String, Object> map = VALUES.get();
		Object v = map.get(key);
		if (v == null) {
			v = supplier.get();
			if (v != null) {
				map.put(key, v);
			}
		}
		return v;
	}

	public static boolean exists(String key) {
		return VALUES.get().containsKey(key);
	}

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}

	public static void remove(String key) {
		VALUES.get().remove(key);
	}

	public static void clear() {
		VALUES.get().clear();
	}
}
