package kd.epm.eb.common.decompose;

/**
 * Decompose status of an adjust and decompose detail.
 */
public enum DecomposeStatus {
    NOT_NEED_DECOMPOSE("0"),
    WAIT("1"),
    START("2"),
    DECOMPOSED("3");

    private final String value;

    DecomposeStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
