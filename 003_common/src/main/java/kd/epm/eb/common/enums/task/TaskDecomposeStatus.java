/*
 * Maps stored decompose status codes to constants: "0" is SAVE and "1" is DECOMPOSED.
 */
package kd.epm.eb.common.enums.task;

/**
 * Status of a task decompose record.
 */
public enum TaskDecomposeStatus {
    SAVE("0"),
    DECOMPOSED("1");

    private final String value;

    TaskDecomposeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Reverses getValue by exact match; an unknown or null code returns null.
     */
    public static TaskDecomposeStatus getEnumByValue(String value) {
        for (TaskDecomposeStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
