/*
 * Holds a single offset entry source, IGNORE, with the string index "0".
 */
package kd.epm.eb.common.enums;

public enum OffsetEntrySourceEnum {
    IGNORE("0");

    private final String index;

    OffsetEntrySourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
