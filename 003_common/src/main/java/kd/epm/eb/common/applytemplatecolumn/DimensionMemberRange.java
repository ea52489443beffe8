package kd.epm.eb.common.applytemplatecolumn;

public class DimensionMemberRange {

    private String number;
    private boolean var;

    public DimensionMemberRange() {
    }

    public String getNumber() {
        return number;
    }

    public boolean isVar() {
        return var;
    }
}
