/*
 * Five member sources with indexes "0" to "4"; the same names carry other codes in the enums
 * package's MemberSourceEnum.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum MemberSourceEnum {
    PRESET("0"),
    COSMIC_INVISIBLE("1"),
    ANALYZE_VIEW("2"),
    SYSTEM_IMPORT("3"),
    FILE_IMPORT("4");

    private final String index;

    MemberSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
