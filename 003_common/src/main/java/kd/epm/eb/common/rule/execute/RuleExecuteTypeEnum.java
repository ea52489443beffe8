/*
 * Kinds of rule execution, each mapped to a numeric code string.
 */
package kd.epm.eb.common.rule.execute;

public enum RuleExecuteTypeEnum {
    ADJUST("0"),
    DEPEN("1"),
    REFRESH("2"),
    ANALYSIS("3"),
    REPEAT_CALC("4");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Scans the constants in declaration order and compares codes with equals, so "4" gives
     * REPEAT_CALC, while an unknown or null code gives null.
     */
    public static RuleExecuteTypeEnum getByType(String arg) {
        for (RuleExecuteTypeEnum e : values()) {
            if (e.type.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
