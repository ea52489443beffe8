/*
 * Maps the EXECUTING, WAIT and FINISHED plan states to the string indexes "0", "1" and "2".
 */
package kd.epm.eb.common.enums.adminmode;

public enum PlanStatusEnum {
    EXECUTING("0"),
    WAIT("1"),
    FINISHED("2");

    private final String index;

    PlanStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
