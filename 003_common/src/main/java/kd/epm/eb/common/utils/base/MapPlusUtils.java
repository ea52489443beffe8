/*
 * Builds String-to-String maps in three ways: from alternating key/value arguments, as an empty
 * map of a chosen kind, or by merging several maps into a fresh one. Linked maps keep insertion
 * order.
 */
package kd.epm.eb.common.utils.base;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class MapPlusUtils {

    /**
     * For ("a","1","b","2") this returns {a=1, b=2} in that order, and a repeated key keeps its
     * later value. Null, empty or odd-length input throws RuntimeException.
     */
    public static Map<String, String> getStringMap(String... stringArray) {
    	if (stringArray == null || stringArray.length == 0) {
    		throw new RuntimeException("objectArray is empty.");
    	} else if (stringArray.length % 2 != 0) {
    		throw new RuntimeException("objectArray.length should be even.");
    	}
    	Map<String, String> map = Maps.newLinkedHashMapWithExpectedSize(stringArray.length / 2);
    	for (int i = 0; i < stringArray.length; i += 2) {
    		map.put(stringArray[i], stringArray[i+1]);
		}
        return map;
    }
    
	/**
	 * A null size becomes 16. A linked map is returned only when the flag is Boolean.TRUE, and
	 * null or false gives a HashMap.
	 */
	public static Map<String, String> getNewMap(Boolean linkedMapBoolean, Integer expectedSizeInteger) {
		if (expectedSizeInteger == null) {
			expectedSizeInteger = 16;
		}
		if (Boolean.TRUE.equals(linkedMapBoolean)) {
			return Maps.newLinkedHashMapWithExpectedSize(expectedSizeInteger);
		} else {
			return Maps.newHashMapWithExpectedSize(expectedSizeInteger);
		}
	}
	
	/**
	 * Always returns a new map with the default size. Maps later in the array overwrite keys from
	 * earlier ones.
	 */
	public static Map<String, String> getMergeMap(Boolean linkedMapBoolean, Map<String, String>... mapArray) {
		Map<String, String> mergeMap = getNewMap(linkedMapBoolean, null);
		if (ArrayUtils.isEmpty(mapArray)) {
			return mergeMap;
		}
		for (Map<String, String> map : mapArray) {
			mergeMap.putAll(map);
		}
		return mergeMap;
	}

}
