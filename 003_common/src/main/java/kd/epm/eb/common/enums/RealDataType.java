package kd.epm.eb.common.enums;

/**
 * Names of the Java types a business rule item's value can have, as its data type keeps them.
 */
public final class RealDataType {

    /**
     * Each value equals the simple name of the Java class it stands for.
     */
    public static final String BigDecimal = "BigDecimal";

    public static final String String = "String";

    public static final String Date = "Date";

    private RealDataType() {
    }
}
