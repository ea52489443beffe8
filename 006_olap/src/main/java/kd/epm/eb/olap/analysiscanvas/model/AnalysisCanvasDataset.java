/*
 * Serializable bean for one eb_analysiscanvas_ds row, which links a canvas and a box to a dataset
 * together with the shared cube id, sandbox name and sequence. AnalysisCanvasDatasetService builds
 * it from query results and writes each field back to a store object.
 */
package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * 分析画布组件与数据集的关联：组件在该数据集上使用的数据测算 cube（沙盘）
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed so an unsaved bean can have no id; add generates one when it is null or 0.
     */
    private Long id;

    /**
     * The canvas, box and dataset ids are primitive longs, so a bean that never had them set
     * writes 0.
     */
    private long canvasId;

    private long boxId;

    private long dataset;

    /** 同一数据集上各组件共用的数据测算 cube id */
    private Long analysisCubeId;

    /** 沙盘名称 */
    private String analysisCubeNum;

    /** 沙盘序号，同一数据集内从1开始递增 */
    private Integer seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(long canvasId) {
        this.canvasId = canvasId;
    }

    public long getBoxId() {
        return boxId;
    }

    public void setBoxId(long boxId) {
        this.boxId = boxId;
    }

    public long getDataset() {
        return dataset;
    }

    public void setDataset(long dataset) {
        this.dataset = dataset;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public void setAnalysisCubeNum(String analysisCubeNum) {
        this.analysisCubeNum = analysisCubeNum;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
