/*
 * Two statuses, each stored as a one-character number string: SAVE "0", START "1".
 */
package kd.epm.eb.common.decompose.entity;

/**
 * Status of a decompose scheme.
 */
public enum DecomposeSchemeStatus {
    SAVE("0"),
    START("1");

    private final String number;

    DecomposeSchemeStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
