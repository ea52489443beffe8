/*
 * Pairs an SQL statement with its parameter values, both set at construction and read back by
 * getters.
 */
package kd.epm.eb.common.pojo;

public class SqlObj {

    private Object[] paramValues;
    private String sql;

    public SqlObj() {
    }

    public SqlObj(String sql, Object[] paramValues) {
        this.sql = sql;
        this.paramValues = paramValues;
    }

    public Object[] getParamValues() {
        return paramValues;
    }

    public String getSql() {
        return sql;
    }
}
