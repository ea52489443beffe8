/*
 * Mutable holder, not Serializable, that pairs a process type with a progress row id, two source
 * ids and an organization view id. An assign time, a flag and one more id are set afterwards
 * through setters.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.Date;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class ReportProcessQuote {

    private Long orgViewId;

    private Date assignTime;
    private boolean myTask;
    private Long reportOrTaskIdLong;
    private ProcessTypeEnum processTypeEnum;
    private Long reportProcessId;
    private Long sourceId;
    private Long sourceId2;

    /**
     * Leaves every field null or false; the five constructor values have no setters, so an
     * instance built here keeps them null.
     */
    public ReportProcessQuote() {
    }

    /**
     * Sets the five values that have no setters, so nothing in this class changes them afterwards.
     */
    public ReportProcessQuote(ProcessTypeEnum processTypeEnum, Long reportProcessId, Long sourceId, Long sourceId2, Long orgViewId) {
        this.processTypeEnum = processTypeEnum;
        this.reportProcessId = reportProcessId;
        this.sourceId = sourceId;
        this.sourceId2 = sourceId2;
        this.orgViewId = orgViewId;
    }

    public Date getAssignTime() {
        return assignTime;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public Long getReportOrTaskIdLong() {
        return reportOrTaskIdLong;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getSourceId2() {
        return sourceId2;
    }

    public boolean isMyTask() {
        return myTask;
    }

    public void setAssignTime(Date assignTime) {
        this.assignTime = assignTime;
    }

    public void setMyTask(boolean myTask) {
        this.myTask = myTask;
    }

    public void setReportOrTaskIdLong(Long reportOrTaskIdLong) {
        this.reportOrTaskIdLong = reportOrTaskIdLong;
    }
}
