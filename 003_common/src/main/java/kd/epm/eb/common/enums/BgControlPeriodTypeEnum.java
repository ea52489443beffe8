/*
 * Four control period lengths, month to year, each with an int index from 0 to 3 and a localized
 * name; the lookups by index return the constant or its name, and an unknown index gives null.
 */
package kd.epm.eb.common.enums;

public enum BgControlPeriodTypeEnum {
    MONTH(0, new MultiLangEnumBridge("MONTH", "BgControlPeriodTypeEnum_0", "epm-eb-common")),
    QUARTER(1, new MultiLangEnumBridge("QUARTER", "BgControlPeriodTypeEnum_1", "epm-eb-common")),
    HALFYEAR(2, new MultiLangEnumBridge("HALFYEAR", "BgControlPeriodTypeEnum_2", "epm-eb-common")),
    YEAR(3, new MultiLangEnumBridge("YEAR", "BgControlPeriodTypeEnum_3", "epm-eb-common"));

    private final int index;
    private final MultiLangEnumBridge name;

    BgControlPeriodTypeEnum(int index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The type of the stored index (0 month ... 3 year); null for an unknown one.
     */
    public static BgControlPeriodTypeEnum valueOf(int index) {
        // Overloads the built-in valueOf(String) by parameter type, so valueOf(2) finds HALFYEAR
        // here while valueOf("HALFYEAR") still matches by constant name.
        for (BgControlPeriodTypeEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    public static String getNameByValue(Integer arg) {
        for (BgControlPeriodTypeEnum e : values()) {
            // The null check runs before unboxing, so getNameByValue((Integer) null) returns null
            // instead of throwing.
            if (arg != null && e.index == arg) {
                return e.name.loadKDString();
            }
        }
        return null;
    }

    public static String getNameByValue(int arg) {
        for (BgControlPeriodTypeEnum e : values()) {
            if (e.index == arg) {
                return e.name.loadKDString();
            }
        }
        return null;
    }
}
