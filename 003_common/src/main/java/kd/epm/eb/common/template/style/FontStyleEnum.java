/*
 * Lists the three font styles (bold, italic, underline), each with a multi-language display name,
 * a one-letter key ("b", "i", "u") and a numeric string code ("1" to "3"). Key and code are
 * separate fields, so code that stores one form has to read it with the matching getter.
 */
package kd.epm.eb.common.template.style;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 字体样式枚举
 */

public enum FontStyleEnum {

    /**
     * 加粗
     */
    B(B(), "b", "1"),

    /**
     * 斜体
     */
    I(I(), "i", "2"),

    /**
     * 下划线
     */
    U(U(), "u", "3");


    private final MultiLangEnumBridge name;

    /**
     * One-letter key, distinct from the numeric code in valueString; e.g. B has key "b" and value
     * "1".
     */
    private final String keyString;

    private final String valueString;

    FontStyleEnum(MultiLangEnumBridge name, String keyString, String valueString) {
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

    private static MultiLangEnumBridge B() {
        return new MultiLangEnumBridge("加粗", "FontStyleEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge I() {
        return new MultiLangEnumBridge("斜体", "FontStyleEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge U() {
        return new MultiLangEnumBridge("下划线", "FontStyleEnum_3", "epm-eb-common");
    }

}
