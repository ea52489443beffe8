/*
 * Lists the possible results of checking a replaced member range. Each constant pairs a stable
 * string value with a multilingual tip, and getByValue maps a stored value back to its constant.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum MemReplaceTips {
    NO_INTERSECT("no_intersect", new MultiLangEnumBridge(
            "替换后的成员范围不在已选成员范围内，请移除已分配的模板或者修改已选成员范围。",
            "MemReplaceTips_1",
            "epm-eb-business")),
    NO_VALID("no_valid", new MultiLangEnumBridge(
            "替换后的成员范围无有效成员。",
            "MemReplaceTips_3",
            "epm-eb-business")),
    EXIST_CONFLICT("exist_conflict", new MultiLangEnumBridge(
            "替换后的成员范围移除和非移除存在相同的成员。",
            "MemReplaceTips_2",
            "epm-eb-business")),
    EXAMINE_FORMULA("examine_formula", new MultiLangEnumBridge(
            "已选成员没有包含勾稽关系公式的成员。",
            "MemReplaceTips_4",
            "epm-eb-business")),
    ;

    MemReplaceTips(String value, MultiLangEnumBridge tip) {
        this.value = value;
        this.tip = tip;
    }

    private final String value;

    private final MultiLangEnumBridge tip;

    public String getValue() {
        return value;
    }

    /**
     * Returns the bridge itself rather than resolved text, so the caller decides when the
     * localized message is loaded.
     */
    public MultiLangEnumBridge getTip() {
        return tip;
    }

    /**
     * Scans every constant in turn. It returns null when nothing matches, including for a null
     * argument, so callers must check the result.
     */
    public static MemReplaceTips getByValue(String value){
        for (MemReplaceTips memReplaceTips : MemReplaceTips.values()){
            if (memReplaceTips.getValue().equals(value)){
                return memReplaceTips;
            }
        }
        return null;
    }
}
