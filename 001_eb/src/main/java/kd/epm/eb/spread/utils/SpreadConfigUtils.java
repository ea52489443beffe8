/*
 * Reads spreadsheet size limits and one filter switch as metadata field default values, with a
 * built-in fallback supplied as a lambda. Each integer limit is then capped with Math.min: a
 * configured value above the hard maximum is clamped, and smaller values pass through unchanged.
 */
package kd.epm.eb.spread.utils;

import kd.epm.eb.common.utils.CommonUtils;

public class SpreadConfigUtils {

    private static final String TEMPLATE_DYNAMIC_COL_SIZE_KEY = "dynamicmaxcolsize";
    private static final int DEFAULT_DYNAMIC_COL_SIZE = 1000;
    private static final int MAX_DYNAMIC_COL_SIZE = 5000;

    private static final String TEMPLATE_CELL_SIZE_KEY = "templatemaxcell";
    private static final int DEFAULT_TEMPLATE_CELL_SIZE = 200 * 1000;
    private static final int MAX_TEMPLATE_CELL_SIZE = 1000 * 1000;

    private static final String DYNAMIC_TEMPLATE_STYLE_CELL_KEY = "templatetablemaxcell";
    private static final int DYNAMIC_TEMPLATE_STYLE_CELL_SIZE = 250 * 1000;
    /**
     * 105 * 10000 is 1,050,000, slightly above the 1,000,000 cap for ordinary templates.
     */
    private static final int MAX_DYNAMIC_TEMPLATE_STYLE_CELL = 105 * 10000;

    private static final String REPORT_CELL_SIZE_KEY = "reportmaxcell";
    /**
     * Reports default to 500,000 cells; the 8,000,000 cap is public, unlike the other caps.
     */
    private static final int DEFAULT_REPORT_CELL_SIZE = 50 * 10000;
    public static final int MAX_REPORT_CELL_SIZE = 800 * 10000;

    private static final int EB_FLOAT_REPORT_MAX_CELL_SIZE = 200000;
    private static final int EB_FLOAT_REPORT_MAX_CELL_SIZE_MAX = 500000;

    /**
     * 获取动态表允许的最大列数, 最大为5000 <br>
     * table entity <br>
     * field: dynamicmaxcolsize
     *
     * @return 动态表允许的最大列数
     */
    public static int getMaxDynamicColSize() {
        int configValue = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", TEMPLATE_DYNAMIC_COL_SIZE_KEY,
                () -> DEFAULT_DYNAMIC_COL_SIZE);
        // For example, a configured 8000 returns 5000, and 1200 returns 1200.
        return Math.min(configValue, MAX_DYNAMIC_COL_SIZE);
    }

    /**
     * 获取模板允许的最大单元格数量, 最大为1000000 <br>
     * table entity <br>
     * field: templatemaxcell
     *
     * @return 模板允许的最大单元格数
     */
    public static int getTemplateCellSize() {
        int configValue = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", TEMPLATE_CELL_SIZE_KEY,
                () -> DEFAULT_TEMPLATE_CELL_SIZE);
        return Math.min(configValue, MAX_TEMPLATE_CELL_SIZE);
    }

    /**
     * 获取动态表的模板允许的最大单元格数量(可动态变更表的样式), 最大为1050000 <br>
     * table entity <br>
     * field: templatetablemaxcell
     *
     * @return 动态表的模板允许的最大单元格数
     */
    public static int getTemplateStyleCellSize() {
        int configValue = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", DYNAMIC_TEMPLATE_STYLE_CELL_KEY,
                () -> DYNAMIC_TEMPLATE_STYLE_CELL_SIZE);
        return Math.min(configValue, MAX_DYNAMIC_TEMPLATE_STYLE_CELL);
    }

    /**
     * 获取报表编辑时允许的最大单元格数量, 最大为8000000 <br>
     * table entity <br>
     * field: reportmaxcell
     *
     * @return 报表允许编辑的最大单元格数量
     */
    public static int getReportTemplateCellSize() {
        int configValue = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", REPORT_CELL_SIZE_KEY,
                () -> DEFAULT_REPORT_CELL_SIZE);
        return Math.min(configValue, MAX_REPORT_CELL_SIZE);
    }

    /**
     * 浮动报表下, 是否需要成员过滤当前录入实体的只读成员
     *
     * @return 是否需要
     */
    public static boolean getFloatReportNeedFilterCurrentEntity() {
        // A null field value is treated as false.
        Boolean metaDataFieldDefaultValue = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "reportfiltercurrententity",
                () -> false);
        return metaDataFieldDefaultValue != null && metaDataFieldDefaultValue;
    }

    /**
     * 浮动报表可编辑单元格数量限制
     * @return 单元格数量
     */
    public static int getEbFloatReportMaxCellSize() {
        // Read from the report list entity rather than the global parameter entity. It defaults to
        // 200,000 and is clamped to 500,000.
        int floatreportcelllimit = CommonUtils.getMetaDataFieldDefaultValue("eb_report_list", "floatreportcelllimit", () -> EB_FLOAT_REPORT_MAX_CELL_SIZE);
        return Math.min(floatreportcelllimit, EB_FLOAT_REPORT_MAX_CELL_SIZE_MAX);
    }
}
