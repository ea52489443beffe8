/*
 * Preset budget application scenarios, rolling and yearly, each with a localized name, a
 * system-preset flag, a name key and a number, 001 or 002. getAll returns them in declaration
 * order.
 */
package kd.epm.eb.common.enums;

import java.util.List;

public enum ApplicationScenarioEnum {
    ROLLBUDGET(new MultiLangEnumBridge("滚动预算", "ApplicationScenarioEnum_0", "epm-eb-common"), "0", "0", "001"),
    YEARBUDGET(new MultiLangEnumBridge("年度预算", "ApplicationScenarioEnum_1", "epm-eb-common"), "1", "1", "002");

    private final MultiLangEnumBridge cnName;
    private final String isSysPreset;
    private final String nameKey;
    private final String number;

    ApplicationScenarioEnum(MultiLangEnumBridge cnName, String isSysPreset, String nameKey, String number) {
        this.cnName = cnName;
        this.isSysPreset = isSysPreset;
        this.nameKey = nameKey;
        this.number = number;
    }

    public String getCnName() {
        // The bridge resolves the name in the current language on every call.
        return cnName.loadKDString();
    }

    public String getIsSysPreset() {
        return isSysPreset;
    }

    /** the name's resource (its id is the language key of the name) */
    public MultiLangEnumBridge getNameKey() {
        return cnName;
    }

    public String getNumber() {
        return number;
    }

    public static java.util.List<ApplicationScenarioEnum> getAll() {
        // A fixed-size list over a fresh values() array, so callers cannot add or remove items.
        return java.util.Arrays.asList(values());
    }
}
