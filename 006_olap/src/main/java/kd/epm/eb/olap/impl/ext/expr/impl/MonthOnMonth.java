/*
 * Maps a period code to the period directly before it at the same granularity.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 环比：与上一个同粒度期间比较（月、季、半年、年），跨年时取上年最后一个期间
 */
public class MonthOnMonth extends AbstractAnalyseExpr {

    /**
     * The suffix must be exactly ".M", ".Q" or ".HF" followed by digits; any other suffix gives
     * null.
     */
    private static final Pattern SUB_PERIOD = Pattern.compile("\\.(M|Q|HF)(\\d+)");

    @Override
    protected String leadPeriod(String period) {
        int year = year(period);
        if (year < 0) {
            return null;
        }
        String suffix = suffix(period);
        if (suffix.isEmpty()) {
            // An annual code steps back one year: "FY2024" gives "FY2023".
            return "FY" + (year - 1);
        }
        Matcher matcher = SUB_PERIOD.matcher(suffix);
        if (!matcher.matches()) {
            return null;
        }
        String type = matcher.group(1);
        String digits = matcher.group(2);
        int seq = Integer.parseInt(digits);
        // There are 12 months, 4 quarters and 2 half-years; this count becomes the period number
        // used when stepping back across a year boundary.
        int count = "M".equals(type) ? 12 : ("Q".equals(type) ? 4 : 2);
        if (seq > 1) {
            // "FY2024.M03" gives "FY2024.M02", with pad keeping the leading zero.
            return "FY" + year + "." + type + pad(seq - 1, digits.length());
        }
        // The first period wraps to the last period of the prior year and keeps the digit width:
        // "FY2024.M01" gives "FY2023.M12", and "FY2024.Q1" gives "FY2023.Q4".
        return "FY" + (year - 1) + "." + type + pad(count, digits.length());
    }

    private static String pad(int value, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
