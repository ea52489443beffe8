/*
 * Holds an approval bill id together with a report process id as one pair. Both are nullable Long
 * values that start null and are filled through the setters.
 */
package kd.epm.eb.common.examine.domain.report;

public class ExamineReportUnique {

    private Long approveBillId;
    private Long reportProcessId;

    public ExamineReportUnique() {
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }
}
