/*
 * Maps each permission target type to a string code ("1" user, "2" user group) and a localized
 * description that getDesc loads on each call.
 */
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Whom a template permission is given to: a user or a user group.
 */
public enum UserTypeEnum {
    USER("1", new MultiLangEnumBridge("用户", "UserTypeEnum_0", "epm-eb-common")),
    USERGROUP("2", new MultiLangEnumBridge("用户组", "UserTypeEnum_1", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    UserTypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Scans the values in order; an unknown or null code returns null, since code.equals(null) is
     * false.
     */
    public static UserTypeEnum getUserTypeByCode(String code) {
        for (UserTypeEnum userType : values()) {
            if (userType.code.equals(code)) {
                return userType;
            }
        }
        return null;
    }
}
