package kd.epm.eb.common.enums.dimensionEnums;

import java.util.Arrays;
import java.util.List;

/**
 * Preset change type members that are calculated by a formula: the member number, the formula and
 * the formula's name.
 */
public enum ChangeTypeFormulaEnum {
    ENDINGBALANCE("EndingBalance", "BOP+CurrentPeriod", "期初+当期");

    private final String number;
    private final String formula;
    private final String formulaName;

    ChangeTypeFormulaEnum(String number, String formula, String formulaName) {
        this.number = number;
        this.formula = formula;
        this.formulaName = formulaName;
    }

    /**
     * The formula and its name of the member, or null when the member has no formula.
     */
    public static List<String> getFormulaData(String number) {
        // The match is case-sensitive. "EndingBalance" gives the fixed-size list
        // ["BOP+CurrentPeriod", "期初+当期"], where the formula comes first.
        for (ChangeTypeFormulaEnum formulaEnum : values()) {
            if (formulaEnum.number.equals(number)) {
                return Arrays.asList(formulaEnum.formula, formulaEnum.formulaName);
            }
        }
        return null;
    }
}
