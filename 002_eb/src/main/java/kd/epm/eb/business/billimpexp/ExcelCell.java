/*
 * Carries one cell's text for spreadsheet output, with an optional tip and an optional
 * CellCusStyle; each constructor sets the value and at most one of the two extras, leaving the
 * other null until its setter is called.
 */
package kd.epm.eb.business.billimpexp;

public class ExcelCell {

    private String value;

    private String tip;

    private CellCusStyle style;

    public ExcelCell(String value) {
        this.value = value;
    }

    public ExcelCell(String value, String tip) {
        this.value = value;
        this.tip = tip;
    }

    public ExcelCell(String value, CellCusStyle style) {
        this.value = value;
        this.style = style;
    }

    public String getValue() {
        return this.value;
    }

    public String getTip() {
        return this.tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public CellCusStyle getStyle() {
        return this.style;
    }

    public void setStyle(CellCusStyle style) {
        this.style = style;
    }
}
