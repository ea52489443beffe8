/*
 * Groups what describes an apply template's columns: the column objects, the configs of its table
 * tabs and a map of entity info keyed by string.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Collection;
import java.util.List;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

public class ColumnList {

    private List<BizTableConfig> bizTableConfigList;
    private Collection<BaseColumn> columns;
    private java.util.Map<String, String> entityinfomap;

    public ColumnList() {
    }

    public List<BizTableConfig> getBizTableConfigList() {
        return bizTableConfigList;
    }

    public Collection<BaseColumn> getColumns() {
        return columns;
    }

    public java.util.Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }

    public void addBizTableConfig(BizTableConfig bizTableConfig) {
        // The list is created on the first add, so getBizTableConfigList returns null before any
        // tab is added; tabs come back in the order they were added.
        if (bizTableConfigList == null) {
            bizTableConfigList = new java.util.ArrayList<>(4);
        }
        bizTableConfigList.add(bizTableConfig);
    }
}
