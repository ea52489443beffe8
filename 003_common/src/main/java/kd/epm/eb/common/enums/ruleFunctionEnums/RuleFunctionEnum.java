package kd.epm.eb.common.enums.ruleFunctionEnums;

/**
 * Functions that a business rule formula can call. The name is the one written in formulas
 * ("@Member[key](...)"); the short name names the editor's converter class.
 */
public enum RuleFunctionEnum {
    /**
     * The name and short name are equal for every constant. Lookups use the name and the converter
     * class uses the short name, so changing one does not change the other.
     */
    Attribute("Attribute", "Attribute", false),
    IsAttribute("IsAttribute", "IsAttribute", false),
    GetAttribute("GetAttribute", "GetAttribute", false),
    Sibling("Sibling", "Sibling", false),
    Children("Children", "Children", false),
    Relative("Relative", "Relative", false),
    Ancestor("Ancestor", "Ancestor", false),
    Parent("Parent", "Parent", false),
    CurrMBR("CurrMBR", "CurrMBR", false),
    List("List", "List", false),
    Date("Date", "Date", false),
    /**
     * Cut is true only for YearValue and the three Recognition functions.
     */
    YearValue("YearValue", "YearValue", true),
    GetNumber("GetNumber", "GetNumber", false),
    GetName("GetName", "GetName", false),
    Member("Member", "Member", false),
    XRange("XRange", "XRange", false),
    RecognitionP("RecognitionP", "RecognitionP", true),
    RecognitionSP("RecognitionSP", "RecognitionSP", true),
    RecognitionPC("RecognitionPC", "RecognitionPC", true),
    /** Any name not listed above. */
    Other("Other", "Other", false);

    private final String name;
    private final String shortName;
    /** Whether the text after the name is cut down to its member part when a formula is copied. */
    private final boolean cut;

    RuleFunctionEnum(String name, String shortName, boolean cut) {
        this.name = name;
        this.shortName = shortName;
        this.cut = cut;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isCut() {
        return cut;
    }

    /**
     * The function of this name (case-insensitive); Other when the name is unknown.
     */
    public static RuleFunctionEnum getFunctionEnumByName(String name) {
        // A null name skips the loop and returns Other.
        if (name != null) {
            for (RuleFunctionEnum functionEnum : values()) {
                // Other is skipped so that it acts only as the fallback. The input is trimmed and
                // compared ignoring case, so " yearvalue " gives YearValue.
                if (functionEnum != Other && functionEnum.name.equalsIgnoreCase(name.trim())) {
                    return functionEnum;
                }
            }
        }
        return Other;
    }

    /**
     * A null or unknown name resolves to Other, so this returns false.
     */
    public static boolean isYearValueFunction(String name) {
        return YearValue == getFunctionEnumByName(name);
    }

    /**
     * Financial recognition functions, which read an account and a return period.
     */
    public static boolean isFIFunction(String name) {
        // Matching is case-insensitive, so "recognitionp" counts.
        RuleFunctionEnum functionEnum = getFunctionEnumByName(name);
        return functionEnum == RecognitionP || functionEnum == RecognitionSP || functionEnum == RecognitionPC;
    }
}
