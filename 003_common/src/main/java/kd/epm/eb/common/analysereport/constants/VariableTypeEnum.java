/*
 * Gives each kind of analysis report variable a string code, from "0" for Function to "4" for
 * RptSection, read through getMetadata.
 */
package kd.epm.eb.common.analysereport.constants;

public enum VariableTypeEnum {
    Function("0"),
    Combination("1"),
    Condition("2"),
    Parameter("3"),
    RptSection("4");

    private final String metadata;

    VariableTypeEnum(String metadata) {
        this.metadata = metadata;
    }

    public String getMetadata() {
        return metadata;
    }
}
