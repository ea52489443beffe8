/*
 * Lists the three scheme column types, each with a localized description and a one-letter code
 * from A to C, and maps a code back to its type.
 */
package kd.epm.eb.common.execanalyse;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 方案列类型
 */
public enum SchemeColType {

    /**
     * 预置列
     */
    PRESET(getPreSet(), "A"),
    /**
     * 公式列
     */
    FORMULA(getFormula(), "B"),
    /**
     * 自定义列
     */
    DEFCol(getDefCol(), "C");

    /**
     * 类型业务描述
     */
    private MultiLangEnumBridge desc = null;

    /**
     * 类型值
     */
    private String value = null;


    SchemeColType(MultiLangEnumBridge desc, String value) {
        this.desc = desc;
        this.value = value;
    }

    /**
     * Loads the localized text on every call instead of caching it.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getValue() {
        return value;
    }


    /**
     * 根据值获取枚举类
     */
    public static SchemeColType getTypeByValue(String value) {
        // Linear scan over the constants. "B" gives FORMULA, while an unknown or null value gives
        // null, so callers must check the result.
        for (SchemeColType schemeColType : SchemeColType.values()) {
            if (schemeColType.getValue().equals(value)) {
                return schemeColType;
            }
        }

        return null;
    }

    private static MultiLangEnumBridge getPreSet() {
        return new MultiLangEnumBridge("预置列", "SchemeColType_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getFormula() {
        return new MultiLangEnumBridge("公式列", "SchemeColType_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getDefCol() {
        return new MultiLangEnumBridge("自定义列", "SchemeColType_3", "epm-eb-common");
    }
}
