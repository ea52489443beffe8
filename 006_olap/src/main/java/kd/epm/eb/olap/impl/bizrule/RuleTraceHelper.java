/*
 * Splits the execution of a started business rule into groups, one per budget period, each listing
 * the rule nodes to run and the member scope each node runs with. findExecuteRules gathers the
 * period members from the left scope and the candidate rules and orders them. It keeps only
 * periods inside a year window around the current year. For each period it builds a start node
 * narrowed to that period, and matchRules adds the candidate rules reached from it. matchRules
 * walks a graph of the candidates layer by layer, in topological order. For each rule it
 * intersects the rule's right-side ranges with a scope that grows as rules are visited, giving
 * that rule's execution scope. RuleTraceContext carries the inputs, the caches and the
 * readyRuleSet, which keeps a rule and first-period pair from being planned twice across groups;
 * handleBeginRule finally widens each group's start node with the left members of the start rule's
 * predecessors.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.MutableGraph;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.RuleGraphUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 拆分规则：按期间把要执行的规则拆成若干组，每组记录参与计算的成员范围
 */
@SuppressWarnings({"all"})
public class RuleTraceHelper {
   // Logs only the start and the end of the split.
   private static final Log log = LogFactory.getLog(RuleTraceHelper.class);

   /**
    * 拆分规则，结果写入上下文的 rowRuleList
    *
    * @param ctx 规则拆分上下文
    */
   public static void findExecuteRules(RuleTraceContext ctx) {
      log.info("拆分规则start");
      List<List<RuleNodeBo>> rowRuleList = Lists.newArrayListWithExpectedSize(12);
      RuleBo startRule = ctx.getStartRule();
      startRule.getRuleDto().getOffsetMap();

      //收集所有规则的期间成员
      Set<String> bpSet = new HashSet<>(ctx.getLeftScope().get(SysDimensionEnum.BudgetPeriod.getNumber()));
      //可以带偏移的，期间维没有维度显示全部

      boolean reverse = false; //期间是否倒序遍历
      // Each candidate adds its left period members, so the groups cover every period that any
      // rule in the chain writes.
      for (RuleDto beMatchRule : ctx.getBeMatchRules()) {
         Set<String> set = beMatchRule.getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
         // A rule counts as period-shifted if it has any entry in its offset map, or if its
         // formula text calls PeriodShift.
         boolean hasOffset = MapUtils.isNotEmpty(beMatchRule.getOffsetMap()) || beMatchRule.getFormulaString().contains("PeriodShift");
         //自定义规则建立公式时，可以不选维度，执行时全展开，那此处要偏移，左值就按默认来算，
         if (hasOffset && CollectionUtils.isEmpty(set)) {
            // A shifted rule with no period members on the left runs over the whole dimension, so
            // every period member of the model is taken from the context cache.
            set = ctx.getAllMemCache(SysDimensionEnum.BudgetPeriod.getNumber());
         }
         if (CollectionUtils.isNotEmpty(set)) {
            bpSet.addAll(set);
         }

         //只要有一个+ 全都当成+
         if (!reverse) {
            // A single positive offset anywhere flips the period order for all groups; once
            // reverse is true, the check is not run again.
            if (beMatchRule.getOffsetMap() != null && beMatchRule.getOffsetMap().values().stream().anyMatch(offset -> offset > 0)) {
               reverse = true;
            }
         }
      }


      //所有要执行规则的期间成员，升序排列，有正偏移时倒序
      List<String> sortedBpSet = bpSet.stream().sorted(String::compareTo).collect(Collectors.toList());
      // With reverse set, groups are built from the latest period back to the earliest.
      if (reverse) {
         Collections.reverse(sortedBpSet);
      }

      // With no periods at all, no groups are built, and the context's rowRuleList is left as it
      // was.
      if (sortedBpSet.isEmpty()) {
         return;
      }


      // A separate linked map built from the left scope is the template from which each period
      // group's scope is made below.
      Map<String, Set<String>> mergeScope = Maps.newLinkedHashMap();
      kd.epm.eb.common.utils.MapUtils.mergeMap(ctx.getLeftScope(), mergeScope);
      // Trims the ordered list in place; if it trims everything, the loop below does nothing and
      // an empty group list is stored.
      subSortedBpSet(sortedBpSet, ctx);

      //获取起始的触发范围
      for (String minStartBp : sortedBpSet) {
         // Each group gets its own sets for every dimension, so later additions to one group's
         // start request do not reach the others.
         Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
         mergeScope.forEach((k, v) -> {
            exeScope.put(k, new HashSet<>(v));
            // The period dimension is replaced by a set holding only this group's period, e.g.
            // scope periods {A, B} give a group for A with {A} and a group for B with {B}.
            if ((SysDimensionEnum.BudgetPeriod.getNumber()).equals(k)) {
               HashSet<String> minStartBpSet = new HashSet<>();
               minStartBpSet.add(minStartBp);
               exeScope.put(k, minStartBpSet);
            }
         });

         // The dataset is taken from the first Account member of the left scope, so the left scope
         // must hold a non-empty Account set.
         Long dsId = ctx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null,
            ctx.getLeftScope().get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();

         //请求
         AlgoCalcRequest calcRequest = new AlgoCalcRequest(ctx.getModelCache().getModelobj()
            .getId(), dsId, ctx.getViewMap(), exeScope, Collections.singletonList(startRule.getRuleDto()));
         //加开始的规则
         String ruleId = startRule.getId().toString() + "_" + minStartBp;
         // The node id joins the start rule id and the period, e.g. rule 101 and period A give
         // "101_A", the same key form that matchRules stores in readyRuleSet.
         RuleNodeBo beginRule = new RuleNodeBo(ruleId, startRule.getRuleDto(), calcRequest);

         // Collects the nodes that matchRules plans from this start node.
         List<RuleNodeBo> rightRules = Lists.newArrayListWithExpectedSize(10);
         // Matching uses the start node's scope, which is narrowed to this one period.
         findRightRules(ctx, beginRule, rightRules);

         // The start node's id is never added to readyRuleSet in this method, so this check only
         // holds if a node with the same id was planned earlier.
         if (!ctx.getReadyRuleSet().contains(beginRule.getRuleId())) {
            rightRules.add(beginRule);
         }


         // An empty match list still gets the start node, so every period that survives the trim
         // yields a group.
         if (!rightRules.isEmpty()) {
            // Drops any node with the same id, then places the start node first, where
            // handleBeginRule expects it.
            rightRules.removeIf(e -> e.getRuleId().equals(beginRule.getRuleId()));
            rightRules.add(0, beginRule);
            rowRuleList.add(rightRules);
         }
      }


      //为每组的起始规则补上前置规则用到的维度成员
      handleBeginRule(ctx, rowRuleList, startRule);
      // The groups are published only after handleBeginRule has widened their start nodes.
      ctx.setRowRuleList(rowRuleList);

      log.info("拆分规则end");

   }

