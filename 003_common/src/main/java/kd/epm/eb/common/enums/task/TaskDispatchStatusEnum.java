/*
 * Dispatch status stored as a code, "0" saved and "1" dispatched; no reverse lookup.
 */
package kd.epm.eb.common.enums.task;

public enum TaskDispatchStatusEnum {
    SAVE("0"),
    DISPATCHED("1");

    private final String value;

    TaskDispatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
