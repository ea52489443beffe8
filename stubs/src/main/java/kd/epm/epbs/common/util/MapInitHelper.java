package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the other application (epbs, which can't be had): a map from its keys and
 * values given in turn (key, value, key, value ...).
 */
public final class MapInitHelper {

	private MapInitHelper() {
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> ofMap(Object... keyValues) {
		if (keyValues.length % 2 != 0) {
			throw new IllegalArgumentException("ofMap needs keys and values in pairs");
		}
		Map<K, V> map = new LinkedHashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((K) keyValues[i], (V) keyValues[i + 1]);
		}
		return map;
	}
}
