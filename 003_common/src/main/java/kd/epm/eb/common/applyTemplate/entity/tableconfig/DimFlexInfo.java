package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.util.List;

public class DimFlexInfo {

    private List<Object> rowDims;
    private List<Object> dimConfigList;

    public DimFlexInfo() {
    }

    public List<Object> getRowDims() {
        return rowDims;
    }

    public List<Object> getDimConfigList() {
        return dimConfigList;
    }
}
