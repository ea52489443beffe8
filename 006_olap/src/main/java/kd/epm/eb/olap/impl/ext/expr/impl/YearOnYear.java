/*
 * The comparison period has the same suffix one year earlier: "FY2024.Q3" maps to "FY2023.Q3".
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

/**
 * 同比：与上年同一期间比较
 */
public class YearOnYear extends AbstractAnalyseExpr {

    @Override
    protected String leadPeriod(String period) {
        int year = year(period);
        if (year < 0) {
            return null;
        }
        return "FY" + (year - 1) + suffix(period);
    }
}
