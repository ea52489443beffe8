/*
 * Entity types for template permissions, keyed by a string code; getEnumByCode maps a code back
 * and returns null for an unknown or null code.
 */
package kd.epm.eb.common.templateperm;

public enum EntityTypeEnum {
    DEFINED_PROPERTY("0");

    private final String code;

    EntityTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static EntityTypeEnum getEnumByCode(String arg) {
        for (EntityTypeEnum e : values()) {
            if (e.code.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
