/*
 * Collects select fields and where conditions, then joins them into one parameterized select. Each
 * filter appends its condition text and its values in the same order, so the ? marks and the
 * parameters line up when buildSql joins the conditions with and.
 */
package kd.epm.eb.business.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.epm.eb.common.pojo.SqlObj;

/**
 * Builds "select fields from table where ..." with the filter values as parameters.
 * An "in" filter over an empty collection matches no row.
 */
public class SelSqlBuilder {

    private final String tableName;

    private final List<String> fieldKeys = new ArrayList<>(16);

    private final List<String> conditions = new ArrayList<>(4);

    private final List<Object> params = new ArrayList<>(16);

    public SelSqlBuilder(String tableName) {
        this.tableName = tableName;
    }

    public SelSqlBuilder addFieldKeys(String... keys) {
        for (String key : keys) {
            // A repeated key is ignored and keeps its first position.
            if (!fieldKeys.contains(key)) {
                fieldKeys.add(key);
            }
        }
        return this;
    }

    public SelSqlBuilder addEqualsFilter(String field, Object value) {
        return addFilter(field, "=", value);
    }

    /**
     * @param cp a comparison (=, <>, >, <, >=, <=) with one value, or "in" / "not in" with a
     *           collection or array of values
     */
    public SelSqlBuilder addFilter(String field, String cp, Object value) {
        // Trimming and lowercasing make " IN " count as in.
        String op = cp.trim().toLowerCase();
        if ("in".equals(op) || "not in".equals(op)) {
            Collection<?> values = toCollection(value);
            if (values.isEmpty()) {
                // With no values, in adds 1 = 0, which matches no row, and not in adds 1 = 1,
                // which adds no restriction, because an empty parenthesis list is not valid SQL.
                conditions.add("in".equals(op) ? "1 = 0" : "1 = 1");
                return this;
            }
            StringBuilder marks = new StringBuilder();
            for (Object v : values) {
                if (marks.length() > 0) {
                    marks.append(',');
                }
                marks.append('?');
                params.add(v);
            }
            // Field fid with values [1, 2] adds fid in (?,?) and the params 1 and 2.
            conditions.add(field + ' ' + op + " (" + marks + ')');
        } else {
            conditions.add(field + ' ' + op + " ?");
            params.add(value);
        }
        return this;
    }

    public SqlObj buildSql() {
        StringBuilder sql = new StringBuilder("select ");
        // With no fields, the query selects *.
        sql.append(fieldKeys.isEmpty() ? "*" : String.join(", ", fieldKeys));
        sql.append(" from ").append(tableName);
        if (!conditions.isEmpty()) {
            sql.append(" where ").append(String.join(" and ", conditions));
        }
        return new SqlObj(sql.toString(), params.toArray());
    }

    /**
     * A null value gives an empty list, a Collection is used as is, an Object[] is copied into a
     * list, and any other value becomes a one-element list.
     */
    private static Collection<?> toCollection(Object value) {
        if (value == null) {
            return new ArrayList<>(0);
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            List<Object> list = new ArrayList<>(((Object[]) value).length);
            for (Object v : (Object[]) value) {
                list.add(v);
            }
            return list;
        }
        List<Object> single = new ArrayList<>(1);
        single.add(value);
        return single;
    }
}
