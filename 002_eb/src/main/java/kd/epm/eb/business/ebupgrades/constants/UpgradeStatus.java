/*
 * Maps each model upgrade status to the string stored in the upgrade record.
 */
package kd.epm.eb.business.ebupgrades.constants;

/**
 * 模型升级状态（升级记录 status 字段的取值）：执行中、成功、回滚失败、已回滚
 */
public enum UpgradeStatus {
    RUNNING("0"),
    SUCCEED("1"),
    FAILED("2"),
    RollED("3");

    private final String value;

    UpgradeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static UpgradeStatus getByValue(String value) {
        for (UpgradeStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        // An unknown or null value falls back to RUNNING.
        return RUNNING;
    }
}
