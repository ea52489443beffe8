package kd.epm.eb.common.enums;

import java.util.List;

/**
 * The base view (source "1") preset for each dimension that has views; the number is the
 * dimension's short number plus "001".
 */
public enum DimensionViewEnum {
    /**
     * The number is the dimension's short number plus "001": E001, CT001 and IC001. The nameKey
     * repeats the resource id, and the source is "1" for every view.
     */
    ENTITY(new MultiLangEnumBridge("组织维度基准视图", "DimensionViewEnum_0", "epm-eb-common"), "Entity", "DimensionViewEnum_0", "E001", "1"),
    CHANGETYPE(new MultiLangEnumBridge("变动类型维度基准视图", "DimensionViewEnum_1", "epm-eb-common"), "ChangeType", "DimensionViewEnum_1", "CT001", "1"),
    INTERNALCOMPANY(new MultiLangEnumBridge("往来组织维度基准视图", "DimensionViewEnum_2", "epm-eb-common"), "InternalCompany", "DimensionViewEnum_2", "IC001", "1");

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

    /**
     * The dimension number must match the dimension's own number exactly, e.g. "InternalCompany".
     */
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
        // A fixed-size list backed by a new array; add and remove throw.
        return java.util.Arrays.asList(values());
    }
}
