package kd.epm.eb.common.rule.edit;

/**
 * Functions of the formula editor that other functions may be nested in.
 */
public enum ToolEnum {
    IRR,
    NPV,
    PeriodShift,
    GetName,
    GetNumber,
    YearValueFun;

    /**
     * Whether the function takes a member range, so range functions may be nested in it.
     */
    public static boolean rangeFunctionBoolean(ToolEnum toolEnum) {
        // Only YearValueFun counts. A new range function must be added here, or ranges won't nest
        // in it.
        return toolEnum == YearValueFun;
    }

    /**
     * Whether the function reads the number or the name of a member.
     */
    public static boolean getNumberAndGetNameFunctionBoolean(ToolEnum toolEnum) {
        // Only GetName and GetNumber. Null or any other constant gives false.
        return toolEnum == GetName || toolEnum == GetNumber;
    }

    /**
     * The function's code as formulas write it.
     */
    public String getCode() {
        // The constant's name is the code, so renaming a constant changes what formulas must
        // write.
        return name();
    }
}
