/*
 * Builds an in-memory form of one dimension relation scheme from its loaded object: id, enable
 * flag, version, and one DimRelationEntry for each entry row that has a dimension. Entries are
 * keyed dimension1, dimension2 and so on in entry order, matching the column names DimMemRelDao
 * queries on member relation rows. getDimRelMap then derives, for each dimension, every other
 * dimension of the scheme.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 维度关系方案（epm_dimensionrelation）：参与的维度（分录按序，键 dimension1…dimension6 即成员关系行上的列）
 */
public class DimRelation implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String DIM_KEY_PREFIX = "dimension";

    private final Long modelId;
    private final long relationId;
    private final boolean status;
    private final long version;
    private final Map<String, DimRelationEntry> dimMap = new LinkedHashMap<>();

    public DimRelation(Long modelId, DynamicObject relation) {
        this.modelId = modelId;
        this.relationId = relation.getLong("id");
        this.status = relation.getBoolean("enable");
        this.version = relation.getLong("version");
        DynamicObjectCollection entries = relation.getDynamicObjectCollection("entryentity");
        // The counter moves only when an entry is kept, so a skipped entry leaves no gap: with
        // three entries and the middle one lacking a dimension, the keys are dimension1 and
        // dimension2.
        int index = 1;
        if (entries != null) {
            for (DynamicObject entry : entries) {
                DynamicObject dimension = entry.getDynamicObject("dimension");
                if (dimension == null) {
                    continue;
                }
                List<Long> viewIds = new ArrayList<>();
                // Checks the property first, so an entry type without dimviews is read with an
                // empty view list.
                DynamicObjectCollection views = entry.getDataEntityType().getProperties().containsKey("dimviews")
                        ? entry.getDynamicObjectCollection("dimviews") : null;
                if (views != null) {
                    for (DynamicObject view : views) {
                        DynamicObject base = view.getDynamicObject("fbasedataid");
                        if (base != null) {
                            viewIds.add(base.getLong("id"));
                        }
                    }
                }
                DynamicObject view = entry.getDynamicObject("dimview");
                // Falls back to the single dimview only when no multi-view id was found and the
                // dimview id is non-zero.
                if (viewIds.isEmpty() && view != null && view.getLong("id") != 0L) {
                    viewIds.add(view.getLong("id"));
                }
                DynamicObject property = entry.getDynamicObject("dimproperty");
                // A missing dimension property gives 0 as the property id.
                DimRelationEntry relationEntry = new DimRelationEntry(dimension.getLong("id"), dimension.getString("number"),
                        viewIds, property == null ? 0L : property.getLong("id"));
                // viewId is set whenever dimview exists, even when its id is 0 or the multi-view
                // list was used.
                if (view != null) {
                    relationEntry.setViewId(view.getLong("id"));
                }
                dimMap.put(DIM_KEY_PREFIX + index++, relationEntry);
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    public long getRelationId() {
        return relationId;
    }

    /**
     * Whether the scheme is enabled.
     */
    public boolean getStatus() {
        return status;
    }

    public long getVersion() {
        return version;
    }

    /**
     * Column key on the member relation rows (dimension1, dimension2, ...) to the dimension.
     */
    public Map<String, DimRelationEntry> getDimMap() {
        return dimMap;
    }

    /**
     * Each dimension of the scheme to the other dimensions it is related to.
     */
    public Map<String, Set<String>> getDimRelMap() {
        // Linked collections keep scheme order, and a dimension never appears among its own
        // others; for example, dimensions A, B, C give A→{B,C}, B→{A,C}, C→{A,B}.
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (DimRelationEntry entry : dimMap.values()) {
            Set<String> others = map.computeIfAbsent(entry.getDimNumber(), k -> new LinkedHashSet<>());
            for (DimRelationEntry other : dimMap.values()) {
                // Compares by dimension number, so two entries of one dimension share a key and do
                // not list each other.
                if (!other.getDimNumber().equals(entry.getDimNumber())) {
                    others.add(other.getDimNumber());
                }
            }
        }
        return map;
    }
}
