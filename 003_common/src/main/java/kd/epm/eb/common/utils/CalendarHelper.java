package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar parts of one date: year, month (1-12), day, quarter (1-4) and half year (1-2), and the
 * first and last day of a month. Starts at the current time unless a date is given.
 */
public class CalendarHelper {

    /**
     * Each helper owns its own Calendar, which is mutable and not thread-safe, so one instance
     * should not be shared across threads.
     */
    private final Calendar calendar = Calendar.getInstance();

    public CalendarHelper() {
    }

    public CalendarHelper(Date date) {
        setTime(date);
    }

    /** Moves the helper to the date; null keeps the current one. */
    public void setTime(Date date) {
        if (date != null) {
            calendar.setTime(date);
        }
    }

    public int getCurrentlyYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getCurrentlyMonth() {
        // Calendar months start at 0, so add 1: January gives 1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    public int getCurrentlyDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getCurrentlyQuarter() {
        // Month 5 gives (5 - 1) / 3 + 1 = 2.
        return (getCurrentlyMonth() - 1) / 3 + 1;
    }

    public int getCurrentlyHalfYear() {
        return getCurrentlyMonth() <= 6 ? 1 : 2;
    }

    /** 00:00:00.000 of the first day of the month (1-12). */
    public Date getFirstDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        // Clearing all fields makes the time midnight instead of the current clock time.
        c.clear();
        // The month argument is 1-12, but Calendar counts months from 0.
        c.set(year, month - 1, 1);
        return c.getTime();
    }

    /** 23:59:59.999 of the last day of the month (1-12). */
    public Date getLastDayOfMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        // The actual maximum handles short months and leap years: February of a leap year gives
        // 29.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
