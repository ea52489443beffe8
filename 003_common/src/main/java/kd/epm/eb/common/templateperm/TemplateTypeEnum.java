/*
 * Tells apart the two template kinds that template-assignment permissions apply to: budget and
 * apply templates. Each kind has a localized description, an entity code and a legacy code of "0"
 * or "1". Callers resolve a kind from its entity code with getTemplateTypeEnumByCode.
 */
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 模板分配-权限启用种类
 *
 **/
public enum TemplateTypeEnum {
    BUDGET(getBudget(), "eb_templateentity","0"),
    APPLY(getApply(), "eb_applytemplate","1");
    private final MultiLangEnumBridge desc;
    private final String code;
    private final String oldCode;

    TemplateTypeEnum(MultiLangEnumBridge desc, String code, String oldCode) {
        this.desc = desc;
        this.code = code;
        this.oldCode = oldCode;
    }
    /**
     * Resolves the localized text through the bridge on every call instead of caching it.
     */
    public String getDesc() {
        return this.desc.loadKDString();
    }
    public String getCode() {
        return this.code;
    }
    public String getOldCode() {
        return oldCode;
    }

    /**
     * Scans both constants in order and compares entity codes. For example, "eb_applytemplate"
     * gives APPLY, while an unknown or null code gives null.
     */
    public static TemplateTypeEnum getTemplateTypeEnumByCode(String code) {
        for (TemplateTypeEnum templateTypeEnum : TemplateTypeEnum.values()) {
            if (templateTypeEnum.getCode().equals(code)) {
                return templateTypeEnum;
            }
        }
        return null;
    }

    private static MultiLangEnumBridge getBudget() {
        return new MultiLangEnumBridge("预算模板", "DimRelationScope_0", "epm-eb-common");
    }

    private static MultiLangEnumBridge getApply() {
        return new MultiLangEnumBridge("申报模板", "TemplateTypeEnum_4", "epm-eb-common");
    }
}
