package kd.epm.eb.common.examine.domain.report;

public class ExamineAnnotation {
}
