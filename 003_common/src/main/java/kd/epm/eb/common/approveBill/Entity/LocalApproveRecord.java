/*
 * A mutable bean filled through setters and read through getters, one instance per record. People,
 * organizations and views are held as names, except the approving user, who is held as an id
 * beside userName.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;

import kd.epm.eb.common.enums.LocalRecordTypeEnum;

/**
 * One approval record of a local (non-workflow) audit on a report: who approved or rejected it,
 * when, with which opinion, on which bill.
 */
public class LocalApproveRecord {

    /**
     * getApproveTime and setApproveTime pass the same Date object, which is mutable, so changes
     * made through either side show in the record.
     */
    private Date approveTime;

    /**
     * The approving user's id; userName is set separately, so the two can disagree if a caller
     * fills only one.
     */
    private Long approveUser;

    private String billNo;

    /**
     * Two organization names are kept, entityName and submitEntityName; both are plain text, not
     * ids.
     */
    private String entityName;

    private String mainJob;

    private String opinion;

    private String submitEntityName;

    /**
     * The record kind as a LocalRecordTypeEnum value; null until setType is called, so readers
     * must allow for it.
     */
    private LocalRecordTypeEnum type;

    private String userName;

    private String viewName;

    public LocalApproveRecord() {
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public Long getApproveUser() {
        return approveUser;
    }

    public void setApproveUser(Long approveUser) {
        this.approveUser = approveUser;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getMainJob() {
        return mainJob;
    }

    public void setMainJob(String mainJob) {
        this.mainJob = mainJob;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public LocalRecordTypeEnum getType() {
        return type;
    }

    public void setType(LocalRecordTypeEnum type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
