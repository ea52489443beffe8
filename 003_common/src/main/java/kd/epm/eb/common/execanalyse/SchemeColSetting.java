/*
 * Holds one column setting of an analysis scheme: its id, number, column type, optional formula
 * text and whether the column is shown.
 */
package kd.epm.eb.common.execanalyse;

public class SchemeColSetting {

    private SchemeColType colType;
    private String formula;
    private Long id;
    private String number;
    private boolean show;

    public SchemeColSetting() {
    }

    public SchemeColType getColType() {
        return colType;
    }

    public String getFormula() {
        return formula;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean getShow() {
        return show;
    }
}
