/*
 * One entry of a dimension column's member range: a member number, whether it is a variable, and
 * an int scope.
 */
package kd.epm.eb.common.applytemplatecolumn;

public class DimensionMemberRange {

    private String number;
    private boolean var;
    private int scope;

    public DimensionMemberRange() {
    }

    public String getNumber() {
        return number;
    }

    public boolean isVar() {
        return var;
    }

    public int getScope() {
        return scope;
    }
}
