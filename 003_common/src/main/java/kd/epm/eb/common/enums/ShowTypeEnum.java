/*
 * Maps NAME, NUMBER and NUMNAME to the string values "0", "1" and "2".
 */
package kd.epm.eb.common.enums;

public enum ShowTypeEnum {
    NAME("0"),
    NUMBER("1"),
    NUMNAME("2");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
