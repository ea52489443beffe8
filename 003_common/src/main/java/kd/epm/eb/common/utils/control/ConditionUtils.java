package kd.epm.eb.common.utils.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates the condition of a control scheme (a filter over bill fields) against the values of one
 * bill row, as its SQL would be evaluated.
 */
public final class ConditionUtils {

    /**
     * Holds no state, so the one instance is shared by all callers.
     */
    private static final ConditionUtils INSTANCE = new ConditionUtils();

    private ConditionUtils() {
    }

    public static ConditionUtils get() {
        return INSTANCE;
    }

    /** Whether the row the evaluator holds meets the filter; a null filter is met by every row. */
    public boolean run(QFilter filter, QFilterEvaluator evaluator) {
        if (filter == null) {
            return true;
        }
        // A method reference is passed, so a subclass that overrides resolve has its own lookup
        // used.
        return filter.test(evaluator::resolve);
    }

    /**
     * The values of one bill row by field path. A path is found as a key, as its lower-case key,
     * or through a data object under a shorter key ("org" for "org.number"); a data object found as
     * the value stands for its id.
     */
    public static class QFilterEvaluator {

        /**
         * Starts empty, so find and containsKey never meet a null map.
         */
        private Map<String, Object> values = Collections.emptyMap();

        public void setValues(Map<String, Object> values) {
            // Null becomes an empty map. Any other map is kept itself, not copied.
            this.values = values == null ? Collections.<String, Object>emptyMap() : values;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        /** Every value at the path (a collection gives each of its items); empty when there is none. */
        public List<Object> resolve(String path) {
            Object value = find(path);
            List<Object> found = new ArrayList<>(4);
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    found.add(idOf(item));
                }
            } else if (value != null || containsKey(path)) {
                found.add(idOf(value));
            }
            return found;
        }

        private boolean containsKey(String path) {
            // Locale.ROOT keeps lower-casing the same on every server locale.
            return values.containsKey(path) || values.containsKey(path.toLowerCase(Locale.ROOT));
        }

        private Object find(String path) {
            if (values.containsKey(path)) {
                return values.get(path);
            }
            String lower = path.toLowerCase(Locale.ROOT);
            if (values.containsKey(lower)) {
                return values.get(lower);
            }
            // Shortens the path one dot at a time. For "entry.org.number" it tries "entry.org" and
            // reads "number" from it, then "entry" and reads "org.number". The first data object
            // found answers. A leading dot stops the loop.
            int dot = path.lastIndexOf('.');
            while (dot > 0) {
                String head = path.substring(0, dot);
                Object obj = values.containsKey(head) ? values.get(head) : values.get(head.toLowerCase(Locale.ROOT));
                if (obj instanceof DynamicObject) {
                    return ((DynamicObject) obj).get(path.substring(dot + 1));
                }
                dot = head.lastIndexOf('.');
            }
            return null;
        }

        private static Object idOf(Object value) {
            // Data objects become their primary keys, so conditions compare ids.
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
    }
}
