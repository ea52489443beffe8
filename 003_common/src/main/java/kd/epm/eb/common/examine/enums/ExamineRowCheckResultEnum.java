package kd.epm.eb.common.examine.enums;

/**
 * Result of one row of an examine check; a higher index is a worse row, so rows sorted by index
 * descending put failures first.
 */
public enum ExamineRowCheckResultEnum {
    /**
     * Declared order differs from index order, so sort by getIndex, not by ordinal or compareTo.
     */
    Annotation(1),
    NoPass(2),
    Pass(0);

    private final int index;

    ExamineRowCheckResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
