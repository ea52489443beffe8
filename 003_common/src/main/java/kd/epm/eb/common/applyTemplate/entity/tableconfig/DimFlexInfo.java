package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.util.List;

import kd.epm.eb.common.applyTemplate.TempDimConfig;

public class DimFlexInfo {

    private List<Object> rowDims;
    private List<TempDimConfig> dimConfigList;

    public DimFlexInfo() {
    }

    public List<Object> getRowDims() {
        return rowDims;
    }

    public List<TempDimConfig> getDimConfigList() {
        return dimConfigList;
    }

    public void addDimConfig(TempDimConfig dimConfig) {
        if (dimConfigList == null) {
            dimConfigList = new java.util.ArrayList<>(8);
        }
        dimConfigList.add(dimConfig);
    }
}
