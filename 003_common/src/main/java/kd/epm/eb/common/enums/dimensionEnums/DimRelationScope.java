package kd.epm.eb.common.enums.dimensionEnums;

/**
 * Scope a dimension relation applies to; the index is kept in affectrange.
 */
public enum DimRelationScope {
    /**
     * The codes "0" and "1" are compared as text and equal each ordinal.
     */
    MODEL("0"),
    BIZMODEL("1");

    private final String index;

    DimRelationScope(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
