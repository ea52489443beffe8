/*
 * A serializable pair that names a component box on the analysis canvas by its own id and by the
 * id of the canvas that holds it.
 */
package kd.epm.eb.business.analysiscanvas.entity;

import java.io.Serializable;

/**
 * 分析画布上的组件框
 */
public class AnalysisCanvasBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long canvasId;

    public AnalysisCanvasBox(Long id, Long canvasId) {
        this.id = id;
        this.canvasId = canvasId;
    }

    public Long getId() {
        return id;
    }

    public Long getCanvasId() {
        return canvasId;
    }
}
