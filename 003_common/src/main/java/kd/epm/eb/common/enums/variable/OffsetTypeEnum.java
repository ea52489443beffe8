/*
 * Lists two offset rule types keyed by the strings "1" and "2", each carrying a multi-language
 * label bridge. getEnumByKey resolves a stored key and getName reads the label.
 */
package kd.epm.eb.common.enums.variable;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Desc 偏移规则
 */
public enum OffsetTypeEnum {
    SELF_ADAPTION(getSelfAdaption(), "1"),
    YEAR_OFFSET(getYearOffset(), "2");

    private final MultiLangEnumBridge name;
    private final String key;

    OffsetTypeEnum(MultiLangEnumBridge name, String key) {
        this.name = name;
        this.key = key;
    }

    private static MultiLangEnumBridge getSelfAdaption() {
        return new MultiLangEnumBridge("自适应", "OffsetTypeEnum_0", "epm-eb-common");
        
    }

    private static MultiLangEnumBridge getYearOffset() {
        return new MultiLangEnumBridge("年偏移", "OffsetTypeEnum_1", "epm-eb-common");
        
    }
    
    /**
     * Uses an exact string match over the constants. A key such as "3", a padded " 1" or null
     * returns null instead of throwing, so the result needs a null check.
     */
    public static OffsetTypeEnum getEnumByKey(String value) {
        OffsetTypeEnum functionType = null;
        for (OffsetTypeEnum type : values()) {
            if (type.key.equals(value)) {
                functionType = type;
                break;
            }
        }
        return functionType;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getKey() {
        return key;
    }
    
    
}
