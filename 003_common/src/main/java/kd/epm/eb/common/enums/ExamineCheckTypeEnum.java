package kd.epm.eb.common.enums;

public enum ExamineCheckTypeEnum {
    ABSOLUTE_VALUE(),
    RELATIVE_VALUE();

}
