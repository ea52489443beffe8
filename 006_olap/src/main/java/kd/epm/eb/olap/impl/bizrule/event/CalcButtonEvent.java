/*
 * Immutable, serializable event raised when calculation is clicked on a report, carrying the
 * model, the dataset and the detail cells. The list is kept as passed, so serializing the event
 * needs a serializable list of serializable cells.
 */
package kd.epm.eb.olap.impl.bizrule.event;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;

/**
 * 报表上点击运算后发出的事件：运算所在的体系、数据集，以及运算涉及的明细单元格
 */
public class CalcButtonEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;

    private final Long datasetId;

    private final List<BGCell> cells;

    public CalcButtonEvent(Long modelId, Long datasetId, List<BGCell> cells) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.cells = cells;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public List<BGCell> getCells() {
        return cells;
    }
}
