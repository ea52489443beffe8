/*
 * Serializable value object for a business model, identified by the id given at construction and
 * carrying its dimension list and several string-keyed view lookups. The collections are filled
 * afterwards through setters, which store the references exactly as given. Only setDimensionList
 * does more, writing the list size to the budget cache log.
 */
package kd.epm.eb.common.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BusModel implements Serializable {
    public static final Log log = LogFactory.getLog(BusModel.class);
    /**
     * Fixed so that serialized instances stay readable across rebuilds while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = -1385438560722890167L;
    private Long id;
    private List<String> dimensionList;
    private Map<String, Long> viewMap;
    private Map<String, Long> includeBaseViewMap;
    /**
     * The only list-valued view lookup here: each string key maps to several view ids, while
     * viewGroupMap maps a string key to a single id.
     */
    private Map<String, List<Long>> viewGroupViewsMap;
    private Map<String, Long> viewGroupMap;

    public BusModel(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setDimensionList(List<String> dimensionList) {
        this.dimensionList = dimensionList;
        // Null is accepted and stored, and the size is logged only when a list is given, so a null
        // argument cannot cause a NullPointerException here.
        if(dimensionList!=null){
            log.info("budget-cache-log : busModel-dimension-size="+dimensionList.size());
        }
    }

    public List<String> getDimensionList() {
        return this.dimensionList;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, Long> getViewMap() {
        return this.viewMap;
    }

    public void setIncludeBaseViewMap(Map<String, Long> includeBaseViewMap) {
        this.includeBaseViewMap = includeBaseViewMap;
    }

    public Map<String, Long> getIncludeBaseViewMap() {
        return this.includeBaseViewMap;
    }

    public Map<String, List<Long>> getViewGroupViewsMap() {
        return this.viewGroupViewsMap;
    }

    public void setViewGroupViewsMap(Map<String, List<Long>> viewGroupViewsMap) {
        this.viewGroupViewsMap = viewGroupViewsMap;
    }

    public Map<String, Long> getViewGroupMap() {
        return this.viewGroupMap;
    }

    public void setViewGroupMap(Map<String, Long> viewGroupMap) {
        this.viewGroupMap = viewGroupMap;
    }
}
