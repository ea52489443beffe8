/*
 * Collects the distinct ids of main permission records: it selects only fid, adds no filter of its
 * own and keeps each id once.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

/**
 * Gathers the ids of the main permission records.
 */
public class MainRecord4SetHandler implements IPermRecordHandler {

    private final Set<Long> result = new HashSet<>(16);

    @Override
    public <T> T getResult() {
        return (T) result;
    }

    @Override
    public void addSelFields(IPermRecordSqlBuilder sqlBuilder) {
        sqlBuilder.addSelFields("fid");
    }

    @Override
    public void addFilter(IPermRecordSqlBuilder sqlBuilder) {
    }

    @Override
    public void dealRow(Row row) {
        // Duplicate ids across rows collapse into one entry in the set.
        result.add(row.getLong("fid"));
    }
}
