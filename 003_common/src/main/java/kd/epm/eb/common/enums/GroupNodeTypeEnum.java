/*
 * Maps EXPEND, COLLAPSE and NONE to the int indexes 0, 1 and 2, matching their ordinals.
 */
package kd.epm.eb.common.enums;

public enum GroupNodeTypeEnum {
    EXPEND(0),
    COLLAPSE(1),
    NONE(2);

    private final int index;

    GroupNodeTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
