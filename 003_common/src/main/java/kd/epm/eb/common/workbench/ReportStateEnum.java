/*
 * Maps each report status code to a localized label, a display colour and a show flag. The three
 * static lookups scan values() in declaration order and compare codes with String.equals, so a
 * null or unknown code matches nothing. Labels are resolved through MultiLangEnumBridge each time
 * getName runs, not stored as text.
 */
package kd.epm.eb.common.workbench;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 报表状态枚举
 */
public enum ReportStateEnum {
    /**
     * The codes are not contiguous (0, 7, 3, 5, 11, 6, 9) but all seven differ, so each lookup
     * finds at most one constant; every constant has isShow set to true.
     */
    UNPREPARED(getUNPREPARED(), "0", "#fc9c1d", true),
    TEMPSAVE(getTEMPSAVE(), "7", "#276ff5", true),
    UNDERWAY(getUNDERWAY(), "3", "#16b8b1", true),
    COMPLETED(getCOMPLETED(), "5", "#1ba854", true),
    INCOMPLETE(getIncomplete(), "11", "red", true),
    OVERDUE(getOverdue(), "6", "#b2b2b2", true),
    READONLY(getREADONLY(), "9", " #b2b2b2", true);

    private final MultiLangEnumBridge name;
    private final String number;
    private final String color;
    private final boolean isShow;

    ReportStateEnum(MultiLangEnumBridge name, String number, String color, boolean isShow) {
        this.name = name;
        this.number = number;
        this.color = color;
        this.isShow = isShow;
    }

    private static MultiLangEnumBridge getUNPREPARED() {
        return new MultiLangEnumBridge("未编制", "BgTaskStateEnum_4", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNDERWAY() {
        return new MultiLangEnumBridge("已提交", "BgTaskStateEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCOMPLETED() {
        return new MultiLangEnumBridge("已审核", "BgTaskStateEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTEMPSAVE() {
        return new MultiLangEnumBridge("编制中", "BgTaskStateEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getREADONLY() {
        return new MultiLangEnumBridge("分析表", "BgTaskStateEnum_9", "epm-eb-common");
    }
    private static MultiLangEnumBridge getOverdue() {
        return new MultiLangEnumBridge("已逾期", "BgTaskStateEnum_6", "epm-eb-common");
    }
    private static MultiLangEnumBridge getIncomplete() {
        return new MultiLangEnumBridge("已驳回", "BgTaskStateEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge getUNREAD() {
        return new MultiLangEnumBridge("未读", "BgTaskStateEnum_10", "epm-eb-common");
    }

    private static MultiLangEnumBridge getReportLinkReadonly() {
        return new MultiLangEnumBridge("只读", "BgTaskStateEnum_11", "epm-eb-common");
    }

    /**
     * Delegates to loadKDString on each call instead of caching the resulting string.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    public String getColor() {
        return color;
    }

    public boolean isShow() {
        return isShow;
    }

    /**
     * Returns null for an unmatched code; for example "1" matches no constant.
     */
    public static String getNameByNumber(String number) {
        for (ReportStateEnum taskStateEnum : ReportStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number))
                return taskStateEnum.getName();
        }
        return null;
    }
    public static String getColorByNumber(String number) {
        for (ReportStateEnum taskStateEnum : ReportStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number))
                return taskStateEnum.getColor();
        }
        // Unlike the other two lookups, an unmatched code falls back to "blue" instead of null.
        return "blue";
    }

    public static ReportStateEnum getEnumByNumber(String number) {
        for (ReportStateEnum taskStateEnum : ReportStateEnum.values()) {
            if (taskStateEnum.getNumber().equals(number))
                return taskStateEnum;
        }
        // Null when no constant carries the code, so callers must check before using the result.
        return null;
    }
}
