/*
 * Codes "1" to "6" describe how a received item is handled, from an existing distribution record,
 * through the mapping checks, to referenced dimension members that need no setting. getAlias gives
 * the localized label and getByValue decodes a stored code.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 接收类型枚举
 */
public enum ReceiveTypeEnum {
    RECEIVED("1", new MultiLangEnumBridge("已存在分发记录", "ReceiveTypeEnum_1", "epm-eb-business")),

    MARKEDNEW("2", new MultiLangEnumBridge("标记为新增", "ReceiveTypeEnum_2", "epm-eb-business")),

    CHECK("3", new MultiLangEnumBridge("请检查映射关系", "ReceiveTypeEnum_3", "epm-eb-business")),

    NEEDNEW("4", new MultiLangEnumBridge("缺少映射关系，请新增或设置映射关系", "ReceiveTypeEnum_4", "epm-eb-business")),

    SETEDMAPPING("5", new MultiLangEnumBridge("已检查映射关系", "ReceiveTypeEnum_5", "epm-eb-business")),

    REFERENCE("6", new MultiLangEnumBridge("引用维度成员，无需设置", "ReceiveTypeEnum_6", "epm-eb-business")),
    ;

    ReceiveTypeEnum(String value, MultiLangEnumBridge multiLangEnumBridge) {
        this.value = value;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    private String value;

    private MultiLangEnumBridge multiLangEnumBridge;

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return this.multiLangEnumBridge.loadKDString();
    }


    /**
     * Returns the first constant whose value equals the argument, so "4" yields NEEDNEW. An
     * unknown code such as "7" yields null, and so does a null argument, because equals(null) is
     * false.
     */
    public static ReceiveTypeEnum getByValue(String value) {
        for (ReceiveTypeEnum receiveTypeEnum : ReceiveTypeEnum.values()) {
            if (receiveTypeEnum.getValue().equals(value)) {
                return receiveTypeEnum;
            }
        }
        return null;
    }


}
