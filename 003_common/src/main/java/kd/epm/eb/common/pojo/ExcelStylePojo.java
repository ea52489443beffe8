package kd.epm.eb.common.pojo;

public class ExcelStylePojo {

    private String borderBottomString;
    private String borderLeftString;
    private String borderRightString;
    private String borderTopString;
    private Object horizontalAlignment;
    private Object verticalAlignment;
    private Object wrapTextBoolean;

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

    public Object getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public Object getVerticalAlignment() {
        return verticalAlignment;
    }

    public Object getWrapTextBoolean() {
        return wrapTextBoolean;
    }
}
