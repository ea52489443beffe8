/*
 * Fourteen member selection ranges, each with an int index, a number equal to its constant name
 * and a localized name. The lookups accept the index as an int, an Integer or a numeric string, or
 * take the shown name or the number, and return null on no match. The indexes run from 10 to 105
 * but not in declaration order: ALL is 50, while ALL_EXCLUDE, declared after it, is 40.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Range of a member selection: which members around the chosen one are taken.
 */
public enum RangeEnum {
    ONLY(10, "ONLY", new MultiLangEnumBridge("仅成员", "RangeEnum_0", "epm-eb-common")),
    DIRECTSUB(20, "DIRECTSUB", new MultiLangEnumBridge("成员及直接下级", "RangeEnum_1", "epm-eb-common")),
    DIRECTSUB_EXCLUDE(30, "DIRECTSUB_EXCLUDE", new MultiLangEnumBridge("直接下级", "RangeEnum_2", "epm-eb-common")),
    ALL(50, "ALL", new MultiLangEnumBridge("成员及所有下级", "RangeEnum_3", "epm-eb-common")),
    ALL_EXCLUDE(40, "ALL_EXCLUDE", new MultiLangEnumBridge("所有下级", "RangeEnum_4", "epm-eb-common")),
    ALL_DETAIL(60, "ALL_DETAIL", new MultiLangEnumBridge("所有明细下级", "RangeEnum_5", "epm-eb-common")),
    ALL_DETAIL_INCLUDE(65, "ALL_DETAIL_INCLUDE", new MultiLangEnumBridge("成员及所有明细下级", "RangeEnum_6", "epm-eb-common")),
    ALL_NOTDETAIL(70, "ALL_NOTDETAIL", new MultiLangEnumBridge("所有非明细下级", "RangeEnum_7", "epm-eb-common")),
    PEERS(80, "PEERS", new MultiLangEnumBridge("成员及同级", "RangeEnum_8", "epm-eb-common")),
    PEERS_EXCLUDE(85, "PEERS_EXCLUDE", new MultiLangEnumBridge("同级", "RangeEnum_9", "epm-eb-common")),
    ANCESTOR(90, "ANCESTOR", new MultiLangEnumBridge("成员及所有上级", "RangeEnum_10", "epm-eb-common")),
    ANCESTOR_EXCLUDE(95, "ANCESTOR_EXCLUDE", new MultiLangEnumBridge("所有上级", "RangeEnum_11", "epm-eb-common")),
    LEVEL(100, "LEVEL", new MultiLangEnumBridge("成员及指定层级下级", "RangeEnum_12", "epm-eb-common")),
    LEVEL_EXCLUDE(105, "LEVEL_EXCLUDE", new MultiLangEnumBridge("指定层级下级", "RangeEnum_13", "epm-eb-common"));

    private final int index;
    private final String number;
    private final MultiLangEnumBridge name;

    RangeEnum(int index, String number, MultiLangEnumBridge name) {
        this.index = index;
        this.number = number;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getIndStr() {
        // The index as text, so ONLY gives "10".
        return String.valueOf(index);
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static RangeEnum getRangeByVal(int index) {
        for (RangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        // No constant has an index such as 15 or 45, and those give null.
        return null;
    }

    public static RangeEnum getRangeByVal(Integer index) {
        return index == null ? null : getRangeByVal(index.intValue());
    }

    public static RangeEnum getRangeByVal(String index) {
        // Null, empty and blank strings give null before any parsing.
        if (index == null || index.trim().isEmpty()) {
            return null;
        }
        // Integer.parseInt throws NumberFormatException on text like "abc" or "2.0"; " 20 " trims
        // to 20 and finds DIRECTSUB.
        return getRangeByVal(Integer.parseInt(index.trim()));
    }

    /**
     * By the shown name (as in imported files) or by the number.
     */
    public static RangeEnum getRangeByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        for (RangeEnum range : values()) {
            // The localized name is compared first, then the number; both comparisons are exact
            // and case-sensitive after trimming.
            if (range.getName().equals(key) || range.number.equals(key)) {
                return range;
            }
        }
        return null;
    }

    /**
     * The ranges that need no level to be chosen.
     */
    public static List<RangeEnum> valuesByNoLevel() {
        // A new list on each call in declaration order, so a caller may modify it; it ends with
        // twelve of the fourteen ranges.
        List<RangeEnum> list = new ArrayList<>(values().length);
        for (RangeEnum range : values()) {
            if (range != LEVEL && range != LEVEL_EXCLUDE) {
                list.add(range);
            }
        }
        return list;
    }
}
