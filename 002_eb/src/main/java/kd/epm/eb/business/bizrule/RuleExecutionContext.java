/*
 * Carries the shared state of one rule execution run: the input cells and execution type, the
 * model id and cache, the rule graphs, template and log data, batch-size settings, and the
 * collections that record progress and errors. Apart from its constructors it has only getters and
 * setters, so callers fill it in as the run proceeds and read it back later. The progress lists
 * and the stash map use ConcurrentHashMap and CopyOnWriteArrayList, so several threads can add to
 * them at once. RuleDetailInfo is the per-rule entry kept in the stash map.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Maps;
import com.google.common.graph.MutableGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.bizrule.entity.RuleExecLogDetail;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.request.Options;

public class RuleExecutionContext {

    // 执行Cell、执行类型
    private List<BGCell> rawCells;
    private RuleExecuteTypeEnum ruleExecuteTypeEnum;

    // 模型信息
    private long modelId;
    private IModelCacheHelper modelCache;
    // 执行规则、选择信息上下文
    private RuleExecutionCacheContext ruleExecutionCacheContext;

    // 规则图表、图邻接表
    private MutableGraph<GraphNode> totalGraph;
    /**
     * Starts as an empty map rather than null, so callers can add entries to it at once. It is a
     * plain HashMap keyed by Long id, each key mapping to a set of Long ids.
     */
    private Map<Long, Set<Long>> totalGraphOffMap = new HashMap<>(16);
    /**
     * Unlike the adjacency map above, this graph and totalGraph stay null until their setters run.
     */
    private MutableGraph<GraphNode> totalExeGraph;

    // 整理后的数据源信息
    private RuleTemplateInfo ruleTemplateInfo;
    // 匹配的所有规则
    private List<RuleBo> allEnableRule;
    // 日志信息
    private DynamicObject logMain;
    private String example;
    private Map<Long, Set<String>> mapTemplateByRule;
    /**
     * templateMap and templateModelMap start empty. mapTemplateByRule and bpMemberYearMap start
     * null.
     */
    private Map<Long, Set<Long>> templateMap = new HashMap<>(10);
    private Map<Long, TemplateMemberModel> templateModelMap = new HashMap<>(16);
    private Map<String, String> bpMemberYearMap;
    private boolean templateScopeOpen = false;

    /**
     * 分批执行需要的配置信息
     */
    private int memberCalcLimit = 1000000;
    private int algomaxpage = 1;
    private int algoLeafPageSize = 5000000;
    private int algoNotLeafPageSize = 1000000;
    /**
     * This is a boxed Boolean, so unlike the int settings it can be set to null through
     * setOlapCalcOpt. Code that unboxes it must allow for that.
     */
    private Boolean olapCalcOpt = Boolean.TRUE;
    private int exeBatchSize = 24;
    private int ruleBpMin = 1;
    private int ruleBpMax = 3;

    /**
     * Stays null until setOptions is called; neither constructor fills it.
     */
    private Options options;

    /**
     * Holds the ids of rules already run. The field is typed as Set<Long>, so setExecutedRules can
     * swap in any set, including one that is not concurrent.
     */
    private Set<Long> executedRules = new ConcurrentHashSet();
    /**
     * Per-rule details keyed by rule id. ConcurrentHashMap rejects null keys and values, so an
     * entry cannot be stored under a null rule id.
     */
    private ConcurrentHashMap<Long, RuleDetailInfo> ruleStashMap = new ConcurrentHashMap<>(16);
    /**
     * Copy-on-write lists copy their array on every add. Readers and iterators therefore see a
     * stable snapshot while other threads append, but each append costs a full copy.
     */
    private List<String> execErrorRules = new CopyOnWriteArrayList<>();
    private List<String> errMsgs = new CopyOnWriteArrayList<>();
    private List<RuleExecLogDetail> logDetList = new CopyOnWriteArrayList<>();

    /**
     * Leaves rawCells and modelCache null and modelId at 0 until the setters are called.
     */
    public RuleExecutionContext() {
    }

    public RuleExecutionContext(List<BGCell> rawCells, long modelId, IModelCacheHelper modelCache) {
        this.rawCells = rawCells;
        this.modelId = modelId;
        this.modelCache = modelCache;
    }

    public List<BGCell> getRawCells() {
        return rawCells;
    }

    public void setRawCells(List<BGCell> rawCells) {
        this.rawCells = rawCells;
    }

    public RuleExecuteTypeEnum getRuleExecuteTypeEnum() {
        return ruleExecuteTypeEnum;
    }

    public void setRuleExecuteTypeEnum(RuleExecuteTypeEnum ruleExecuteTypeEnum) {
        this.ruleExecuteTypeEnum = ruleExecuteTypeEnum;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public RuleExecutionCacheContext getRuleExecutionCacheContext() {
        return ruleExecutionCacheContext;
    }

    public void setRuleExecutionCacheContext(RuleExecutionCacheContext ruleExecutionCacheContext) {
        this.ruleExecutionCacheContext = ruleExecutionCacheContext;
    }

    public MutableGraph<GraphNode> getTotalGraph() {
        return totalGraph;
    }

    public void setTotalGraph(MutableGraph<GraphNode> totalGraph) {
        this.totalGraph = totalGraph;
    }

    public Map<Long, Set<Long>> getTotalGraphOffMap() {
        return totalGraphOffMap;
    }

    public void setTotalGraphOffMap(Map<Long, Set<Long>> totalGraphOffMap) {
        this.totalGraphOffMap = totalGraphOffMap;
    }

    public MutableGraph<GraphNode> getTotalExeGraph() {
        return totalExeGraph;
    }

    public void setTotalExeGraph(MutableGraph<GraphNode> totalExeGraph) {
        this.totalExeGraph = totalExeGraph;
    }

    public RuleTemplateInfo getRuleTemplateInfo() {
        return ruleTemplateInfo;
    }

    public void setRuleTemplateInfo(RuleTemplateInfo ruleTemplateInfo) {
        this.ruleTemplateInfo = ruleTemplateInfo;
    }

    public List<RuleBo> getAllEnableRule() {
        return allEnableRule;
    }

    public void setAllEnableRule(List<RuleBo> allEnableRule) {
        this.allEnableRule = allEnableRule;
    }

    public DynamicObject getLogMain() {
        return logMain;
    }

    public void setLogMain(DynamicObject logMain) {
        this.logMain = logMain;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public Map<Long, Set<String>> getMapTemplateByRule() {
        return mapTemplateByRule;
    }

    public void setMapTemplateByRule(Map<Long, Set<String>> mapTemplateByRule) {
        this.mapTemplateByRule = mapTemplateByRule;
    }

    public Map<Long, Set<Long>> getTemplateMap() {
        return templateMap;
    }

    public void setTemplateMap(Map<Long, Set<Long>> templateMap) {
        this.templateMap = templateMap;
    }

    public Map<Long, TemplateMemberModel> getTemplateModelMap() {
        return templateModelMap;
    }

    public void setTemplateModelMap(Map<Long, TemplateMemberModel> templateModelMap) {
        this.templateModelMap = templateModelMap;
    }

    public boolean isTemplateScopeOpen() {
        return templateScopeOpen;
    }

    public void setTemplateScopeOpen(boolean templateScopeOpen) {
        this.templateScopeOpen = templateScopeOpen;
    }

    public int getMemberCalcLimit() {
        return memberCalcLimit;
    }

    public void setMemberCalcLimit(int memberCalcLimit) {
        this.memberCalcLimit = memberCalcLimit;
    }

    public int getAlgomaxpage() {
        return algomaxpage;
    }

    public void setAlgomaxpage(int algomaxpage) {
        this.algomaxpage = algomaxpage;
    }

    public int getAlgoLeafPageSize() {
        return algoLeafPageSize;
    }

    public void setAlgoLeafPageSize(int algoLeafPageSize) {
        this.algoLeafPageSize = algoLeafPageSize;
    }

    public int getAlgoNotLeafPageSize() {
        return algoNotLeafPageSize;
    }

    public void setAlgoNotLeafPageSize(int algoNotLeafPageSize) {
        this.algoNotLeafPageSize = algoNotLeafPageSize;
    }

    public Boolean getOlapCalcOpt() {
        return olapCalcOpt;
    }

    public int getExeBatchSize() {
        return exeBatchSize;
    }

    public void setExeBatchSize(int exeBatchSize) {
        this.exeBatchSize = exeBatchSize;
    }

    public int getRuleBpMin() {
        return ruleBpMin;
    }

    public void setRuleBpMin(int ruleBpMin) {
        this.ruleBpMin = ruleBpMin;
    }

    public int getRuleBpMax() {
        return ruleBpMax;
    }

    public void setRuleBpMax(int ruleBpMax) {
        this.ruleBpMax = ruleBpMax;
    }

    public void setOlapCalcOpt(Boolean olapCalcOpt) {
        this.olapCalcOpt = olapCalcOpt;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * The getters hand back the live collections, not copies. Adding through them changes the
     * context's own state.
     */
    public Set<Long> getExecutedRules() {
        return executedRules;
    }

    public void setExecutedRules(Set<Long> executedRules) {
        this.executedRules = executedRules;
    }

    public ConcurrentHashMap<Long, RuleDetailInfo> getRuleStashMap() {
        return ruleStashMap;
    }

    public void setRuleStashMap(ConcurrentHashMap<Long, RuleDetailInfo> ruleStashMap) {
        this.ruleStashMap = ruleStashMap;
    }

    public List<String> getExecErrorRules() {
        return execErrorRules;
    }

    public void setExecErrorRules(List<String> execErrorRules) {
        this.execErrorRules = execErrorRules;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }

    public void setErrMsgs(List<String> errMsgs) {
        this.errMsgs = errMsgs;
    }

    public List<RuleExecLogDetail> getLogDetList() {
        return logDetList;
    }

    public void setLogDetList(List<RuleExecLogDetail> logDetList) {
        this.logDetList = logDetList;
    }

    public Map<String, String> getBpMemberYearMap() {
        return bpMemberYearMap;
    }

    public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
        this.bpMemberYearMap = bpMemberYearMap;
    }

    // 执行规则详情
    public static class RuleDetailInfo {
        /**
         * ruleId can be null through the no-argument constructor, and successorDone starts false
         * unless a constructor or setter sets it.
         */
        private Long ruleId;
        private boolean successorDone;
        /**
         * The no-argument, one-argument and two-argument constructors keep this empty HashMap. The
         * three-argument constructor and the setter replace it with whatever map is passed, null
         * included.
         */
        private Map<String, Set<String>> resultDataMap = Maps.newHashMap();

        public RuleDetailInfo() {
        }


        public RuleDetailInfo(Long ruleId) {
            this.ruleId = ruleId;
        }

        public RuleDetailInfo(Long ruleId, boolean successorDone) {
            this.ruleId = ruleId;
            this.successorDone = successorDone;
        }

        public RuleDetailInfo(Long ruleId, boolean successorDone, Map<String, Set<String>> resultDataMap) {
            this.ruleId = ruleId;
            this.successorDone = successorDone;
            this.resultDataMap = resultDataMap;
        }


        public Long getRuleId() {
            return ruleId;
        }

        public void setRuleId(Long ruleId) {
            this.ruleId = ruleId;
        }

        public boolean isSuccessorDone() {
            return successorDone;
        }

        public void setSuccessorDone(boolean successorDone) {
            this.successorDone = successorDone;
        }

        public Map<String, Set<String>> getResultDataMap() {
            return resultDataMap;
        }

        public void setResultDataMap(Map<String, Set<String>> resultDataMap) {
            this.resultDataMap = resultDataMap;
        }
    }


}
