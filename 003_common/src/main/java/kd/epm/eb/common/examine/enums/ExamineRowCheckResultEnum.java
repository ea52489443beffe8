package kd.epm.eb.common.examine.enums;

public enum ExamineRowCheckResultEnum {
    Annotation(),
    NoPass(),
    Pass();

}
