/*
 * Serializable holder for the values used to update a report's header record. It carries the
 * report id, the submitter, the submit time and organization, and the approval bill. It also holds
 * the target status, the time of the status change, an operation key and the status before the
 * update. Each field is a plain get/set pair with no checks, so any of them may be null.
 */
package kd.epm.eb.business.report.reportupdate;

import java.io.Serializable;
import java.util.Date;

/**
 * 报表修改请求，更新报表表头字段的实体
 *
 */
public class ReportUpdateRequest implements Serializable {
    private Long reportId;//报表id
    private Long submitUserId;//提交人
    private Date submitDate;//提交时间
    private Long submitEntityId;//提交人组织id
    private Long approveBillId;//提交的审批单id
    private String reportStatus;//需要修改成为的状态
    /**
     * Holds the time of the status change and is set apart from submitDate.
     */
    private Date statusUpdateTime;
    /**
     * Holds the key of the operation behind this update; nothing here limits its values.
     */
    private String operateKey;
    /**
     * Holds the status the report had before the update, so it can be compared with reportStatus,
     * the target.
     */
    private String beforeUpdateStatus;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getSubmitUserId() {
        return submitUserId;
    }

    public void setSubmitUserId(Long submitUserId) {
        this.submitUserId = submitUserId;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public Long getSubmitEntityId() {
        return submitEntityId;
    }

    public void setSubmitEntityId(Long submitEntityId) {
        this.submitEntityId = submitEntityId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Date getStatusUpdateTime() {
        return statusUpdateTime;
    }

    public void setStatusUpdateTime(Date statusUpdateTime) {
        this.statusUpdateTime = statusUpdateTime;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getBeforeUpdateStatus() {
        return beforeUpdateStatus;
    }

    public void setBeforeUpdateStatus(String beforeUpdateStatus) {
        this.beforeUpdateStatus = beforeUpdateStatus;
    }
}
