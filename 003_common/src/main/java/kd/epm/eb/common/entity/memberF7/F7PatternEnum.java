package kd.epm.eb.common.entity.memberF7;

/**
 * 成员 F7 的选择模式
 */
public enum F7PatternEnum {
    /** 普通：选成员及其范围 */
    NORMAL,
    /** 浮动：选浮动成员 */
    FLOAT,
    /** 无范围：只选成员 */
    NORANGE
}
