package kd.epm.eb.common.membpermlog;

/**
 * Kind of member permission a log row is about.
 */
public enum MembPermType {
    /**
     * The value is the text written to fpermtype.
     */
    DATA("data"),
    MANAGER("manager");

    private final String value;

    MembPermType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
