/*
 * Holds one mapping, ALL_EXCLUDE, to the int index 50, which is RangeEnum's index of ALL.
 */
package kd.epm.eb.common.enums;

public enum RangeMappingEnum {
    ALL_EXCLUDE(50);

    private final int index;

    RangeMappingEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
