/*
 * Carries a cell's border, alignment and wrap settings as read-only values.
 */
package kd.epm.eb.common.pojo;

public class ExcelStylePojo {

    /**
     * Each of the four sides has its own border value.
     */
    private String borderBottomString;
    private String borderLeftString;
    private String borderRightString;
    private String borderTopString;
    private String horizontalAlignment;
    private String verticalAlignment;
    /**
     * A Boolean wrapper, so it can be null as well as true or false.
     */
    private Boolean wrapTextBoolean;

    public ExcelStylePojo() {
    }

    public String getBorderBottomString() {
        return borderBottomString;
    }

    public String getBorderLeftString() {
        return borderLeftString;
    }

    public String getBorderRightString() {
        return borderRightString;
    }

    public String getBorderTopString() {
        return borderTopString;
    }

    public String getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public Boolean getWrapTextBoolean() {
        return wrapTextBoolean;
    }
}
