/*
 * Status of a rule-execution log entry, each status carried as a one-character code string from
 * "0" to "2".
 */
package kd.epm.eb.common.rule.execute;

public enum RuleExecuteLogStatusEnum {
    SUCCESS("0"),
    FAIL("1"),
    EXECUTING("2");

    private final String code;

    RuleExecuteLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
