/*
 * Four F7 range types whose number equals their constant name, found by position or by number.
 */
package kd.epm.eb.common.enums;

public enum F7RangeTypeEnum {
    DEFAULT("DEFAULT"),
    ALL("ALL"),
    MINI("MINI"),
    CUSTOMIZE("CUSTOMIZE");

    private final String number;

    F7RangeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public static F7RangeTypeEnum indexOf(int arg) {
        for (F7RangeTypeEnum e : values()) {
            // Matches the ordinal, so 0 gives DEFAULT and 3 gives CUSTOMIZE; reordering the
            // constants changes this mapping.
            if (e.ordinal() == arg) {
                return e;
            }
        }
        return null;
    }

    public static F7RangeTypeEnum numberOf(String arg) {
        for (F7RangeTypeEnum e : values()) {
            // Exact and case-sensitive; a null number gives null.
            if (e.number.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
