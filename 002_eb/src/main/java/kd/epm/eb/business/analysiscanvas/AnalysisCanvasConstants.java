/*
 * Holds the analysis canvas constants; OptType tells a component query apart from a calculation.
 */
package kd.epm.eb.business.analysiscanvas;

/**
 * 分析画布常量
 */
public class AnalysisCanvasConstants {

    private AnalysisCanvasConstants() {
    }

    /**
     * 画布组件的数据操作：查询、计算
     */
    public enum OptType {
        QUERY,
        CALC
    }
}
