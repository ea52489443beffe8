/*
 * Collects one batch of cells to save under a single model, dataset and view combination. The
 * identity fields are fixed when the object is built. Cells are added through the live list that
 * getCells returns.
 */
package kd.epm.eb.business.analysiscanvas.query.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 一组待保存的单元格：同一体系、数据集与视图
 */
public class SaveDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    private final Long datasetId;

    /** 视图组合的散列（ModelHelper.getViewHash） */
    private final Long viewId;

    private final Map<String, Long> viewMap;

    /**
     * Starts empty. getCells returns this list itself, not a copy.
     */
    private final List<BGCell> cells = new ArrayList<>(16);

    public SaveDto(Long modelId, Long datasetId, Long viewId, Map<String, Long> viewMap) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewId = viewId;
        this.viewMap = viewMap;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public List<BGCell> getCells() {
        return cells;
    }
}
