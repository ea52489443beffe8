/*
 * Reads the source rows of a scheme whose source is the general ledger balance or the
 * consolidation report data entity, and turns the rows into budget cells. readData asks
 * getSourceFields for every field named by the scheme's dimension, member and metric mappings. It
 * queries those fields and stores one field-to-value map per entity row in the custom context.
 * selToKdCell turns a row into cells by the scheme's single or multiple metric setting, and
 * getFieldValue resolves a comma-separated field list against such a row.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationMetricType;
import kd.epm.eb.business.dataintegration.entity.MemberMapPPO;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.lang3.StringUtils;

/**
 * 来源系统（总账、合并报表）的数据输入集成：源数据是来源系统的数据实体（总账余额 gl_balance、
 * 合并报表数据 bcm_reportdata）的行，按方案映射的字段（维度映射的源字段、成员映射的关联字段、
 * 取值字段）取出，每行为 字段 -> 值
 */
public class SysDataInIntegrationHandler extends DataInIntegrationHandler {

    public static final String GL_ENTITY = "gl_balance";
    public static final String BCM_ENTITY = "bcm_reportdata";

    private final String sourceEntity;

    public SysDataInIntegrationHandler(IntegrationSchemeType schemeType) {
        // GL and BCM each get their entity; any other type leaves it null, and the EB subclass
        // overrides readData so that it never reads this entity.
        this.sourceEntity = schemeType == IntegrationSchemeType.GL ? GL_ENTITY : schemeType == IntegrationSchemeType.BCM ? BCM_ENTITY : null;
    }

    /**
     * 一次读出来源实体的全部行
     */
    @Override
    public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        Set<String> fields = getSourceFields();
        List<Map<String, Object>> rows = new ArrayList<>(16);
        // No filter is passed, so every row of the entity is held in the returned list at once;
        // the select list is the fields joined with commas.
        for (DynamicObject obj : QueryServiceHelper.query(sourceEntity, String.join(",", fields), null)) {
            // Row keys follow the order of getSourceFields, and getFieldValue looks up the same
            // trimmed names.
            Map<String, Object> row = new LinkedHashMap<>(fields.size());
            for (String field : fields) {
                row.put(field, obj.get(field));
            }
            rows.add(row);
        }
        cusContext.setSourceRowData(rows);
        return true;
    }

    /**
     * 方案映射的源字段：维度映射的源字段（可逗号分隔多个）、成员映射的关联字段、取值字段
     */
    protected Set<String> getSourceFields() {
        DataIntegration dataIntegration = (DataIntegration) getDataIntegration();
        // The LinkedHashSet keeps the first-seen order and drops a field named by several
        // mappings, so that field is selected once.
        Set<String> fields = new LinkedHashSet<>(16);
        for (DataIntegrationDimMap dimMap : dataIntegration.getFirstDimMap()) {
            addFields(fields, dimMap.getDimsource());
        }
        for (MemberMapPPO memberMap : getMemberMap().values()) {
            addFields(fields, memberMap.getRefField());
        }
        if (DataIntegrationMetricType.SINGLE.getCode().equals(dataIntegration.getSrcmetrictype())) {
            addFields(fields, dataIntegration.getSrcsinglemetric());
        } else {
            for (DataIntegrationMetricMap metricMap : dataIntegration.getMetMapList()) {
                addFields(fields, metricMap.getMetricsource());
            }
        }
        return fields;
    }

    private static void addFields(Set<String> fields, String fieldStr) {
        // defaultString turns null into an empty string, which yields no tokens. StringUtils.split
        // skips empty tokens, so "a,,b" gives a and b, and each token is trimmed.
        for (String field : StringUtils.split(StringUtils.defaultString(fieldStr), ",")) {
            fields.add(field.trim());
        }
    }

    @Override
    public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
        coverToEbData(globalContext, cusContext);
    }

    /**
     * 单度量时取值字段的值记到行的度量成员；多度量时按度量映射，每个映射的源字段的值记到其目标度量
     */
    @Override
    void selToKdCell(List<IKDCell> cells, String[] dimMemberNums, Object row, int metricIndex, Dimension metricDim,
                     IntegrationCusContext param, boolean hasNoLeafMember) {
        DataIntegration dataIntegration = (DataIntegration) getDataIntegration();
        DataIntegrationDataService dataService = DataIntegrationDataService.getInstance();
        // This is the same single-or-multiple test that getSourceFields uses, so the metric fields
        // read there are the ones used here.
        if (DataIntegrationMetricType.SINGLE.getCode().equals(dataIntegration.getSrcmetrictype())) {
            String value = getFieldValueNotNull(row, param, dataIntegration.getSrcsinglemetric()).p2;
            dataService.metricSingleMapper(cells, value, dimMemberNums, metricIndex, metricDim, hasNoLeafMember);
        } else {
            for (DataIntegrationMetricMap metricMap : dataIntegration.getMetMapList()) {
                // Each mapping gets its own copy of the member numbers, so the caller's array
                // stays unchanged. With [E01, A01, M0], metricIndex 2 and mappings to Amt and Qty,
                // the calls get [E01, A01, Amt] and [E01, A01, Qty].
                String[] members = dimMemberNums.clone();
                members[metricIndex] = metricMap.getMetrictarget();
                String value = getFieldValueNotNull(row, param, metricMap.getMetricsource()).p2;
                dataService.metricSingleMapper(cells, value, members, metricIndex, metricDim, hasNoLeafMember);
            }
        }
    }

    /**
     * 逗号分隔的多个字段取第一个有值的
     */
    @Override
    Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
        Map<?, ?> rowData = (Map<?, ?>) row;
        for (String field : StringUtils.split(StringUtils.defaultString(fieldStr), ",")) {
            Object value = rowData.get(field.trim());
            // Null and blank values count as missing, so the next field is tried: for "a,b" with a
            // blank and b equal to 50, the result is (b, 50).
            if (value != null && StringUtils.isNotBlank(value.toString())) {
                // toPlainString avoids an exponent, so 1E+3 gives "1000"; the field name is
                // returned trimmed.
                return new Pair<>(field.trim(), value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString());
            }
        }
        // The result is null when no listed field has a value, and also for a null or empty field
        // list.
        return null;
    }
}
