/*
 * Lists the three scopes an approval type can cover: budget template, main preparation dimension,
 * or both. Each scope has a code from "0" to "2" and a label from the epm-eb-formplugin resource
 * bundle.
 */
package kd.epm.eb.common.enums;

public enum ApprovalTypeScopeEnum {

    TEMP("0",getBudgetTemplate()),
    ORG("1",getMainDim()),
    TEMP_ORG("2",getMainDimAndTemplate());

    String code;
    private MultiLangEnumBridge name;


    ApprovalTypeScopeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * The label is loaded from the resource bundle on every call, so it follows the current
     * language.
     */
    public String getName() {
        return name.loadKDString();
    }

    private static MultiLangEnumBridge getBudgetTemplate(){
        return new MultiLangEnumBridge("预算模板", "ApprovalTypeListPluginNew_28", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMainDim(){
        return new MultiLangEnumBridge("编制主维度", "ApprovalTypeListPluginNew_29", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getMainDimAndTemplate(){
        return new MultiLangEnumBridge("编制主维度和预算模板", "ApprovalTypeListPluginNew_30", "epm-eb-formplugin");
    }
}
