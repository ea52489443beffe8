/*
 * Names one scheme or task whose reports need check ranges, through a task process id, an approval
 * bill id, a list of report process ids and an integer report process type. All fields start null.
 */
package kd.epm.eb.common.examine.request;

import java.util.List;

public class SchemeOrTaskReqeust {

    /**
     * A list despite the singular name, so one request can cover several report processes; the
     * getter returns this same list.
     */
    private List<Long> reportProcessId;
    private Integer reportProcessType;
    private Long taskProcessId;
    private Long approveBillId;

    public SchemeOrTaskReqeust() {
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public List<Long> getReportProcessId() {
        return reportProcessId;
    }

    public Integer getReportProcessType() {
        return reportProcessType;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setReportProcessId(List<Long> reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setReportProcessType(Integer reportProcessType) {
        this.reportProcessType = reportProcessType;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }
}
