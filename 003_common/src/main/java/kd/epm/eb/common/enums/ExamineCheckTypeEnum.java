package kd.epm.eb.common.enums;

/**
 * How an examine compares numbers (the examine's "failoverway" value): exactly, within an absolute
 * tolerance, or within a tolerance relative to the right side.
 */
public enum ExamineCheckTypeEnum {
    EXACT("0"),
    ABSOLUTE_VALUE("1"),
    RELATIVE_VALUE("2");

    private final String value;

    ExamineCheckTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The check type of a stored value; an unknown or empty value compares exactly.
     */
    public static ExamineCheckTypeEnum getByValue(String value) {
        // A null value matches no type and falls through to EXACT.
        for (ExamineCheckTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return EXACT;
    }
}
