/*
 * Maps each main permission record id to the value of one chosen field, reading fid and that field
 * from every row, with no filter of its own.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

/**
 * Gathers one field of the main permission records, by record id.
 */
public class MainRecord4MapHandler<V> implements IPermRecordHandler {

    private final String fieldKey;

    private final Map<Long, V> result = new HashMap<>(16);

    public MainRecord4MapHandler(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public <T> T getResult() {
        return (T) result;
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
        sqlBuilder.addSelFields("fid", fieldKey);
    }

    @Override
    public void addFilter(IPermRecordSqlBuilder sqlBuilder) {
    }

    @Override
    public void dealRow(Row row) {
        // The value is cast unchecked to V; a repeated id keeps the last row's value.
        result.put(row.getLong("fid"), (V) row.get(fieldKey));
    }
}
