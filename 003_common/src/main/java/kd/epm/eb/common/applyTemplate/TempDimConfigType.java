/*
 * Codes for where a template dimension sits: "0" hidden, "1" on the row panel.
 */
package kd.epm.eb.common.applyTemplate;

public enum TempDimConfigType {
    HIDEDIM("0"),
    ROWDIM("1");

    private final String value;

    TempDimConfigType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