   //为每组的起始规则补上前置规则右侧用到的维度的左侧成员
   public static void handleBeginRule(RuleTraceContext ctx, List<List<RuleNodeBo>> rowRuleList, RuleBo startRule) {

      // Holds the candidate rules whose successor list names the start rule.
      List<RuleDto> beginRulePres = new ArrayList<>(10);
      //找出后继中包含起始规则的前置规则
      ctx.getBeMatchRules().forEach(r -> {
         // Rules with no successors cannot precede the start rule.
         if (StringUtils.isBlank(r.getSuccessors())) {
            return;
         }

         // Successors are a comma-separated id list; each entry must parse as a long, or parseLong
         // throws.
         String[] successorArr = StringUtils.split(r.getSuccessors(), ",");
         for (String su : successorArr) {
            long nodeId = Long.parseLong(su);
            // Once the start rule's id is found, the rule is recorded once and the rest of its
            // list is skipped.
            if (startRule.getId().equals(nodeId)) {
               beginRulePres.add(r);
               return;
            }

         }
      });

      // 前置规则参与计算的 右侧维集合
      Map<String, Set<String>> extMap = new ConcurrentHashMap<>(16);

      // The map is filled dimension by dimension from the predecessors' right-side page members.
      beginRulePres.forEach(r -> {
         //只考虑右侧用到的 比如 entity
         Map<String, Dimension> ruleDimMap = ctx.getModelCache().getDimensionMap(r.getDataSetId());
         Map<String, Map<String, Set<String>>> rightPageMembers = r.getRightPageMembers();
         rightPageMembers.forEach((rItem, scopeMap) -> {
            scopeMap.forEach((dim, memSet) -> {
               if (CollectionUtils.isNotEmpty(memSet) && ruleDimMap.containsKey(dim)) {
                  // Adds the predecessor's left members for any dimension its right side uses. If
                  // that rule has no left members on the dimension, nothing is added for it.
                  Set<String> leftMemSet = r.getLeftMembers().get(dim);
                  if (CollectionUtils.isNotEmpty(leftMemSet)) {
                     extMap.computeIfAbsent(dim, k -> new HashSet<>(16)).addAll(leftMemSet);
                  }
               }
            });
         });

      });

      //前面规则 的右侧维成员 与其他保持一致，不用再取交集了
      if (!extMap.isEmpty()) {
         //遍历每组的起始规则，为他们补上成员
         for (List<RuleNodeBo> batchList : rowRuleList) {
            // Index 0 of every group is the start node placed there by findExecuteRules.
            RuleNodeBo beginRule0 = batchList.get(0);
            if (beginRule0 == null) continue;
            Map<String, Set<String>> memberInfo = beginRule0.getCalcRequest().getMemberInfo();
            // Only dimensions already in the start request are extended; dimensions found only in
            // extMap are ignored. Iterating a key copy keeps the loop apart from the map that is
            // being changed.
            Set<String> keySet = new HashSet<>(memberInfo.keySet());
            keySet.forEach(dim -> {
               Set<String> extSet = extMap.get(dim);
               if (CollectionUtils.isNotEmpty(extSet)) {
                  // Adds the extra members directly to the set held by the start node's request.
                  memberInfo.get(dim).addAll(extSet);
               }
            });

         }
      }
   }

