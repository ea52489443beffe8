package kd.epm.eb.common.enums;

/**
 * What a failed examine does (the examine's "checkinfluence" value): block, allow an annotation,
 * or only hint. Examines are run in ascending order of the value.
 */
public enum ExamineBehaviorEnum {
    /**
     * The values are text, so "1" to "3" compare in numeric order only while each is a single
     * digit.
     */
    PROHIBIT("1"),
    POSTIL("2"),
    HINT("3");

    private final String value;

    ExamineBehaviorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The behaviour of a stored value; an unknown or empty value blocks.
     */
    public static ExamineBehaviorEnum getByValue(String value) {
        // A null value matches no constant here, so it blocks as well.
        for (ExamineBehaviorEnum behavior : values()) {
            if (behavior.value.equals(value)) {
                return behavior;
            }
        }
        return PROHIBIT;
    }
}
