package kd.epm.eb.common.enums;

import java.util.List;

public enum DimensionViewEnum {
;

    private final MultiLangEnumBridge cnName;
    private final String dimensionNumber;
    private final String nameKey;
    private final String number;
    private final String source;

    DimensionViewEnum(MultiLangEnumBridge cnName, String dimensionNumber, String nameKey, String number, String source) {
        this.cnName = cnName;
        this.dimensionNumber = dimensionNumber;
        this.nameKey = nameKey;
        this.number = number;
        this.source = source;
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

    public String getSource() {
        return source;
    }

    public static java.util.List<DimensionViewEnum> getAll() {
        return java.util.Arrays.asList(values());
    }
}
