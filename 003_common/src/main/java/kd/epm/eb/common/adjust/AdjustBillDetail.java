/*
 * Carries one row of an adjustment bill: the account, entity, metric and periods it targets as
 * BasicData, its custom dimension members, the dataset id, and the adjusted and submitted amounts.
 */
package kd.epm.eb.common.adjust;

import java.math.BigDecimal;
import java.util.List;

public class AdjustBillDetail {

    private BasicData account;
    /**
     * Both amounts are BigDecimal and stay null until their setters run.
     */
    private BigDecimal adjustData;
    private BasicData budgetPeriod;
    /**
     * The row's custom dimension members, kept as the caller's list; null until set.
     */
    private List<CustomDim> customDimList;
    /**
     * datasetId is boxed and null until set.
     */
    private Long datasetId;
    private BasicData entity;
    private BasicData metric;
    /**
     * row is a primitive int, so an unset row reads as 0.
     */
    private int row;
    private BigDecimal submitValue;
    private BasicData period;

    public AdjustBillDetail() {
    }

    public BasicData getAccount() {
        return account;
    }

    public BigDecimal getAdjustData() {
        return adjustData;
    }

    public BasicData getBudgetPeriod() {
        return budgetPeriod;
    }

    public List<CustomDim> getCustomDimList() {
        return customDimList;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public BasicData getEntity() {
        return entity;
    }

    public BasicData getMetric() {
        return metric;
    }

    public BasicData getPeriod() {
        return period;
    }

    public int getRow() {
        return row;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setAccount(BasicData account) {
        this.account = account;
    }

    public void setAdjustData(BigDecimal adjustData) {
        this.adjustData = adjustData;
    }

    public void setBudgetPeriod(BasicData budgetPeriod) {
        this.budgetPeriod = budgetPeriod;
    }

    public void setCustomDimList(List<CustomDim> customDimList) {
        this.customDimList = customDimList;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setEntity(BasicData entity) {
        this.entity = entity;
    }

    public void setMetric(BasicData metric) {
        this.metric = metric;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }
}
