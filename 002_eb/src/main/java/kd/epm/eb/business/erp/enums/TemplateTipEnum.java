/*
 * Tips shown for templates while they are received: an existing distribution record ("1"), a code
 * clash with a local template that must be renamed ("2"), and a clash already resolved ("3").
 * getDesc loads the localized text.
 */
package kd.epm.eb.business.erp.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * description: 模板提示枚举
 */
public enum TemplateTipEnum {
    RECEIVED("1", new MultiLangEnumBridge(
            "已存在分发记录", "BusinessErpTemplate_1", "epm-eb-business")),

    NEED_MODIFY("2", new MultiLangEnumBridge(
            "待接收模板与现有模板编码冲突，请修改本地模板编码", "BusinessErpTemplate_2", "epm-eb-business")),

    MODIFIED("3", new MultiLangEnumBridge(
            "重复模板编码已修改", "BusinessErpTemplate_3", "epm-eb-business"));

    private String code;
    private MultiLangEnumBridge multiLangEnumBridge;

    TemplateTipEnum(String code, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * The text is loaded from the bridge on each call and is not stored in the constant.
     */
    public String getDesc() {
        return this.multiLangEnumBridge.loadKDString();
    }
}
