/*
 * Two trigger events, budget table submit and preparing check, each numbered with its own constant
 * name.
 */
package kd.epm.eb.common.enums;

public enum TriggerEventEnum {
    BUDGET_TABLE_SUBMIT("BUDGET_TABLE_SUBMIT"),
    PREPARING_CHECK("PREPARING_CHECK");

    private final String number;

    TriggerEventEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
