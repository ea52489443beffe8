/*
 * Turns general-ledger balance rows, each a map from field name to value, into middle-table rows.
 * It keeps only the wanted accounts and maps each ledger period to a budget period through the
 * collect scheme. The service keeps no state and is reached as a lazily created singleton.
 */
package kd.epm.eb.business.dataGather.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.model.BalanceQueryParam;

/**
 * 总账余额数据组装为采集中间表数据
 */
public class DataGatherGLMiddleTableService {

    private DataGatherGLMiddleTableService() {
    }

    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call, lazily and
     * thread-safely, without locks.
     */
    private static class InnerClass {
        private static final DataGatherGLMiddleTableService instance = new DataGatherGLMiddleTableService();
    }

    public static DataGatherGLMiddleTableService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 每行余额（org、period、account、currency、assgrp 及各金额字段）组装为一行中间表数据；
     * tableAccounts 给出时只取其中的科目（科目ID -> 科目编码）。
     */
    @SuppressWarnings("unchecked")
    public List<DataGatherMiddleTable> assemblyData(DataGatherExecuteScheme executeScheme, DataGatherCollectScheme collectScheme,
                                                    List<Map<String, Object>> glDatas, Map<Long, String> tableAccounts,
                                                    BalanceQueryParam queryParam, DataGatherHandCallParam param) {
        // Sized to the input so adding rows never resizes the list; a null input gives an empty
        // list, not null.
        List<DataGatherMiddleTable> rows = new ArrayList<>(glDatas == null ? 0 : glDatas.size());
        if (glDatas == null) {
            return rows;
        }
        for (Map<String, Object> glData : glDatas) {
            Long accountId = IDUtils.toLong(glData.get("account"));
            // A null or empty account map means no filter. Otherwise only accounts that are keys
            // pass; for example, with keys {101, 102}, a row for account 101 is kept and one for
            // 205 is skipped.
            if (tableAccounts != null && !tableAccounts.isEmpty() && !tableAccounts.containsKey(accountId)) {
                continue;
            }
            DataGatherMiddleTable row = new DataGatherMiddleTable();
            row.setExecuteSchemeId(executeScheme == null ? null : executeScheme.getId());
            // collectScheme must be non-null. queryParam is read only when a row has no period,
            // while executeScheme may be null.
            row.setCollectSchemeId(collectScheme.getId());
            row.setOrgId(IDUtils.toLong(glData.get("org")));
            // A row without its own period falls back to the query's period, so it still gets a
            // budget period from the map.
            Long periodId = glData.get("period") == null ? queryParam.getPeriodId() : IDUtils.toLong(glData.get("period"));
            row.setPeriodId(periodId);
            row.setEbPeriod(collectScheme.getGlGather().getEbGLYearPeriodMap().get(periodId));
            row.setAccountId(accountId);
            row.setAccountNumber(tableAccounts == null ? null : tableAccounts.get(accountId));
            row.setCurrencyId(IDUtils.toLong(glData.get("currency")));
            if (glData.get("assgrp") instanceof Map) {
                row.setAssgrp((Map<String, Object>) glData.get("assgrp"));
            }
            for (Map.Entry<String, Object> entry : glData.entrySet()) {
                Object value = entry.getValue();
                // Every Number-valued entry except the four id fields becomes an amount.
                // Converting through toString keeps a Double's printed digits: 0.1 stays 0.1
                // instead of the binary expansion that new BigDecimal(0.1) would give.
                if (value instanceof Number && !isDimField(entry.getKey())) {
                    row.getValues().put(entry.getKey(), new BigDecimal(value.toString()));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private boolean isDimField(String key) {
        return "org".equals(key) || "period".equals(key) || "account".equals(key) || "currency".equals(key);
    }
}
