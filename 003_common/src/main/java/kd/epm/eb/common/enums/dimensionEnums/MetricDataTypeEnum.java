package kd.epm.eb.common.enums.dimensionEnums;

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

    public static MetricDataTypeEnum getByIndex(String arg) {
        for (MetricDataTypeEnum e : values()) {
            if (e.index.equals(arg)) {
                return e;
            }
        }
        return null;
    }

    public static MetricDataTypeEnum isDate(String arg) {
        for (MetricDataTypeEnum e : values()) {
            if (e.index.equals(arg)) {
                return e;
            }
        }
        return null;
    }

    public static MetricDataTypeEnum isNumber(String arg) {
        for (MetricDataTypeEnum e : values()) {
            if (e.index.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
