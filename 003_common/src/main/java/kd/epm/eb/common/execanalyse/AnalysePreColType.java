/*
 * Lists the preset column types of an execution analysis, each with a code and two flags, and maps
 * a code back to its type.
 */
package kd.epm.eb.common.execanalyse;

/**
 * 执行分析预置列类型。
 * number 为列类型编码，也是列标识 entryentity_{列成员}_{number} 的后缀；
 * checkPerm 表示按变动类型、审计线索等特殊维度成员校验读权限的取数列；
 * controlRefCol 表示取自预算控制余额（归在管控余额列下）的列。
 */
public enum AnalysePreColType {
    BUDGET("budget", true, false),
    OCCUPY("occupy", true, false),
    EXECUTE("execute", true, false),
    INIT_ACTUAL("initactual", true, false),
    BUD_OCCUPY("budoccupy", true, false),
    TOTAL_ADJUST("totaladjust", true, false),
    TOTAL_ADJUST_ADJUST("totaladjustadjust", true, false),
    TOTAL_ADJUST_ADJPST("totaladjustadjpst", true, false),
    ACTUAL("actual", false, false),
    BALANCE("balance", false, false),
    BUD_ACT_RATE("budactrate", false, false),
    /**
     * The only control-prefixed type with controlRefCol false.
     */
    CONTROL_BALANCE("controlbalance", false, false),
    /**
     * Only this type and CONTROL_EXECUTE have both flags true.
     */
    CONTROL_OCCUPY("controloccupy", true, true),
    CONTROL_EXECUTE("controlexecute", true, true),
    CONTROL_ACTUAL("controlactual", false, true),
    CONTROL_TYPE("controltype", false, true),
    CONTROL_BUD_ACT_RATE("controlbudactrate", false, true);

    private final String number;
    private final boolean checkPerm;
    private final boolean controlRefCol;

    AnalysePreColType(String number, boolean checkPerm, boolean controlRefCol) {
        this.number = number;
        this.checkPerm = checkPerm;
        this.controlRefCol = controlRefCol;
    }

    public boolean getCheckPerm() {
        return checkPerm;
    }

    public boolean getControlRefCol() {
        return controlRefCol;
    }

    public String getNumber() {
        return number;
    }

    public static AnalysePreColType getColByNumber(String arg) {
        for (AnalysePreColType e : values()) {
            // A linear search with an exact, case-sensitive match, so "controltype" gives
            // CONTROL_TYPE but "ControlType" gives null. A null argument gives null without
            // throwing, because the constant's number is the receiver.
            if (e.number.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