   // Removes, in place, the periods whose year is outside the window [current year minus
   // ruleBpMin, current year plus ruleBpMax].
   private static void subSortedBpSet(List<String> sortedBpSet, RuleTraceContext ctx) {
      // The window follows the system clock, so the same inputs can give different groups in
      // different years.
      LocalDate now = LocalDate.now();
      int nowYear = now.getYear();
      int minYear = nowYear - ctx.getRuleBpMin();
      int maxYear = nowYear + ctx.getRuleBpMax();
      Iterator<String> ite = sortedBpSet.iterator();
      while (ite.hasNext()) {
         String bp = ite.next();
         // Characters 2 to 5 of each member number must be a four-digit year. With the defaults, a
         // current year of 2025 gives a window of 2024 to 2028: a member reading 2023 there is
         // removed, and one reading 2026 is kept.
         int bpYear = Integer.parseInt(bp.substring(2, 6));
         if (bpYear >= minYear && bpYear <= maxYear) {
            continue;
         }
         ite.remove();
      }
   }

   // Plans the rules reached from currRule, using its request scope as the starting scope, and
   // appends them to rightRules.
   public static void findRightRules(RuleTraceContext ctx, RuleNodeBo currRule,
                                     List<RuleNodeBo> rightRules) {
      Map<String, Set<String>> leftScope = currRule.getCalcRequest().getMemberInfo();

      // Returned nodes are already in topological order and have already been registered in
      // readyRuleSet.
      List<RuleNodeBo> matchRules = matchRules(leftScope, ctx, currRule);
      if (!matchRules.isEmpty()) {
         rightRules.addAll(matchRules);
      }

   }

