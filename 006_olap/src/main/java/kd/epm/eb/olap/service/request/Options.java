/*
 * Bundles the flags that steer query, calculation and save requests, each with a default:
 * algorithm aggregation and rule filtering start on, and the other flags start off. QueryRequest
 * and SaveRequest each create their own instance by default, so changing one request's options
 * does not affect another's unless an instance is shared through setOptions.
 */
package kd.epm.eb.olap.service.request;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.olapdao.AnalysisContext;

/**
 * 查询、运算、保存的选项
 */
public class Options {

    /** 是否在分析画布（沙盘）上运算 */
    private boolean useAnalysis = false;

    /**
     * Canvas context used together with useAnalysis; it is null until setAnalysisContext is
     * called.
     */
    private AnalysisContext analysisContext;

    /** 是否使用分析画布的维度视图 */
    private boolean analysisView = false;

    /** 是否用算法引擎汇总 */
    private boolean useAlgoAgg = true;

    /** 只运算不保存 */
    private boolean onlyCalc = false;

    /** 跳过受托单元格 */
    private boolean skipTrust = false;

    /** 运算前是否按成员范围过滤规则 */
    private boolean needFilterRule = true;

    /** 返回结果是否带维度表头 */
    private boolean hasDimHead = false;

    /** 运算结果为0时是否保存 */
    private boolean saveZero = false;

    /**
     * Maps dimension number to view id. It starts as an empty map, while QueryRequest's own
     * viewMap starts as null, so the two are separate settings.
     */
    private Map<String, Long> viewMap = new HashMap<>(16);

    /** 预算期间编码 -> 年度编码 */
    private Map<String, String> bpMemberYearMap;

    /**
     * Boolean getters here use the get prefix, except isHasDimHead.
     */
    public boolean getUseAnalysis() {
        return useAnalysis;
    }

    public void setUseAnalysis(boolean useAnalysis) {
        this.useAnalysis = useAnalysis;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public boolean getAnalysisView() {
        return analysisView;
    }

    public void setAnalysisView(boolean analysisView) {
        this.analysisView = analysisView;
    }

    public boolean getUseAlgoAgg() {
        return useAlgoAgg;
    }

    public void setUseAlgoAgg(boolean useAlgoAgg) {
        this.useAlgoAgg = useAlgoAgg;
    }

    public boolean getOnlyCalc() {
        return onlyCalc;
    }

    public void setOnlyCalc(boolean onlyCalc) {
        this.onlyCalc = onlyCalc;
    }

    public boolean getSkipTrust() {
        return skipTrust;
    }

    public void setSkipTrust(boolean skipTrust) {
        this.skipTrust = skipTrust;
    }

    public boolean getNeedFilterRule() {
        return needFilterRule;
    }

    public void setNeedFilterRule(boolean needFilterRule) {
        this.needFilterRule = needFilterRule;
    }

    public boolean isHasDimHead() {
        return hasDimHead;
    }

    public void setHasDimHead(boolean hasDimHead) {
        this.hasDimHead = hasDimHead;
    }

    public boolean getSaveZero() {
        return saveZero;
    }

    public void setSaveZero(boolean saveZero) {
        this.saveZero = saveZero;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        // Stores the map as given, so passing null replaces the empty default with null.
        this.viewMap = viewMap;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    /**
     * The field stays null until this setter is called; unlike viewMap, it has no empty default.
     */
    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }
}
