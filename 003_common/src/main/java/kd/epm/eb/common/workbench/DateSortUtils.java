/*
 * Sorts member numbers with later years first and, within one year, by a fixed rank of the period
 * code after the first dot; compareMembers has the shape a Comparator<String> needs.
 */
package kd.epm.eb.common.workbench;

import java.util.HashMap;
import java.util.Map;

public class DateSortUtils {
    /**
     * 比较两个成员的年份与期间
     * 年份降序，同年内按期间优先级升序
     * @param n1 成员number
     * @param n2 成员number
     */
    public static int compareMembers(String n1, String n2) {
        int year1 = extractYear(n1);
        int year2 = extractYear(n2);
        if (year1 != year2) {
            // With 2025 and 2024 this returns a negative value, so the 2025 member sorts first.
            return Integer.compare(year2, year1); // 降序排列
        }
        return comparePeriods(n1, n2);
    }

    // 提取年份
    private static int extractYear(String number) {
        // Characters at indexes 2 to 5 must be digits: "AB2024.Q1" gives 2024, a number shorter
        // than six characters throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        String yearPart = number.substring(2, 6); // 提取第3-6位
        return Integer.parseInt(yearPart);
    }



    // 比较时间段
    private static int comparePeriods(String n1, String n2) {
        // 定义时间段优先级
        Map<String, Integer> periodPriority = new HashMap<>(18);
        periodPriority.put("HF1", 1);
        periodPriority.put("Q1", 2);
        periodPriority.put("M01", 3);
        periodPriority.put("M02", 4);
        periodPriority.put("M03", 5);
        periodPriority.put("Q2", 6);
        periodPriority.put("M04", 7);
        periodPriority.put("M05", 8);
        periodPriority.put("M06", 9);
        periodPriority.put("HF2", 10);
        periodPriority.put("Q3", 11);
        periodPriority.put("M07", 12);
        periodPriority.put("M08", 13);
        periodPriority.put("M09", 14);
        periodPriority.put("Q4", 15);
        periodPriority.put("M10", 16);
        periodPriority.put("M11", 17);
        periodPriority.put("M12", 18);

        // 提取时间段
        String period1 = n1.contains(".") ? n1.split("\\.")[1] : "";
        // Only the segment after the first dot counts: "AB2024.Q2" yields "Q2", while a number
        // with no dot or an unlisted code ranks 0 and sorts ahead of every listed period.
        String period2 = n2.contains(".") ? n2.split("\\.")[1] : "";
        // 比较优先级
        return Integer.compare(periodPriority.getOrDefault(period1,0), periodPriority.getOrDefault(period2,0));
    }
}
