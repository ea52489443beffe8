// Stand-in for the host platform's shared cache of one region: text values by key, and maps of text values
// by type, each with an optional time to live.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

	private static final class Entry {
		final Object value;
		final long expiresAt;

		Entry(Object value, long expiresAt) {
			this.value = value;
			this.expiresAt = expiresAt;
		}
	}

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	private static long expiry(int timeout, TimeUnit unit) {
		return timeout > 0 && unit != null ? System.currentTimeMillis() + unit.toMillis(timeout) : Long.MAX_VALUE;
	}

	private Object live(String key) {
		Entry e = entries.get(key);
		if (e == null) {
			return null;
		}
		if (e.expiresAt < System.currentTimeMillis()) {
			entries.remove(key, e);
			return null;
		}
		return e.value;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> map(String type) {
		Object v = live(type);
		return v instanceof Map ? (Map<String, String>) v : null;
	}

	public boolean contains(String key) {
		return live(key) != null;
	}

	public boolean contains(String type, String key) {
		Map<String, String> m = map(type);
		return m != null && m.containsKey(key);
	}

	public String get(String key) {
		Object v = live(key);
		return v instanceof String ? (String) v : null;
	}

	public String get(String type, String key) {
		Map<String, String> m = map(type);
		return m == null ? null : m.get(key);
	}

	public List<String> get(String type, String[] keys) {
		Map<String, String> m = map(type);
		List<String> list = new ArrayList<>();
		for (String k : keys) {
			list.add(m == null ? null : m.get(k));
		}
		return list;
	}

	public Map<String, String> getAll(String type) {
		Map<String, String> m = map(type);
		return m == null ? new LinkedHashMap<>() : new LinkedHashMap<>(m);
	}

	public void put(String key, String value) {
		entries.put(key, new Entry(value, Long.MAX_VALUE));
	}

	public void put(String key, String value, int timeoutSeconds) {
		entries.put(key, new Entry(value, expiry(timeoutSeconds, TimeUnit.SECONDS)));
	}

	public void put(String key, String value, int timeout, TimeUnit unit) {
		entries.put(key, new Entry(value, expiry(timeout, unit)));
	}

	public void put(String type, String key, String value) {
		put(type, key, value, 0, null);
	}

	public synchronized void put(String type, String key, String value, int timeout, TimeUnit unit) {
		Map<String, String> m = map(type);
		Map<String, String> copy = m == null ? new ConcurrentHashMap<>() : m;
		if (value == null) {
			copy.remove(key);
		} else {
			copy.put(key, value);
		}
		entries.put(type, new Entry(copy, expiry(timeout, unit)));
	}

	public void put(String type, Map<String, String> keyValues) {
		put(type, keyValues, 0, null);
	}

	public synchronized void put(String type, Map<String, String> keyValues, int timeout, TimeUnit unit) {
		Map<String, String> m = map(type);
		Map<String, String> copy = m == null ? new ConcurrentHashMap<>() : m;
		for (Map.Entry<String, String> e : keyValues.entrySet()) {
			if (e.getValue() != null) {
				copy.put(e.getKey(), e.getValue());
			}
		}
		entries.put(type, new Entry(copy, expiry(timeout, unit)));
	}

	public void remove(String key) {
		entries.remove(key);
	}

	public synchronized void remove(String type, String key) {
		Map<String, String> m = map(type);
		if (m != null) {
			m.remove(key);
		}
	}
}
