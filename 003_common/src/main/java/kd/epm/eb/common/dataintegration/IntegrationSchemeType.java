/*
 * Each constant carries a one-character code; getTypeByVal turns a stored code back into its
 * constant by scanning all constants in declaration order.
 */
package kd.epm.eb.common.dataintegration;

/**
 * The other system of a data integration scheme.
 */
public enum IntegrationSchemeType {
    GL("1"),
    BCM("2"),
    EB("3"),
    CUSTOM("4");

    private final String val;

    IntegrationSchemeType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * An unknown code or null gives null, since the code is compared with equals; for example "3"
     * gives EB.
     */
    public static IntegrationSchemeType getTypeByVal(String val) {
        for (IntegrationSchemeType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
