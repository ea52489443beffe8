package kd.epm.eb.common.pojo;

import java.util.List;

public class SqlObj {

    private Object[] params;

    private List<Object> paramValues;
    private Object sql;

    public SqlObj() {
    }

    public SqlObj(String sql, Object[] params) {
        this.sql = sql;
        this.params = params;
    }

    public List<Object> getParamValues() {
        return paramValues;
    }

    public Object getSql() {
        return sql;
    }
}
