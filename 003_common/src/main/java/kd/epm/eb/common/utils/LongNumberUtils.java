/*
 * Reduces a collection of '!'-separated hierarchical codes to those with no ancestor in the same
 * collection, and returns them sorted. Entries are deduplicated and ordered shallow-first. Each
 * one is kept only if none of its whole-segment prefixes was already kept.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LongNumberUtils {

    public static List<String> removeLongerWithSamePrefix(Collection<String> longNumbers) {
        return new UltraFastHierarchicalFilter().filter(longNumbers);
    }

    private static class UltraFastHierarchicalFilter {

        public List<String> filter(Collection<String> strings) {
            if (strings == null || strings.isEmpty()) {
                return Collections.emptyList();
            }

            // 1. 去重并过滤空值
            Set<String> unique = new HashSet<>(strings);
            unique.remove(null);
            unique.remove("");

            // 2. 按层级深度排序（浅层在前）
            List<String> sorted = new ArrayList<>(unique);
            // Sorting by segment count guarantees that any ancestor is examined before its
            // descendants. Example: {"A","AB","A!B","C!D","A!B!C"} keeps A and AB, drops A!B
            // (prefix A kept), keeps C!D and drops A!B!C, returning [A, AB, C!D].
            sorted.sort(Comparator.comparingInt(this::countSegments)
                    .thenComparing(s -> s));

            // 3. 构建结果（只保留最浅层）
            Set<String> registered = new HashSet<>();
            List<String> result = new ArrayList<>(sorted.size());

            for (String s : sorted) {
                if (!hasCoveringPrefix(s, registered)) {
                    registered.add(s);
                    result.add(s);
                }
            }

            result.sort(String::compareTo);
            return result;
        }

        private int countSegments(String s) {
            int count = 1;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '!') count++;
            }
            return count;
        }

        /**
         * Only prefixes ending right before a '!' are tested, so "A" covers "A!B" but not "AB".
         * Checking kept entries is enough, because a dropped entry already had a kept ancestor.
         */
        private boolean hasCoveringPrefix(String s, Set<String> registered) {
            int index = -1;
            while ((index = s.indexOf('!', index + 1)) != -1) {
                String prefix = s.substring(0, index);
                if (registered.contains(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }
}
