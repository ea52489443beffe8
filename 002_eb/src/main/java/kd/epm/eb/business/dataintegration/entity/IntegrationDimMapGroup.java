/*
 * Keeps one group of dimension mapping rows in two views: the list in the order given, and a map
 * keyed by each row's target dimension number that keeps insertion order.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一组维度映射：按目标维度编码索引的映射行
 */
public class IntegrationDimMapGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<DataIntegrationDimMap> memberMaps = new ArrayList<>(16);
    private final Map<String, DataIntegrationDimMap> memberMapsMap = new LinkedHashMap<>(16);

    public IntegrationDimMapGroup(List<DataIntegrationDimMap> dimMaps) {
        for (DataIntegrationDimMap dimMap : dimMaps) {
            memberMaps.add(dimMap);
            // A later row with the same target dimension replaces the earlier one in the map, but
            // the list keeps both, so the two views can differ in size.
            memberMapsMap.put(dimMap.getDimtarget(), dimMap);
        }
    }

    public List<DataIntegrationDimMap> getMemberMaps() {
        return memberMaps;
    }

    /**
     * 目标维度编码 -> 映射行
     */
    public Map<String, DataIntegrationDimMap> getMemberMapsMap() {
        return memberMapsMap;
    }
}
