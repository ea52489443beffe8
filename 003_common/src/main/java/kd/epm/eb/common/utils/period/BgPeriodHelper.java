package kd.epm.eb.common.utils.period;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Order of budget period members: years (FY2024), half years (FY2024.HF1), quarters (FY2024.Q1) and
 * months (FY2024.M01).
 */
public final class BgPeriodHelper {

    /**
     * Group 1 is the year, group 2 the level, group 3 its sequence; the whole text must match, so
     * "FY2024.M01x" is of another form.
     */
    private static final Pattern PERIOD = Pattern.compile("FY(\\d+)(?:\\.(M|Q|HF)(\\d+))?");

    private BgPeriodHelper() {
    }

    /**
     * Below 0 when the first period begins before the second, 0 when both begin in the same month
     * and are of the same length, above 0 otherwise. Periods of different levels are ordered by their
     * first month, then the longer first. Numbers of another form are compared as text.
     */
    public static int comparePeriod(String first, String second) {
        int[] a = position(first);
        int[] b = position(second);
        if (a == null || b == null) {
            if (first == null || second == null) {
                // Null sorts before any text and two nulls are equal, so nulls never reach
                // compareTo.
                return first == null ? (second == null ? 0 : -1) : 1;
            }
            // When either side is not a period, even the period side is compared as text.
            return first.compareTo(second);
        }
        int result = Integer.compare(a[0], b[0]);
        if (result == 0) {
            // The lengths are swapped so the longer period comes first when both start in the same
            // month: FY2024, FY2024.HF1, FY2024.Q1, FY2024.M01.
            result = Integer.compare(b[1], a[1]);
        }
        return result;
    }

    /** The first month counted from year 0, and the length in months; null for another form. */
    private static int[] position(String period) {
        if (period == null) {
            return null;
        }
        Matcher matcher = PERIOD.matcher(period);
        if (!matcher.matches()) {
            return null;
        }
        int year = Integer.parseInt(matcher.group(1));
        String type = matcher.group(2);
        if (type == null) {
            return new int[] {year * 12, 12};
        }
        // Any level other than M or Q is HF, six months long.
        int length = "M".equals(type) ? 1 : ("Q".equals(type) ? 3 : 6);
        int seq = Integer.parseInt(matcher.group(3));
        // FY2024.Q3 starts at 2024 * 12 + 2 * 3 = 24294 with length 3.
        return new int[] {year * 12 + (seq - 1) * length, length};
    }
}
