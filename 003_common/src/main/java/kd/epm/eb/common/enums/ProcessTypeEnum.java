/*
 * Five process types, each with a number equal to its name and a string index from "0" to "4".
 */
package kd.epm.eb.common.enums;

public enum ProcessTypeEnum {
    REPORT("REPORT", "0"),
    TASK("TASK", "1"),
    ANALYSIS("ANALYSIS", "2"),
    APPLY("APPLY", "3"),
    RULE("RULE", "4");

    private final String number;
    private final String index;

    ProcessTypeEnum(String number, String index) {
        this.number = number;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public String getIndex() {
        return index;
    }

    public static ProcessTypeEnum getProcessTypeByIndex(Integer arg) {
        for (ProcessTypeEnum e : values()) {
            // String.valueOf turns the Integer into text first, so 3 matches APPLY, while null
            // becomes "null", matches nothing and returns null.
            if (e.index.equals(String.valueOf(arg))) {
                return e;
            }
        }
        return null;
    }
}
