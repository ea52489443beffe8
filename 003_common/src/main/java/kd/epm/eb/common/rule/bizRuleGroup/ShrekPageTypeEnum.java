/*
 * Lists the Shrek paging modes (no paging, paging by organization and paging by Cartesian product)
 * with codes 0, 1 and 2 and localized labels. ShrekPageTypeConfig stores the code as an int and
 * starts from NOT_PAGE's 0. Unlike the cart-size enum, this one has no lookup from code back to
 * constant.
 */
package kd.epm.eb.common.rule.bizRuleGroup;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @description: Shrek分页枚举
 */
public enum ShrekPageTypeEnum {

    NOT_PAGE(0, getNotPage()),

    ENTITY_PAGE(1, getEntityPage()),

    CART_PAGE(2, getCartPage());

    private final Integer value;
    private final MultiLangEnumBridge name;

    ShrekPageTypeEnum(Integer number, MultiLangEnumBridge name) {
        this.value = number;
        this.name = name;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * The label is fetched through the bridge on every call rather than stored as a string.
     */
    public String getName() {
        return name.loadKDString();
    }

    private static MultiLangEnumBridge getNotPage() {
        return new MultiLangEnumBridge("不分页", "ShrekPageTypeEnum_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getEntityPage() {
        return new MultiLangEnumBridge("按组织分页", "ShrekPageTypeEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getCartPage() {
        return new MultiLangEnumBridge("按笛卡尔积分页", "ShrekPageTypeEnum_2", "epm-eb-common");
    }

}
