package kd.epm.eb.common.enums;

/**
 * Status (billstatus) of an adjustment bill in flight; a saved bill is "A", one whose audit is
 * finished "E".
 */
public enum AdjustBillStateEnum {
    /**
     * The short numbers are billstatus values. Saved "A" and audited "E" have no constant here.
     */
    SUBMIT("B"),
    AUDITING("C");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
