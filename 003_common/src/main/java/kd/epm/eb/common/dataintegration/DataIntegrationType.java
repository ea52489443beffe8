package kd.epm.eb.common.dataintegration;

/**
 * Direction of a data integration: into the budget model or out of it.
 */
public enum DataIntegrationType {
    INPUT("1"),
    OUTPUT("2");

    private final String val;

    DataIntegrationType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Looks up by stored code, so "2" gives OUTPUT. An unknown or null code gives null.
     */
    public static DataIntegrationType getTypeByVal(String val) {
        for (DataIntegrationType type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }
}
