/*
 * Small map helpers: value-ordered copies, merging of string-set maps and a subset check between
 * maps. The rest work on dimension members: calcDescartes counts the combinations of member sets,
 * and relRowToMap turns positional row arrays into per-dimension member sets.
 */
package kd.epm.eb.common.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class MapUtils {

    /**
     * 根据Map的value值进行升序排序
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValueAsc(Map<K, V> map) {
        // A LinkedHashMap keeps the ascending value order produced by the stream; the source map
        // is not modified.
        Map<K, V> result = new LinkedHashMap<>();
        Stream<Map.Entry<K, V>> st = map.entrySet().stream();
        st.sorted(Map.Entry.comparingByValue()).forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }


    public static void mergeMap(Map<String, Set<String>> srcMap, Map<String, Set<String>> tarMap) {

        if (srcMap == null || srcMap.isEmpty()) {
            return;
        }
        srcMap.forEach((k, v) -> {
            // Sets are created only for keys missing from tarMap, sized from the source set, and
            // existing target sets are extended in place. tarMap must not be null when srcMap has
            // entries.
            Set<String> sets = tarMap.computeIfAbsent(k, val -> Sets.newHashSetWithExpectedSize(v.size()));
            sets.addAll(v);
        });
    }

    /**
     * destMap是否包含srcMap
     */
    public static <K, V> boolean contains(Map<K, V> srcMap, Map<K, V> destMap) {
        if (srcMap == null || srcMap.isEmpty()) {
            return true;
        }
        if (destMap == null || destMap.isEmpty()) {
            return false;
        }
        for (Map.Entry<K, V> entry : srcMap.entrySet()) {
            V v1 = destMap.get(entry.getKey());
            // Values match when identical or equal, so a null value in srcMap matches a key
            // missing from destMap.
            if (v1 != entry.getValue() && (v1 == null || !v1.equals(entry.getValue()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 则多维度集合的叉乘
     *
     * @param memberMap key:维度编码 value:维度成员集合
     * @return 多维度数量叉乘 得到的结果数量
     */
    public static BigInteger calcDescartes(Map<String, Set<String>> memberMap) {
        // BigInteger avoids overflow of large products. Example: sizes 2, 3 and 4 give 24; an
        // empty member set gives 0 and an empty map gives 1.
        BigInteger sum = BigInteger.ONE;
        for (Set<String> members : memberMap.values()) {
            sum = sum.multiply(BigInteger.valueOf(members.size()));
        }
        return sum;
    }

    public static Map<String, Set<String>> relRowToMap(List<String[]> leftRelRowList, List<String> relDims) {
        Map<String, Set<String>> relMap = Maps.newHashMapWithExpectedSize(relDims.size());
        if (leftRelRowList == null || leftRelRowList.isEmpty()) {
            return relMap;
        }
        // Column i of every row goes to relDims.get(i), so rows must not be longer than relDims.
        // With no rows, the map is returned without any keys.
        for (String relDim : relDims) {
            relMap.put(relDim, new HashSet<>(10));
        }
        for (String[] row : leftRelRowList) {
            for (int i = 0; i < row.length; i++) {
                relMap.get(relDims.get(i)).add(row[i]);
            }
        }
        return relMap;
    }
}
