/*
 * Immutable IKDValue holder created only through the valueOf factories. Any Number is turned into
 * a BigDecimal from its toString text, so Integer 5 and BigDecimal 5 are stored alike. Strings and
 * other objects are kept as given. equals compares two BigDecimals with compareTo, so 1.0 equals
 * 1.00, and hashCode strips trailing zeros so both hash like 1.
 */
package kd.epm.eb.olap.impl.base;

import java.math.BigDecimal;

import kd.epm.eb.olap.api.base.IKDValue;

public class KDValue implements IKDValue {

    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(Object value) {
        if (value instanceof BigDecimal) {
            return valueOf((BigDecimal) value);
        }
        if (value instanceof Number) {
            // Goes through toString, so Double 3.0 becomes BigDecimal 3.0. A NaN or infinite
            // double throws NumberFormatException.
            return new KDValue(new BigDecimal(value.toString()));
        }
        return new KDValue(value);
    }

    public static KDValue valueOf(BigDecimal value) {
        return new KDValue(value);
    }

    public static KDValue valueOf(String value) {
        return new KDValue(value);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public boolean isString() {
        return value instanceof String;
    }

    @Override
    public String getString() {
        return value == null ? null : value.toString();
    }

    @Override
    public BigDecimal getDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            // Text is trimmed before parsing, so " 12 " gives 12. Text that is not a number, such
            // as "abc", gives null instead of throwing.
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KDValue)) {
            return false;
        }
        Object other = ((KDValue) o).value;
        if (value instanceof BigDecimal && other instanceof BigDecimal) {
            return ((BigDecimal) value).compareTo((BigDecimal) other) == 0;
        }
        // Values of different types are never equal; String "1" does not equal BigDecimal 1.
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        if (value instanceof BigDecimal) {
            // Matches equals: 2.50 and 2.5 both hash as 2.5.
            return ((BigDecimal) value).stripTrailingZeros().hashCode();
        }
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
