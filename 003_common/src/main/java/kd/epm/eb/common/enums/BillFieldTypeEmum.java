/*
 * Three bill field types, each with a localized name and a number equal to its constant name.
 */
package kd.epm.eb.common.enums;

public enum BillFieldTypeEmum {
    RUNOPERATION(new MultiLangEnumBridge("RUNOPERATION", "BillFieldTypeEmum_0", "epm-eb-common"), "RUNOPERATION"),
    TAKEOPERATION(new MultiLangEnumBridge("TAKEOPERATION", "BillFieldTypeEmum_1", "epm-eb-common"), "TAKEOPERATION"),
    WARNING(new MultiLangEnumBridge("WARNING", "BillFieldTypeEmum_2", "epm-eb-common"), "WARNING");

    private final MultiLangEnumBridge name;
    private final String number;

    BillFieldTypeEmum(MultiLangEnumBridge name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Loads the text through the bridge on each call instead of keeping a string.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getNumber() {
        return number;
    }
}
