/*
 * Small array and collection helpers: varargs to an array, null-or-empty checks on arrays, copying
 * a map's entries into a list, and concatenating collections.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

public class CollUtils {

    @SafeVarargs
    public static <T> T[] getArray(T... tArray) {
        return tArray;
    }

    @SdkDeprecated
    public static <T> boolean isEmpty(T[] tArray) {
        return tArray == null || tArray.length == 0;
    }

    public static <T> boolean isNotEmpty(T[] tArray) {
        return !isEmpty(tArray);
    }

    public static <K, V> List<Map.Entry<K, V>> getMapEntryList(Map<K, V> map) {
        // The entries are copied into a new list; a null map throws NullPointerException.
        return new ArrayList<>(map.entrySet());
    }

    @SafeVarargs
    public static <T> List<T> getMergeList(Collection<T>... collectionArray) {
        List<T> list = new ArrayList<>(16);
        // A null or empty argument array gives an empty list; null or empty members are skipped,
        // and the rest are appended in argument order with duplicates kept.
        if (ArrayUtils.isEmpty(collectionArray)) {
            return list;
        }
        for (Collection<T> collection : collectionArray) {
            if (CollectionUtils.isEmpty(collection)) {
                continue;
            }
            list.addAll(collection);
        }
        return list;
    }
}
