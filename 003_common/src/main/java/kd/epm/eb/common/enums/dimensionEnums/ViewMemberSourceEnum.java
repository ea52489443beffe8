/*
 * Five view member sources with string indexes "0" to "4", which getEnumByIndex turns back into
 * constants.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum ViewMemberSourceEnum {
    PRESET("0"),
    INNER_REF("1"),
    COSMIC_INVISIBLE("2"),
    ADD("3"),
    OUTER_REF("4");

    private final String index;

    ViewMemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static ViewMemberSourceEnum getEnumByIndex(String arg) {
        for (ViewMemberSourceEnum e : values()) {
            // A null or unknown index such as "5" returns null.
            if (e.index.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
