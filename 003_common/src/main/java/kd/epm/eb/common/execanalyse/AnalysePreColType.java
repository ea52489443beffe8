package kd.epm.eb.common.execanalyse;

public enum AnalysePreColType {
    BUD_ACT_RATE("0", "0", "BUD_ACT_RATE"),
    BALANCE("1", "1", "BALANCE"),
    CONTROL_OCCUPY("2", "2", "CONTROL_OCCUPY"),
    CONTROL_EXECUTE("3", "3", "CONTROL_EXECUTE"),
    CONTROL_ACTUAL("4", "4", "CONTROL_ACTUAL"),
    BUD_OCCUPY("5", "5", "BUD_OCCUPY");

    private final String checkPerm;
    private final String controlRefCol;
    private final String number;

    AnalysePreColType(String checkPerm, String controlRefCol, String number) {
        this.checkPerm = checkPerm;
        this.controlRefCol = controlRefCol;
        this.number = number;
    }

    public String getCheckPerm() {
        return checkPerm;
    }

    public String getControlRefCol() {
        return controlRefCol;
    }

    public String getNumber() {
        return number;
    }

    public static AnalysePreColType getColByNumber(String arg) {
        for (AnalysePreColType e : values()) {
            if (e.number.equals(arg)) {
                return e;
            }
        }
        return null;
    }
}
