/*
 * Pairs a target rule id with the ReceiveSchemeContext it is used with; setters return this for
 * chaining.
 */
package kd.epm.eb.business.erp.dto;

public class ErpRuleReplacePojo {

    private Long targetRuleIdLong;

    private ReceiveSchemeContext context;

    public Long getTargetRuleIdLong() {
        return targetRuleIdLong;
    }

    public ErpRuleReplacePojo setTargetRuleIdLong(Long targetRuleIdLong) {
        this.targetRuleIdLong = targetRuleIdLong;
        return this;
    }

    public ReceiveSchemeContext getContext() {
        return context;
    }

    public ErpRuleReplacePojo setContext(ReceiveSchemeContext context) {
        this.context = context;
        return this;
    }

}
