/*
 * Converts loosely typed values, such as record fields or text, into booleans, strings, integers,
 * longs, decimals and dates; each converter has an overload whose default is null. The numeric and
 * boolean converters return the default for null and for text they cannot read. convert chooses
 * the converter from a target class, so reflective callers can coerce a value to a field's type.
 */
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.util.Date;

import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 值转换：布尔、文本、整数、长整数、数值、日期，转换不了时给出缺省值
 */
public class Convert {

    /**
     * Booleans as they are; "1", "true", "y", "yes", "on" (any case) and non-zero numbers are
     * true; null and anything else unreadable give the default.
     */
    public static Boolean toBool(Object value, Boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.5 gives true and 0 or 0.0 gives false.
            return ((Number) value).doubleValue() != 0;
        }
        // Trimmed first, so " Yes " gives true; text outside both lists, such as "2", gives the
        // default.
        String text = value.toString().trim().toLowerCase();
        switch (text) {
            case "1":
            case "true":
            case "y":
            case "yes":
            case "on":
                return true;
            case "0":
            case "false":
            case "n":
            case "no":
            case "off":
                return false;
            default:
                return defaultValue;
        }
    }

    public static Boolean toBool(Object value) {
        return toBool(value, null);
    }

    public static String toStr(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static String toStr(Object value) {
        return toStr(value, null);
    }

    public static Integer toInt(Object value, Integer defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            // intValue truncates and narrows: 3.9 gives 3, and a long beyond int range keeps only
            // its low 32 bits.
            return ((Number) value).intValue();
        }
        try {
            // Parsing through BigDecimal accepts "12.7" or "1e3"; "12.7" gives 12 because the
            // fraction is cut toward zero. Empty or non-numeric text throws NumberFormatException
            // and yields the default.
            return new BigDecimal(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Integer toInt(Object value) {
        return toInt(value, null);
    }

    public static Long toLong(Object value, Long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // As in toInt, "12.7" gives 12, and a value too large for a long keeps only its low 64
            // bits.
            return new BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Long toLong(Object value) {
        return toLong(value, null);
    }

    public static BigDecimal toBigDecimal(Object value, BigDecimal defaultValue) {
        try {
            // Only NumberFormatException is caught; a null result from ConvertUtils also yields
            // the default.
            BigDecimal decimal = ConvertUtils.toDecimal(value);
            return decimal == null ? defaultValue : decimal;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static BigDecimal toBigDecimal(Object value) {
        return toBigDecimal(value, null);
    }

    /**
     * Dates as they are, numbers as milliseconds, text as "yyyy-MM-dd[ HH:mm:ss]".
     */
    public static Date toDate(Object value) {
        return ConvertUtils.toDate(value);
    }

    /**
     * The value as the given type (text, boolean, integer, long, decimal, date); other types are
     * returned as they are.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object convert(Class type, Object value) {
        // isInstance is false for primitive classes, so int.class with an Integer value falls
        // through to toInt, which returns the same number.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return toStr(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return toBool(value);
        }
        if (type == Integer.class || type == int.class) {
            return toInt(value);
        }
        if (type == Long.class || type == long.class) {
            return toLong(value);
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(value);
        }
        // isAssignableFrom lets any Date subclass as the target go through toDate.
        if (Date.class.isAssignableFrom(type)) {
            return toDate(value);
        }
        // Unknown target types get the value unconverted, so the result need not be an instance of
        // type.
        return value;
    }
}
