/*
 * Holds one multidimensional query: the select command it runs and, optionally, the dimension
 * order used to label the members of each result row.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 多维查询：查询命令，以及结果中成员所属维度的顺序
 */
public class KDOlapQuery {

    private final SelectCommandInfo selectCommandInfo;

    /** 结果单元成员所属的维度编码，按顺序 */
    private String[] useDimension;

    private Map<String, Dimension> dimensionMap;

    public KDOlapQuery(SelectCommandInfo selectCommandInfo) {
        this.selectCommandInfo = selectCommandInfo;
    }

    public SelectCommandInfo getSelectCommandInfo() {
        return selectCommandInfo;
    }

    public String[] getUseDimension() {
        return useDimension;
    }

    /**
     * When set, KDOlapServer uses this order instead of the select command's dimensions to name
     * each row's members; null leaves the select's own list in force.
     */
    public void setUseDimension(String[] useDimension) {
        this.useDimension = useDimension;
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }
}
