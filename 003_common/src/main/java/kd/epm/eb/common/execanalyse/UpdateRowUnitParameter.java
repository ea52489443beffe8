/*
 * Groups what a row update in an execution analysis needs: the analysis data per key, the column
 * keys and their settings, the dataset id, the metric scale and unit, a model cache helper, the
 * row control keys and a boolean flag.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class UpdateRowUnitParameter {

    /**
     * Each key maps to an array of Object values, and the getter returns the map itself, not a
     * copy.
     */
    private Map<String, Object[]> analyseDataMap;
    private List<String> colKeyList;
    private Map<String, String> colKeys;
    private Map<Long, SchemeColSetting> colSettingMap;
    private Long dataSetId;
    /**
     * Defaults to 0 when not set, which cannot be told apart from an explicit 0.
     */
    private int metricScale;
    private IModelCacheHelper modelCacheHelper;
    private List<String> rowControlKeys;
    private int unit;
    private boolean showSqe;

    public UpdateRowUnitParameter() {
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public Map<Long, SchemeColSetting> getColSettingMap() {
        return colSettingMap;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public int getMetricScale() {
        return metricScale;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public List<String> getRowControlKeys() {
        return rowControlKeys;
    }

    public int getUnit() {
        return unit;
    }

    public boolean isShowSqe() {
        return showSqe;
    }
}
