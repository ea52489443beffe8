/*
 * Approval bill statuses. STORAGE's number is the same text as its name.
 */
package kd.epm.eb.common.centralapproval;

public enum AppBillStatusEnum {
    STORAGE("STORAGE");

    private final String number;

    AppBillStatusEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
