package kd.epm.eb.common.enums;

public enum AdjustBillStateEnum {
    SUBMIT("0"),
    AUDITING("1");

    private final String shortNumber;

    AdjustBillStateEnum(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getShortNumber() {
        return shortNumber;
    }
}
