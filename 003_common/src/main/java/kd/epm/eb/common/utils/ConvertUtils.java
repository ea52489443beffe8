package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 值转换：数值、ID、日期（文本、Excel 序列日）
 */
public class ConvertUtils {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Null and blank text give null; numbers and their text give the decimal value.
     */
    public static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the decimal text, so 0.1d gives 0.1 and not its binary
            // expansion.
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        // Text that is not a number throws NumberFormatException.
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractions are truncated toward zero; 2.9 gives 2.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // Text must be a plain integer; "2.0" throws NumberFormatException.
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null or unreadable text gives null.
     */
    public static Date from(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        try {
            // The pattern is chosen by length: exactly 10 characters is read as a date, and
            // anything longer must match the date-time pattern or gives null. A new formatter is
            // made on each call because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(t.length() > 10 ? DATE_TIME_FORMAT : DATE_FORMAT).parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is read as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        return from(value.toString());
    }

    public static String toString(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_TIME_FORMAT).format(date);
    }

    public static String toDateString(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    /**
     * The date as an Excel (OLE Automation) serial day: days since 1899-12-30, the time of day as
     * the fraction, in local time.
     */
    public static double convertToOADate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The offsets of the default time zone shift UTC milliseconds to local wall-clock time, so
        // the fraction is the local time of day.
        long local = date.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        Calendar base = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        base.clear();
        base.set(1899, Calendar.DECEMBER, 30);
        // There are 86400000 ms per day, so 36 hours after the base gives 1.5.
        return (local - base.getTimeInMillis()) / 86400000d;
    }

    /**
     * Whether the value is a number equal to the decimal (compared by value, so 0 equals 0.00).
     */
    public static boolean equalValue(BigDecimal decimal, Object value) {
        BigDecimal other;
        try {
            other = toDecimal(value);
        } catch (NumberFormatException e) {
            // Unreadable text counts as unequal instead of throwing.
            return false;
        }
        if (decimal == null || other == null) {
            // Both null gives true; only one null gives false.
            return decimal == other;
        }
        // compareTo ignores scale, whereas equals would treat 0 and 0.00 as different.
        return decimal.compareTo(other) == 0;
    }
}
