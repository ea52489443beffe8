package kd.epm.eb.business.bizrule;

import kd.bos.dataentity.resource.ResManager;

/**
 * 权限导入导出的用户类型：code is what the permission rows store (fusertype), desc what the
 * Excel sheet shows.
 */
public enum UserTypeEnum {

    USER("user", "用户", "UserTypeEnum_0"),
    USERGROUP("usergroup", "用户组", "UserTypeEnum_1");

    /**
     * code is matched against stored rows, so changing it stops existing rows from matching.
     */
    private final String code;
    private final String desc;
    private final String resKey;

    UserTypeEnum(String code, String desc, String resKey) {
        this.code = code;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        // desc is the Chinese default text. The shown text is loaded through resKey from the
        // epm-eb-business resources, while code stays fixed.
        return ResManager.loadKDString(desc, resKey, "epm-eb-business");
    }
}
