package kd.epm.eb.common.enums;

public enum ControlMessageTypeEnum {
    /**
     * The number repeats the constant name.
     */
    BUDGET_NOT_ENOUGH("BUDGET_NOT_ENOUGH");

    private final String number;

    ControlMessageTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
