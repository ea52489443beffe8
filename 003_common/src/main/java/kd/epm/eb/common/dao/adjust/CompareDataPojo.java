/*
 * Carries one adjustment row between the code that reads a bill and the code that checks it, as
 * mutable bean fields. The no-argument constructor serves serialization and setter-based filling.
 * The other constructor sets the fields the limit check reads, plus the row's labels.
 * isBeyondLimitBalance is the only logic, and it combines beyond, limitBalance and adjustdata. The
 * setters keep the references they are given, including maps, without copying.
 */
package kd.epm.eb.common.dao.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * One adjusted budget amount of an adjustment bill, compared with the budget balance: the row of the
 * bill, its members (budget period, year, org, account, metric, currency, version, change type, data
 * type and custom dimensions, the latter by control key in customdimMap and by dimension number in
 * customdimMemberMap), the adjustment, the final amount, the submitted value and the largest
 * reduction allowed (limitBalance) with whether the row is checked against it (beyond).
 * adjustTotalFlag is false when the row must not be added to its parents' totals.
 */
public class CompareDataPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String preiod;
    private String preiodName;
    private BigDecimal finaldata;
    private BigDecimal adjustdata;
    private BigDecimal limitBalance;
    private boolean beyond;
    private String orgnumber;
    private String accountNumber;
    private int row;
    private String yearNumber;
    private String currencyNumber;
    private String versionNumber;
    private String changetypeNumber;
    private String metricNumber;
    private String datatypeNumber;
    private String billNumber;
    /**
     * Starts empty, not null, but setCustomdimMap can replace it with null or with a map the
     * caller keeps changing.
     */
    private Map<String, String> customdimMap = new HashMap<>(16);
    private Map<String, String> customdimMemberMap = new HashMap<>(16);
    private Long model;
    private Long bizmodel;
    private BigDecimal submitValue;
    /**
     * Defaults to true, so a row counts in its parents' totals unless a caller clears the flag.
     */
    private boolean adjustTotalFlag = true;

    /**
     * Leaves every reference field null, beyond false, row 0, both maps empty and adjustTotalFlag
     * true.
     */
    public CompareDataPojo() {
    }

    /**
     * preiod, the other dimension numbers, billNumber, model, bizmodel and submitValue stay null
     * here and must be set afterwards if needed.
     */
    public CompareDataPojo(String preiodName, BigDecimal finaldata, BigDecimal adjustdata, BigDecimal limitBalance, boolean beyond,
                           String orgnumber, String accountNumber, int row) {
        this.preiodName = preiodName;
        this.finaldata = finaldata;
        this.adjustdata = adjustdata;
        this.limitBalance = limitBalance;
        this.beyond = beyond;
        this.orgnumber = orgnumber;
        this.accountNumber = accountNumber;
        this.row = row;
    }

    /**
     * True when the row is checked against its limit and reduces the budget by more than the limit
     * allows; a row without a limit or adjustment never is.
     */
    public boolean isBeyondLimitBalance() {
        // Only a reduction can exceed the limit. beyond false, no limit, or an adjustment that is
        // null, zero or positive each return false before any comparison.
        if (!beyond || limitBalance == null || adjustdata == null || adjustdata.signum() >= 0) {
            return false;
        }
        // An adjustment of -150 against a limit of 100 compares 150 with 100 and returns true. An
        // adjustment of -100.00 compares equal to 100, because compareTo ignores scale, and
        // returns false. Reducing by exactly the limit is therefore allowed.
        return adjustdata.negate().compareTo(limitBalance) > 0;
    }

    public String getPreiod() {
        return preiod;
    }

    public void setPreiod(String preiod) {
        this.preiod = preiod;
    }

    public String getPreiodName() {
        return preiodName;
    }

    public void setPreiodName(String preiodName) {
        this.preiodName = preiodName;
    }

    public BigDecimal getFinaldata() {
        return finaldata;
    }

    public void setFinaldata(BigDecimal finaldata) {
        this.finaldata = finaldata;
    }

    public BigDecimal getAdjustdata() {
        return adjustdata;
    }

    public void setAdjustdata(BigDecimal adjustdata) {
        this.adjustdata = adjustdata;
    }

    public BigDecimal getLimitBalance() {
        return limitBalance;
    }

    public void setLimitBalance(BigDecimal limitBalance) {
        this.limitBalance = limitBalance;
    }

    public boolean isBeyond() {
        // Only the check flag. Whether the limit is actually exceeded comes from
        // isBeyondLimitBalance.
        return beyond;
    }

    public void setBeyond(boolean beyond) {
        this.beyond = beyond;
    }

    public String getOrgnumber() {
        return orgnumber;
    }

    public void setOrgnumber(String orgnumber) {
        this.orgnumber = orgnumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getChangetypeNumber() {
        return changetypeNumber;
    }

    public void setChangetypeNumber(String changetypeNumber) {
        this.changetypeNumber = changetypeNumber;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getDatatypeNumber() {
        return datatypeNumber;
    }

    public void setDatatypeNumber(String datatypeNumber) {
        this.datatypeNumber = datatypeNumber;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Map<String, String> getCustomdimMap() {
        return customdimMap;
    }

    public void setCustomdimMap(Map<String, String> customdimMap) {
        this.customdimMap = customdimMap;
    }

    public Map<String, String> getCustomdimMemberMap() {
        return customdimMemberMap;
    }

    public void setCustomdimMemberMap(Map<String, String> customdimMemberMap) {
        this.customdimMemberMap = customdimMemberMap;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(Long bizmodel) {
        this.bizmodel = bizmodel;
    }

    public BigDecimal getSubmitValue() {
        return submitValue;
    }

    public void setSubmitValue(BigDecimal submitValue) {
        this.submitValue = submitValue;
    }

    public boolean getAdjustTotalFlag() {
        // Named with get rather than is, so tools that look for a boolean is-getter will not find
        // this property.
        return adjustTotalFlag;
    }

    public void setAdjustTotalFlag(boolean adjustTotalFlag) {
        this.adjustTotalFlag = adjustTotalFlag;
    }

}
