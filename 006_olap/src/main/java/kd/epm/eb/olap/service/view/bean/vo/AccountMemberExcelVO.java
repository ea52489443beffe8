package kd.epm.eb.olap.service.view.bean.vo;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.eb.olap.service.view.context.SaveMemberContext;

/**
 * Excel row for an account member: account type, debit/credit direction and the referenced
 * metrics.
 */
public class AccountMemberExcelVO extends MemberExcelVO {

    private String accountType;

    private String drcrdirect;

    private Set<String> metrics;

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getDrcrdirect() {
        return drcrdirect;
    }

    public void setDrcrdirect(String drcrdirect) {
        this.drcrdirect = drcrdirect;
    }

    public Set<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(Set<String> metrics) {
        this.metrics = metrics;
    }

    /**
     * The set is created lazily, so a row that names no metric keeps null. The validator reads
     * null as "nothing to check". Duplicates are dropped and first-seen order is kept.
     */
    public void addMetric(String metric) {
        if (metrics == null) {
            metrics = new LinkedHashSet<>(4);
        }
        metrics.add(metric);
    }

    /**
     * The sheet gives the account type as text or value; an unknown text keeps the text itself so
     * the import validator can report it.
     */
    public void transAccountType(String accountType, SaveMemberContext context) {
        String value = context.getVoAssistUtils().getAccountTypeValue(accountType);
        // A value such as "10" is kept as is, and a known text is turned into its value. Anything
        // else stays unconverted and later fails validation.
        this.accountType = value != null ? value : accountType;
    }

    /**
     * The sheet gives the direction as text or value; an unknown text is kept for the validator.
     */
    public void transDirection(String direction, SaveMemberContext context) {
        String value = context.getVoAssistUtils().getDebitCreditValue(direction);
        this.drcrdirect = value != null ? value : direction;
    }
}
