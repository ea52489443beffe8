/*
 * Classifies offset catalogs by a string number and an int value, each with a localized label. The
 * two getEnum overloads scan values() in declaration order and share one contract: null input
 * returns null, a match returns the constant, and anything else throws RuntimeException.
 */
package kd.epm.eb.common.enums;

public enum OffsetCatalogEnum {
    ALL("all", 0, getAll()),
    INTEROFFSET("interoffset", 10, getINTEROFFSET()),
    TRADEOFFSET("tradeoffset", 20, getTRADEOFFSET());
    private String number;

    private int value;

    private MultiLangEnumBridge bridge;

    //全部
    private static MultiLangEnumBridge getAll() {
        return new MultiLangEnumBridge("全部","OffsetCatalogEnum_1","epm-eb-common");
    }

    //交易抵销
    private static MultiLangEnumBridge getTRADEOFFSET() {
        return new MultiLangEnumBridge("交易抵销","OffsetCatalogEnum_3","epm-eb-common");
    }

    //往来抵销
    private static MultiLangEnumBridge getINTEROFFSET() {
        return new MultiLangEnumBridge("往来抵销","OffsetCatalogEnum_2","epm-eb-common");
    }

    OffsetCatalogEnum(String number, int value, MultiLangEnumBridge bridge) {

        this.number = number;
        this.value = value;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public int getValue() {
        return value;
    }

    public MultiLangEnumBridge getMultiLangName() {
        return bridge;
    }

    /**
     * Returns the bridge's description, whereas getName below resolves the text through
     * loadKDString.
     */
    public String getCnName() {
        return this.bridge.getDescription();
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * The Integer argument is unboxed for the comparison with each int value; for example 10
     * returns INTEROFFSET, while 15 matches nothing and throws with the class name and the value
     * in the message.
     */
    public static OffsetCatalogEnum getEnum(Integer type) {
        if (type == null) {
            return null;
        }
        for (OffsetCatalogEnum value : values()) {
            if (value.getValue() == type) {
                return value;
            }
        }
        throw new RuntimeException(OffsetCatalogEnum.class.getName() + "error value:" + type);
    }

    /**
     * Matching is exact and case-sensitive, so "tradeoffset" returns TRADEOFFSET but "TradeOffset"
     * throws.
     */
    public static OffsetCatalogEnum getEnum(String number) {
        if (number == null) {
            return null;
        }
        for (OffsetCatalogEnum value : values()) {
            if (value.getNumber().equals(number)) {
                return value;
            }
        }
        throw new RuntimeException(OffsetCatalogEnum.class.getName() + "error value:" + number);
    }
}
