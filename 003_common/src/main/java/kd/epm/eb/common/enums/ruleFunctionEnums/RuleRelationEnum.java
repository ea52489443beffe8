/*
 * Defines three rule successor relations, each pairing a multi-language label bridge with a
 * lowercase string key. Callers map a stored key back to a constant with getEnumByKey and read the
 * display text with getName.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @Desc 规则后继关系枚举
 */
public enum RuleRelationEnum {

    NONE(getNone(), "none"),
    SUCCESSOR(getSuccessor(), "successor"),
    OFFSET_SUCCESSOR(getOffsetSuccessor(), "offsetsuccessor");

    private final MultiLangEnumBridge name;
    private final String key;

    RuleRelationEnum(MultiLangEnumBridge name, String key) {
        this.name = name;
        this.key = key;
    }

    private static MultiLangEnumBridge getNone() {
        return new MultiLangEnumBridge("无后继", "RuleRelationEnum_0", "epm-eb-common");
        
    }

    private static MultiLangEnumBridge getSuccessor() {
        return new MultiLangEnumBridge("直接后继", "RuleRelationEnum_1", "epm-eb-common");
    }

    private static MultiLangEnumBridge getOffsetSuccessor() {
        return new MultiLangEnumBridge("偏移后继", "RuleRelationEnum_2", "epm-eb-common");
    }

    /**
     * Scans the constants in declaration order with an exact, case-sensitive key comparison. An
     * unknown or null value yields null rather than throwing, so callers must check the result.
     * For example, "successor" gives SUCCESSOR but "Successor" gives null.
     */
    public static RuleRelationEnum getEnumByKey(String value) {
        RuleRelationEnum functionType = null;
        for (RuleRelationEnum type : values()) {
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
