package kd.epm.eb.common.applyTemplate.entity.tableconfig;

public class BizTableConfig {

    private DimFlexInfo dimFlexInfo;
    private int sort;
    private String tabNumber;
    private String tabName;
    private String tabKey;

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

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTabNumber(String tabNumber) {
        this.tabNumber = tabNumber;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public BizTableConfig(String tabKey) {
        this.tabKey = tabKey;
    }
}
