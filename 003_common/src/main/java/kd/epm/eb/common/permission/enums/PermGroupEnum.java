package kd.epm.eb.common.permission.enums;

/**
 * Groups of member permission: data (read, write ...) and manager; the value is what the main
 * record table keeps in fpermgroup.
 */
public enum PermGroupEnum {
    DATA("D"),
    MANAGER("M");

    private final String value;

    PermGroupEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null value; no exception is thrown.
     */
    public static PermGroupEnum getPermGroupByValStr(String value) {
        for (PermGroupEnum permGroup : values()) {
            if (permGroup.value.equals(value)) {
                return permGroup;
            }
        }
        return null;
    }
}
