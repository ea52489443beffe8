/*
 * Lists four kinds of examine info, each with a fixed index from 0 to 3 in declaration order.
 */
package kd.epm.eb.common.examine.enums;

public enum ExamineInfoTypeEnum {
    LEFT_DIVISOR(0),
    RIGHT_DIVISOR(1),
    LEFT_VALUE(2),
    RIGHT_VALUE(3);

    private final int index;

    ExamineInfoTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
