package kd.epm.eb.spread.report.excel.util;

public class FileUtil {
}
