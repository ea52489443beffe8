/*
 * Outcome of a rule retry. Unlike the push status, "0" here means failure and "1" means success.
 */
package kd.epm.eb.common.rule.execute;

public enum RuleRetryStatusEnum {
    FAIL("0"),
    SUCCESS("1");

    private final String code;

    RuleRetryStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
