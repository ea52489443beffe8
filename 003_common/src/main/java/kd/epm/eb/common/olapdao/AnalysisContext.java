/*
 * Context of an analysis canvas. The cube, canvas, box ids and the sequence are fixed at
 * construction. The dataset-to-cube-number map starts empty and is filled by callers through
 * getAnalysisCubeMap, which returns the live map. Instances are kept per thread through
 * OlapContext.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 分析画布上下文：分析立方体所在的画布、分析框与沙盒序号，及数据集到分析立方体的映射
 */
public class AnalysisContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final Integer seq;
    /** key: 数据集（模型）ID，value: 分析立方体编码 */
    private final Map<Long, String> analysisCubeMap = new HashMap<>(4);

    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, Integer seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public Integer getSeq() {
        return seq;
    }

    public Map<Long, String> getAnalysisCubeMap() {
        return analysisCubeMap;
    }
}
