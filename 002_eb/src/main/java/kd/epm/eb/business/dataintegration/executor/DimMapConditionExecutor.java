/*
 * Base class for row conditions on a dimension mapping. It reads one field from a row map, falling
 * back to the nested assgrp map. A subclass tests the value, and the base class can invert the
 * result.
 */
package kd.epm.eb.business.dataintegration.executor;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.analyzeReport.execute.ConditionExecutor;

/**
 * 维度映射条件：按行上字段的成员编码判断；字段不在行上时取辅助核算（assgrp）中的值。
 * rollback 为 true 时结果取反（不包含、不等于、不为空）。
 */
public abstract class DimMapConditionExecutor implements ConditionExecutor {

    protected final String fieldKey;

    protected final Set<String> values;

    private boolean rollback = false;

    protected DimMapConditionExecutor(String fieldKey, Set<String> values) {
        this.fieldKey = fieldKey;
        this.values = values;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public boolean execute(Map<String, Object> rowData) {
        boolean match = match(getFieldValue(rowData));
        // This acts as XOR. With rollback false the result equals match. With rollback true, a
        // match of false becomes true, so "in" acts as "not in".
        return rollback != match;
    }

    protected abstract boolean match(String fieldValue);

    @SuppressWarnings("rawtypes")
    protected String getFieldValue(Map<String, Object> rowData) {
        if (rowData == null) {
            return null;
        }
        Object value = rowData.get(fieldKey);
        // The fallback applies only when the direct value is null and assgrp holds a Map. Any
        // other type under assgrp is ignored.
        if (value == null && rowData.get("assgrp") instanceof Map) {
            value = ((Map) rowData.get("assgrp")).get(fieldKey);
        }
        return value == null ? null : value.toString();
    }
}
