/*
 * Lists the periods of one year in a fixed order: the whole year, two halves, four quarters and
 * twelve months, 19 constants in all. Each constant pairs a key with a display name. The display
 * name is a MultiLangEnumBridge whose default text is Chinese and whose resource key is
 * "PeriodEnum_n". getEnumByKey turns a key back into its constant.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Periods of a year that YearValue can return; the key is the suffix of the period member number
 * under its year ("FY2023.Q1").
 */
public enum PeriodEnum {
    Y("Y", new MultiLangEnumBridge("全年", "PeriodEnum_0", "epm-eb-common")),
    HF1("HF1", new MultiLangEnumBridge("上半年", "PeriodEnum_1", "epm-eb-common")),
    HF2("HF2", new MultiLangEnumBridge("下半年", "PeriodEnum_2", "epm-eb-common")),
    Q1("Q1", new MultiLangEnumBridge("第一季度", "PeriodEnum_3", "epm-eb-common")),
    Q2("Q2", new MultiLangEnumBridge("第二季度", "PeriodEnum_4", "epm-eb-common")),
    Q3("Q3", new MultiLangEnumBridge("第三季度", "PeriodEnum_5", "epm-eb-common")),
    Q4("Q4", new MultiLangEnumBridge("第四季度", "PeriodEnum_6", "epm-eb-common")),
    M01("M01", new MultiLangEnumBridge("1月", "PeriodEnum_7", "epm-eb-common")),
    M02("M02", new MultiLangEnumBridge("2月", "PeriodEnum_8", "epm-eb-common")),
    M03("M03", new MultiLangEnumBridge("3月", "PeriodEnum_9", "epm-eb-common")),
    M04("M04", new MultiLangEnumBridge("4月", "PeriodEnum_10", "epm-eb-common")),
    M05("M05", new MultiLangEnumBridge("5月", "PeriodEnum_11", "epm-eb-common")),
    M06("M06", new MultiLangEnumBridge("6月", "PeriodEnum_12", "epm-eb-common")),
    M07("M07", new MultiLangEnumBridge("7月", "PeriodEnum_13", "epm-eb-common")),
    M08("M08", new MultiLangEnumBridge("8月", "PeriodEnum_14", "epm-eb-common")),
    M09("M09", new MultiLangEnumBridge("9月", "PeriodEnum_15", "epm-eb-common")),
    M10("M10", new MultiLangEnumBridge("10月", "PeriodEnum_16", "epm-eb-common")),
    M11("M11", new MultiLangEnumBridge("11月", "PeriodEnum_17", "epm-eb-common")),
    M12("M12", new MultiLangEnumBridge("12月", "PeriodEnum_18", "epm-eb-common"));

    /**
     * Matched exactly and case-sensitively by getEnumByKey, so "Q1" finds Q1 but "q1" finds
     * nothing.
     */
    private final String key;
    private final MultiLangEnumBridge name;

    PeriodEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    /**
     * The name is loaded on each call rather than once, so it follows the language in use when the
     * call is made.
     */
    public String getName() {
        return name.loadKDString();
    }

    /**
     * Scans the constants in declaration order. A null key returns null because key.equals(null)
     * is false.
     */
    public static PeriodEnum getEnumByKey(String key) {
        for (PeriodEnum periodEnum : values()) {
            if (periodEnum.key.equals(key)) {
                return periodEnum;
            }
        }
        // Callers get null for an unknown key and must check for it before use.
        return null;
    }
}
