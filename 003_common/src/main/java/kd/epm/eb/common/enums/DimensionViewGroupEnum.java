package kd.epm.eb.common.enums;

import java.util.List;

/**
 * The preset view group for each dimension that has views; the number is the dimension's short
 * number plus "001", the same as its base view in DimensionViewEnum.
 */
public enum DimensionViewGroupEnum {
    ENTITY(new MultiLangEnumBridge("组织维度预置视图组", "DimensionViewGroupEnum_0", "epm-eb-common"), "Entity", "DimensionViewGroupEnum_0", "E001"),
    CHANGETYPE(new MultiLangEnumBridge("变动类型维度预置视图组", "DimensionViewGroupEnum_1", "epm-eb-common"), "ChangeType", "DimensionViewGroupEnum_1", "CT001"),
    INTERNALCOMPANY(new MultiLangEnumBridge("往来组织维度预置视图组", "DimensionViewGroupEnum_2", "epm-eb-common"), "InternalCompany", "DimensionViewGroupEnum_2", "IC001");

    private final MultiLangEnumBridge cnName;
    private final String dimensionNumber;
    private final String nameKey;
    private final String number;

    /**
     * Each constant passes its key twice, as the bridge's resource id and as nameKey, so a key
     * change has to be made in both places.
     */
    DimensionViewGroupEnum(MultiLangEnumBridge cnName, String dimensionNumber, String nameKey, String number) {
        this.cnName = cnName;
        this.dimensionNumber = dimensionNumber;
        this.nameKey = nameKey;
        this.number = number;
    }

    /**
     * The text is loaded from the resource on each call, not kept in this enum.
     */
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

    /**
     * This is a fixed-size list over a fresh copy of values(), so set works, add and remove throw,
     * and the enum itself never changes.
     */
    public static java.util.List<DimensionViewGroupEnum> getAll() {
        return java.util.Arrays.asList(values());
    }
}
