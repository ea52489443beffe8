/*
 * Lists the items checked before an upgrade, each with a fixed number and a localized display
 * name.
 */
package kd.epm.eb.business.ebupgrades.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * 升级检查项
 */
public enum EbUpgradeCheckItem {

    BUDGETPERIOD("budgetperiod", "预算期间", "EbUpgradeCheckItem_0"),
    CHANGETYPE("changetype", "变动类型", "EbUpgradeCheckItem_1"),
    BUDGETTEMPLATE("budgettemplate", "预算模板", "EbUpgradeCheckItem_2"),
    DATACOLLECTION("datacollection", "数据采集", "EbUpgradeCheckItem_3"),
    BIZRULE("bizrule", "业务规则", "EbUpgradeCheckItem_4"),
    AUDITREPORT("auditreport", "审核中的报表", "EbUpgradeCheckItem_5"),
    ADJUSTBILL("adjustbill", "调整调剂单", "EbUpgradeCheckItem_6");

    private final String number;
    private final String name;
    private final String resKey;

    EbUpgradeCheckItem(String number, String name, String resKey) {
        this.number = number;
        this.name = name;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // Loads the name from the epm-eb-business resources by resKey on each call, with the
        // Chinese name as the default text.
        return ResManager.loadKDString(name, resKey, "epm-eb-business");
    }
}
