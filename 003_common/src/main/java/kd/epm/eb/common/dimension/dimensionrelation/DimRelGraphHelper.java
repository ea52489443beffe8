/*
 * Builds and queries a directed value graph of dimension member relations, where each edge value
 * records which earlier nodes, grouped by dimension number, may come before that edge.
 * addNode2Graph merges an edge into the mutable graph and widens both end nodes' period lists.
 * getPostNode works out which members of one dimension may follow a chain of pre-nodes. It
 * intersects their successors, keeps those whose periods cover the requested period and whose edge
 * from the last pre-node lists every earlier pre-node, then narrows them by read permission.
 * Results go through a per-thread store keyed by dimension number and a string of pre-node member
 * numbers, relation id, business model id and period. isValidRel replays a whole chain through
 * getPostNode step by step.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.collect.Sets;
import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;

public class DimRelGraphHelper {

    public static final Log log = LogFactory.getLog(DimRelGraphHelper.class);

    /**
     * 生成维度关联关系
     */
    public static void addNode2Graph(DimRelGraph dimRelGraph, DimRelGraphNode fromNode, DimRelGraphNode toNode, Long startPeriod, Long endPeriod, DimRelGraphNode... preOrderNodes){

        // An existing edge value is reused, so repeated calls for the same node pair add to its
        // pre-node map instead of replacing it.
        MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph = dimRelGraph.getMutableGraph();
        Optional<DimRelGraphEdge> optional = graph.edgeValue(fromNode, toNode);
        DimRelGraphEdge dimRelGraphEdge = optional.orElseGet(DimRelGraphEdge::new);
        Map<String, Set<DimRelGraphNode>> preNodes = dimRelGraphEdge.getPreNodes();
        // The pre-node map is created on first use and keyed by each pre-node's dimension number.
        if (preNodes == null){
            preNodes = new HashMap<>(16);
            dimRelGraphEdge.setPreNodes(preNodes);
        }
        // 添加期间
        if (startPeriod != null && endPeriod != null) {
            // Periods are added only when both bounds are given; a range with one null bound is
            // dropped.
            fromNode.addPeriod(startPeriod, endPeriod);
            toNode.addPeriod(startPeriod, endPeriod);
        }
        for (DimRelGraphNode preOrderNode : preOrderNodes) {
            // Pre-nodes that are equal under the node's equality fall into the same set, so
            // repeats add nothing.
            Set<DimRelGraphNode> set = preNodes.computeIfAbsent(preOrderNode.getDimNum(), (k) -> new HashSet<>(16));
            set.add(preOrderNode);
        }
        // Stores the edge, adding either node to the graph if absent; needed for a new edge,
        // harmless for a reused one.
        graph.putEdgeValue(fromNode, toNode, dimRelGraphEdge);
    }

    /**
     * 是否是有效的维度关联组合
     * @param preOrderNodes 节点数组
     */
    public static boolean isValidRel(IModelCacheHelper modelCache, long bizModelId, Long period, DimRelGraph dimRelGraph, DimRelGraphNode... preOrderNodes){
        // A chain of zero or one node has no link to check.
        if (preOrderNodes.length < 2) {
            return true;
        }

        List<DimRelGraphNode> preNodes = new ArrayList<>(preOrderNodes.length);
        // For chain A, B, C: i=0 asks whether B is among getPostNode(B's dimension, A); i=1 asks
        // whether C is among getPostNode(C's dimension, A, B). The first failing link returns
        // false.
        for (int i = 0; i < preOrderNodes.length - 1; i++) {
            preNodes.add(preOrderNodes[i]);
            DimRelGraphNode postOrderNode = preOrderNodes[i + 1];
            // Each step also passes through the period and permission filters, so a node removed
            // by them makes the chain invalid.
            Set<DimRelGraphNode> postNode = getPostNode(modelCache, bizModelId, period, postOrderNode.getDimNum(), dimRelGraph, preNodes.toArray(new DimRelGraphNode[0]));
            if (!postNode.contains(postOrderNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取符合要求的后续节点
     * @param modelCache 模型缓存
     * @param period 期间
     * @param dimNumber 维度编码
     * @param preOrderNodes 前置节点
     */
    public static Set<DimRelGraphNode> getPostNode(IModelCacheHelper modelCache, long bizModelId, Long period, String dimNumber, DimRelGraph dimRelGraph, DimRelGraphNode... preOrderNodes) {
        // 缓存 key：前置节点编码、关联ID、业务模型ID、期间
        String preNodeKey = "EMPTY_PRE";
        // Example: pre-nodes with member numbers A and B, relate id 7, business model 3 and a null
        // period give the key A!B!7!3! ending in an empty period part; with no pre-nodes it starts
        // with EMPTY_PRE instead.
        if (preOrderNodes != null && preOrderNodes.length > 0) {
            preNodeKey = Arrays.stream(preOrderNodes).map(DimRelGraphNode::getMemNum).collect(Collectors.joining(String.valueOf('!')));
        }
        preNodeKey = preNodeKey + String.valueOf('!') + dimRelGraph.getRelateId() + '!' + bizModelId + '!' + (IDUtils.isEmptyLong(period) ? "" : String.valueOf(period));
        return EpmThreadLocalUtils.getRelationPostNode(dimNumber, preNodeKey, () -> {
            ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph = dimRelGraph.getGraph();
            Set<DimRelGraphNode> result = new HashSet<>(16);
            // With no pre-nodes, every graph node of the requested dimension is a candidate.
            if (preOrderNodes == null || preOrderNodes.length == 0) {
                result = graph.nodes().stream()
                        .filter(n -> n.getDimNum().equals(dimNumber))
                        .collect(Collectors.toSet());

            } else {
                for (DimRelGraphNode preOrderNode : preOrderNodes) {
                    // Guava's successors throws IllegalArgumentException for a node not in the
                    // graph, so absent pre-nodes are checked first.
                    if (!graph.nodes().contains(preOrderNode)) {
                        continue;
                    }
                    Set<DimRelGraphNode> successors = graph.successors(preOrderNode);
                    Set<DimRelGraphNode> dimRelGraphNodes = successors.stream()
                            .filter(dimRelNode -> dimNumber.equals(dimRelNode.getDimNum())).collect(Collectors.toSet());
                    // Candidates are intersected across all pre-nodes; until a pre-node gives some,
                    // the next pre-node's successors are taken, and once the intersection is empty
                    // nothing can follow. Pre-nodes absent from the graph are skipped, not treated
                    // as blocking.
                    if (result.isEmpty()) {
                        result = dimRelGraphNodes;
                    } else {
                        // Example: candidates {X, Y} and successors {Y, Z} give {Y}.
                        // Sets.intersection returns a view of both sets rather than a new set.
                        result = (Set<DimRelGraphNode>) Sets.intersection(result, dimRelGraphNodes);
                        if (result.isEmpty()) {
                            break;
                        }
                    }
                }
            }
            // Period and chain checks run before the permission filter, on the merged candidates.
            Set<DimRelGraphNode> nodes = filterValidNode(modelCache, graph, result, period, preOrderNodes);
            // 过滤维度权限
            if (bizModelId > 0) {
                // A dimension missing from the view map gives null, and filterPerm then reads
                // permissions for view 0.
                List<Long> viewIds = dimRelGraph.getDimViewMap().get(dimNumber);
                return filterPerm(modelCache, bizModelId, dimNumber, viewIds, nodes);
            }
            return nodes;
        });
    }

    /**
     * 过滤维度权限
     */
    private static Set<DimRelGraphNode> filterPerm(IModelCacheHelper modelCache, long bizModelId, String dimensionModel, List<Long> viewIds, Set<DimRelGraphNode> postNodes) {
        if (postNodes.isEmpty() || bizModelId == 0) {
            return postNodes;
        }
        Long modelId = modelCache.getModelobj().getId();
        // 当前线程下是否过滤权限
        if (EpmThreadLocalUtils.isNoCheckMemPerm(modelId)) {
            return postNodes;
        }
        Set<String> permMemberNumbers = new HashSet<>();
        // 检查视角设置：
        if (CollectionUtils.isNotEmpty(viewIds) && !View.NoViewDimNums.contains(dimensionModel)) {
            for (Long viewId : viewIds) {
                Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(dimensionModel, modelId, bizModelId, viewId, DimMembPermType.READ, true);
                if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                    permMemberNumbers.addAll(permMembNumbers);
                }
            }
        } else {
            Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(dimensionModel, modelId, bizModelId, 0L, DimMembPermType.READ, true);
            if (CollectionUtils.isNotEmpty(permMembNumbers)) {
                permMemberNumbers.addAll(permMembNumbers);
            }
        }
        // When no readable member numbers are found, the candidates come back unfiltered.
        if (CollectionUtils.isEmpty(permMemberNumbers)) {
            return postNodes;
        }

        // Nodes are kept by member number, not by node identity.
        return postNodes.stream().filter(node -> permMemberNumbers.contains(node.getMemNum())).collect(Collectors.toSet());
    }

    /**
     * 过滤满足条件的节点
     * @param modelCache 模型缓存
     * @param graph 图
     * @param postNodes 对应维度所有的后继节点
     * @param period 期间
     * @param preOrderNodes 前置节点
     */
    private static Set<DimRelGraphNode> filterValidNode(IModelCacheHelper modelCache, ValueGraph<DimRelGraphNode, DimRelGraphEdge> graph, Set<DimRelGraphNode> postNodes, Long period, DimRelGraphNode... preOrderNodes) {
        if (postNodes.isEmpty()) {
            return postNodes;
        }
        Set<DimRelGraphNode> resultNodes = new HashSet<>(postNodes.size());
        // Only the last pre-node's edge to each candidate is checked against the earlier
        // pre-nodes.
        DimRelGraphNode preNode = preOrderNodes.length > 0 ? preOrderNodes[preOrderNodes.length - 1] : null;
        postNodes.forEach(postNode -> {
            // A null or 0 period matches regardless of ranges. Nodes with no period list and a
            // positive period never match.
            boolean match = period == null || period == 0;
            //1.期间节点校验
            List<Pair<Long, Long>> periodList = postNode.getPeriodList();
            // Any one period pair accepted by isValidPeriod is enough to match.
            if (periodList != null && period != null && period > 0) {
                for (Pair<Long, Long> pair : periodList) {
                    if (isValidPeriod(pair.getLeft(), pair.getRight(), modelCache, period)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                // Returning from the lambda drops this candidate and moves to the next.
                return;
            }
            //2.前根节点校验
            //上一个节点
            if (preNode != null) {
                // Example: chain A, B and candidate C pass only if edge B to C lists A under A's
                // dimension number. A missing edge or a missing pre-node map does not reject the
                // candidate.
                Optional<DimRelGraphEdge> optional = graph.edgeValue(preNode, postNode);
                if (optional.isPresent()) {
                    DimRelGraphEdge dimRelGraphEdge = optional.get();

                    // Stops before the last pre-node, since that node is the edge's own source.
                    for (int i = 0; i < preOrderNodes.length - 1; i++) {
                        DimRelGraphNode preOrderNode = preOrderNodes[i];
                        Map<String, Set<DimRelGraphNode>> preNodes = dimRelGraphEdge.getPreNodes();
                        if (preNodes == null) {
                            continue;
                        }
                        Set<DimRelGraphNode> set = preNodes.get(preOrderNode.getDimNum());
                        if (set == null || !set.contains(preOrderNode)) {
                            match = false;
                            break;
                        }
                    }
                }
            }
            if (match) {
                resultNodes.add(postNode);
            }
        });
        return resultNodes;
    }

    /**
     * 判断期间是否符合要求
     */
    private static boolean isValidPeriod(long startPeriod, long endPeriod, IModelCacheHelper modelCache, Long periodId) {
        // A null or zero period id is accepted by any range.
        if (periodId == null || 0L == periodId) {
            return true;
        }
        // 无任何期间的情况
        if (startPeriod == 0 && endPeriod == 0) {
            return true;
        }
        // A period id with no member in the budget period dimension is accepted.
        Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodId);
        if (member == null) {
            return true;
        }
        List<Member> members = new ArrayList<>(10);
        // A non-leaf period is expanded to its detail children, and every one must fall in range.
        if (member.isLeaf()) {
            members.add(member);
        } else {
            members = modelCache.getDetailChildren(member);
        }
        boolean isValid = true;
        try {
            // Members whose numbers end in these two suffixes are left out of the range test.
            List<Member> finalMembers = members.stream()
                    .filter(e -> !e.getNumber().endsWith("._inv") && !e.getNumber().endsWith(".cosmic_invisible"))
                    .collect(Collectors.toList());

            // A zero start or end bound leaves that side open: year 0 month 1 up to year 9999
            // month 12.
            int startYear = 0, startMon = 1, endYear = 9999, endMon = 12;
            if (startPeriod != 0) {
                Member startPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, startPeriod);
                // Member numbers are split at the first dot; FY is stripped from the year part and
                // M from the month part before parsing each as an integer.
                String[] startPeriodMemberStr = startPeriodMember.getNumber().split("\\.");
                startYear = Integer.parseInt(startPeriodMemberStr[0].replace("FY", ""));
                startMon = Integer.parseInt(startPeriodMemberStr[1].replace("M", ""));
            }
            if (endPeriod != 0) {
                Member endPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, endPeriod);
                String[] endPeriodMemberStr = endPeriodMember.getNumber().split("\\.");
                endYear = Integer.parseInt(endPeriodMemberStr[0].replace("FY", ""));
                endMon = Integer.parseInt(endPeriodMemberStr[1].replace("M", ""));
            }
            for (Member member1 : finalMembers) {
                String[] memberStr = member1.getNumber().split("\\.");
                int year = Integer.parseInt(memberStr[0].replace("FY", ""));
                int mon = Integer.parseInt(memberStr[1].replace("M", ""));
                // Example: range year 5 month 4 to year 6 month 2. Year 5 month 3 fails the start
                // check, year 6 month 3 fails the end check, and year 6 month 2 passes.
                if (year >= startYear && year <= endYear) {
                    if (year == startYear && mon < startMon) {
                        isValid = false;
                        // The continue skips only the end check; the loop still tests the
                        // remaining members, but one failure keeps the result false.
                        continue;
                    }

                    if (year == endYear && mon > endMon) {
                        isValid = false;
                    }
                } else {
                    isValid = false;
                }
            }
        } catch (Exception e) {
            // A lookup or parse failure, such as a number with no dot or a missing bound member,
            // is logged and the flag as set so far is returned, which is true if no member had
            // failed yet.
            log.error(e.getMessage(), e);
        }
        return isValid;
    }
}
