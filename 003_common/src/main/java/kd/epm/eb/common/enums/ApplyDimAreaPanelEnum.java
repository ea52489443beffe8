/*
 * Two constants, BIZ and MAIN, each holding a fixed column category code, "0" or "1".
 */
package kd.epm.eb.common.enums;

public enum ApplyDimAreaPanelEnum {
    BIZ("0"),
    MAIN("1");

    private final String columnCategory;

    ApplyDimAreaPanelEnum(String columnCategory) {
        this.columnCategory = columnCategory;
    }

    public String getColumnCategory() {
        return columnCategory;
    }
}
