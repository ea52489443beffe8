/*
 * Holds one report entry as a mutable, serializable bean. It carries numeric ids for organization,
 * template, period, version, data type, approval bill, task and scheme, with text for names,
 * status, submit, approval, reject and modify details, plus a process type and a version-switch
 * flag. Every field is read and written only through plain getters and setters, with no
 * validation, defaulting or cross-field checks. Callers therefore decide which fields are filled
 * and must keep each id in step with its display name.
 */
package kd.epm.eb.business.workbench.dto;

import java.io.Serializable;

import kd.epm.eb.common.enums.ProcessTypeEnum;

/**
 * No equals or hashCode is overridden, so two entries with identical field values are still
 * unequal in sets and as map keys; identity is by object reference.
 */
public class ReportEntryDto implements Serializable {
    /**
     * Fixed serialization id; keeping it unchanged lets serialized streams still deserialize after
     * compatible field additions, while changing it makes such older streams fail with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2787403881229926531L;

    /**
     * 报表流程id
     */
    private Long reportProcessId;
    /**
     * 组织
     */
    private Long entityId;
    /**
     * Display name held beside entityId; the class never derives one from the other, so calling
     * one setter leaves the other as it was.
     */
    private String entityName;
    /**
     * 模板
     */
    private Long templateId;
    /**
     * 期间
     */
    private Long periodId;
    private String periodName;
    /**
     * 版本
     */
    private Long versionId;
    /**
     * Like the other name fields, versionName and datatypeName are plain text paired with their
     * ids and stay null until set.
     */
    private String versionName;
    /**
     * 数据类型
     */
    private Long datatypeId;
    private String datatypeName;

    /**
     * Template number, name and type are kept as text alongside the numeric templateId; none of
     * them is looked up from the id here.
     */
    private String templateNumber;
    private String templateName;
    private String templateType;
    /**
     * 报表分类
     */
    private Long templateCategory;
    /**
     * 报表流程状态
     */
    private String status;
    /**
     * 状态名称
     */
    private String statusName;
    /**
     * 提交日期
     */
    private String submitDate;
    /**
     * 提交人
     */
    private String submitUser;
    /**
     * 提交组织
     */
    private String submitEntity;
    /**
     * 审批说明
     */
    private String approveDesc;
    /**
     * 审批单
     */
    private Long approveBillId;
    /**
     * Text form of the approval bill next to approveBillId; the two are set through separate
     * setters and can disagree.
     */
    private String approveBill;
    /**
     * 审批类型
     */
    private String auditType;
    /**
     * 审批人
     */
    private String auditor;
    /**
     * 通用审批单
     */
    private String splitBills;

    /**
     * 驳回意见
     */
    private String rejectOpinion;
    /**
     * 驳回后修改
     */
    private String rejectHasModify;
    /**
     * 最后修改人
     */
    private String modifier;
    /**
     * 最后修改日期
     */
    private String modifyDate;
    /**
     * 切换版本
     */
    private boolean versionConstrast;

    /**
     * Enum-typed process kind that starts null, so a reader that switches on it must handle null
     * first, since a switch on a null enum throws NullPointerException.
     */
    private ProcessTypeEnum processType;

    /**
     * Task package, task and task-process ids are boxed Longs, so null means not set; compare them
     * with equals, because == compares references and gives wrong answers outside the small cached
     * value range.
     */
    private Long taskPkgId;

    private Long taskId;

    private Long taskProcessId;
    /**
     * schemeId and assignSchemeId have independent setters; nothing here ties one scheme to the
     * other.
     */
    private Long schemeId;
    private Long assignSchemeId;
    /**
     * Getters return the stored reference and setters overwrite it unchecked, so any Long here may
     * come back null, and unboxing it into a long throws NullPointerException.
     */
    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateCategory() {
        return templateCategory;
    }

    public void setTemplateCategory(Long templateCategory) {
        this.templateCategory = templateCategory;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Submit date is kept as a String in whatever format the caller wrote; nothing here parses or
     * validates it.
     */
    public String getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(String submitDate) {
        this.submitDate = submitDate;
    }

    public String getSubmitUser() {
        return submitUser;
    }

    public void setSubmitUser(String submitUser) {
        this.submitUser = submitUser;
    }

    public String getSubmitEntity() {
        return submitEntity;
    }

    public void setSubmitEntity(String submitEntity) {
        this.submitEntity = submitEntity;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public void setApproveDesc(String approveDesc) {
        this.approveDesc = approveDesc;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getAuditor() {
        return auditor;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getSplitBills() {
        return splitBills;
    }

    public void setSplitBills(String splitBills) {
        this.splitBills = splitBills;
    }

    public String getRejectOpinion() {
        return rejectOpinion;
    }

    public void setRejectOpinion(String rejectOpinion) {
        this.rejectOpinion = rejectOpinion;
    }

    public String getRejectHasModify() {
        return rejectHasModify;
    }

    public void setRejectHasModify(String rejectHasModify) {
        this.rejectHasModify = rejectHasModify;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    /**
     * Same as submitDate: free text with no parsing or format check.
     */
    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * Primitive boolean, so an entry whose setter was never called reads false rather than null.
     */
    public boolean isVersionConstrast() {
        return versionConstrast;
    }

    public void setVersionConstrast(boolean versionConstrast) {
        this.versionConstrast = versionConstrast;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDatatypeName() {
        return datatypeName;
    }

    public void setDatatypeName(String datatypeName) {
        this.datatypeName = datatypeName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getTaskPkgId() {
        return taskPkgId;
    }

    public void setTaskPkgId(Long taskPkgId) {
        this.taskPkgId = taskPkgId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getAssignSchemeId() {
        return assignSchemeId;
    }

    public void setAssignSchemeId(Long assignSchemeId) {
        this.assignSchemeId = assignSchemeId;
    }

    /**
     * statusName is set separately from status; changing status does not refresh the name.
     */
    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }
}
