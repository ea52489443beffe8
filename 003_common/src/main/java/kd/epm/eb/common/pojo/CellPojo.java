/*
 * Carries one cell: a map from dimension to member string, and the cell's value as text. Only the
 * value can be read back.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;

public class CellPojo {

    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    public CellPojo() {
    }

    public String getValueString() {
        return valueString;
    }

    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
