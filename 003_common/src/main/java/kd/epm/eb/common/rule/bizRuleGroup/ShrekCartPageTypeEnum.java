/*
 * Lists the allowed Cartesian-product page sizes, from 100,000 up to 1,000,000,000 in steps of
 * ten, and pairs each with a label loaded through MultiLangEnumBridge. getEnumByValue maps a
 * stored integer back to its constant. ShrekPageTypeConfig takes ONE_MILLION's value as its
 * default size and keeps it in an int field.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description: Shrek分页单个值枚举
 */
public enum ShrekCartPageTypeEnum {

    ONE_HUNDRED_THOUSAND(100000, getOneHundredThousand()),

    ONE_MILLION(1000000, getOneMillion()),

    TEN_MILLION(10000000, getTenMillion()),

    ONE_HUNDRED_MILLION(100000000, getOneHundredMillion()),

    /**
     * 1,000,000,000 still fits in an int, whose maximum is 2,147,483,647, so it survives unboxing
     * into ShrekPageTypeConfig's int field. One more tenfold step would not fit.
     */
    ONE_BILLION(1000000000, getOneBillion());

    private final Integer value;
    private final MultiLangEnumBridge name;

    ShrekCartPageTypeEnum(Integer number, MultiLangEnumBridge name) {
        this.value = number;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * The label text is resolved by loadKDString on every call and is not cached in the enum.
     */
    public String getName() {
        return name.loadKDString();
    }

    private static MultiLangEnumBridge getOneHundredThousand() {
        return new MultiLangEnumBridge("10万笛卡尔积", "ShrekCartPageTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOneMillion() {
        return new MultiLangEnumBridge("100万笛卡尔积", "ShrekCartPageTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getTenMillion() {
        return new MultiLangEnumBridge("1000万笛卡尔积", "ShrekCartPageTypeEnum_2", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOneHundredMillion() {
        return new MultiLangEnumBridge("1亿笛卡尔积", "ShrekCartPageTypeEnum_3", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOneBillion() {
        return new MultiLangEnumBridge("10亿笛卡尔积", "ShrekCartPageTypeEnum_4", "epm-eb-common");
    }

    /**
     * Scans the constants in declaration order and returns the first one whose value equals the
     * argument. For example, 1000000 gives ONE_MILLION and 5 gives null. It uses equals, not ==,
     * so boxed values outside the Integer cache such as 100000 still match. A null argument throws
     * NullPointerException because equals is called on it.
     */
    public static ShrekCartPageTypeEnum getEnumByValue(Integer value) {
        for (ShrekCartPageTypeEnum shrekPageTypeEnum : ShrekCartPageTypeEnum.values()) {
            if (value.equals(shrekPageTypeEnum.getValue())) {
                return shrekPageTypeEnum;
            }
        }
        return null;
    }

}
