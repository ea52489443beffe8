/*
 * Converts a Date to LocalDateTime in the system zone and formats LocalDateTime values, passing
 * null through as null.
 */
package kd.epm.eb.common.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期时间工具
 */
public class DateTimeUtils {

    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * The date as local date-time (system zone); null stays null.
     */
    public static LocalDateTime parse(Date date) {
        // Uses the JVM default zone, so the same instant gives different wall times on servers in
        // different zones.
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    public static String format(LocalDateTime dateTime) {
        return format(dateTime, DEFAULT_FORMAT);
    }

    public static String format(LocalDateTime dateTime, String pattern) {
        return dateTime == null ? null : dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }
}
