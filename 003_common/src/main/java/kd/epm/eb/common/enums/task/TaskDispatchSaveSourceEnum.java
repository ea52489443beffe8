/*
 * Where a dispatch save came from, stored as a code; "0" is the task package.
 */
package kd.epm.eb.common.enums.task;

public enum TaskDispatchSaveSourceEnum {
    TASK_PACKAGE("0");

    private final String value;

    TaskDispatchSaveSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Any code other than "0", null included, returns null.
     */
    public static TaskDispatchSaveSourceEnum getEnumByValue(String arg) {
        for (TaskDispatchSaveSourceEnum e : values()) {
            if (e.value.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
