/*
 * Combines the per-dimension member ranges of two sub-expressions, each range mapping a dimension
 * code to the members that may need calculating. Both union and intersection treat an ignore-only
 * range as neutral and return the other side as it is. They differ in how they handle null and in
 * how they merge members present on both sides.
 */
package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 解析范围的合并。范围为 null 表示无法分析（需全部计算），只含 "ignore" 键表示不引用成员（如常数）。
 */
public class RangeMapUtils {

    private static final String IGNORE = "ignore";

    private RangeMapUtils() {
    }

    public static boolean isIgnore(Map<String, Set<String>> range) {
        // The ignore key must be the only entry; a map holding ignore plus a dimension is treated
        // as an ordinary range.
        return range != null && range.size() == 1 && range.containsKey(IGNORE);
    }

    /**
     * 并集：任一边需要计算的单元都需要计算
     */
    public static Map<String, Set<String>> union(String[] dimensionNum, Map<String, Set<String>> left, Map<String, Set<String>> right) {
        // Null on either side makes the whole union null.
        if (left == null || right == null) {
            return null;
        }
        if (isIgnore(left)) {
            return right;
        }
        if (isIgnore(right)) {
            return left;
        }
        // Only dimensions listed in dimensionNum survive, so other keys, ignore included, are
        // dropped. Example: {Account:[a]} and {Account:[b], Entity:[e]} give {Account:[a,b],
        // Entity:[e]}.
        Map<String, Set<String>> result = new HashMap<>(dimensionNum.length);
        for (String dimNumber : dimensionNum) {
            Set<String> l = left.get(dimNumber);
            Set<String> r = right.get(dimNumber);
            if (l == null && r == null) {
                continue;
            }
            Set<String> set = new LinkedHashSet<>(16);
            if (l != null) {
                set.addAll(l);
            }
            if (r != null) {
                set.addAll(r);
            }
            result.put(dimNumber, set);
        }
        return result;
    }

    /**
     * 交集：两边都有值的单元才需要计算（乘、除）
     */
    public static Map<String, Set<String>> intersection(String[] dimensionNum, Map<String, Set<String>> left, Map<String, Set<String>> right) {
        // A null side yields the other side unchanged, so here null gives way to a real range;
        // both null gives null.
        if (left == null) {
            return right;
        }
        if (right == null || isIgnore(right)) {
            return left;
        }
        if (isIgnore(left)) {
            return right;
        }
        Map<String, Set<String>> result = new HashMap<>(dimensionNum.length);
        for (String dimNumber : dimensionNum) {
            Set<String> l = left.get(dimNumber);
            Set<String> r = right.get(dimNumber);
            if (l == null && r == null) {
                continue;
            }
            Set<String> set;
            // A dimension limited on one side only keeps that side's members. Example:
            // {Account:[a,b]} and {Account:[b,c], Entity:[e]} give {Account:[b], Entity:[e]}, and
            // disjoint sets such as [a] and [c] leave an empty set for that dimension.
            if (l == null) {
                set = new LinkedHashSet<>(r);
            } else if (r == null) {
                set = new LinkedHashSet<>(l);
            } else {
                set = new LinkedHashSet<>(l);
                set.retainAll(r);
            }
            result.put(dimNumber, set);
        }
        return result;
    }
}
