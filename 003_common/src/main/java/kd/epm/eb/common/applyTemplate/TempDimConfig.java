/*
 * Describes one dimension of a template layout: its number and key, the chosen member, whether it
 * is a variable, and its panel, which DimFlexInfo compares with TempDimConfigType codes.
 */
package kd.epm.eb.common.applyTemplate;

public class TempDimConfig {

    private String dimensionNumber;
    private String key;
    private String memberNumber;
    private Object panel;
    private boolean var;

    public TempDimConfig() {
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public String getKey() {
        return key;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public Object getPanel() {
        return panel;
    }

    public boolean isVar() {
        return var;
    }
}
