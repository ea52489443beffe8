/*
 * Two operation kinds, decompose and adjust, each with a number equal to its constant name.
 */
package kd.epm.eb.common.enums;

public enum AdjustDecomposeTypeEnum {
    DECOMPOSE("DECOMPOSE"),
    ADJUST("ADJUST");

    private final String number;

    AdjustDecomposeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
