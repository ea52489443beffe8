package kd.epm.eb.common.ebcommon.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 以键值交替的参数建 Map
 */
public class MapInitHelper {

    /**
     * A map of the arguments taken as key, value, key, value, ... in order; a trailing key without
     * a value is left out.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        Map<K, V> map = new LinkedHashMap<>();
        // Stepping by two while i + 1 is in range reads only complete pairs, so an odd-length
        // argument list never indexes past the end.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            // The casts are unchecked; a mistyped argument fails only where the map is used. A
            // repeated key keeps its first position but takes the later value.
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}
