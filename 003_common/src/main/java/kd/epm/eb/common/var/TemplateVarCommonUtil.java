package kd.epm.eb.common.var;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Variable checks shared by rules and analysis ranges: a member number that starts with "@" is a
 * variable; on the budget period dimension "@X+1" / "@X-1" (a variable with a period offset) is one
 * too.
 */
public class TemplateVarCommonUtil {

    /** Passed as the number to ask for variable replacement in general; always counts as a variable. */
    public static final String ISNEEDVAR = "isNeedVar";

    public static final String VARPREF = "@";

    public static Boolean checkIsVar(String dimDetail, String dimKey) {
        if (dimDetail == null || dimDetail.isEmpty()) {
            return false;
        }
        // Matched without regard to case.
        if (dimDetail.equalsIgnoreCase(ISNEEDVAR)) {
            return true;
        }
        // A number holding + or - anywhere is a variable only on the budget period: "@A-B" on
        // another dimension is not.
        if (dimDetail.contains("+") || dimDetail.contains("-")) {
            return dimDetail.startsWith(VARPREF) && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimKey);
        }
        // Only a leading "@" counts, so "x@y" is not a variable.
        return dimDetail.startsWith(VARPREF);
    }
}
