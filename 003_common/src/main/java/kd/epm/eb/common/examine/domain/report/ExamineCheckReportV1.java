package kd.epm.eb.common.examine.domain.report;

public class ExamineCheckReportV1 {

    private Object examineCheckResultEnum;

    public ExamineCheckReportV1() {
    }

    public Object getExamineCheckResultEnum() {
        return examineCheckResultEnum;
    }
}
