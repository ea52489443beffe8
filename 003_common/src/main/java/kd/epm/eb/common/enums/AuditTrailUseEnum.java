package kd.epm.eb.common.enums;

public enum AuditTrailUseEnum {
    DECOMPOSE(new MultiLangEnumBridge("DECOMPOSE", "AuditTrailUseEnum_0", "epm-eb-common"), "0");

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

    public static AuditTrailUseEnum loadAuditTrailUseEnumByCode(String arg) {
        for (AuditTrailUseEnum e : values()) {
            if (e.desc.loadKDString().equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
