/*
 * Lists the four ways empty data rows and columns can be handled, each with a multi-language
 * display name and a string code ("1", "3", "5", "6") matching what CellPojo stores.
 * getByValueEmptyRowColumnEnum turns a stored code back into a constant by scanning every value in
 * declaration order.
 */
package kd.epm.eb.common.template.style;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 空数据枚举
 */

public enum EmptyRowColumnEnum {

    /**
     * 隐藏空数据行 1
     */
    HIDE_EMPTY_ROW(HIDE_EMPTY_ROW(), "1"),

    /**
     * 隐藏空数据列 3
     */
    HIDE_EMPTY_COL(HIDE_EMPTY_COL(), "3"),

    /**
     * 隐藏空行空列 5
     */
    HIDE_EMPTY_ALL(HIDE_EMPTY_ALL(), "5"),

    /**
     * 显示空行空列 6
     */
    SHOW_EMPTY_ALL(SHOW_EMPTY_ALL(), "6");

    private final MultiLangEnumBridge name;

    /**
     * Codes are not contiguous: "2" and "4" map to no constant.
     */
    private final String valueString;

    EmptyRowColumnEnum(MultiLangEnumBridge name, String valueString) {
        this.name = name;
        this.valueString = valueString;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getValueString() {
        return valueString;
    }

    /**
     * These static factories run while the constants are being constructed, each building a new
     * bridge object for its constant.
     */
    private static MultiLangEnumBridge HIDE_EMPTY_ROW() {
        return new MultiLangEnumBridge("隐藏空数据行", "EmptyRowColumnEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge HIDE_EMPTY_COL() {
        return new MultiLangEnumBridge("隐藏空数据列", "EmptyRowColumnEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge HIDE_EMPTY_ALL() {
        return new MultiLangEnumBridge("隐藏空行空列", "EmptyRowColumnEnum_5", "epm-eb-common");
    }

    private static MultiLangEnumBridge SHOW_EMPTY_ALL() {
        return new MultiLangEnumBridge("显示空行空列", "EmptyRowColumnEnum_6", "epm-eb-common");
    }

    public static EmptyRowColumnEnum getByValueEmptyRowColumnEnum(String valueString) {
        for (EmptyRowColumnEnum emptyRowColumnEnum : EmptyRowColumnEnum.values()) {
            // equals is called on the constant's own code, so a null argument does not throw; it
            // simply matches nothing.
            if (emptyRowColumnEnum.getValueString().equals(valueString))
                return emptyRowColumnEnum;
        }
        // Reached for null or an unknown code such as "2"; callers must handle the null result.
        return null;
    }

}
