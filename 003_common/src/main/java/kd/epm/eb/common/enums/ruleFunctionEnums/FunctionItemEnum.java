/*
 * Each of the fifteen constants carries a fixed lowercase key string, read through getKey.
 */
package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Keys of the values a rule function keeps in its configuration (allVals).
 */
public enum FunctionItemEnum {
    DIMENSIONLIST("dimensionlist"),
    DIMEMBER("dimmember"),
    DIMEMBERRANGE("dimmemberrange"),
    DIMENSIONLIST2("dimensionlist2"),
    DIMEMBER2("dimmember2"),
    DIMGROUP("dimgroup"),
    ACCOUNT("account"),
    RELATIONFUN("relationfun"),
    STRINGFUN("stringfun"),
    ATTRIBUTE("attribute"),
    ATTRIBUTEVAL("attributeval"),
    RETURNPERIOD("returnperiod"),
    LEVEL("level"),
    YEAROFFSET("yearoffset"),
    SPECIFIEDPERIOD("specifiedperiod");

    /**
     * Set once in the constructor and never changed, so each constant's key stays fixed.
     */
    private final String key;

    FunctionItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
