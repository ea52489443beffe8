/*
 * Gives each analysis report field type its string code, "0" to "2", the form FieldLayout keeps.
 */
package kd.epm.eb.common.analysereport.constants;

public enum FieldTypeEnum {
    DIMGROUP("0"),
    CONDITION("1"),
    TEXT("2");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
