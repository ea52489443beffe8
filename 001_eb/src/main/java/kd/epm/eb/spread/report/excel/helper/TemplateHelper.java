package kd.epm.eb.spread.report.excel.helper;

public class TemplateHelper {
}