   /**
    * 根据匹配上规则的语句和前面的语句利用图按拓扑顺序找出要执行的规则及其执行范围
    */
   private static List<RuleNodeBo> matchRules(Map<String, Set<String>> preLeftScope,
                                              RuleTraceContext ctx,
                                              RuleNodeBo currRule) {

      // The model cache is used for dimension lists, member lookups and period offsets throughout
      // the walk.
      IModelCacheHelper modelCache = ctx.getModelCache();
      List<RuleDto> beMatchRules = ctx.beMatchRules;

      // newPreLeftScope starts as the current node's scope and grows as rules are visited, so
      // later rules intersect against a wider scope.
      Map<String, Set<String>> newPreLeftScope = Maps.newHashMapWithExpectedSize(preLeftScope.size());
      kd.epm.eb.common.utils.MapUtils.mergeMap(preLeftScope, newPreLeftScope);
      // Collects the nodes planned in this walk.
      List<RuleNodeBo> ruleList = Lists.newArrayList();

      // Maps each rule id to the periods its planned predecessors produced. The size hint is the
      // candidate count minus one, so at least one candidate rule is required.
      Map<Long, Set<String>> successorBpMap = Maps.newHashMapWithExpectedSize(beMatchRules.size() - 1);

      // Maps a year member to its period members; used when shifting by whole years.
      Map<String, Set<String>> bpMemberSetMap = modelCache.getBpMemberSetMap();

      // Peels the graph one layer at a time: each round takes the nodes that have no incoming
      // edges, then removes them, which exposes the next layer. The loop ends only when every node
      // has been removed, so each round must find such a node.
      MutableGraph<Long> graph = RuleGraphUtils.buildDagGraph(beMatchRules);
      while (!graph.nodes().isEmpty()) {
         Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
         if (CollectionUtils.isNotEmpty(zeroNodes)) {
            // Layer members are processed in the order of the candidate list.
            List<RuleDto> zeroRules = beMatchRules.stream().filter(ruleDto -> zeroNodes.contains(ruleDto.getId())).collect(Collectors.toList());
            for (RuleDto rule : zeroRules) {
               //排除当前触发的规则
               if (rule.getId().equals(currRule.getRuleDto().getId())) {
                  // The triggering rule plans nothing here, but it is still removed from the graph
                  // with its layer below.
                  continue;
               }

               // For each dimension a right item references that is already in scope, the rule's
               // left members are added, so its successors can match against what this rule
               // writes.
               for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {
                  Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                  //被引用到的维要更新
                  refMemberMap.forEach((k, v) -> {
                     if (newPreLeftScope.containsKey(k)) {
                        Set<String> ruleMemSet1 = rule.getLeftMembers().get(k);
                        if (CollectionUtils.isNotEmpty(ruleMemSet1)) {
                           newPreLeftScope.get(k).addAll(ruleMemSet1);
                        }
                     }
                  });
               }


               // Collects this rule's execution scope as the union of the ranges worked out from
               // each right item.
               Map<String, Set<String>> ruleExeScope = Maps.newLinkedHashMap();
               //左侧按最左侧来
               Map<String, Set<String>> ruleScope = rule.getLeftMembers();

               //遍历每一项 找到要执行的最小 并集
               for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {

                  Map<String, Set<String>> itemRightScope = Maps.newLinkedHashMap();
                  Map<String, Set<String>> itemRefMemberMap = rightItemDto.getRefMemberMap();
                  Long rightDataSetId = rightItemDto.getDataSetId();
                  List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
                  String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();


                  // A right item survives only if every dimension of its dataset yields a
                  // non-empty range; any dimension that fails clears the item and stops the loop.
                  for (Dimension rDim : rightDimensionList) {
                     String rDimNumber = rDim.getNumber();

                     //右侧维不在要值的范围时 将当前维清空
                     if (!newPreLeftScope.containsKey(rDimNumber)) {
                        itemRightScope.clear();
                        break;
                     }

                     //当前要取的值的范围
                     Set<String> preMemSet = newPreLeftScope.get(rDimNumber);

                     //引用自身期间，
                     if (bpDimNumber.equals(rDimNumber)) {
                        //如果有要值的后置规则 需要按后置规则传过来的值
                        Set<String> suBpSet = successorBpMap.get(rule.getId());
                        if (suBpSet != null) {
                           preMemSet = new HashSet<>(suBpSet);
                        }
                     }

                     //维度成员范围,规则对应右侧值 如果没有就默认取左侧
                     //如果所选范围不为交叉，那么本行规则可以被排除了
                     //判断与上一轮要成员的交集
                     Map<String, Set<String>> itemRightMemberMap = rule.getRightMembers().get(rightItemDto.getMemberKey());
                     // The item's configured right-side members are looked up by its member key.
                     Set<String> itemSet = itemRightMemberMap.get(rDimNumber);
                     //如果当前维度没有配置值域 就取左侧维度值域，那么本轮就不会被排除。公式调用时左侧也是，所以不会关系值域
                     if (CollectionUtils.isEmpty(itemSet)) {
                        itemSet = ruleScope.get(rDimNumber);
                     }

                     //如果当前维是期间 且有偏移， 那么 就要用左侧值偏移过的范围来取交
                     if (bpDimNumber.equals(rDimNumber) && rightItemDto.getPeriodOffset() != null) {

                        // The shifted range is worked out from the rule's left periods.
                        Set<String> bpSet = ruleScope.get(bpDimNumber);
                        // With no left periods, the scope's periods are used unchanged.
                        if (bpSet == null) {
                           itemRightScope.put(rDimNumber, preMemSet);//该规则日期不带偏移
                           continue;
                        }
                        Set<String> bpNewSet = AlgoCalcUtils.getNewBpMemSetByOffset(modelCache, rightItemDto.isYearOffsetVar(),
                           rightItemDto.getPeriodOffset(), rightItemDto.getDefinePeriod(), bpSet, ctx.getBpMemberYearMap(), false, false, Maps.newHashMapWithExpectedSize(0), null);
                        // Keeps the shifted periods that are in scope, e.g. shifted {A, B} against
                        // scope {B, C} gives {B}; an empty result means the item does not touch
                        // this scope.
                        Set<String> interSet = bpNewSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                        if (!interSet.isEmpty()) {
                           itemRightScope.put(rDimNumber, interSet);
                        } else {
                           //当前维度与规则带偏移的集合无交集值域 那说明本规则无关
                           itemRightScope.clear();
                           break;
                        }
                     } else {
                        //维度成员在上一轮的交集中或没有配置值域的，就执行该规则。如果配置的值域与上一轮不交集，就跳过本轮
                        if (CollectionUtils.isEmpty(itemSet)) {
                           itemRightScope.put(rDimNumber, preMemSet);
                        } else {
                           Set<String> interSet = itemSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                           if (!interSet.isEmpty()) {
                              itemRightScope.put(rDimNumber, interSet);
                           } else {
                              itemRightScope.clear();
                              break;
                           }
                        }
                     }
                  }

                  // Items whose range was cleared add nothing to the rule's scope.
                  if (MapUtils.isEmpty(itemRightScope)) {
                     continue;
                  }

                  //期间按最小交集，其他维度成员按左侧维度范围,rightItemDto key可能带offset index编号  与rule  offset key只会带编号
                  Integer itemOffset = rule.getOffsetMap().get(rightItemDto.getMemberKey());
                  boolean itemHasOffSet = itemOffset != null;
                  // Builds the left-side range for this item, dimension by dimension over the
                  // rule's own dataset.
                  Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(itemRightScope.size());
                  List<Dimension> dimensionList = modelCache.getDimensionList(rule.getDataSetId());
                  for (Dimension leftDimension : dimensionList) {
                     String dimNumber = leftDimension.getNumber();
                     //根据右侧的维度成员情况来生成左侧的执行范围
                     Set<String> rightMemSet = itemRightScope.get(dimNumber);
                     Set<String> ruleMemSet = ruleScope.get(dimNumber);
                     // All dimensions except a shifted item's period dimension take one of three
                     // sources: the left members when the right side has no range, the right-side
                     // overlap when there is no function reference, and the left members again
                     // when there is one.
                     if (!itemHasOffSet || !bpDimNumber.equals(dimNumber)) {
                        //右侧无数据时由左侧来
                        if (!itemRightScope.containsKey(dimNumber)) {
                           returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                           continue;
                        } else if (itemRefMemberMap.get(dimNumber) == null) {
                           //取右侧交集的值
                           returnBackLeftTrimRange.put(dimNumber, rightMemSet);
                           continue;
                        } else {
                           //有函数引用时取左侧
                           returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                           continue;
                        }
                     } else {
                        //右侧有带偏移 则 左侧没偏移 以最小交集为计算范围 往前按偏移量推一期
                        Set<String> bpNewSet = Sets.newHashSet();
                        boolean hasNullBp = false;
                        // With a year offset, each year of the right periods moves to a level-2
                        // member, and every period of that member is added.
                        if (rightItemDto.isYearOffsetVar()) {
                           //按年偏移
                           Set<String> bpYearSet = AlgoCalcUtils.getBpYearSet(rightMemSet, ctx.getBpMemberYearMap());
                           for (String bpYear : bpYearSet) {
                              Member bpMember = modelCache.getMemberOffsetByLevel(bpDimNumber, null,
                                 bpYear, -rightItemDto.getPeriodOffset(), 2);
                              if (bpMember == null) {
                                 hasNullBp = true;
                                 break;
                              } else {
                                 bpNewSet.addAll(bpMemberSetMap.get(bpMember.getNumber()));
                              }
                           }
                        } else {
                           //按期偏移
                           for (String bp : rightMemSet) {
                              // Without a year offset, each right period moves back by the offset
                              // one period at a time.
                              Member bpMember = modelCache.getMemberOffset(bpDimNumber, bp, -rightItemDto.getPeriodOffset());
                              if (bpMember == null) {
                                 hasNullBp = true;
                                 break;
                              } else {
                                 bpNewSet.add(bpMember.getNumber());
                              }
                           }
                        }
                        // A period with no member at the shifted position clears this item and
                        // everything earlier items put in the rule's scope. Later items are still
                        // evaluated and can add to it again.
                        if (hasNullBp) {
                           returnBackLeftTrimRange.clear();
                           ruleExeScope.clear();
                           //如果规则有偏移取数，并且前一期没有成员时，正常公式执行的结果肯定是无数据，因为加载范围没有前一期成员，肯定也就无数据了
                           break;
                        }
                        returnBackLeftTrimRange.put(dimNumber, bpNewSet);
                     }
                  }
                  //把每项的范围合并到规则的执行范围中
                  kd.epm.eb.common.utils.MapUtils.mergeMap(returnBackLeftTrimRange, ruleExeScope);
               }
               // A rule with no surviving item is not planned.
               if (MapUtils.isEmpty(ruleExeScope)) {
                  continue;
               }
               // The scope must hold a non-empty period set here; its sorted first member keys the
               // node.
               List<String> bpList = ruleExeScope.get(SysDimensionEnum.BudgetPeriod.getNumber())
                  .stream().sorted(String::compareTo).collect(Collectors.toList());
               // E.g. rule 7 with periods {B, A} gives the id "7_A".
               String ruleId = rule.getId().toString() + "_" + bpList.get(0);

               // add returns false for a key already planned, in this walk or in an earlier group,
               // so each rule and first-period pair is planned once.
               if (ctx.getReadyRuleSet().add(ruleId)) {

                  // The dataset is taken from the first Account member of the rule's scope.
                  Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                     ruleExeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();

                  //请求
                  AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj()
                     .getId(), dsId, ctx.getViewMap(), ruleExeScope, Collections.singletonList(rule));

                  // The node runs only this rule over the scope worked out above.
                  ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));

                  //把本规则的期间传给后续节点
                  Set<Long> successors = graph.successors(rule.getId());
                  // Periods pass on only from planned rules; a rule skipped here gives its
                  // successors nothing.
                  for (Long successor : successors) {
                     successorBpMap.computeIfAbsent(successor, v -> Sets.newHashSetWithExpectedSize(2)).addAll(bpList);
                  }

               }
            }
            // Removing the whole layer, including skipped rules, exposes the next one.
            zeroRules.forEach(e -> graph.removeNode(e.getId()));
         }
      }
      return ruleList;
   }


   // Shared state for one split. viewMap and bpMemberYearMap are not set by the constructor, yet
   // findExecuteRules passes them on, so they are set through their setters first.
   public static class RuleTraceContext {
      private Map<String, Set<String>> leftScope;

      private Map<String, Long> viewMap;

      private List<RuleDto> beMatchRules;

      private RuleBo startRule;

      private boolean skipAgg;

      private IModelCacheHelper modelCache;

      private int ruleBpMin = 1;//规则期间从当前年往前多少年

      private int ruleBpMax = 3;//规则期间从当前年往后多少年


      //可以执行的执行步骤集合,ruleid_bp,保证 bp+ruleid不能重复执行
      private Set<String> readyRuleSet = new HashSet<>(16);

      //模型所有期间成员
      private Set<String> totalBpMemberSet = new HashSet<>(1);

      //按执行顺序拆分的所有步骤
      private List<List<RuleNodeBo>> rowRuleList = new ArrayList<>(10);

      //维度成员信息
      private Map<String, Set<String>> allMemCache = new HashMap<>(16);
      //期间成员对应的年份
      private Map<String, String> bpMemberYearMap;

      /**
       * The caches and readyRuleSet start out empty, and the year window defaults to one year back
       * and three years ahead.
       */
      public RuleTraceContext(Map<String, Set<String>> leftScope, List<RuleDto> beMatchRules,
                              RuleBo startRule, IModelCacheHelper modelCache) {
         this.leftScope = leftScope;
         this.beMatchRules = beMatchRules;
         this.startRule = startRule;
         this.modelCache = modelCache;
      }

      public Map<String, Set<String>> getLeftScope() {
         return leftScope;
      }

      public void setLeftScope(Map<String, Set<String>> leftScope) {
         this.leftScope = leftScope;
      }

      public Map<String, Long> getViewMap() {
         return viewMap;
      }

      public void setViewMap(Map<String, Long> viewMap) {
         this.viewMap = viewMap;
      }


      public List<RuleDto> getBeMatchRules() {
         return beMatchRules;
      }

      public void setBeMatchRules(List<RuleDto> beMatchRules) {
         this.beMatchRules = beMatchRules;
      }

      public RuleBo getStartRule() {
         return startRule;
      }

      public boolean isSkipAgg() {
         return skipAgg;
      }

      public void setSkipAgg(boolean skipAgg) {
         this.skipAgg = skipAgg;
      }

      public IModelCacheHelper getModelCache() {
         return modelCache;
      }

      public void setModelCache(IModelCacheHelper modelCache) {
         this.modelCache = modelCache;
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

      /**
       * Returns the live set, which matchRules adds to while it plans.
       */
      public Set<String> getReadyRuleSet() {
         return readyRuleSet;
      }

      /**
       * Replaces the groups; findExecuteRules calls this once the groups are done.
       */
      public void setRowRuleList(List<List<RuleNodeBo>> rowRuleList) {
         this.rowRuleList = rowRuleList;
      }

      public List<List<RuleNodeBo>> getRowRuleList() {
         return rowRuleList;
      }

      public Map<String, String> getBpMemberYearMap() {
         return bpMemberYearMap;
      }

      public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
         this.bpMemberYearMap = bpMemberYearMap;
      }

      /**
       * Filled on first use; because emptiness triggers the fill, a model with no period members
       * is queried again on every call.
       */
      public Set<String> getTotalBpMemberSet() {
         if (totalBpMemberSet.isEmpty()) {
            Dimension bpDimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
            totalBpMemberSet = bpDimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
         }
         return totalBpMemberSet;
      }

      //获取维度所有成员编码，按维度缓存
      public Set<String> getAllMemCache(String dimNumber) {
         // Caches each dimension's member numbers. An empty cached set is rebuilt on every call,
         // and the cached set itself is returned, not a copy.
         Set<String> cacheSet = allMemCache.get(dimNumber);

         if (CollectionUtils.isEmpty(cacheSet)) {
            Dimension dimension = modelCache.getDimension(dimNumber);
            cacheSet = dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            allMemCache.put(dimNumber, cacheSet);
         }
         return cacheSet;
      }


   }
}
