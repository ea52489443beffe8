/*
 * A mutable bean of ids describing one bill's submission, filled field by field by
 * ApproveBillQuery.getApproveBillSubMitDim.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.HashSet;
import java.util.Set;

/**
 * What an approval bill submits: model, organization in its view, templates, period, data type
 * and version.
 */
public class ApproveBillSubMitDim {

    /**
     * All ids are boxed, so a field left unset reads as null.
     */
    private Long modelId;
    private Long orgId;
    private Long viewId;
    /**
     * Starts as an empty HashSet so getTempIds().add works without a setter call, which
     * ApproveBillQuery relies on; the set drops repeated ids and keeps no order. Passing null to
     * setTempIds makes that add fail.
     */
    private Set<Long> tempIds = new HashSet<>(8);
    private Long yearPeriodId;
    private Long dataTypeId;
    private Long versionId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
