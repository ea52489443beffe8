/*
 * Describes one member inside a rule range: its id, name, number and display number, the view it
 * is taken from, the name and number of a range enum, a scope string and an aggregation flag.
 * Fields are filled one by one through setters. Getters exist only for the number, the three view
 * fields and the scope.
 */
package kd.epm.eb.common.rule.edit;

public class RuleRangMemberPojo {

    /**
     * False until setHasAggBoolean is called.
     */
    private boolean hasAggBoolean;
    private String idString;
    private String nameString;
    private String numberString;
    /**
     * Set separately from numberString, so the two can differ.
     */
    private String showNumberString;
    private String viewIdString;
    private String viewNameString;
    private String viewNumberString;
    /**
     * Name and number of the range enum, both kept as plain strings.
     */
    private String rangEnumNameString;
    private String rangEnumNumberString;
    /**
     * Free-form string; this class checks no format.
     */
    private String scopeString;

    public RuleRangMemberPojo() {
    }

    public String getNumberString() {
        return numberString;
    }

    public String getViewIdString() {
        return viewIdString;
    }

    public String getViewNameString() {
        return viewNameString;
    }

    public String getViewNumberString() {
        return viewNumberString;
    }

    public void setHasAggBoolean(boolean hasAggBoolean) {
        this.hasAggBoolean = hasAggBoolean;
    }

    public void setIdString(String idString) {
        this.idString = idString;
    }

    public void setNameString(String nameString) {
        this.nameString = nameString;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setShowNumberString(String showNumberString) {
        this.showNumberString = showNumberString;
    }

    public void setViewIdString(String viewIdString) {
        this.viewIdString = viewIdString;
    }

    public void setViewNameString(String viewNameString) {
        this.viewNameString = viewNameString;
    }

    public void setViewNumberString(String viewNumberString) {
        this.viewNumberString = viewNumberString;
    }

    public void setRangEnumNameString(String rangEnumNameString) {
        this.rangEnumNameString = rangEnumNameString;
    }

    public void setRangEnumNumberString(String rangEnumNumberString) {
        this.rangEnumNumberString = rangEnumNumberString;
    }

    public void setScopeString(String scopeString) {
        this.scopeString = scopeString;
    }

    public String getScopeString() {
        return scopeString;
    }
}
