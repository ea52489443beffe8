package kd.epm.eb.common.lazytree.versionCopy;

import kd.bos.dataentity.resource.ResManager;

/**
 * 版本复制执行状态
 */
public enum ExecutorSatusEnum {
    WAITING("0", "待执行"),
    EXECUTING("1", "执行中"),
    SUCCESS("2", "成功"),
    FAIL("3", "失败");

    private final String code;
    private final String name;

    ExecutorSatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }


    /**
     * The display text of a status code; an unknown code is shown as it is.
     */
    public static String getValue(String code) {
        // An unknown or null code is returned unchanged. The resource key is the prefix plus the
        // code, for example ExecutorSatusEnum_2 for SUCCESS.
        for (ExecutorSatusEnum e : values()) {
            if (e.code.equals(code)) {
                return ResManager.loadKDString(e.name, "ExecutorSatusEnum_" + e.code, "epm-eb-common");
            }
        }
        return code;
    }
}
