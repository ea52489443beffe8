package kd.epm.eb.common.ebcommon.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Title format of a float area's total row, stored as its index text in the template: as the report
 * shows members, nothing but prefix and suffix, name, simple name, name with number, or simple name
 * with name.
 */
public enum TotalRowTitleFormtEnum {
    REPORT("0", "同报表成员显示"),
    NONE("1", "不显示"),
    NAME("2", "名称"),
    SIMPLE("3", "简称"),
    NAMENUMBER("4", "名称(编码)"),
    SIMPLENUMBER("5", "简称(名称)");

    private final String index;
    private final String name;

    TotalRowTitleFormtEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // The resource key is the prefix plus the index, e.g. TotalRowTitleFormtEnum_3 for SIMPLE.
        // The built-in text is the default.
        return ResManager.loadKDString(name, "TotalRowTitleFormtEnum_" + index, "epm-eb-common");
    }
}
