package kd.epm.eb.common.enums;

/**
 * How the right side of a business rule item is aggregated; the index is kept in
 * t_eb_bizruleformulaacc.faggtype.
 */
public enum AggType {
    /**
     * The indexes are stored in faggtype, so they must not be renumbered. Declaration order
     * matches them only by layout.
     */
    SUM(0),
    PERIODSHIFT(1),
    YEARVALUE(2),
    FINANCE(3),
    XRANGE(4);

    private final int index;

    AggType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static AggType getByIndex(int index) {
        for (AggType aggType : values()) {
            if (aggType.index == index) {
                return aggType;
            }
        }
        // An unknown stored index gives null rather than an exception.
        return null;
    }

    /**
     * Whether values aggregated this way must be computed rather than read as one sum.
     */
    public static boolean needAlgoCalc(AggType aggType) {
        // Null counts as no computation, the same as SUM.
        return aggType != null && aggType != SUM;
    }
}
