/*
 * Describes the single preset business model, AunnalBudget, with a localized name, a system preset
 * flag of "0" and a name key.
 */
package kd.epm.eb.common.enums;

public enum BizModelEnum {
    AUNNALBUDGET(new MultiLangEnumBridge("AUNNALBUDGET", "BizModelEnum_0", "epm-eb-common"), "0", "0", "AunnalBudget");

    private final MultiLangEnumBridge cnName;
    private final String isSysPreset;
    private final String nameKey;
    private final String number;

    BizModelEnum(MultiLangEnumBridge cnName, String isSysPreset, String nameKey, String number) {
        this.cnName = cnName;
        this.isSysPreset = isSysPreset;
        this.nameKey = nameKey;
        this.number = number;
    }

    public String getCnName() {
        // Resolved through the bridge on each call; getNameKey hands back the bridge itself rather
        // than text.
        return cnName.loadKDString();
    }

    /**
     * Returns the flag as the string "0" for the only constant, not as a boolean.
     */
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
}
