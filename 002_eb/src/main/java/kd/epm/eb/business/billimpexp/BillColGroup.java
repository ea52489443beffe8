/*
 * Holds the import and export column layout of one bill or entry: its key, whether it is an entry,
 * its columns by field key, group titles by group key, and the layouts of nested entries. The
 * LinkedHashMaps keep insertion order, so columns come out in the order they were added.
 */
package kd.epm.eb.business.billimpexp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * 单据（或分录）的导入导出列配置：实体标识、按顺序的基本列、列分组标题（分组标识 -> 标题）及子分录
 */
public class BillColGroup {
    private final String groupKey;
    private final boolean entry;
    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);
    private final Map<String, String> colGroupInfo = new LinkedHashMap<>(4);
    /**
     * Each child is itself a BillColGroup, so a bill with entries forms a tree of layouts.
     */
    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);

    public BillColGroup(String groupKey, boolean entry) {
        this.groupKey = groupKey;
        this.entry = entry;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public boolean isEntry() {
        return entry;
    }

    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    public Map<String, String> getColGroupInfo() {
        return colGroupInfo;
    }

    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }
}
