package kd.epm.eb.common.enums;

public enum ExamineBehaviorEnum {
    HINT(),
    POSTIL();

}
