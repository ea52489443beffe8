/*
 * Holds a single purpose type, OPERATION, with the string value "0".
 */
package kd.epm.eb.common.enums.adminmode;

public enum PurposeTypeEnum {
    OPERATION("0");

    private final String value;

    PurposeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
