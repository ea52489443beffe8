/*
 * Lists three vertical alignment positions. Each pairs a multilingual display label with a key
 * string and a value string from "1" to "3". The private static factories build the labels while
 * the constants are constructed, each naming a resource key in the epm-eb-common project.
 */
package kd.epm.eb.common.template.style;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum VerticalEnum {
    TOP(TOP(), "top", "1"),
    MID(MID(), "mid", "2"),
    BELOW(BELOW(), "below", "3");

    private final MultiLangEnumBridge name;
    private final String keyString;
    private final String valueString;

    VerticalEnum(MultiLangEnumBridge name, String keyString, String valueString) {
        this.name = name;
        this.keyString = keyString;
        this.valueString = valueString;
    }

    public MultiLangEnumBridge getName() {
        return this.name;
    }
    public String getKeyString() {
        return this.keyString;
    }
    public String getValueString() {
        return this.valueString;
    }

    /**
     * Java allows static methods in enum constant arguments because they need no instance state.
     * Each call creates a new bridge object.
     */
    private static MultiLangEnumBridge TOP() {
        return new MultiLangEnumBridge("上", "VerticalEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge MID() {
        return new MultiLangEnumBridge("中", "VerticalEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge BELOW() {
        return new MultiLangEnumBridge("下", "VerticalEnum_3", "epm-eb-common");
    }
}
