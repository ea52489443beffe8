/*
 * Two tip codes for received items: "1" for items already received earlier and "2" for items
 * created in this run. getDesc turns the bilingual bridge into display text.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * description: 其他提示枚举
 */
public enum OtherTipEnum{

    RECEIVED("1", new MultiLangEnumBridge(
            "历史已接收", "OtherTipEnum_1", "epm-eb-business")), ADDNEW("2", new MultiLangEnumBridge(
            "本次新生成", "OtherTipEnum_2", "epm-eb-business")),
    ;

    private final String code;
    private final MultiLangEnumBridge multiLangEnumBridge;

    OtherTipEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the text through the bridge on every call instead of caching it in the constant.
     */
    public String getDesc() {
        return this.multiLangEnumBridge.loadKDString();
    }
}
