/*
 * Holds a single template status, INTERIM, with the string value "0".
 */
package kd.epm.eb.common.enums;

public enum TemplateStatus {
    INTERIM("0");

    private final String value;

    TemplateStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
