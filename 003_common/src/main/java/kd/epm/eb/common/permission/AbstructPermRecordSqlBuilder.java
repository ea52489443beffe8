/*
 * Builds a parameterised select statement. addSelFields collects columns, and addFilter and
 * addLikeFilter append " and ..." conditions while adding their values to params in placeholder
 * order. build then assembles the SQL, and getArraysParams supplies the matching values to run it
 * with.
 */
package kd.epm.eb.common.permission;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.utils.SqlBatchUtils;

/**
 * @Description SQl builder for permItem.
 */
public class AbstructPermRecordSqlBuilder implements IPermRecordSqlBuilder {
    /**
     * Select fields.
     */
    protected Set<String> selFields = new HashSet(16);

    /**
     * Query params.
     */
    protected List<Object> params = new LinkedList(); // NOSONAR

    /**
     * Sql filter params.
     */
    protected StringBuilder paramBuilder = new StringBuilder();

    /**
     * Get query params.
     *
     * @return Params.
     */
    public List<Object> getParams() {
        // Returns the live list, so a caller's changes also change what build and getArraysParams
        // see.
        return this.params;
    }

    @Override
    public Object[] getArraysParams() {
        return this.params.toArray();
    }

    @Override
    public void addSelFields(String... fieldKeys) {
        for (String key : fieldKeys) {
            this.selFields.add(key);
        }
    }

    @Override
    public String getTable() {
        // build takes the from-clause table name from here; this class returns null.
        return null;
    }

    @Override
    public void addFilter(String key, Object val) {
        // A null value adds no condition, so the filter is dropped.
        if (val == null) {
            return;
        }
        if (val instanceof Collection) {
            Collection vals = (Collection) val;
            if (vals.isEmpty()) {
                // An empty collection binds two different constants so that no row matches, rather
                // than producing an empty "in ()".
                this.paramBuilder.append(" and ? = ?");
                this.params.add('1');
                this.params.add('0');
            } else if (vals.size() == 1) {
                // A one-element collection uses "=" instead of "in".
                this.paramBuilder.append(" and ").append(key).append(" = ?");
                this.params.add(((Collection) val).iterator().next());
            } else {
                this.paramBuilder.append(" and ").append(key).append(" in (")
                        .append(SqlBatchUtils.getBatchParamsSql(vals.size())).append(')');
                this.params.addAll(vals);
            }
        } else {
            this.paramBuilder.append(" and ").append(key).append(" = ?");
            this.params.add(val);
        }
    }

    @Override
    public void addLikeFilter(String key, Object val) {
        if (val == null) {
            return;
        }
        this.paramBuilder.append(" and ").append(key).append(" like ?");
        // Wraps the value for a contains match; for example, "ab" binds "%ab%".
        this.params.add('%' + val.toString() + '%');
    }

    @Override
    public String build() {
        StringBuilder sqlBuilder = new StringBuilder();
        if (!this.selFields.isEmpty()) {
            sqlBuilder.append("select ");
            for (String key : this.selFields) {
                sqlBuilder.append(key).append(',');
            }
            // Removes the comma after the last column. Column order follows the HashSet, not
            // insertion order.
            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(" from ").append(this.getTable());
            if (!this.params.isEmpty()) {
                // substring(5) cuts the first " and ": " and id = ? and x like ?" becomes "id = ?
                // and x like ?". Every filter adds a param, so empty params means no conditions.
                sqlBuilder.append(" where ").append(this.paramBuilder.substring(5));
            } else {
                sqlBuilder.append(" where '1' = '0'");
            }
        }
        // With no select fields the result is an empty string.
        return sqlBuilder.toString();
    }
}
