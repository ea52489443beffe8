/*
 * Serializable row of the gather middle table, filled by
 * DataGatherGLMiddleTableService.assemblyData from one general-ledger balance row. It holds scheme
 * ids, org, the ledger period and its mapped budget period, the account and currency, the
 * auxiliary accounting map and the numeric amounts keyed by field name.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据采集中间表的一行：执行方案、采集方案、组织、期间、科目、辅助核算与各金额
 */
public class DataGatherMiddleTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long executeSchemeId;
    private Long collectSchemeId;
    private Long orgId;
    private Long periodId;
    /**
     * Budget period number looked up in the collect scheme's period map; it is null when the
     * ledger period has no mapping.
     */
    private String ebPeriod;
    private Long accountId;
    /**
     * Null unless the caller passed an account map that holds this account.
     */
    private String accountNumber;
    private Long currencyId;
    /**
     * Null unless the source row's assgrp value was a Map; that map is stored by reference, not
     * copied.
     */
    private Map<String, Object> assgrp;
    /**
     * The LinkedHashMap keeps the amounts in the order the source row listed them. The field is
     * final and getValues hands out the live map, so rows are filled in place.
     */
    private final Map<String, BigDecimal> values = new LinkedHashMap<>(8);

    public Long getExecuteSchemeId() {
        return executeSchemeId;
    }

    public void setExecuteSchemeId(Long executeSchemeId) {
        this.executeSchemeId = executeSchemeId;
    }

    public Long getCollectSchemeId() {
        return collectSchemeId;
    }

    public void setCollectSchemeId(Long collectSchemeId) {
        this.collectSchemeId = collectSchemeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getEbPeriod() {
        return ebPeriod;
    }

    public void setEbPeriod(String ebPeriod) {
        this.ebPeriod = ebPeriod;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Map<String, Object> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, Object> assgrp) {
        this.assgrp = assgrp;
    }

    public Map<String, BigDecimal> getValues() {
        return values;
    }
}
