/*
 * Narrows a list of rules to those whose left-side members overlap a per-dimension member scope,
 * and wraps each survivor with its own calculation request. matchRules reads the candidate rules
 * and the model cache from a LeafRuleTraceContext, so beMatchRules must be set on it first. The
 * scope it uses is the leftScope argument, not the scope stored in the context.
 * LeafRuleTraceContext bundles that scope, the rule lists, a rule dependency graph, the model
 * cache and a directed execution graph that starts empty.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.MutableGraph;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

public class LeafRuleTraceHelper {


    /**
     * For each rule, every dimension of leftScope is checked in map order. A dimension the rule
     * does not constrain keeps the whole scope set; otherwise only the members the rule also lists
     * are kept. Example: scope Account {a1,a2} with rule Account {a2,a3} gives exe scope Account
     * {a2}, while rule Account {a3} drops the rule. The output keeps the order of beMatchRules.
     */
    public static List<RuleNodeBo> matchRules(LeafRuleTraceContext traceRuleContext, Map<String, Set<String>> leftScope) {
        IModelCacheHelper modelCache = traceRuleContext.getModelCache();
        List<RuleDto> beMatchRules = traceRuleContext.beMatchRules;

        // 左侧范围和规则是否有交集，如果无交集则跳过
        List<RuleNodeBo> ruleList = Lists.newArrayList();
        // Holds the ids of rules found with an empty intersection. It is consulted after the inner
        // loop to decide whether a request is built.
        Set<Long> unMatchSet = Sets.newHashSet();
        for (RuleDto rule : beMatchRules) {
            Map<String, Set<String>> leftMembers = rule.getLeftMembers();
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            for (Map.Entry<String, Set<String>> entry : leftScope.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                Set<String> ruleMembers = leftMembers.get(dimNumber);
                if (ruleMembers == null) {
                    exeScope.put(dimNumber, memSet);
                } else {
                    Set<String> interSet = memSet.stream().filter(ruleMembers::contains).collect(Collectors.toSet());
                    if (interSet.isEmpty()) {
                        // 维度无交集，则此规则无需执行
                        unMatchSet.add(rule.getId());
                        // Leaving on the first empty dimension leaves exeScope partly filled. That
                        // partial scope is never used because the rule is skipped below.
                        break;
                    } else {
                        exeScope.put(dimNumber, interSet);
                    }
                }
            }
            // The test is by rule id, so a later rule sharing an id already recorded here is
            // skipped as well.
            if (!unMatchSet.contains(rule.getId())) {
                // 构建执行范围
                Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, exeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
                // Each request carries the model id, that dataset, the trimmed scope and only this
                // one rule.
                AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId, exeScope, Collections.singletonList(rule));

                String ruleId = rule.getId().toString();
                ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
            }
        }
        return ruleList;
    }


    /**
     * The constructor fills four fields. beMatchRules and bpMemberYearMap stay null until their
     * setters are called.
     */
    public static class LeafRuleTraceContext {

        private Map<String, Set<String>> leftScope;
        private List<RuleDto> allRules;
        MutableGraph<GraphNode> graph;
        private IModelCacheHelper modelCache;
        private List<RuleDto> beMatchRules;
        private Map<String, String> bpMemberYearMap;

        /**
         * Built per context as a directed graph that rejects self-loops. It is never null unless
         * setExecGraph passes null.
         */
        private MutableGraph<RuleNodeBo> execGraph = GraphBuilder.directed().allowsSelfLoops(false).build();

        public LeafRuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> allRules, MutableGraph<GraphNode> graph, IModelCacheHelper modelCache) {
            this.leftScope = leftScope;
            this.allRules = allRules;
            this.graph = graph;
            this.modelCache = modelCache;
        }

        public List<RuleDto> getAllRules() {
            return allRules;
        }

        public void setAllRules(List<RuleDto> allRules) {
            this.allRules = allRules;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }

        public MutableGraph<GraphNode> getGraph() {
            return graph;
        }

        public void setGraph(MutableGraph<GraphNode> graph) {
            this.graph = graph;
        }

        public MutableGraph<RuleNodeBo> getExecGraph() {
            return execGraph;
        }

        public void setExecGraph(MutableGraph<RuleNodeBo> execGraph) {
            this.execGraph = execGraph;
        }

        public Map<String, Set<String>> getLeftScope() {
            return leftScope;
        }

        public void setLeftScope(Map<String, Set<String>> leftScope) {
            this.leftScope = leftScope;
        }

        public List<RuleDto> getBeMatchRules() {
            return beMatchRules;
        }

        public void setBeMatchRules(List<RuleDto> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }

        public Map<String, String> getBpMemberYearMap() {
            return bpMemberYearMap;
        }

        public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
            this.bpMemberYearMap = bpMemberYearMap;
        }

    }

}
