/*
 * Holds a height and a width as strings, with getters and setters; DynamicEditPojo uses it for its
 * size.
 */
package kd.epm.eb.common.pojo;

public class StylePojo {

    private String heightString;
    private String widthString;

    public StylePojo() {
    }

    public String getHeightString() {
        return heightString;
    }

    public String getWidthString() {
        return widthString;
    }

    public void setHeightString(String heightString) {
        this.heightString = heightString;
    }

    public void setWidthString(String widthString) {
        this.widthString = widthString;
    }
}
