/*
 * Describes one tab of an apply template's business table: its key, number, name, sort order, the
 * column keys it shows and the DimFlexInfo layout of its dimensions.
 */
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

public class BizTableConfig {

    private DimFlexInfo dimFlexInfo;
    private int sort;
    private String tabNumber;
    private String tabName;
    private String tabKey;
    /**
     * setColumnKeys keeps the caller's set itself, so later changes to that set show here.
     */
    private java.util.Set<String> columnKeys;

    public BizTableConfig() {
    }

    public DimFlexInfo getDimFlexInfo() {
        return dimFlexInfo;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setDimFlexInfo(DimFlexInfo dimFlexInfo) {
        this.dimFlexInfo = dimFlexInfo;
    }

    public java.util.Set<String> getColumnKeys() {
        return columnKeys;
    }

    public void setColumnKeys(java.util.Set<String> columnKeys) {
        this.columnKeys = columnKeys;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    /**
     * The only way to give tabKey a value; the no-argument constructor leaves it null.
     */
    public BizTableConfig(String tabKey) {
        this.tabKey = tabKey;
    }
}
