package kd.epm.eb.common.utils.base;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Reads rows of a table mapped by OrmTableAnnotation and OrmColumnAnnotation into objects of the
 * mapped class: the selected columns (all mapped columns when none are given), filtered by equal
 * and in conditions joined by and, with every value passed as a parameter. For example
 * OrmBuilder.clazz(EbBizruleset.class).field("fid", "fnumber").whereIn("fid", ids).toRowList().
 */
public final class OrmBuilder<T> {

    private final Class<T> clazz;
    private final String tableName;
    private final List<String> fields = new ArrayList<>(16);
    private final StringBuilder where = new StringBuilder();
    private final List<Object> params = new ArrayList<>(16);
    /** An in condition over no values matches no row. */
    private boolean matchesNothing = false;

    private OrmBuilder(Class<T> clazz) {
        // Classes without OrmTableAnnotation are rejected here, before any condition is added.
        OrmTableAnnotation table = clazz.getAnnotation(OrmTableAnnotation.class);
        if (table == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no OrmTableAnnotation");
        }
        this.clazz = clazz;
        this.tableName = table.value();
    }

    public static <T> OrmBuilder<T> clazz(Class<T> clazz) {
        return new OrmBuilder<>(clazz);
    }

    /** Columns to select, in addition to those given before. */
    public OrmBuilder<T> field(String... columns) {
        fields.addAll(Arrays.asList(columns));
        return this;
    }

    public OrmBuilder<T> whereEqual(String column, Object value) {
        // The column name goes into the SQL as text and only the value is a parameter, so columns
        // must come from code.
        appendAnd();
        where.append(column).append(" = ?");
        params.add(value);
        return this;
    }

    public OrmBuilder<T> whereIn(String column, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            // Every read then returns empty without querying. The column is not added to the where
            // text, so getSql does not show it.
            matchesNothing = true;
            return this;
        }
        appendAnd();
        where.append(column).append(" in (");
        int i = 0;
        for (Object value : values) {
            where.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        where.append(')');
        return this;
    }

    private void appendAnd() {
        where.append(where.length() == 0 ? " where " : " and ");
    }

    private List<String> selectFields() {
        if (!fields.isEmpty()) {
            return fields;
        }
        // Without field(...), every field carrying OrmColumnAnnotation is selected, including
        // inherited ones.
        return FieldUtils.getFieldsListWithAnnotation(clazz, OrmColumnAnnotation.class).stream()
                .map(item -> item.getAnnotation(OrmColumnAnnotation.class).value()).collect(Collectors.toList());
    }

    /** The select statement with ? in place of each value. */
    public String getSql() {
        // For example, "select fid,fnumber from <table> where fid in (?,?)", with params holding
        // the values in the same order.
        return "select " + String.join(",", selectFields()) + " from " + tableName + where;
    }

    private List<Map<String, Object>> queryRows() {
        if (matchesNothing) {
            return Collections.emptyList();
        }
        // The query is tagged with this class and the table name.
        return DbUtils.getRowMapList(OrmBuilder.class.getName() + "." + tableName, DbUtils.EPM_DBROUTE, getSql(), params.toArray());
    }

    /** The matching rows as objects; empty when none match. */
    public List<T> toRowList() {
        return DbUtils.getList(queryRows(), clazz);
    }

    /**
     * The matching rows grouped by the long value of the column (which must be selected), in the
     * order read; rows where it is null are left out.
     */
    public Map<Long, List<T>> toLongRowListMap(String column) {
        // The row is read with the lower-cased column name, so the column may be given in any
        // case.
        String key = column.toLowerCase(Locale.ROOT);
        // toMap throws IllegalStateException when two fields carry the same column name.
        Map<String, Field> fieldMap = FieldUtils.getFieldsListWithAnnotation(clazz, OrmColumnAnnotation.class)
                .stream().collect(Collectors.toMap(item -> item.getAnnotation(OrmColumnAnnotation.class).value(), item -> item));
        Map<Long, List<T>> result = new LinkedHashMap<>(16);
        for (Map<String, Object> row : queryRows()) {
            // Rows whose value is null are skipped rather than grouped under a null key.
            Long keyValue = ObjUtils.getLong(row.get(key));
            if (keyValue == null) {
                continue;
            }
            result.computeIfAbsent(keyValue, k -> new ArrayList<>(4)).add(DbUtils.getInstance(clazz, row, fieldMap));
        }
        return result;
    }
}
