package kd.epm.eb.common.enums;

import java.util.List;

public enum DimensionViewGroupEnum {
;

    private final MultiLangEnumBridge cnName;
    private final String dimensionNumber;
    private final String nameKey;
    private final String number;

    DimensionViewGroupEnum(MultiLangEnumBridge cnName, String dimensionNumber, String nameKey, String number) {
        this.cnName = cnName;
        this.dimensionNumber = dimensionNumber;
        this.nameKey = nameKey;
        this.number = number;
    }

    public String getCnName() {
        return cnName.loadKDString();
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    /** the name's resource (its id is the language key of the name) */
    public MultiLangEnumBridge getNameKey() {
        return cnName;
    }

    public String getNumber() {
        return number;
    }

    public static java.util.List<DimensionViewGroupEnum> getAll() {
        return java.util.Arrays.asList(values());
    }
}
