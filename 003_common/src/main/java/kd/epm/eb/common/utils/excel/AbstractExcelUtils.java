package kd.epm.eb.common.utils.excel;

/**
 * Excel 工具的基类
 */
public abstract class AbstractExcelUtils {
}
