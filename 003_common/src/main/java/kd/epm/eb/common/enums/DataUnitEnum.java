/*
 * Five units with indexes 0 to 4, each with a BigDecimal rate from 1 up to 100000000 and a
 * localized name; getEnumByIndex picks one by index.
 */
package kd.epm.eb.common.enums;

import java.math.BigDecimal;

/**
 * Unit in which amounts are shown.
 */
public enum DataUnitEnum {
    /**
     * The rates are built from strings, so each BigDecimal has scale 0 and equals its written
     * power of ten exactly.
     */
    YUAN(0, new BigDecimal("1"), new MultiLangEnumBridge("元", "DataUnitEnum_0", "epm-eb-common")),
    THOUSAND(1, new BigDecimal("1000"), new MultiLangEnumBridge("千元", "DataUnitEnum_1", "epm-eb-common")),
    TENTHOUSAND(2, new BigDecimal("10000"), new MultiLangEnumBridge("万元", "DataUnitEnum_2", "epm-eb-common")),
    MILLION(3, new BigDecimal("1000000"), new MultiLangEnumBridge("百万元", "DataUnitEnum_3", "epm-eb-common")),
    HUNDREDMILLION(4, new BigDecimal("100000000"), new MultiLangEnumBridge("亿元", "DataUnitEnum_4", "epm-eb-common"));

    private final int index;
    private final BigDecimal rate;
    private final MultiLangEnumBridge name;

    DataUnitEnum(int index, BigDecimal rate, MultiLangEnumBridge name) {
        this.index = index;
        this.rate = rate;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static DataUnitEnum getEnumByIndex(int index) {
        for (DataUnitEnum unit : values()) {
            if (unit.index == index) {
                return unit;
            }
        }
        // An unknown index falls back to YUAN instead of null: getEnumByIndex(2) gives TENTHOUSAND
        // with rate 10000, getEnumByIndex(9) gives YUAN with rate 1.
        return YUAN;
    }
}
