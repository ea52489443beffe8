/*
 * Enumerates the business scenarios used for concurrency limiting, each pairing a fixed code
 * string with a multi-language description bridge; getEnumByCode maps a code back to its constant
 * and getDesc loads the description text from the bridge.
 */
package kd.epm.eb.common.utils.lock;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum LimiterBizEnum {

    EXECUTION_ANALYSIS("EXECUTION_ANALYSIS", getExecutionAnalysis()),

    QUICK_INQUIRY("QUICK_INQUIRY", getQuickInquiry()),

    MULTI_INQUIRY("MULTI_INQUIRY", getMultiInquiry()),

    PERMISSION_QUERY("PERMISSION_QUERY", getPermissionQuery()),

    REPORT_OPEN("REPORT_OPEN", getReportOpen()),

    TEMPLATE_OPEN("TEMPLATE_OPEN", getTemplateOpen()),
    /**批量导出*/
    EB_REPORT_EXPORT("EB_REPORT_EXPORT", getEBReportExport()),

    EB_REPORT_IMPORT("EB_REPORT_IMPORT", getEBReportImport()),
    ;


    private final String code;
    /**
     * Kept as the bridge, not a string, so getDesc calls loadKDString on each request instead of
     * storing text when the constant is built.
     */
    private final MultiLangEnumBridge  desc;

    LimiterBizEnum(String code, MultiLangEnumBridge desc) {
        this.desc = desc;
        this.code = code;
    }
    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }


    /**
     * Each factory builds its bridge from default Chinese text, a resource key unique to that
     * constant and the resource project name shared by all constants.
     */
    private static MultiLangEnumBridge getExecutionAnalysis(){
        return new MultiLangEnumBridge("执行分析", "LimiterBizEnum_1", "epm-eb-common");

    }

    private static MultiLangEnumBridge getQuickInquiry(){
        return new MultiLangEnumBridge("即席分析", "LimiterBizEnum_2", "epm-eb-common");

    }

    private static MultiLangEnumBridge getMultiInquiry(){
        return new MultiLangEnumBridge("多维分析", "LimiterBizEnum_3", "epm-eb-common");

    }

    private static MultiLangEnumBridge getPermissionQuery(){
        return new MultiLangEnumBridge("用户权限", "LimiterBizEnum_4", "epm-eb-common");

    }

    private static MultiLangEnumBridge getReportOpen(){
        return new MultiLangEnumBridge("报表打开", "LimiterBizEnum_5", "epm-eb-common");

    }

    private static MultiLangEnumBridge getTemplateOpen(){
        return new MultiLangEnumBridge("模板打开", "LimiterBizEnum_6", "epm-eb-common");

    }


    private static MultiLangEnumBridge getEBReportExport(){
        return new MultiLangEnumBridge("费用预算报表批量导出", "LimiterBizEnum_7", "epm-eb-common");
    }
    private static MultiLangEnumBridge getEBReportImport(){
        return new MultiLangEnumBridge("费用预算报表导入", "LimiterBizEnum_8", "epm-eb-common");
    }

    /**
     * Linear scan over values(); an unknown or null code returns null, because every constant has
     * a non-null code and equals against null is false.
     */
    public static LimiterBizEnum getEnumByCode(String code) {
        for(LimiterBizEnum bizEnum : values()) {
            if(bizEnum.getCode().equals(code)) {
                return bizEnum;
            }
        }
        return null;
    }

}
