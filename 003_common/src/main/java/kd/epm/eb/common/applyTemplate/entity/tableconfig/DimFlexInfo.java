/*
 * Holds a tab's template dimension settings and finds the dimensions placed on the row panel.
 */
package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;

public class DimFlexInfo {

    private List<TempDimConfig> dimConfigList;

    public DimFlexInfo() {
    }

    /**
     * The dimension numbers configured on the row panel.
     */
    public Set<String> getRowDims() {
        // Keeps list order and drops repeated numbers; without settings the set is empty, not
        // null.
        Set<String> rowDims = new LinkedHashSet<>(8);
        if (dimConfigList != null) {
            for (TempDimConfig dimConfig : dimConfigList) {
                // getPanel returns an Object, so only the String "1" matches; calling equals on
                // the code also copes with a null panel.
                if (TempDimConfigType.ROWDIM.getValue().equals(dimConfig.getPanel())) {
                    rowDims.add(dimConfig.getDimensionNumber());
                }
            }
        }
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
