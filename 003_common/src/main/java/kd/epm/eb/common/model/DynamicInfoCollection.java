package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named table of records whose columns are given by property names: each record (InfoObject)
 * holds its values in the order of the properties and is read by property name.
 */
public class DynamicInfoCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> props;
    private final List<InfoObject> values = new ArrayList<>(16);

    public DynamicInfoCollection(String name, String[] props) {
        this.name = name;
        // Copied, so later changes to the array do not change the columns. With a duplicated name,
        // only its first column is reachable by name.
        this.props = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(props)));
    }

    public String getName() {
        return name;
    }

    /** The property names, in column order. */
    public List<String> getProps() {
        return props;
    }

    /**
     * Adds a record with values in property order and returns it; missing trailing values are null.
     */
    public InfoObject addInfo(Object... values) {
        // A null array, as from addInfo((Object[]) null), gives an empty record.
        InfoObject info = new InfoObject(values == null ? new Object[0] : values);
        this.values.add(info);
        return info;
    }

    /** The records, in the order they were added; the list itself, so removing from it removes records. */
    public List<InfoObject> getValues() {
        return values;
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * One record of the collection.
     */
    public class InfoObject implements Serializable {

        private static final long serialVersionUID = 1L;

        private final List<Object> values;

        InfoObject(Object[] values) {
            // Copied into a growable list, so setValueByPropName can extend it. Values beyond the
            // last property are kept.
            this.values = new ArrayList<>(Arrays.asList(values));
        }

        /** The values in property order. */
        public List<Object> getValues() {
            return values;
        }

        /** The value of the property; null when the collection has no such property or the record no value for it. */
        public Object getValueByPropName(String propName) {
            int index = props.indexOf(propName);
            // Records shorter than the property list read as null for the missing columns.
            if (index < 0 || index >= values.size()) {
                return null;
            }
            return values.get(index);
        }

        public void setValueByPropName(String propName, Object value) {
            int index = props.indexOf(propName);
            if (index < 0) {
                throw new IllegalArgumentException("no property " + propName + " in " + name);
            }
            // Pads with nulls up to the column. For example, props [a, b, c] and record [1] become
            // [1, null, x] when c is set to x.
            while (values.size() <= index) {
                values.add(null);
            }
            values.set(index, value);
        }
    }
}
