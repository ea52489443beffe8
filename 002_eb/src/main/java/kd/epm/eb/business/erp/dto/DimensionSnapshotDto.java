package kd.epm.eb.business.erp.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of one dimension for an ERP distribution: the dimension, the views (with their groups)
 * or, for the account dimension, the datasets (with their categories) that were chosen, each as
 * the JSON of its row, and the preset members by number.
 */
public class DimensionSnapshotDto implements Serializable {

    /**
     * Fixed at 1L; change it only when earlier serialized forms must no longer be read.
     */
    private static final long serialVersionUID = 1L;

    private String dimension;

    /**
     * Lists start empty rather than null, so callers can add without a check; a setter given null
     * undoes that.
     */
    private List<String> views = new ArrayList<>(16);

    private List<String> viewGroups = new ArrayList<>(16);

    private List<String> datasets = new ArrayList<>(16);

    /**
     * Holds the categories of the chosen datasets, each as the JSON of its row.
     */
    private List<String> datasettypes = new ArrayList<>(16);

    /**
     * Keyed by member number; a HashMap keeps no order.
     */
    private Map<String, Long> presets = new HashMap<>(16);

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public List<String> getViews() {
        return views;
    }

    /**
     * Replaces the list itself; later changes to the passed list show through this snapshot.
     */
    public void setViews(List<String> views) {
        this.views = views;
    }

    public List<String> getViewGroups() {
        return viewGroups;
    }

    public void setViewGroups(List<String> viewGroups) {
        this.viewGroups = viewGroups;
    }

    public List<String> getDatasets() {
        return datasets;
    }

    public void setDatasets(List<String> datasets) {
        this.datasets = datasets;
    }

    public List<String> getDatasettypes() {
        return datasettypes;
    }

    public void setDatasettypes(List<String> datasettypes) {
        this.datasettypes = datasettypes;
    }

    public Map<String, Long> getPresets() {
        return presets;
    }

    public void setPresets(Map<String, Long> presets) {
        this.presets = presets;
    }
}
