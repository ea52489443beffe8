package kd.epm.eb.common.approveBill.Entity;

/**
 * Status of an approval bill; the number is kept in billstatus.
 */
public enum ApproveBillStatus {
    /**
     * The letters A to E are the values stored in billstatus; keep them unchanged when adding
     * statuses.
     */
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    REJECT("D"),
    DISCARD("E");

    private final String number;

    ApproveBillStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
