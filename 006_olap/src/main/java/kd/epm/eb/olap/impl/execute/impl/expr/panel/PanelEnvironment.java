package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * 规则组件格式输出（报表中展示业务规则）的环境
 */
public class PanelEnvironment {

    private IModelCacheHelper modelCache;

    private MemberPropCache memberPropCache;

    private RuleDto ruleDto;

    private String ruleKey;

    private Long leftDataSetId;

    /** 左侧单元格的成员：维度编码 -> 成员编码 */
    private Map<String, Set<String>> leftMemberCollect = new HashMap<>(16);

    private Map<String, Long> viewMap = new HashMap<>(16);

    private Map<String, RuleFunction> functionMap = new HashMap<>(16);

    private Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = new HashMap<>(16);

    private AnalysisContext analysisContext;

    /** 函数key -> 模拟运算值 */
    private final Map<String, String> funcValueMap = new HashMap<>(16);

    /**
     * Final with no setter, like funcValueMap and showInPageFuncValueMap, so callers fill it
     * through the getter and it is never replaced or null.
     */
    private final Map<String, Integer> showInPageFuncCountMap = new HashMap<>(16);

    private final Map<String, Map<Integer, String>> showInPageFuncValueMap = new HashMap<>(16);

    /**
     * Counter behind createKey; it starts at 0 for each new environment.
     */
    private int keySeq = 0;

    /**
     * 生成本次输出中唯一的展示段key
     */
    public String createKey() {
        // Post-increment gives panel_0, then panel_1, and so on in call order.
        return "panel_" + (keySeq++);
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public void setMemberPropCache(MemberPropCache memberPropCache) {
        this.memberPropCache = memberPropCache;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public String getRuleKey() {
        return ruleKey;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public Long getLeftDataSetId() {
        return leftDataSetId;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public Map<String, Set<String>> getLeftMemberCollect() {
        return leftMemberCollect;
    }

    public void setLeftMemberCollect(Map<String, Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    public Map<String, RuleFunction> getFunctionMap() {
        return functionMap;
    }

    public void setFunctionMap(Map<String, RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        return ruleMemberMap;
    }

    public void setRuleMemberMap(Map<String, ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public AnalysisContext getAnalysisContext() {
        return analysisContext;
    }

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    public Map<String, String> getFuncValueMap() {
        return funcValueMap;
    }

    public Map<String, Integer> getShowInPageFuncCountMap() {
        return showInPageFuncCountMap;
    }

    public Map<String, Map<Integer, String>> getShowInPageFuncValueMap() {
        return showInPageFuncValueMap;
    }
}
