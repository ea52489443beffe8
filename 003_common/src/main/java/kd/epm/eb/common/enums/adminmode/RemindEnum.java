package kd.epm.eb.common.enums.adminmode;

/**
 * When a task notice reminds: at the start, or some time before it; the index is kept in remind.
 */
public enum RemindEnum {
    /**
     * Zero means the reminder fires exactly at the start.
     */
    BEGIN("0", 0L),
    /**
     * Fifteen minutes is 900,000 ms and ONE_DAY is 86,400,000 ms. The L suffix keeps each product
     * a long.
     */
    FIFTEEN_MINUTES("1", 15L * 60 * 1000),
    ONE_HOUR("2", 60L * 60 * 1000),
    ONE_DAY("3", 24L * 60 * 60 * 1000);

    private final String index;
    private final long millis;

    RemindEnum(String index, long millis) {
        this.index = index;
        this.millis = millis;
    }

    public String getIndex() {
        return index;
    }

    /**
     * How long before the start the reminder fires.
     */
    public long getMillis() {
        return millis;
    }

    /**
     * Returns null for null or an unknown index.
     */
    public static RemindEnum getRemindEnumByIndex(String index) {
        for (RemindEnum remind : values()) {
            if (remind.index.equals(index)) {
                return remind;
            }
        }
        return null;
    }
}
