/*
 * Record of one adjust and decompose: the model and business model, the ids that place it
 * (account, period, currency, data set, data type, entity, version, audit trail), a member map and
 * its details. Only id and memberMap have setters. Every other field stays null in an instance
 * built by the public constructor.
 */
package kd.epm.eb.common.decompose.entity;

import java.util.List;
import java.util.Map;

public class AdjustDecomposeRecord {

    private Long id;
    private Map<String, String> memberMap;
    private Long accountId;
    private Long auditTrailId;
    private Long budgetPeriodId;
    private Long businessModelId;
    private Long currencyId;
    private Long dataSetId;
    private Long dataTypeId;
    private List<AdjustDecomposeDetail> details;
    private Long entityId;
    /**
     * A plain field named hashCode; it is separate from Object.hashCode(), which this class does
     * not override, so records are equal only by identity.
     */
    private Object hashCode;
    private Long modelId;
    private Long versionId;

    public AdjustDecomposeRecord() {
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getAuditTrailId() {
        return auditTrailId;
    }

    public Long getBudgetPeriodId() {
        return budgetPeriodId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    /**
     * Returns the list itself, so a caller's changes reach this record.
     */
    public List<AdjustDecomposeDetail> getDetails() {
        return details;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Object getHashCode() {
        return hashCode;
    }

    public Long getId() {
        return id;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Stores the map as given, without copying it, so later changes by the caller show here.
     */
    public void setMemberMap(Map<String, String> memberMap) {
        this.memberMap = memberMap;
    }
}
