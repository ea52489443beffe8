/*
 * Serializable mutable holder of one entry's settings: a flag, an int and four strings, each
 * stored and returned unchanged through getters and setters with no checks.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportSortDiminfoDto implements java.io.Serializable {

    /**
     * The fixed version id keeps serialized instances readable across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private boolean custom;
    private String dimnumber;
    /**
     * Primitive, so an unset index reads 0 and cannot be told apart from a real 0; custom likewise
     * reads false until set.
     */
    private int index;
    private String levelCombo;
    private String orderBy;
    /**
     * The four strings stay null until set.
     */
    private String sortOrder;

    public FixReportSortDiminfoDto() {
    }

    public String getDimnumber() {
        return dimnumber;
    }

    public int getIndex() {
        return index;
    }

    public String getLevelCombo() {
        return levelCombo;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setDimnumber(String dimnumber) {
        this.dimnumber = dimnumber;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLevelCombo(String levelCombo) {
        this.levelCombo = levelCombo;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
