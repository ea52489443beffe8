/*
 * A mutable bean for one approval opinion record, mostly written here: the bill number, the
 * opinion text, audit type, entity and submitting entity names, operation name, record time,
 * template name, user id and name, view name, an operation type and a bill id, each with its own
 * setter.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.Date;
import kd.epm.eb.common.enums.ApproveOpTypeEnum;

public class ApproveOpinion {

    private String approveBillNo;
    private String approveOpinion;
    private String auditType;
    private String entity;
    private String opName;
    /**
     * The setter stores the caller's Date object, and Date is mutable, so later changes to it by
     * the caller show in this record.
     */
    private Date recordTime;
    private String submitEntity;
    private String tempName;
    private Long userId;
    private String userName;
    private String view;
    /**
     * Typed as ApproveOpTypeEnum, while opName beside it is a free String.
     */
    private ApproveOpTypeEnum opType;
    private String approveBillId;

    public ApproveOpinion() {
    }

    public String getApproveBillId() {
        return approveBillId;
    }

    public ApproveOpTypeEnum getOpType() {
        return opType;
    }

    public void setApproveBillNo(String approveBillNo) {
        this.approveBillNo = approveBillNo;
    }

    public void setApproveOpinion(String approveOpinion) {
        this.approveOpinion = approveOpinion;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setRecordTime(Date recordTime) {
        this.recordTime = recordTime;
    }

    public void setSubmitEntity(String submitEntity) {
        this.submitEntity = submitEntity;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setView(String view) {
        this.view = view;
    }

    public void setOpType(ApproveOpTypeEnum opType) {
        this.opType = opType;
    }
}
