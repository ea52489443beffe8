/*
 * Maps CELL and TEMPLATE to the string values "0" and "1" returned by getValue.
 */
package kd.epm.eb.common.enums;

public enum AttachementTypeEnum {
    CELL("0"),
    TEMPLATE("1");

    private final String value;

    AttachementTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
