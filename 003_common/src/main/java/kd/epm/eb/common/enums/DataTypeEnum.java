package kd.epm.eb.common.enums;

/**
 * Data type of a value, by the index a metric keeps in its datatype.
 */
public enum DataTypeEnum {
    CURRENCY("0"),
    UNCURRENCY("1"),
    ENUMTP("2"),
    DATETP("3"),
    /**
     * Index "4" has no constant, so looking it up gives null.
     */
    TXT("5");

    private final String index;

    DataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum dataType : values()) {
            // Comparing from the constant's side means a null index gives null.
            if (dataType.index.equals(index)) {
                return dataType;
            }
        }
        return null;
    }
}
