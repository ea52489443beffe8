package kd.epm.eb.olap.impl.dataSource;

import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.impl.Dimension;

/**
 * 多维查询：查询命令，以及结果中成员所属维度的顺序
 */
public class KDOlapQuery {

    private final SelectCommandInfo selectCommandInfo;

    /** 结果单元成员所属的维度，按顺序 */
    private Dimension[] useDimension;

    private Map<String, Dimension> dimensionMap;

    public KDOlapQuery(SelectCommandInfo selectCommandInfo) {
        this.selectCommandInfo = selectCommandInfo;
    }

    public SelectCommandInfo getSelectCommandInfo() {
        return selectCommandInfo;
    }

    /** 按编码给出的结果维度，取维度时从 dimensionMap 转成维度 */
    private String[] useDimensionNumbers;

    public Dimension[] getUseDimension() {
        if (useDimension == null && useDimensionNumbers != null && dimensionMap != null) {
            Dimension[] dimensions = new Dimension[useDimensionNumbers.length];
            for (int i = 0; i < useDimensionNumbers.length; i++) {
                dimensions[i] = dimensionMap.get(useDimensionNumbers[i]);
            }
            return dimensions;
        }
        return useDimension;
    }

    /**
     * 结果单元成员所属的维度，按维度编码给出（维度在 dimensionMap 中）
     */
    public void setUseDimension(String[] useDimensionNumbers) {
        this.useDimensionNumbers = useDimensionNumbers;
        this.useDimension = null;
    }

    public void setUseDimension(Dimension[] useDimension) {
        this.useDimension = useDimension;
    }

    public Map<String, Dimension> getDimensionMap() {
        return dimensionMap;
    }

    public void setDimensionMap(Map<String, Dimension> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }
}
