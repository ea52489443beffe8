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

    public <T> void addDimConfig(T dimConfig) {
        if (dimConfigList == null) {
            dimConfigList = new java.util.ArrayList<>(8);
        }
        dimConfigList.add(dimConfig);
    }
}
