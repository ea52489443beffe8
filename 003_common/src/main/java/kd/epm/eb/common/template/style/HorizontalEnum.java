/*
 * Lists the horizontal alignments left, centre and right, each with a multi-language display name,
 * a word key ("left", "mid", "right") and a numeric string code ("1" to "3"). The layout mirrors
 * FontStyleEnum, so stored values may be either the key or the code depending on which getter the
 * caller used.
 */
package kd.epm.eb.common.template.style;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 水平对齐方式枚举
 */

public enum HorizontalEnum {

    /**
     * 左
     */
    LEFT(LEFT(), "left", "1"),

    /**
     * 中
     */
    MID(MID(), "mid", "2"),

    /**
     * 右
     */
    RIGHT(RIGHT(), "right", "3");


    private final MultiLangEnumBridge name;

    private final String keyString;

    private final String valueString;

    HorizontalEnum(MultiLangEnumBridge name, String keyString, String valueString) {
        this.name = name;
        this.keyString = keyString;
        this.valueString = valueString;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getKeyString() {
        return keyString;
    }

    public String getValueString() {
        return valueString;
    }

    private static MultiLangEnumBridge LEFT() {
        return new MultiLangEnumBridge("靠左", "AttrLocationEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge MID() {
        return new MultiLangEnumBridge("居中", "AttrLocationEnum_2", "epm-eb-common");
    }

    /**
     * Message key suffixes do not track the value codes here (RIGHT uses suffix 4 with value "3"),
     * so neither can be computed from the other.
     */
    private static MultiLangEnumBridge RIGHT() {
        return new MultiLangEnumBridge("靠右", "AttrLocationEnum_4", "epm-eb-common");
    }

}
