/*
 * Outcome of pushing a rule, with code "0" for success and "1" for failure.
 */
package kd.epm.eb.common.rule.execute;

public enum RulePushStatusEnum {
    SUCCESS("0"),
    FAIL("1");

    private final String code;

    RulePushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
