/*
 * Receive status codes: "0" for the initial state and "1" once saved, each with a multilingual
 * label returned by getDesc. There is no lookup from a code back to its constant, so callers
 * compare getCode() strings themselves.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * description: 接收状态枚举
 */
public enum ReceiveStatusEnum {

    INIT("0", new MultiLangEnumBridge(
            "初始化", "ReceiveStatusEnum_1", "epm-eb-business")), SAVED("1", new MultiLangEnumBridge(
            "已保存", "ReceiveStatusEnum_2", "epm-eb-business"));

    private final String code;
    private final MultiLangEnumBridge multiLangEnumBridge;

    ReceiveStatusEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return this.multiLangEnumBridge.loadKDString();
    }
}
