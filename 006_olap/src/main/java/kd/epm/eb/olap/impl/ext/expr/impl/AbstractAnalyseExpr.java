/*
 * Computes a growth rate for a period-comparison column, with subclasses mapping a period code to
 * its comparison period. getMetas uses the common BudgetPeriod member to name the comparison
 * period that must also be read, and records the pair in leads. calc swaps the period element of a
 * cell key for its comparison period and looks up both cells in the data that was read. It returns
 * (current - previous) / previous, or null when the rate cannot be formed.
 */
package kd.epm.eb.olap.impl.ext.expr.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 期间比较类分析函数：当前期间与对比期间的增长率 (当前 - 对比) / 对比
 */
public abstract class AbstractAnalyseExpr extends BaseAnalyseExpr {

    /**
     * Starts with an empty mutable map, so getMetas returns null until a period member is
     * supplied.
     */
    protected AbstractAnalyseExpr() {
        setCommMemberMap(new HashMap<>(4));
    }

    /** 当前期间 -> 对比期间 */
    private final Map<String, String> leads = new HashMap<>(4);

    /**
     * 期间编码的对比期间，不能推算时为 null
     */
    protected abstract String leadPeriod(String period);

    public Map<String, String> getLeads() {
        return leads;
    }

    /**
     * 当前期间的对比期间，同时记入 leads
     */
    @Override
    public Map<String, Set<String>> getMetas() {
        Map<String, String> commMemberMap = getCommMemberMap();
        // With no common period member, or one that cannot be mapped, no extra members are
        // requested.
        String period = commMemberMap == null ? null : commMemberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (period == null) {
            return null;
        }
        String lead = leadPeriod(period);
        if (lead == null) {
            return null;
        }
        // leads only grows; repeated calls with the same period overwrite the same entry.
        leads.put(period, lead);
        Map<String, Set<String>> metas = new HashMap<>(1);
        Set<String> periods = new HashSet<>(1);
        periods.add(lead);
        metas.put(SysDimensionEnum.BudgetPeriod.getNumber(), periods);
        return metas;
    }

    @Override
    public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
        Integer index = dimIndexMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
        if (key == null || index == null) {
            return null;
        }
        String[] keys = key.getKeys();
        // Key elements are offset by one because the first element precedes the dimension members.
        int periodIndex = index + 1;
        if (keys == null || keys.length <= periodIndex) {
            return null;
        }
        String lead = leadPeriod(keys[periodIndex]);
        if (lead == null) {
            return null;
        }
        // The key array is cloned so that building the comparison key leaves the current key
        // unchanged.
        String[] leadKeys = keys.clone();
        leadKeys[periodIndex] = lead;
        BigDecimal current = toDecimal(dataMap.get(key));
        BigDecimal previous = toDecimal(dataMap.get(new MembersKey(leadKeys)));
        // A missing or zero comparison value yields null instead of dividing by zero. A missing
        // current value counts as zero, so a missing current value against a previous value of 200
        // gives -1.
        if (previous == null || previous.signum() == 0) {
            return null;
        }
        if (current == null) {
            current = BigDecimal.ZERO;
        }
        // Rounds to fifteen decimal places, half up: current 150 and previous 120 give
        // 0.250000000000000.
        return current.subtract(previous).divide(previous, 15, RoundingMode.HALF_UP);
    }

    private BigDecimal toDecimal(IKDCell cell) {
        return cell == null || cell.getValue() == null ? null : cell.getValue().getDecimal();
    }

    /**
     * 期间编码形如 FY2024、FY2024.HF1、FY2024.Q1、FY2024.M01，返回年份，不是这种形式时为 -1
     */
    protected static int year(String period) {
        // Requires "FY" plus four digits: "FY2024.M03" gives 2024, "FY24" gives -1 by length, and
        // "FYabcd" gives -1 from the parse failure.
        if (period == null || !period.startsWith("FY") || period.length() < 6) {
            return -1;
        }
        try {
            return Integer.parseInt(period.substring(2, 6));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 年份之后的部分，如 ".M01"，年度期间为空串
     */
    protected static String suffix(String period) {
        // Only call this after year succeeded, because it assumes at least six characters.
        return period.substring(6);
    }
}
