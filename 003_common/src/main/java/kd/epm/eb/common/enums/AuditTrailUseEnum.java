/*
 * Two audit trail uses, each with a localized description and a string code;
 * loadAuditTrailUseEnumByCode turns a code such as "40" back into DECOMPOSE.
 */
package kd.epm.eb.common.enums;

public enum AuditTrailUseEnum {
    AUTO_OFFSET(new MultiLangEnumBridge("AUTO_OFFSET", "AuditTrailUseEnum_1", "epm-eb-common"), "30"),
    DECOMPOSE(new MultiLangEnumBridge("DECOMPOSE", "AuditTrailUseEnum_0", "epm-eb-common"), "40");

    private final MultiLangEnumBridge desc;
    private final String code;

    AuditTrailUseEnum(MultiLangEnumBridge desc, String code) {
        this.desc = desc;
        this.code = code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * An exact, case-sensitive match on code; a null or unknown code such as "35" returns null.
     */
    public static AuditTrailUseEnum loadAuditTrailUseEnumByCode(String arg) {
        for (AuditTrailUseEnum e : values()) {
            if (e.code.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
