package kd.epm.eb.common.permission.policyUtils;

import kd.bos.algo.Row;
import kd.epm.eb.common.permission.IPermRecordSqlBuilder;

/**
 * Reads the rows of a permission query: adds its filters and fields to the builder, then takes
 * each row and gives back what it gathered.
 */
public interface IPermRecordHandler {

    <T> T getResult();

    /**
     * Called before the query runs, so the fields that dealRow reads are selected.
     */
    void addSelFields(IPermRecordSqlBuilder sqlBuilder);

    void addFilter(IPermRecordSqlBuilder sqlBuilder);

    /**
     * Called once for each row of the query; handlers only gather here.
     */
    void dealRow(Row row);
}
