/*
 * A mutable bean naming a member combination for a local approval: model, business model,
 * organization view, organization number, period, data type and version, plus the approval bill
 * id.
 */
package kd.epm.eb.common.approveBill;

public class LocalApproveDimMemLock {

    /**
     * All ids are boxed, so any field left unset reads as null.
     */
    private Long approveBillId;
    private Long bizModelId;
    private Long datatypeId;
    /**
     * The organization is held by its number, while every other member here is a Long id; code
     * matching it must compare numbers.
     */
    private String entityNumber;
    private Long modelId;
    private Long orgViewId;
    private Long periodId;
    private Long versionId;

    public LocalApproveDimMemLock() {
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
