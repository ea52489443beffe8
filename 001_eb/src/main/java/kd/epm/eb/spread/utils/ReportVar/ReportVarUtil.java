package kd.epm.eb.spread.utils.ReportVar;

public class ReportVarUtil {
}
