package kd.epm.eb.common.enums;

/**
 * What a dimension view is used for; the index is kept in the view's usage.
 */
public enum ViewUsageEnum {
    /**
     * There is no lookup here; callers compare getIndex() with the stored text.
     */
    EDIT("0"),
    ANALYSIS("1");

    private final String index;

    ViewUsageEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
