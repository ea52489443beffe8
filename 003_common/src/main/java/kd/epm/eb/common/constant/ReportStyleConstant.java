/*
 * Border colour, border style keyword and callback name for report range styling.
 */
package kd.epm.eb.common.constant;

public interface ReportStyleConstant {

    String BORDER_COLOR = "#4c4c4c";
    String BORDER_STYLE = "thin";

    String RANGE_STYLE_CALLBACK = "getRangeStyleCallback";
}
