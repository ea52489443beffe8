/*
 * Lists the three kinds of report export and maps a stored name back to its constant.
 */
package kd.epm.eb.spread.report.excel.constant;

public enum ReportExportTypeEnum {
    /**
     * 导出报表数据
     */
    EXPORT_DATA,
    /**
     * 导出报表模板
     */
    EXPORT_TEMPLATE,
    /**
     * 按多组织导出报表
     */
    EXPORT_BY_ORG;



    /**
     * The name must match exactly, including case; null or unknown text falls back to EXPORT_DATA.
     */
    public static ReportExportTypeEnum getByValue(String value) {
        for (ReportExportTypeEnum reportExportTypeEnum : values()) {
            if (reportExportTypeEnum.name().equals(value)) {
                return reportExportTypeEnum;
            }
        }
        return ReportExportTypeEnum.EXPORT_DATA;
    }
}
