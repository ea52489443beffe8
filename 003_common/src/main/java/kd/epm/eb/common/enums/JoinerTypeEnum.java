package kd.epm.eb.common.enums;

/**
 * What joins the parts of an exported file name; the index is what the export setting keeps.
 */
public enum JoinerTypeEnum {
    UNDERLINE("0", "_"),
    HYPHEN("1", "-"),
    DOT("2", "."),
    /**
     * This joins with nothing, so "a" and "b" give "ab". An unknown index gets "_" instead.
     */
    NONE("3", "");

    private final String index;
    private final String sign;

    JoinerTypeEnum(String index, String sign) {
        this.index = index;
        this.sign = sign;
    }

    public String getIndex() {
        return index;
    }

    public String getSign() {
        return sign;
    }

    /**
     * The joining sign of the index; "_" when the index is unknown.
     */
    public static String getSignByIndex(String index) {
        // A null index matches nothing and also gets "_".
        for (JoinerTypeEnum joiner : values()) {
            if (joiner.index.equals(index)) {
                return joiner.sign;
            }
        }
        return UNDERLINE.sign;
    }
}
