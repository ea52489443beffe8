/*
 * Formula types, each with a stored number and a localized description. In every constant the
 * description's default text equals its number, with resource key "FormulaTypeEnum_n".
 * getTypeByNumber maps a stored number back to its constant.
 */
package kd.epm.eb.common.enums.template;

import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FormulaTypeEnum {
    UNIT(new MultiLangEnumBridge("UNIT", "FormulaTypeEnum_0", "epm-eb-common"), "UNIT"),
    ENTITY_PAGEVIEW(new MultiLangEnumBridge("ENTITY_PAGEVIEW", "FormulaTypeEnum_1", "epm-eb-common"), "ENTITY_PAGEVIEW"),
    ENTITY(new MultiLangEnumBridge("ENTITY", "FormulaTypeEnum_2", "epm-eb-common"), "ENTITY"),
    BUDGET(new MultiLangEnumBridge("BUDGET", "FormulaTypeEnum_3", "epm-eb-common"), "BUDGET"),
    DATATYPE(new MultiLangEnumBridge("DATATYPE", "FormulaTypeEnum_4", "epm-eb-common"), "DATATYPE");

    private final MultiLangEnumBridge desc;
    private final String number;

    FormulaTypeEnum(MultiLangEnumBridge desc, String number) {
        this.desc = desc;
        this.number = number;
    }

    /**
     * Loaded on each call, so the text follows the current language.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Exact, case-sensitive match on number; "unit" or null returns null.
     */
    public static FormulaTypeEnum getTypeByNumber(String arg) {
        for (FormulaTypeEnum e : values()) {
            if (e.number.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
