/*
 * Holds one report scheme status, DISABLE, whose number matches its constant name.
 */
package kd.epm.eb.common.enums;

public enum RptSchemeStatusEnum {
    DISABLE("DISABLE");

    private final String number;

    RptSchemeStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
