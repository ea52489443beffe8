package kd.epm.eb.common.permission;

/**
 * Builds the select of a member permission table: fields, filters and their parameters.
 */
public interface IPermRecordSqlBuilder {

    /**
     * Parameters of the filters added so far, for the statement build returns.
     */
    Object[] getArraysParams();

    void addSelFields(String... fieldKeys);

    String getTable();

    void addFilter(String key, Object val);

    void addLikeFilter(String key, Object val);

    String build();
}
