package kd.epm.eb.common.examine.util;

public class ExamineReportUtils {
}
