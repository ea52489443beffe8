/*
 * Three property value ranges with int indexes 110 to 130, above all of RangeEnum's, and localized
 * names; the lookups by index or by name return null when nothing matches.
 */
package kd.epm.eb.common.enums;

/**
 * Range of a selection by property value.
 */
public enum PropRangeEnum {
    PROP_ALL(110, new MultiLangEnumBridge("属性值所有成员", "PropRangeEnum_0", "epm-eb-common")),
    PROP_DETAIL(120, new MultiLangEnumBridge("属性值明细成员", "PropRangeEnum_1", "epm-eb-common")),
    PROP_NOT_DETAIL(130, new MultiLangEnumBridge("属性值非明细成员", "PropRangeEnum_2", "epm-eb-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    PropRangeEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static PropRangeEnum getRangeByVal(int index) {
        for (PropRangeEnum range : values()) {
            if (range.index == index) {
                return range;
            }
        }
        return null;
    }

    public static PropRangeEnum getRangeByVal(Integer index) {
        // A null-safe wrapper: a null Integer gives null instead of unboxing into a
        // NullPointerException.
        return index == null ? null : getRangeByVal(index.intValue());
    }

    public static PropRangeEnum getRangeByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim();
        for (PropRangeEnum range : values()) {
            // Matches the trimmed text against the localized name or the constant name, so "
            // PROP_DETAIL " finds PROP_DETAIL.
            if (range.getName().equals(key) || range.name().equals(key)) {
                return range;
            }
        }
        return null;
    }
}
