/*
 * Maps stored member-range codes to range constants and their localized names.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员范围（取值）
 */
public enum RangeEnum {
    VALUE_10(10, "仅成员"),
    VALUE_40(40, "所有下级"),
    VALUE_50(50, "成员及所有下级"),
    VALUE_60(60, "所有明细下级"),
    VALUE_70(70, "所有非明细下级");

    private final int value;
    private final String name;

    RangeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // The language key is "RangeEnum_V" followed by the value, e.g. RangeEnum_V40 for
        // VALUE_40.
        return ResManager.loadKDString(name, "RangeEnum_V" + value, "epm-eb-common");
    }

    public static RangeEnum getRangeByVal(int value) {
        for (RangeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // A code with no constant, such as 20, gives null, so callers must check before use.
        return null;
    }
}
