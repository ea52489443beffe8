package kd.epm.eb.common.decompose;

/**
 * Decompose status of an adjust and decompose detail.
 */
public enum DecomposeStatus {
    NOT_NEED_DECOMPOSE(0),
    WAIT(1),
    START(2),
    DECOMPOSED(3);

    /**
     * Stored integer code. 0 means no decompose is needed, and 1 to 3 mark the later states.
     */
    private final int value;

    DecomposeStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
