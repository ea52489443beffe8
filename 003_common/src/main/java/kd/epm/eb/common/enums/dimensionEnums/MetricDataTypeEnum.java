package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Data type of a metric member; the index is kept in the member's datatype.
 */
public enum MetricDataTypeEnum {
    CURRENCY("0"),
    NONMONETARY("1"),
    ENUM("2"),
    DATE("3"),
    RATE("4"),
    TEXT("5"),
    DIFF("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Returns null for null or an unknown index.
     */
    public static MetricDataTypeEnum getByIndex(String index) {
        for (MetricDataTypeEnum dataType : values()) {
            if (dataType.index.equals(index)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * A null index is simply false here.
     */
    public static boolean isDate(String index) {
        return DATE.index.equals(index);
    }

    /**
     * Whether values of this data type are numbers (amounts, quantities, rates, differences).
     */
    public static boolean isNumber(String index) {
        // An unknown or null index gives null, so it counts as not a number. isNumber("4") is
        // true, while "2", "3" and "5" are false.
        MetricDataTypeEnum dataType = getByIndex(index);
        return dataType == CURRENCY || dataType == NONMONETARY || dataType == RATE || dataType == DIFF;
    }
}
