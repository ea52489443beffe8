/*
 * Maps each upgrade task status to the string stored in the detail record's status field.
 */
package kd.epm.eb.business.ebupgrades.constants;

/**
 * 升级任务状态（升级记录明细 status 字段的取值）
 */
public enum TaskStatus {
    WAIT("0"),
    RUNNING("1"),
    SUCCEED("2"),
    FAILED("3"),
    ROLLED("4"),
    ROLLBACK_FAILED("5");

    private final String value;

    TaskStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static TaskStatus getByValue(String value) {
        for (TaskStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        // An unknown or null value gives WAIT, because equals(null) is false for every constant.
        return WAIT;
    }
}
