/*
 * Holds a single spread type, SPREADTYPE_REPORT, with the string index "0".
 */
package kd.epm.eb.common.enums;

public enum SpreadTypeEnum {
    SPREADTYPE_REPORT("0");

    private final String index;

    SpreadTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
