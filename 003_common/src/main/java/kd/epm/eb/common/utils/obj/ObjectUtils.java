package kd.epm.eb.common.utils.obj;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.control.ConditionUtils;

/**
 * Comparing, filtering and flattening of bill data.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Value equality as a saved field sees it: null, a blank text and an empty collection or map are
     * alike; numbers compare by value, data objects by id, collections and maps by their items.
     */
    public static boolean equals(Object a, Object b) {
        // Null, "  " and an empty list are all equal to each other. Null and 0 are not equal.
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            // Two data objects that both have a null id count as equal. A data object never equals
            // its bare id, because that case falls to equals below.
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Number && b instanceof Number) {
            // Compares by decimal value, so Integer 5 equals Long 5 and 1 equals 1.00.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        // Other pairs use their own equals, so text "1" and the number 1 differ.
        return a.equals(b);
    }

    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // Whitespace-only text counts as empty.
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    /**
     * The bill with only the rows that meet the filters. A filter on head fields decides for the
     * whole bill; one on an entry's fields ("entryentity.amount") keeps the rows of that entry that
     * meet it. Null when the bill is null, fails a head filter, or no row of a filtered entry
     * remains. With copy the bill itself is left as it is and a copy is filtered; otherwise its
     * entries lose the rows that fail.
     */
    public static DynamicObject filterObject(DynamicObject bill, QFilter[] filters, boolean copy) {
        if (bill == null) {
            return null;
        }
        // With no filters the bill itself comes back, even when copy is set.
        if (filters == null || filters.length == 0) {
            return bill;
        }
        List<QFilter> headFilters = new ArrayList<>(filters.length);
        List<QFilter> entryFilters = new ArrayList<>(filters.length);
        Set<String> entries = new HashSet<>(4);
        for (QFilter filter : filters) {
            // Null filters are skipped. A filter's first field decides whether it is a head filter
            // or an entry filter.
            if (filter == null) {
                continue;
            }
            String entry = entryOf(bill, filter);
            if (entry == null) {
                headFilters.add(filter);
            } else {
                entryFilters.add(filter);
                entries.add(entry);
            }
        }
        ConditionUtils conditions = ConditionUtils.get();
        ObjectEvaluator headValues = new ObjectEvaluator(bill, null, null);
        for (QFilter filter : headFilters) {
            // Head filters are checked before any entry is touched. A bill they reject is returned
            // as null and left unchanged.
            if (!conditions.run(filter, headValues)) {
                return null;
            }
        }
        // Only head filters means the bill itself comes back, even when copy is set.
        if (entries.isEmpty()) {
            return bill;
        }
        // The copy is made only once entry filtering is needed.
        DynamicObject target = copy ? copyHead(bill) : bill;
        for (String entry : entries) {
            List<DynamicObject> kept = new ArrayList<>(16);
            for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                ObjectEvaluator rowValues = new ObjectEvaluator(bill, entry, row);
                boolean meets = true;
                for (QFilter filter : entryFilters) {
                    // Only filters on this entry apply to its rows, and a row must meet every one
                    // of them.
                    if (entry.equals(entryOf(bill, filter)) && !conditions.run(filter, rowValues)) {
                        meets = false;
                        break;
                    }
                }
                if (meets) {
                    kept.add(row);
                }
            }
            // One entry with no remaining rows makes the whole result null. Without copy, entries
            // trimmed earlier in this loop stay trimmed.
            if (kept.isEmpty()) {
                return null;
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entry);
            // Without copy, an entry that lost no rows is left untouched. A copy always gets its
            // rows replaced by the kept ones.
            if (copy || kept.size() != rows.size()) {
                rows.clear();
                rows.addAll(kept);
            }
        }
        return target;
    }

    /**
     * The bill as rows of the fields' values, as ObjectValueToMap gives them; blank fields are left
     * out.
     */
    public static List<Map<String, Object>> toMap(DynamicObject bill, String[] fields) {
        return new ObjectValueToMap().execute(bill, fields);
    }

    /** The entry the filter's first field lies in, or null for a head field. */
    private static String entryOf(DynamicObject bill, QFilter filter) {
        String property = filter.getProperty();
        if (property == null) {
            return null;
        }
        int dot = property.indexOf('.');
        // No dot, or a dot at the start, means a head field.
        if (dot <= 0) {
            return null;
        }
        String first = property.substring(0, dot).trim();
        // The prefix counts as an entry only when it is a collection property of the bill.
        // "org.number" stays a head field.
        return ObjectValueToMap.isCollection(bill, first) ? first : null;
    }

    /** A new bill of the same type with the head values and the rows of its entries. */
    private static DynamicObject copyHead(DynamicObject bill) {
        DynamicObject copy = new DynamicObject(bill.getDynamicObjectType());
        for (String name : bill.valueNames()) {
            if (!ObjectValueToMap.isCollection(bill, name)) {
                copy.set(name, bill.get(name));
            } else {
                copy.getDynamicObjectCollection(name).addAll(bill.getDynamicObjectCollection(name));
            }
        }
        return copy;
    }

    /**
     * Values of a bill by field path for a filter: head fields from the bill, and fields of the
     * entry from its current row.
     */
    private static final class ObjectEvaluator extends ConditionUtils.QFilterEvaluator {
        private final DynamicObject bill;
        private final String entry;
        private final DynamicObject row;

        ObjectEvaluator(DynamicObject bill, String entry, DynamicObject row) {
            this.bill = bill;
            this.entry = entry;
            this.row = row;
        }

        @Override
        public List<Object> resolve(String path) {
            Object value;
            // The entry prefix must match exactly. Unlike the base class, paths are not
            // lower-cased, and the values map set on the evaluator is never read.
            if (entry != null && path.startsWith(entry + ".")) {
                value = row.get(path.substring(entry.length() + 1));
            } else {
                value = bill.get(path);
            }
            List<Object> found = new ArrayList<>(1);
            // Always exactly one value, which may be null. A collection is not expanded into its
            // items, and a data object stands for its id.
            found.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            return found;
        }
    }
}
