/*
 * Holds a combo box item's display name and value, both readable only through getters.
 */
package kd.epm.eb.common.pojo;

public class ComboItemPojo {

    private String nameString;
    private String valueString;

    public ComboItemPojo() {
    }

    public String getNameString() {
        return nameString;
    }

    public String getValueString() {
        return valueString;
    }
}
