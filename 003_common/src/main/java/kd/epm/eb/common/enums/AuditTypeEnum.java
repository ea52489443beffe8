/*
 * Maps local and workflow audit to the type codes "0" and "1".
 */
package kd.epm.eb.common.enums;

public enum AuditTypeEnum {
    LOCAL("0"),
    WORKFLOW("1");

    private final String type;

    AuditTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
