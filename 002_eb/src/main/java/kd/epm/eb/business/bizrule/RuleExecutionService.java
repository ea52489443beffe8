/*
 * Runs the chain of business rules set off by a batch of changed budget cells. The public entry
 * first recalculates the changed cells themselves, producing "trust" cells. It binds those cells
 * to the right-hand items of every enabled rule and takes the rule DAG reachable from the matched
 * rules. That DAG is split into a graph run on the caller's thread and a graph handed to a thread
 * pool. Execution repeatedly takes a zero in-degree rule, derives its scope from its bound
 * right-side data and period offsets, and computes and saves page by page through OlapCommService.
 * It then binds the changed cells to the rule's successors. One RuleExecutionContext carries the
 * shared state, and each run writes a main log record plus one detail record per executed rule.
 */
package kd.epm.eb.business.bizrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.bizrule.entity.RuleExecLogDetail;
import kd.epm.eb.business.ebupgrades.utils.PermUpgradesUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteLogStatusEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.execute.RulePushStatusEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheContext;
import kd.epm.eb.olap.impl.bizrule.RuleExecutionCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleExecutionRequest;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceBigText;
import kd.epm.eb.olap.impl.bizrule.entity.RuleInstanceDetailBigText;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.olap.utils.TemplateParamUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 规则执行服务 <br>
 * epm-eb-business.RuleExecutionService
 *
 */
public class RuleExecutionService {

	/**
	 * Prefix on most log lines written here, so one run's messages can be found together in the
	 * log.
	 */
	private static final String LOG_PREFIX = "ruleExecution_";

	/**
	 * Holder idiom: the JVM creates the single instance the first time getInstance touches
	 * InnerClass, and class initialisation runs only once even under concurrent first calls.
	 */
	private static class InnerClass {
		private static RuleExecutionService instance = new RuleExecutionService();
	}

	public static RuleExecutionService getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Call counter for delLog; cleanup runs when the value is a multiple of 200, so on the first
	 * call and then every 200th. It is static, so every thread and request shares it.
	 */
	private static int delPos = 0;

	/**
	 * Call counter for delErrorLog; cleanup runs when the value is a multiple of 100, so on the
	 * first call and then every 100th.
	 */
	private static int delErrorLog = 0;

	private static final Log log = LogFactory.getLog(RuleExecutionService.class);

	/**
	 * Convenience overload that runs the chain with a fresh default Options.
	 */
	public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId, List<BGCell> cells, String exeType) {
		executeRuleChain(ruleTemplateInfo, datasetId, modelId, cells, exeType, new Options());
	}

	/**
	 * Packs the arguments into a RuleExecutionRequest for the private executeRuleChain.
	 */
	public void executeRuleChain(RuleTemplateInfo ruleTemplateInfo, Long datasetId, Long modelId, List<BGCell> cells, String exeType,
								 Options options) {
		// An analysis context from the options is set on OlapContext before anything runs, so the
		// OLAP calls made during execution can pick it up.
		if (options != null && options.getAnalysisContext() != null) {
			OlapContext.setAnalysisContext(options.getAnalysisContext());
		}
		RuleExecutionRequest request = new RuleExecutionRequest();
		request.setRuleTemplateInfo(ruleTemplateInfo);
		request.setDatasetId(datasetId);
		request.setModelId(modelId);
		request.setCells(cells);
		request.setExeType(exeType);
		this.executeRuleChain(request, options);
	}

	/**
	 * 执行规则
	 */
	private void executeRuleChain(RuleExecutionRequest request, Options options) {

		// 公式涉及的体系其实是同一套
		Long modelId = request.getModelId();

		// An empty context exists up front so the catch block can still collect error messages and
		// send the notice if a failure comes before the real context is built below.
		RuleExecutionContext ctx = new RuleExecutionContext();

		try {

			List<BGCell> cells = request.getCells();
			// With no cells there is nothing to trigger: the method returns before any log record
			// is saved.
			if (CollectionUtils.isEmpty(cells)) {
				log.info(LOG_PREFIX + "cell数据为空");
				return;
			}

			// The model cache supplies dimensions, members, views and period maps to every later
			// step of this run.
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
			// 每个cell都有指标，预先构建
			Dimension metricDimension = modelCache.getDimension(SysDimensionEnum.Metric.getNumber());

			// The first five cells as JSON serve as the run's sample; it is stored in the context
			// and later written into the main log's compressed executelog field.
			String example = JSON.toJSONString(cells.stream().limit(5).collect(Collectors.toList()));
			log.info(LOG_PREFIX + "传入数据采样：" + example);
			// Cells whose value is null or blank count as deletions; the count and one sample are
			// only logged here.
			List<BGCell> delCells = cells.stream().filter(e -> (e.getValue() == null || StringUtils.isBlank(e.getValue().toString())))
					.collect(Collectors.toList());
			log.info(LOG_PREFIX + "单元格数量:" + cells.size() + ",删除数量：" + delCells.size());
			if (!delCells.isEmpty()) {
				log.info(LOG_PREFIX + "单元格删除采样:" + JSON.toJSONString(delCells.get(0)));
			}

			List<Dimension> dimensionList = modelCache.getDimensionList(request.getDatasetId());
			Long datasetId = request.getDatasetId();
			// The business model of the dataset keys both the local rule cache and the rule-scope
			// cache below.
			Long bizCtrlId = modelCache.getBusModelByDataSet(datasetId);

			// Every "耗时" value logged by this method is cumulative time since this stopwatch
			// started, not the duration of a single step.
			Stopwatch sw = Stopwatch.createStarted();

			// 获取模板信息
			RuleTemplateInfo ruleTemplateInfo = request.getRuleTemplateInfo();

			// 查询可用规则
			List<RuleDto> allEnableRuleDto = RuleCacheService.getInstance().listRuleFromLocalCache(bizCtrlId).getRuleDtoList();
			// Each enabled RuleDto is wrapped in a RuleBo. These RuleBo objects are what
			// bindCellToRightItem and calcRuleExecutionScope fill with right-side data and
			// execution scope during this run.
			List<RuleBo> allEnableRule = allEnableRuleDto.stream().map(RuleBo::new).collect(Collectors.toList());
			log.info(LOG_PREFIX + "查询可用规则,耗时：" + sw.elapsed(TimeUnit.MILLISECONDS) + "cellSize:" + cells.size());

			// 构建当前会话的上下文
			ctx = new RuleExecutionContext(cells, modelId, modelCache);
			// The request's execution type string is mapped through RuleExecuteTypeEnum.getByType.
			ctx.setRuleExecuteTypeEnum(RuleExecuteTypeEnum.getByType(request.getExeType()));
			ctx.setExample(example);
			ctx.setOptions(options);
			ctx.setAllEnableRule(allEnableRule);
			ctx.setRuleTemplateInfo(ruleTemplateInfo);
			// 规则对应模板-数据
			Map<Long, Set<Long>> tempMap = RuleRelationService.getInstance().listTemplateIdByRule(modelId,
					allEnableRule.stream().map(e -> e.getRuleDto().getId()).collect(Collectors.toSet()));
			// Rule id to template ids; RuleOptimizeUtil.getTemplateRowRelation uses it to limit
			// large scopes to template rows when the BG071 template-scope switch is on.
			ctx.setTemplateMap(tempMap);
			// BG071 turns on template-scope optimisation for large scopes; BG075 sets a member
			// calculation limit kept on the context.
			ctx.setTemplateScopeOpen(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG071));
			ctx.setMemberCalcLimit(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG075));

			// Global tuning values are read with the fallback shown in each supplier, for example
			// 1 allowed page per rule, 5,000,000 leaf or 1,000,000 non-leaf items per page, and 24
			// idle batches. If any read throws, the rest of this block is skipped and those fields
			// keep whatever the context already holds.
			try {
				Integer algomaxpage = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algomaxpage_dep", () -> 1);
				ctx.setAlgomaxpage(algomaxpage);

				Integer algoLeafPageSize = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algo_leaf_pagesize", () -> 5000000);
				ctx.setAlgoLeafPageSize(algoLeafPageSize);

				Integer algoNotLeafPageSize = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algo_notleaf_pagesize", () -> 1000000);
				ctx.setAlgoNotLeafPageSize(algoNotLeafPageSize);

				Boolean olapCalcOpt = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "olap_calc_opt", () -> Boolean.TRUE);
				ctx.setOlapCalcOpt(olapCalcOpt);

				Integer exeBatchSize = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "exebatchsize_dep", () -> 24);
				ctx.setExeBatchSize(exeBatchSize);

				Integer ruleBpMin = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "rule_bp_min", () -> 1);
				ctx.setRuleBpMin(ruleBpMin);

				Integer ruleBpMax = CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "rule_bp_max", () -> 3);
				ctx.setRuleBpMax(ruleBpMax);
			} catch (Exception ignore) {
				// A failure while reading the tuning values is only logged; execution goes on.
				log.warn(ignore);
			}


			// 重要：找到需要执行的cell单元格，先算下自己
			List<BGCell> trustCells = Lists.newArrayList();
			// Trust-cell recalculation is skipped in analysis mode or when the caller asks for it;
			// the incoming cells are then bound to rules as they are.
			boolean skip = options.getUseAnalysis() || options.getSkipTrust();
			if (!skip) {
				// getTrustCell recalculates, per rule, the cells that fall under its left side,
				// and returns those results together with the cells no rule covered.
				List<BGCell> calcCells = getTrustCell(datasetId, cells, ctx, options.getViewMap());
				// cell 转为map，便于取值
				Map<String, BGCell> calcCellMap = calcCells.stream().collect(Collectors.toMap(e -> e.getKey2(dimensionList), e -> e, (v1, v2) -> v2));
				// The recalculated cells are keyed by getKey2 over the dataset's dimensions, and
				// the last one wins on a duplicate key. Only those whose key matches an incoming
				// cell are kept, in input order; cells the recalculation changed outside the input
				// are dropped here.
				for (BGCell cell : cells) {
					String cellKey = cell.getKey2(dimensionList);
					BGCell calcCell = calcCellMap.get(cellKey);
					if (calcCell != null) {
						trustCells.add(calcCell);
					}
				}
				log.info(LOG_PREFIX + "先算下自己,耗时：" + sw.elapsed(TimeUnit.MILLISECONDS) + "cellSize:" + trustCells.size());
			} else {
				// Without the trust step, the incoming list itself is bound to rules.
				trustCells = cells;
			}

			// The cached left-side scopes per rule are loaded, and the model's period-set map is
			// attached so bindCellToRightItem and the offset helpers can expand yearly periods.
			RuleExecutionCacheContext ruleExecutionCacheContext = RuleExecutionCacheService.getInstance().listRuleScopeFromLocalCache(bizCtrlId);
			ruleExecutionCacheContext.setBpMemberSetMap(modelCache.getBpMemberSetMap());
			ctx.setRuleExecutionCacheContext(ruleExecutionCacheContext);
			ctx.setBpMemberYearMap(modelCache.getBpMemberYearMap());

			// 重要：从cell单元格里取到关联的业务规则 如果为空的话不设置
			bindCellToRightItem(trustCells, allEnableRule, modelCache, ruleExecutionCacheContext);

			// bindCellToRightItem has just filled each rule's right data scope from the trust
			// cells; a rule with a non-empty scope was hit by this change. With no such rule the
			// method returns before any graph or log work.
			List<RuleBo> relationRules = allEnableRule.stream().filter(e -> (!e.getRightDataScope().isEmpty()))
					.collect(Collectors.toList());
			log.info(LOG_PREFIX + "从cell单元格里取到关联的业务规则" + relationRules + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));
			if (relationRules.isEmpty()) {
				log.info(LOG_PREFIX + "没有关联到业务规则");
				return;
			}

			// 当前体系下的全量dag图 遍历所有节点并标识可用状态，去shao掉不可用节点
			// 所有的源节点，当前体系下所有规则
			MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(allEnableRuleDto);

			// The starting set is every hit rule plus every rule reachable from it in the full
			// graph. The offset successors of each of those rules are then added to
			// relationRuleIds, since an offset successor may not be hit by the cells directly.
			Set<Long> relationRuleIds = relationRules.stream().map(RuleBo::getId).collect(Collectors.toSet());
			Set<GraphNode> reachableNodes = Sets.newHashSet();
			// 上轮被shao掉的规则重新加回来，（关联规则的后继可能关联不到）
			relationRuleIds.forEach(rid -> reachableNodes.addAll(Graphs.reachableNodes(graph, new GraphNode(rid))));
			// Ids of every node reachable from a hit rule; Guava's reachableNodes includes the
			// start node itself.
			Set<Long> reachableIds = reachableNodes.stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
			// 可达节点中包含关联规则ID,需要把偏移规则ID加回来
			// 关联规则ID+可达节点ID = 新的关联ID
			reachableIds.addAll(relationRuleIds);
			// The offset successors are a comma-separated id list; StringUtils.split on an empty
			// string gives an empty array, so a rule without offsets adds nothing. For example,
			// offSuccessors "11,12" adds rules 11 and 12.
			allEnableRule.stream().filter(r -> reachableIds.contains(r.getId())).forEach(r -> {
				String[] offSetNodes = StringUtils.split(r.getOffSuccessors(), ",");
				relationRuleIds.addAll(Stream.of(offSetNodes).map(Long::parseLong).collect(Collectors.toSet()));
			});

			// Only ids that are nodes of the full graph become start nodes for the sub-graph.
			Set<GraphNode> relationNodes = graph.nodes().stream().filter(e -> relationRuleIds.contains(e.getNodeId()))
					.collect(Collectors.toSet());

			// 需要执行的子图
			MutableGraph<GraphNode> exeGraph = RuleGraphService.getInstance().getSubGraphForStarNode(relationNodes, graph, allEnableRuleDto);

			// 同步异步执行的图
			MutableGraph<GraphNode> syncGraph;
			// The asynchronous graph starts as a full copy of the execution graph; the branches
			// below narrow or empty it.
			MutableGraph<GraphNode> asyncGraph = Graphs.copyOf(exeGraph);
			// 目前只有当保存的时候，并且勾选过
			if (ruleTemplateInfo == null) {
				// Without template information, as for a call not made from a template save, every
				// rule runs synchronously and nothing is left for the pool.
				syncGraph = Graphs.copyOf(exeGraph);
				asyncGraph = RuleGraphService.getInstance().initEmptyGraph();
			} else {
				Long templateId = ruleTemplateInfo.getTemplateId();
				// The template's sync-calculation parameter decides the split. When it is on, the
				// sync sub-graph is built from the template's own rules and the async graph is the
				// remainder. If that sync graph comes out empty, the async graph keeps the full
				// copy.
				boolean syncCalcRule = TemplateParamUtils.getSyncCalcRule(templateId);
				if (syncCalcRule) {
					List<Long> templateRuleIds = listRelRule(ruleTemplateInfo);
					List<GraphNode> templateNodes = exeGraph.nodes().stream().filter(e -> templateRuleIds.contains(e.getNodeId()))
							.collect(Collectors.toList());
					// 获取同步子图
					syncGraph = RuleGraphService.getInstance().getSyncGraph(templateNodes, exeGraph, ruleTemplateInfo, allEnableRuleDto, modelCache);
					if (syncGraph.nodes().size() > 0) {
						// 相减求出异步子图
						Set<GraphNode> syncNodes = syncGraph.nodes();
						// The async part is the induced sub-graph on the nodes left after removing
						// the sync nodes, so edges between the remaining rules are kept.
						Set<GraphNode> asyncNodes = exeGraph.nodes().stream().filter(e -> (!syncNodes.contains(e))).collect(Collectors.toSet());
						if (CollectionUtils.isNotEmpty(asyncNodes)) {
							asyncGraph = Graphs.inducedSubgraph(exeGraph, asyncNodes);
						} else {
							asyncGraph = RuleGraphService.getInstance().initEmptyGraph();
						}
					}

				} else {
					// With sync calculation off, every rule goes to the pool.
					syncGraph = RuleGraphService.getInstance().initEmptyGraph();
					asyncGraph = Graphs.copyOf(exeGraph);
				}
			}

			log.info(LOG_PREFIX + "ruleSize:" + exeGraph.nodes().size() + ",syncSize:" + syncGraph.nodes().size() + ",asyncSize:"
					+ asyncGraph.nodes().size());

			// Rule id to the numbers of templates that distribute it; written into each detail
			// record's reltemplate.
			Map<Long, Set<String>> mapTemplateByRule = this.mapTemplateByRule(modelId, exeGraph);

			// The main log record is saved now with status EXECUTING. Both the sync and async runs
			// reuse it through the context and finish it in execute.
			DynamicObject logInstance = addNewLog(request, exeGraph, syncGraph, asyncGraph, modelCache, options.getViewMap());
			ctx.setTotalGraph(graph);
			ctx.setTotalExeGraph(exeGraph);
			ctx.setLogMain(logInstance);
			ctx.setMapTemplateByRule(mapTemplateByRule);

			// For every rule in the full graph, totalGraphOffMap maps its id to the ids in its
			// offSuccessors list. getOffsetRuleId uses it in reverse to find rules that list the
			// current rule as an offset successor.
			List<RuleBo> totalGraphRules = allEnableRule.stream().filter(e -> graph.nodes().contains(new GraphNode(e.getId())))
					.collect(Collectors.toList());
			Map<Long, Set<Long>> totalGraphOffMap = Maps.newHashMapWithExpectedSize(10);
			totalGraphRules.forEach(r -> {
				String[] offSetNodes = StringUtils.split(r.getOffSuccessors(), ",");
				Set<Long> offSet = totalGraphOffMap.computeIfAbsent(r.getId(), v -> Sets.newHashSetWithExpectedSize(10));
				offSet.addAll(Stream.of(offSetNodes).map(Long::parseLong).collect(Collectors.toSet()));
			});
			ctx.setTotalGraphOffMap(totalGraphOffMap);

			log.info(LOG_PREFIX + "syncGraph:" + syncGraph);
			// The sync graph runs on the caller's thread before this method returns. Per-rule
			// failures are caught inside execute, so one failing rule does not stop the others.
			this.execute(syncGraph, true, ctx);
			log.info(LOG_PREFIX + "execute_syncGraph耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));

			if (!asyncGraph.nodes().isEmpty()) {
				log.info(LOG_PREFIX + "asyncGraph:" + asyncGraph);
				// Effectively-final copies are needed for the lambda. The async task reuses the
				// same context the sync run has just updated, including executedRules and the
				// stash map.
				MutableGraph<GraphNode> finalAsyncGraph = asyncGraph;
				String ip = RequestContext.getOrCreate().getLoginIP();
				String traceId = RequestContext.getOrCreate().getTraceId();
				RuleExecutionContext finalCtx = ctx;
				// The trace id captured from the request thread is only logged inside the task;
				// execute itself is given the same context object.
				EpmThreadPools.RULE_EXECUTION_POOL.execute(() -> {
					log.info(LOG_PREFIX + "--同步traceId:" + traceId);
					// 保证参数往下传递
					this.execute(finalAsyncGraph, false, finalCtx);
				});
				log.info(LOG_PREFIX + "execute_asyncGraph开始异步执行:" + sw.elapsed(TimeUnit.MILLISECONDS));
			}

		} catch (Exception e) {
			// Any failure in preparing or running the sync graph is logged, recorded in the
			// context's error list and sent as a notice naming the model's shownumber, then
			// rethrown to the caller.
			log.error("规则依赖计算出错", e);
			String title = ResManager.loadKDString("规则依赖计算出错通知。", "RuleExecutionService_4", "epm-eb-business", new Object[0]);
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber", new QFilter("id", "=", modelId).toArray());
			String shownumber = "";
			if (dynamicObject != null) {
				shownumber = dynamicObject.getString("shownumber");
			}
			String messageDate = ResManager.loadResFormat("体系：%1，规则依赖计算出错，请升级规则依赖后重新编数或手工执行规则。",
					"RuleExecutionService_5", "epm-eb-business", new Object[]{shownumber});
			// The stack text becomes part of the error-log record saved by sendMessage.
			ctx.getErrMsgs().add(ThrowableHelper.printError(e));
			this.sendMessage(ctx, title, messageDate);
			throw e;
		}
	}

	/**
	 * Rules tied to the template: a "budget" template looks up by its own template id, and any
	 * other type looks up by its apply-template ids.
	 */
	private List<Long> listRelRule(RuleTemplateInfo ruleTemplateInfo) {

		List<Long> ruleIds;
		if ("budget".equals(ruleTemplateInfo.getTemplateType())) {
			ruleIds = RuleRelationService.getInstance().listRuleByTemplateId(ruleTemplateInfo.getTemplateId());
		} else {
			ruleIds = RuleRelationService.getInstance().listRuleByApplyTemplateId(ruleTemplateInfo.getApplyTemplateIds());
		}
		return ruleIds;
	}

	/**
	 * 获得自己计算结果，并标记规则属性
	 *
	 * @param bgCells
	 */
	public List<BGCell> getTrustCell(Long datasetId, List<BGCell> bgCells, RuleExecutionContext ctx, Map<String, Long> viewMap) {

		// 无关联业务规则的可信数据
		List<BGCell> realCells = new CopyOnWriteArrayList<>();
		// getTrustCell attaches each cell to the first enabled rule whose left members cover it,
		// respecting the rule's leaf feature. It recalculates per rule over the merged scope of
		// its cells, and returns the recalculated cells plus the cells no rule matched.
		IModelCacheHelper modelCache = ctx.getModelCache();
		Map<String, List<Long>> groupViewsMap = modelCache.getViewGroupViewsByDataSet(datasetId);
		// Concurrent maps, because the worker tasks below write to them at the same time.
		Map<Long, RuleBo> ruleMap = Maps.newConcurrentMap();
		Map<Long, List<BGCell>> backCellMap = Maps.newConcurrentMap();

		// 每个规则的执行范围
		Map<Long, Set<Map<String, Set<String>>>> ruleScopeMap = Maps.newConcurrentMap();
		// Dimension numbers of the whole model, passed to checkRelate for matching a cell against
		// a rule's left members.
		List<String> dimNumbers = modelCache.getDimensionList().stream().map(BaseCache::getNumber).collect(Collectors.toList());

		// The cells are split into chunks of eight, one pool task per chunk; for example, 20 cells
		// give three tasks of 8, 8 and 4 cells.
		List<List<BGCell>> pageList = Lists.partition(bgCells, 8);
		List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(pageList.size());
		for (List<BGCell> sub : pageList) {
			Future<Void> future = EpmThreadPools.RULE_EXECUTION_GETTRUSTCELL_POOL.submit(() -> {
				for (BGCell cell : sub) {
					// The cell's coordinates as dimension to a one-member set, the same shape as a
					// rule scope, so several cells can later be merged per dimension.
					Map<String, Set<String>> cellScope = cell.getMemberMap().entrySet().stream()
							.collect(Collectors.toMap(Entry::getKey, e -> Sets.newHashSet(e.getValue())));

					// The flag keeps the last checkRelate result, so after the loop it is true
					// only when the loop stopped on a match.
					boolean relate = false;

					// 是否为末级单元格
					boolean leafCell = this.isLeafCell(cell, groupViewsMap, modelCache);

					// A non-leaf rule skips leaf cells and a leaf rule skips non-leaf cells. The
					// first rule whose left side relates wins, and the cell is tied to that rule
					// alone.
					for (RuleBo r : ctx.getAllEnableRule()) {
						// 非末级规则不处理末级单元格
						// 末级规则不处理非末级单元格
						if ((LeafFeature.NOTLEAF == r.getLeafFeature() && leafCell)
								|| (LeafFeature.LEAF == r.getLeafFeature() && !leafCell)) {
							continue;
						}
						relate = RuleRelationService.getInstance().checkRelate(cellScope, r.getLeftMembers(), dimNumbers);
						if (relate) {
							// Per rule, the list of original cells and the set of their scopes are
							// kept, so calcTrustData can compute once over the union and then map
							// results back to these cells.
							List<BGCell> backCells = backCellMap.computeIfAbsent(r.getId(), v -> Lists.newCopyOnWriteArrayList());
							backCells.add(cell);
							ruleMap.put(r.getId(), r);
							Set<Map<String, Set<String>>> maps = ruleScopeMap.computeIfAbsent(r.getId(), v -> Sets.newConcurrentHashSet());
							maps.add(cellScope);
							// 有关联的业务规则，则不算cell自己
							break;
						}
					}
					// A cell no rule covers needs no recalculation and is returned unchanged.
					if (!relate) {
						realCells.add(cell);
					}
				}
				return null;
			});
			futures.add(future);
		}

		// Waits for each chunk for up to 60 minutes; any task failure or timeout is logged and
		// turned into a KDBizException for the whole call.
		for (Future<Void> future : futures) {
			try {
				future.get(60L, TimeUnit.MINUTES);
			} catch (Exception e) {
				log.error(e);
				throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business", new Object[0]));
			}
		}

		// Each matched rule is recalculated over its merged scope and its trust cells are appended
		// to the unmatched ones.
		if (MapUtils.isNotEmpty(ruleMap)) {
			for (Entry<Long, Set<Map<String, Set<String>>>> entry : ruleScopeMap.entrySet()) {
				Long ruleId = entry.getKey();
				List<BGCell> trustCells = this.calcTrustData(datasetId, ruleMap.get(ruleId), ruleScopeMap.get(ruleId), ctx, backCellMap.get(ruleId), viewMap);
				realCells.addAll(trustCells);
			}
		}

		return realCells;
	}


	/**
	 * 是否是末级的单元格
	 *
	 * @param cell
	 * @param groupViewsMap
	 * @param modelCache
	 * @return
	 */
	private boolean isLeafCell(BGCell cell, Map<String, List<Long>> groupViewsMap, IModelCacheHelper modelCache) {
		// A cell counts as leaf only when, for every dimension, its member is found and is a leaf.
		// An unknown member makes the cell non-leaf.
		for (Entry<String, String> entry : cell.getMemberMap().entrySet()) {
			String dim = entry.getKey();
			String mem = entry.getValue();
			// When the dimension has grouped views, each view is tried in order until the member
			// is found; otherwise the member is looked up with view 0.
			List<Long> viewIds = groupViewsMap.get(dim);
			if (CollectionUtils.isNotEmpty(viewIds)) {
				Member member = null;
				for (Long viewId : viewIds) {
					member = modelCache.getMember(dim, viewId, mem);
					// 取到了就退出
					if (member != null) {
						break;
					}
				}
				if (member == null || !member.isLeaf()) {
					return false;
				}
			} else {
				Member member = modelCache.getMember(dim, 0L, mem);
				if (member == null || !member.isLeaf()) {
					return false;
				}
			}
		}
		// Also true for a cell with an empty member map.
		return true;
	}

	/**
	 * 算下与规则相关的执行范围的单元格
	 *
	 * @param datasetId
	 * @param ruleBo
	 * @param ctx
	 * @param backCells
	 * @return
	 */
	private List<BGCell> calcTrustData(Long datasetId, RuleBo ruleBo, Set<Map<String, Set<String>>> ruleScopeSet, RuleExecutionContext ctx,
									   List<BGCell> backCells, Map<String, Long> viewMap) {

		// The cell scopes are merged per dimension. For example, {Entity:E1, Account:A1} and
		// {Entity:E2, Account:A1} become {Entity:{E1,E2}, Account:{A1}}. The merge function adds
		// into the first set it meets.
		Map<String, Set<String>> scope = ruleScopeSet.stream().map(Map::entrySet).flatMap(Collection::stream)
				.collect(Collectors.toMap(Entry::getKey, Entry::getValue, (v1, v2) -> {
					v1.addAll(v2);
					return v1;
				}));
		RuleDto ruleDto = ruleBo.getRuleDto();
		// The count of member combinations in the merged scope, as computed by calcDescartes,
		// decides whether scope optimisation is worth it.
		BigInteger itemSum = kd.epm.eb.common.utils.MapUtils.calcDescartes(scope);
		List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(1);
		// Optimisation kicks in above 100,000 combinations, or above 10,000 for a non-leaf rule.
		// For example, 50,000 combinations are optimised for a non-leaf rule but not for a leaf
		// rule.
		boolean needOpt = BigInteger.valueOf(100000).compareTo(itemSum) < 0;
		if (!needOpt && ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
			needOpt = BigInteger.valueOf(10000).compareTo(itemSum) < 0;
		}
		// CheckRuleSimpleUtils decides whether the rule can run on the algorithm engine
		// (AlgoCalc); otherwise it goes through OLAP calculation.
		CheckResult checkRes = CheckRuleSimpleUtils.check(ctx.getModelCache(), ruleDto);
		if (needOpt) {
			if (CheckResult.AlgoCalc == checkRes) {
				// With the template-scope switch on, the scope is cut to the rows of the templates
				// tied to the rule. Otherwise PageUtil derives member-relation rows for the scope.
				if (ctx.isTemplateScopeOpen()) {
					log.info("只算报表范围");
					Long currTemplateId = null;
					if (ctx.getRuleTemplateInfo() != null) {
						currTemplateId = ctx.getRuleTemplateInfo().getTemplateId();
					}
					olapRelationList = RuleOptimizeUtil.getTemplateRowRelation(ctx.getTemplateMap(), ruleDto, scope, currTemplateId,
							ctx.getTemplateModelMap(), ctx.getModelCache(), ctx.getBpMemberYearMap());
				} else {
					log.info("成员关系优化");
					Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(scope,
							ruleDto, ctx.getModelCache(), 1, ctx.getBpMemberYearMap());
					olapRelationList.add(olapRelation);
				}
			} else {
				// A rule that cannot use the algorithm engine keeps its scope unchanged, with no
				// relation rows.
				olapRelationList.add(Triple.of(scope, new ArrayList<>(0), null));
			}
		} else {
			olapRelationList.add(Triple.of(scope, new ArrayList<>(0), null));
		}
		// Collects every cell saved by the calculations below, across all relation entries and
		// pages.
		List<BGCell> dbCells = new ArrayList<>(100);
		for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel : olapRelationList) {
			Map<String, Set<String>> itemMap = olapRel.getLeft();
			// An empty scope from the optimisation step means nothing to calculate for that entry.
			if (MapUtils.isEmpty(itemMap)) {
				log.warn("计算范围为空");
				continue;
			}
			// Leaf rules use the leaf page size, 5,000,000 by default, and all others the non-leaf
			// size, 1,000,000 by default.
			int pageSize;
			if (ruleDto.getLeafFeature() == LeafFeature.LEAF) {
				pageSize = ctx.getAlgoLeafPageSize();
			} else {
				pageSize = ctx.getAlgoNotLeafPageSize();
			}
			// 如果能走算法引擎，走算法引擎执行，否则走olap计算，olap计算则不再重复分页
			if (CheckResult.AlgoCalc == checkRes) {
				PageUtil.PageIterator<Map<String, Set<String>>> pageIte;
				// Without relation dimensions the scope is paged on its own; with them the page
				// iterator also receives the relation dimensions and the relation row count minus
				// one. An empty relation list skips the entry.
				if (CollectionUtils.isEmpty(olapRel.getMiddle())) {
					pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, pageSize);
				} else {
					if (CollectionUtils.isEmpty(olapRel.getRight())) {
						log.warn("计算成员关系为空");
						continue;
					}
					pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, pageSize, olapRel.getMiddle(),
							olapRel.getRight().size() - 1);
				}
				// 多页避免长事务
				while (pageIte.hasNext()) {
					// Each page is calculated and saved as its own request, so no single save
					// covers the whole scope.
					Map<String, Set<String>> sub = pageIte.next();
					AlgoCalcRequest request = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(),
							datasetId, sub, Collections.singletonList(ruleDto));
					request.setRowMemberRelDims(olapRel.getMiddle());
					request.setRowMemberRelList(olapRel.getRight());
					request.setOptions(ctx.getOptions());
					List<BGCell> changeCells = OlapCommService.getInstance().calcAndSave(request);
					if (!changeCells.isEmpty()) {
						dbCells.addAll(changeCells);
					}
				}
			} else {
				// The OLAP path sends the whole scope in one request without paging.
				AlgoCalcRequest request = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(), datasetId,
						itemMap, Collections.singletonList(ruleDto));
				request.setOptions(ctx.getOptions());
				List<BGCell> changeCells = OlapCommService.getInstance().calcAndSave(request);
				if (!changeCells.isEmpty()) {
					dbCells.addAll(changeCells);
				}
			}
		}

		// Matches the rule's original cells against the saved cells using the dataset's dimensions
		// to produce the trust cells.
		return AlgoCalcUtils.getTrustCell(backCells, dbCells, ctx.getModelCache().getDimensionList(datasetId));

	}


	/**
	 * 业务规则计算，依据cell确定范围
	 *
	 * @param ruleBo 本规则信息（左、右公式维度对应哪些值）
	 * @param ctx
	 */
	public void calcRuleExecutionScope(RuleBo ruleBo, RuleExecutionContext ctx) {

		// Fills the rule's execution scope in place from the data bound to each right item. It
		// then resets the period dimension when the rule has offsets or period functions. When the
		// rule's metric has no aggregation but a right metric has, it widens every member to its
		// parents.
		log.info("计算规则的执行范围:" + ruleBo.getNumber());

		// No bound right data means no change reached this rule, so its scope stays as it is.
		if (ruleBo.getRightDataScope().isEmpty()) {
			log.info(LOG_PREFIX + "右式没有数据变动,跳过规则：" + ruleBo.getNumber());
			return;
		}

		// The execution scope is the RuleBo's own map, so everything below changes the rule object
		// that execute reads afterwards.
		List<RuleRightItemDto> ruleRightItemDto = ruleBo.getRuleRightItemDto();

		Map<String, Set<String>> ruleExecutionScope = ruleBo.getRuleExecutionScope();

		// 右公式 + 右公式偏移 + 维度不一致   才做维度成员结算。
		// 如果右公式 + 右公式偏移 + 维度一致    则不做维度结算。

		boolean isPeriodShiftOrHaveFinanceFun = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift)
				|| OlapManager.getInstance().haveFinanceFun(ruleBo.getRuleDto());

		// 规则的左式-》右式（考虑成员关系）-》右式findcell成员结果集中成员。如果为补充区域，则直接合并。
		for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
			// 每个公式的多个右式拿出来算下。
			Map<String, Set<String>> rightEntryScope = this.getRightEntryScope(rightItemDto, ruleBo,
					ruleBo.getRightDataScope().get(rightItemDto.getMemberKey()), ctx.getModelCache(),
					isPeriodShiftOrHaveFinanceFun, ctx.getRuleExecutionCacheContext().getBpMemberSetMap(),
					ctx.getBpMemberYearMap());
			// Each right item adds its own dimension-to-members map; an empty map from
			// getRightEntryScope adds nothing.
			this.unionRuleExecutionScope(rightEntryScope, ruleExecutionScope);
		}

		// 从偏移数据得到预算期间的执行范围
		String metricNumber = ruleBo.getRuleDto().getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
		// The period step runs only when the union produced any scope.
		if (!ruleExecutionScope.isEmpty()) {
			// Periods found so far; null when no right item contributed a BudgetPeriod entry.
			Set<String> exeBp = ruleExecutionScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
			// 左式有偏移 或者有取BP的公式
			if (StringUtils.isNotBlank(ruleBo.getOffSuccessors()) || isPeriodShiftOrHaveFinanceFun) {
				// The left side's own periods when configured; otherwise all leaf periods for a
				// metric with aggregation, or every period for one without.
				Set<String> templateBpMembers;
				Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
				// 有配置期间
				if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
					// 左式的期间范围
					templateBpMembers = new HashSet<>(leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
					log.info(LOG_PREFIX + "有期间偏移取公式的期间范围:" + JSON.toJSONString(templateBpMembers));
				} else {
					// 规则指标带汇总时取全部末级期间，否则取全部期间
					if (ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
						templateBpMembers = ctx.getModelCache().getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber()).stream()
								.filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
					} else {
						templateBpMembers = ctx.getModelCache().getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber()).stream()
								.map(BaseCache::getNumber).collect(Collectors.toSet());
					}
					log.info(LOG_PREFIX + "取所有期间范围:" + JSON.toJSONString(templateBpMembers));
				}

				// Without periods from the data, the template periods themselves are the starting
				// set for calcBpScope.
				if (exeBp == null) {
					exeBp = templateBpMembers;
				}
				// 按偏移方向，从执行期间的端点截取模板期间
				exeBp = calcBpScope(exeBp, templateBpMembers, ruleBo, ctx);
				// The period entry is replaced by the result of calcBpScope, which trims the
				// template periods from one end of the executed range.
				ruleExecutionScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), exeBp);
			}
		}

		// 左指标非末级，右指标末级需要扩大
		if (!ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {

			// 有非末级
			boolean rightAgg = ruleRightItemDto.stream().anyMatch(e -> {
				// A right item whose metric has aggregation is the trigger for widening; an item
				// with no Metric entry counts as not aggregated.
				Set<String> metSet = e.getRefMemberMap().get(SysDimensionEnum.Metric.getNumber());
				boolean agg = false;
				if (metSet != null && !metSet.isEmpty()) {
					String metNum = metSet.iterator().next();
					agg = ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metNum).hasAgg();
				}
				return agg;
			});
			// 右式全为末级指标
			if (!rightAgg) {
				// Nothing to widen when every right metric is a leaf metric.
				return;
			}
			// For each scope dimension, every member is replaced by its parents from getParents
			// with the flag true in the rule's view. Preset dimensions keep only parents above
			// level 1, and the result is restricted to the rule's left members when that dimension
			// has them.
			Map<String, Set<String>> ruleMap = ruleBo.getRuleDto().getLeftMembers();
			for (Entry<String, Set<String>> entry : ruleExecutionScope.entrySet()) {
				Set<String> memSet = entry.getValue();
				String dimNumber = entry.getKey();
				Dimension dimension = ctx.getModelCache().getDimension(dimNumber);
				Set<String> newSet = Sets.newHashSet();
				Set<String> ruleMemSet = ruleMap.get(dimNumber);
				Long viewId = ruleBo.getRuleDto().getViewMap().get(dimNumber);
				for (String mem : memSet) {
					Member member = ctx.getModelCache().getMember(dimNumber, viewId, mem);
					Set<String> parentSet = ctx.getModelCache().getParents(viewId, member, true).stream().filter(e -> {
						if (dimension.isPreset()) {
							return e.getLevel() > 1;
						} else {
							return true;
						}
					}).map(BaseCache::getNumber).collect(Collectors.toSet());
					if (ruleMemSet != null) {
						parentSet.retainAll(ruleMemSet);
					}
					newSet.addAll(parentSet);
				}
				// The set is cleared and refilled in place, so the scope map keeps the same set
				// objects.
				memSet.clear();
				memSet.addAll(newSet);
			}
		}
	}

	/**
	 * calcBpScope keeps one endpoint of the executed periods and the template periods on one side
	 * of it. It keeps the earliest endpoint and later periods, unless every offset-successor rule
	 * has all offsets of 1 or more; then it keeps the latest endpoint and earlier periods. Periods
	 * are compared as strings, and exeBp must hold at least one member.
	 */
	private Set<String> calcBpScope(Set<String> exeBp, Set<String> templateBpMembers, RuleBo ruleBo, RuleExecutionContext ctx) {

		// 本次调整的最小期间
		boolean leftOffset = true;
		// 有偏移
		if (StringUtils.isNotBlank(ruleBo.getOffSuccessors())) {
			// Ids listed in the rule's offSuccessors; only those found among the enabled rules are
			// checked.
			Set<Long> offsetRuleIds = Arrays.stream(ruleBo.getOffSuccessors().split(",")).map(Long::valueOf).collect(Collectors.toSet());
			List<RuleBo> offsetRules = ctx.getAllEnableRule().stream().filter(e -> offsetRuleIds.contains(e.getRuleDto().getId()))
					.collect(Collectors.toList());
			// Stays true when no offset-successor rule is found or their offset maps are empty,
			// which also selects the "latest" branch.
			boolean allGeZero = true;
			for (RuleBo offsetRule : offsetRules) {
				// Any offset below 1, such as 0 or -1, keeps the default leftOffset true.
				if (offsetRule.getOffsetMap().values().stream().anyMatch(offset -> offset < 1)) {
					allGeZero = false;
					break;
				}
			}
			if (allGeZero) {
				leftOffset = false;
			}
		}

		// 期间排序
		List<String> sortedBpSet = exeBp.stream().sorted(String::compareTo).collect(Collectors.toList());
		// For example, exeBp {M03, M05} with template {M01..M06} gives {M03, M04, M05, M06} in the
		// earliest branch and {M01, M02, M03, M04, M05} in the latest branch.
		Set<String> newBpSet = Sets.newHashSetWithExpectedSize(templateBpMembers.size());
		if (leftOffset) {
			// 0 -1/-2
			String minBp = sortedBpSet.get(0);
			// The endpoint is always kept, even when it is not among the template periods.
			newBpSet.add(minBp);
			newBpSet.addAll(templateBpMembers.stream().filter(e -> e.compareTo(minBp) > 0).collect(Collectors.toSet()));
		} else {
			// 2022 +1/0
			// 2023 +1/0
			// 排序完重新变为大的在前
			Collections.reverse(sortedBpSet);
			// After reversing, the first element is the largest period string.
			String maxBp = sortedBpSet.get(0);
			newBpSet.add(maxBp);
			newBpSet.addAll(templateBpMembers.stream().filter(e -> e.compareTo(maxBp) < 0).collect(Collectors.toSet()));
		}
		return newBpSet;
	}


	/**
	 * getRightEntryScope builds one right item's share of the rule scope by walking the left
	 * dataset's dimensions. It takes left members, the none member, leaf or all members, or the
	 * changed data members, depending on whether the right side has the dimension, references it
	 * in a function, or fixes members. It returns an empty map when no data changed or when fixed
	 * left members share nothing with the changed data.
	 */
	private Map<String, Set<String>> getRightEntryScope(RuleRightItemDto rightItemDto, RuleBo ruleBo, Map<String, Set<String>> rightItemScope,
														IModelCacheHelper modelCache, boolean isPeriodShiftOrHaveFinanceFun,
														Map<String, Set<String>> bpMemberSetMap, Map<String, String> bpMemberYearMap) {

		// 右式成员状态
		Map<String, Set<String>> rightScope = rightItemDto.getRefMemberMap();

		// 右式有数据变动的成员范围
		if (MapUtils.isEmpty(rightItemScope)) {
			// An empty map adds nothing when unioned into the rule scope.
			log.info(LOG_PREFIX + "此右式无cell数据变动，跳过当前右式");
			return new HashMap<>(16);
		}

		// Dimensions are taken from the left dataset, so a dimension only the right dataset has
		// never enters the scope.
		Long leftDataSetId = ruleBo.getDataSetId();
		// 左公式的成员状态
		Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();

		// The rule's metric is the first member of its left Metric set. Whether it has aggregation
		// decides leaf-only versus all members when a dimension must be filled in full.
		String ruleMetNumber = ruleBo.getRuleDto().getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
		Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMetNumber);
		Map<String, Long> ruleViewMap = ruleBo.getRuleDto().getViewMap();

		// Period offset of this right item; null means no period shift.
		Integer offSet = rightItemDto.getPeriodOffset();

		// 公式中引用的所有维度成员 不包含本右式
		List<String> functionRefDimList = rightItemDto.getFunctionRefDimList();

		// 右式所在数据集的所有的维度
		Long rightDataSetId = rightItemDto.getDataSetId();
		// Dimensions of the right item's own dataset, used to tell whether the right side can
		// constrain a left dimension at all.
		Map<String, Dimension> rightDimensionMap = modelCache.getDimensionMap(rightDataSetId);

		// 左式的维度
		List<Dimension> leftDimensionList = modelCache.getDimensionList(leftDataSetId);
		// 左式右式成员交集
		Map<String, Set<String>> rightScopeMap = Maps.newHashMapWithExpectedSize(leftDimensionList.size());
		// 以左式维度为主遍历右式是否包含该维度
		for (Dimension leftDimension : leftDimensionList) {
			// 维度
			String leftDimNumber = leftDimension.getNumber();
			// 左式成员
			Set<String> leftMemberSet = (leftMembers.get(leftDimNumber) == null) ? null : new HashSet<>(leftMembers.get(leftDimNumber));

			// 带取期间的公式，则跳过
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && isPeriodShiftOrHaveFinanceFun) {
				// With a period shift or a financial function, periods are left out here;
				// calcRuleExecutionScope or calcLeftScope fills them afterwards.
				continue;
			}

			// 如果右式没有该维度，根据左式成员/空成员/末级成员为该维度赋值
			if (!rightDimensionMap.containsKey(leftDimNumber)) {
				// 无须递归，有什么取什么
				// 左式为空 则补充该维度所有末级成员
				if (CollectionUtils.isNotEmpty(leftMemberSet)) {
					// A dimension the right dataset lacks takes the left members when configured.
					// Otherwise it takes the dimension's none member when defined, and failing
					// that every leaf member.
					rightScopeMap.put(leftDimNumber, leftMemberSet);
				} else {
					Dimension leftDim = modelCache.getDimension(leftDimNumber);
					String noneNumber = leftDim.getNoneNumber();
					if (StringUtils.isNotBlank(noneNumber)) {
						rightScopeMap.computeIfAbsent(leftDimNumber, v -> new HashSet<>(10)).add(noneNumber);
					} else {
						addAllLeftLeafMembers(modelCache, ruleViewMap, rightScopeMap, leftDimNumber);
					}
				}
			} else {
				// A dimension referenced inside a function cannot be narrowed by the changed
				// cells, so it takes the left members, or every member (leaf only when the rule's
				// metric has aggregation).
				if (functionRefDimList != null && functionRefDimList.contains(leftDimNumber)) {
					// 把 维度所有的成员全部带出去
					// 1、有左递归范围
					// 2、有右的父级递归范围
					// 3、全维度递归
					if (CollectionUtils.isNotEmpty(leftMemberSet)) {
						rightScopeMap.put(leftDimNumber, leftMemberSet);
					} else {
						// 非末级，用末级 好延伸到全部
						if (ruleMetMember.hasAgg()) {
							addAllLeftLeafMembers(modelCache, ruleViewMap, rightScopeMap, leftDimNumber);
						} else {
							// 末级的右式 等于非末级左式
							addAllLeftMembers(modelCache, ruleViewMap, rightScopeMap, leftDimNumber);
						}
					}
				} else {

					// Members fixed by the right item itself for this dimension; null or empty
					// means the right item follows the left cell.
					Set<String> rightMembers = rightScope.get(leftDimNumber);

					// 左式不为空 且 右式为空  以左式过滤数据成员
					// 左式有期间 右式没期间
					if (CollectionUtils.isNotEmpty(leftMemberSet)) {
						// 左期间 右也有期间 则以左期间为准
						if (CollectionUtils.isNotEmpty(rightMembers)) {
							// 右式 单期间，右式单单元格有和左式相同期间即为相关，右式问题数据有和左式相同期间亦为相关，（筛选模式才有这种情况）即暂不细化。
							rightScopeMap.put(leftDimNumber, leftMemberSet);
						} else {
							// 右式没期间 以左式为准
							Set<String> dataMembers = rightItemScope.get(leftDimNumber);

							// Changed periods are shifted by minus the item's offset, undoing the
							// right item's period offset to reach the left periods that read them.
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && offSet != null) {
								dataMembers = getBpDataMembers(rightItemDto, modelCache, bpMemberSetMap, bpMemberYearMap, -offSet, dataMembers);
							}

							// A copy is made before retainAll, so the rule's left members are not
							// narrowed by this call.
							Set<String> tmpLeftMembers = new HashSet<>(leftMemberSet);

							tmpLeftMembers.retainAll(dataMembers);
							// Fixed left members that share nothing with the changed data mean
							// this right item cannot affect the rule: the whole item contributes
							// an empty map.
							if (tmpLeftMembers.isEmpty()) {
								log.info(LOG_PREFIX + "数据与右式交集为空");
								return Maps.newHashMap();
							}

							rightScopeMap.put(leftDimNumber, tmpLeftMembers);
						}
					} else {
						// 右指标为非末级
						// 右指标为非末级，非末级单元格才执行此规则，
						// 因此需要对左维度进行补充（非末级单元格有补充效果）
						if (CollectionUtils.isNotEmpty(rightMembers)) {
							// 末级用全量末级 好延伸到全部
							if (ruleMetMember.hasAgg()) {
								// No fixed left members but fixed right members: the left
								// dimension is filled completely, leaf-only when the rule's metric
								// has aggregation.
								addAllLeftLeafMembers(modelCache, ruleViewMap, rightScopeMap, leftDimNumber);
							} else {
								// 末级的右式 等于非末级左式
								addAllLeftMembers(modelCache, ruleViewMap, rightScopeMap, leftDimNumber);
							}
						} else {
							// 右式为空 以数据为准：偏移还是有的，希望是做偏移
							Set<String> dataMembers = rightItemScope.get(leftDimNumber);
							// Neither side fixes the dimension, so the changed data members
							// themselves are used, with periods shifted back by the offset.
							if (SysDimensionEnum.BudgetPeriod.getNumber().equals(leftDimNumber) && offSet != null) {
								dataMembers = getBpDataMembers(rightItemDto, modelCache, bpMemberSetMap, bpMemberYearMap, -offSet, dataMembers);
							}
							rightScopeMap.put(leftDimNumber, dataMembers);
						}
					}
				}
			}
		}

		return rightScopeMap;
	}

	/**
	 * Chooses between the yearly shift and the plain member shift for a set of periods, after
	 * rejecting any null argument with a KDBizException.
	 */
	private Set<String> getBpDataMembers(RuleRightItemDto rightItemDto, IModelCacheHelper modelCache, Map<String, Set<String>> bpMemberSetMap,
										 Map<String, String> bpMemberYearMap, Integer offSet, Set<String> dataMembers) {
		if (rightItemDto == null || modelCache == null || bpMemberSetMap == null || bpMemberYearMap == null || dataMembers == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		// A year-offset right item shifts whole years and expands them to their periods; otherwise
		// each period is shifted on its own.
		if (rightItemDto.isYearOffsetVar()) {
			dataMembers = getYearOffSetDimMembers(dataMembers, modelCache, offSet, bpMemberSetMap, bpMemberYearMap);
		} else {
			dataMembers = getOffSetDimMembers(dataMembers, modelCache, offSet);
		}
		return dataMembers;
	}

	/**
	 * 所有末级成员
	 *
	 * @param ruleViewMap
	 * @param rightScopeMap
	 * @param leftDimNumber
	 */
	private void addAllLeftLeafMembers(IModelCacheHelper modelCache, Map<String, Long> ruleViewMap,
									   Map<String, Set<String>> rightScopeMap, String leftDimNumber) {
		// Replaces any existing entry for the dimension with every leaf member in the rule's view
		// for it.
		Set<String> allLeftMembers = new HashSet<>(16);
		Long viewId = ruleViewMap.get(leftDimNumber);
		allLeftMembers.addAll(getLeafMembers(leftDimNumber, viewId, modelCache));
		rightScopeMap.put(leftDimNumber, allLeftMembers);
	}

	/**
	 * 所有成员
	 *
	 * @param modelCache
	 * @param ruleViewMap
	 * @param rightScopeMap
	 * @param leftDimNumber
	 */
	private void addAllLeftMembers(IModelCacheHelper modelCache, Map<String, Long> ruleViewMap, Map<String, Set<String>> rightScopeMap,
								   String leftDimNumber) {

		// Replaces any existing entry for the dimension with every member, leaf or not, in the
		// rule's view for it.
		Long viewId = ruleViewMap.get(leftDimNumber);
		List<Member> allMembers = modelCache.getMembers(viewId, leftDimNumber);

		Set<String> allLeftMembers = allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		rightScopeMap.put(leftDimNumber, allMembers.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
	}

	/**
	 * Moves each period member by the offset with getMemberOffset. Members without a counterpart
	 * are dropped, so the result can be smaller than the input or empty.
	 */
	private Set<String> getOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset) {
		Set<String> realMembers = Sets.newHashSet();
		for (String member : cellMembers) {
			Member offsetMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), member, offset);
			if (offsetMember != null) {
				realMembers.add(offsetMember.getNumber());
			}
		}
		return realMembers;
	}

	/**
	 * Maps the cell periods to their years through bpMemberYearMap and moves each year by the
	 * offset at level 2. It then returns every period bpMemberSetMap lists under the moved years.
	 * Years without a counterpart add nothing.
	 */
	private Set<String> getYearOffSetDimMembers(Set<String> cellMembers, IModelCacheHelper modelCache, int offset,
												Map<String, Set<String>> bpMemberSetMap, Map<String, String> bpMemberYearMap) {
		if (cellMembers == null || modelCache == null || bpMemberSetMap == null || bpMemberYearMap == null) {
			throw new KDBizException("Invalid input parameters.");
		}

		Set<String> realMembers = Sets.newHashSet();
		Set<String> bpYearSet = AlgoCalcUtils.getBpYearSet(cellMembers, bpMemberYearMap);

		for (String bpYear : bpYearSet) {
			Member offsetMember = modelCache.getMemberOffsetByLevel(SysDimensionEnum.BudgetPeriod.getNumber(), null, bpYear, offset, 2);

			if (offsetMember != null) {
				realMembers.addAll(bpMemberSetMap.get(offsetMember.getNumber()));
			}
		}
		return realMembers;
	}

	/**
	 * 合并执行范围,合并属性：不重复/无顺序
	 *
	 * @param rightEntryScope    局部范围(一个右式）
	 * @param ruleExecutionScope 总范围
	 */
	private void unionRuleExecutionScope(Map<String, Set<String>> rightEntryScope, Map<String, Set<String>> ruleExecutionScope) {

		// Null or empty contributions leave the target unchanged.
		if (rightEntryScope == null || rightEntryScope.isEmpty()) {
			return;
		}

		// For an existing key the source members are added into the target's set. For a new key,
		// Map.merge stores the source set object itself, so the target then shares that set with
		// the source map.
		rightEntryScope.forEach((k, v) -> {
			Set<String> set = ruleExecutionScope.merge(k, v, (v1, v2) -> {
				v1.addAll(v2);
				return v1;
			});
		});

	}

	/**
	 * 获取维度所有末级成员
	 *
	 * @param dimNumber    维度
	 * @param viewId       视图
	 * @param modelCache   数据帮助类
	 * @return
	 */
	private Set<String> getLeafMembers(String dimNumber, Long viewId, IModelCacheHelper modelCache) {
		// Leaf members of the dimension in the given view.
		List<Member> allMembers = modelCache.getMembers(viewId, dimNumber);
		return allMembers.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
	}

	/**
	 * Runs one graph: it repeatedly takes a rule with no remaining predecessor, computes its
	 * scope, calculates and saves its cells, passes them to successors, and removes the node. When
	 * finished it queues the detail log records and, under the conditions below, closes the shared
	 * main log record.
	 */
	public void execute(MutableGraph<GraphNode> exeGraph, Boolean isSyn, RuleExecutionContext ctx) {

		// 执行日志明细
		List<RuleExecLogDetail> logDetList = Lists.newArrayListWithExpectedSize(16);
		// An empty graph writes no detail records and leaves the main log alone.
		if (exeGraph == null || exeGraph.nodes().size() < 1) {
			return;
		}

		// 保证原图
		MutableGraph<GraphNode> originExeGraph = Graphs.copyOf(exeGraph);

		// Total time for the whole graph, logged at the end.
		Stopwatch swTotal = Stopwatch.createStarted();

		// Per-rule stopwatch, reset at the start of each rule.
		Stopwatch sw = Stopwatch.createStarted();
		// 从根节点开始执行
		Map<Long, RuleBo> allEnableRuleMap = ctx.getAllEnableRule().stream().collect(Collectors.toMap(RuleBo::getId, e -> e));

		// Position of the rule in this run, stored as the detail record's sequence.
		int i = 0;
		// Every path through the loop body removes the current node, including the catch block, so
		// each pass shrinks the graph by one node.
		while (!exeGraph.nodes().isEmpty()) {
			i++;
			// 关联业务规则：已经记录到cell结构。 对关联规则取数据范围 执行此关联业务规则
			Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(exeGraph);

			// Only one zero in-degree node runs per pass, whichever the set's iterator yields
			// first; the others come up in later passes.
			GraphNode zNode = zeroNodes.iterator().next();
			RuleBo exeRule = allEnableRuleMap.get(zNode.getNodeId());
			// Recorded before running, so markPredecessorsStatus and the later push-status checks
			// count this rule even when it was skipped or failed.
			ctx.getExecutedRules().add(zNode.getNodeId());

			// 初始化执行日志
			RuleExecLogDetail logDetail = getNewLogDetail(exeRule, isSyn, ctx.getTotalExeGraph().predecessors(zNode),
					ctx.getTotalExeGraph().successors(zNode), ctx);
			// Predecessors and successors in the detail record come from the total execution
			// graph, not from the shrinking working graph.
			logDetail.setSequence(i);
			logDetList.add(logDetail);

			sw.reset().start();
			try {

				// 先判断数据不为空
				Map<String, Map<String, Set<String>>> rightDataScope = exeRule.getRightDataScope();
				// A rule that no changed cell reached is logged and removed. Its predecessors are
				// still checked, since this successor is now done.
				if (MapUtils.isEmpty(rightDataScope)) {
					log.info(LOG_PREFIX + "规则右式范围为空，不执行此规则:" + exeRule.getNumber());
					logDetail.setExecutelog(
							ResManager.loadResFormat("规则右式范围为空，不执行此规则:%1。", "RuleExecutionService_6", "epm-eb-business",
									new Object[]{exeRule.getNumber()}));
					exeGraph.removeNode(zNode);
					this.markPredecessorsStatus(zNode, ctx);
					continue;
				}

				// Order matters: the scope is built first, then members ending in "._inv" are
				// dropped for leaf rules, then members marked not to calculate are removed.
				this.calcRuleExecutionScope(exeRule, ctx);

				if (exeRule.getLeafFeature() == LeafFeature.LEAF) {
					this.excludeVirtualMember(exeRule, ctx);
					log.info(LOG_PREFIX + "仅明细公式,排除掉虚拟成员," + exeRule.getNumber());
				}

				// 排除不计算成员
				this.excludeNotCalcMember(exeRule);

				log.info(LOG_PREFIX + "计算规则的执行范围,耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));

				// 执行
				Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
				log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",scope:" + JSON.toJSONString(ruleExecutionScope));

				// An empty execution scope skips the rule in the else branch at the end.
				if (ruleExecutionScope != null && !ruleExecutionScope.isEmpty()) {
					// === 开始执行 =======
					// 取一个科目
					String accountNumber = ruleExecutionScope.get(SysDimensionEnum.Account.getNumber()).iterator().next();
					// The dataset for every request of this rule comes from the first account in
					// the scope.
					Member account = ctx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null, accountNumber);
					Long dataSetId = account.getDatasetId();

					// For a metric with aggregation, the scope is cut to leaf members. If any
					// dimension has no leaf member left, the map shrinks, its size differs, and
					// the rule is skipped with a log entry.
					Map<String, Set<String>> leafScope = ruleExecutionScope;
					// 规则已配置全部为非末级 里层单元格会有汇总的情况，暂且这里强制删除。
					String metricNumber = ruleExecutionScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
					if (ctx.getModelCache().getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
						// 非末级即命中有非末级单元格，单元格的非末级成员，取一次其底层末级成员
						leafScope = this.filterLeafScope(ruleExecutionScope, exeRule, ctx);
						if (leafScope.size() != ruleExecutionScope.size()) {
							log.info(LOG_PREFIX + "执行范围里存在没有叶子成员的维度，leafScope:" + JSON.toJSONString(leafScope));
							logDetail.setExecutelog(
									ResManager.loadResFormat("%1;执行范围里存在没有叶子成员的维度，leafScope:%2",
											"RuleExecutionService_8", "epm-eb-business", new Object[]{
													logDetail.getExecutelog(), JSON.toJSONString(leafScope)}));
							exeGraph.removeNode(zNode);
							this.markPredecessorsStatus(zNode, ctx);
							continue;
						}
					}

					// The scope actually sent to calculation is what the detail record stores.
					logDetail.setExescope(JSON.toJSONString(leafScope));

					// The count of combinations is logged and stored as the detail record's sum.
					BigInteger sum = kd.epm.eb.common.utils.MapUtils.calcDescartes(leafScope);
					logDetail.setSum(sum.longValue());
					log.info(LOG_PREFIX + exeRule.getNumber() + "笛卡尔积大小：" + sum + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));

					// successCnt and delCnt count changed and deleted cells over all batches of
					// this rule.
					int successCnt = 0;
					int delCnt = 0;

					List<BGCell> resultExample = new ArrayList<>(5);

					List<BGCell> delExample = new ArrayList<>(5);
					List<BGCell> cells = Lists.newArrayList();

					// Counts calcAndSave requests across all batches and pages of this rule.
					int exeCnt = 0;
					// The rule itself plus the offset-related rules that must run together with
					// it.
					Set<Long> ruleIds = this.getOffsetRuleId(exeRule, exeGraph, originExeGraph, ctx);

					List<List<RuleNodeBo>> executeBatchRules = Lists.newArrayList();

					// With no related rules, one batch holds a single node calculating the whole
					// leaf scope. Otherwise RuleTraceHelper splits the scope and the related rules
					// into row batches in offset order.
					if (ruleIds.size() == 1) {
						RuleNodeBo ruleNodeBo = new RuleNodeBo(exeRule.getId() + "", exeRule.getRuleDto(),
								new AlgoCalcRequest(ctx.getModelId(), dataSetId, leafScope, Collections.singletonList(exeRule.getRuleDto()),
										ctx.getOptions()));
						executeBatchRules.add(Collections.singletonList(ruleNodeBo));
					} else {
						List<RuleBo> ruleBos = ctx.getAllEnableRule().stream().filter(e -> ruleIds.contains(e.getId()))
								.collect(Collectors.toList());
						List<RuleDto> beMatchRules = ruleBos.stream().map(RuleBo::getRuleDto).collect(Collectors.toList());

						RuleTraceHelper.RuleTraceContext bizCtx = new RuleTraceHelper.RuleTraceContext(leafScope, beMatchRules, exeRule,
								ctx.getModelCache());
						bizCtx.setBpMemberYearMap(ctx.getModelCache().getBpMemberYearMap());
						bizCtx.setViewMap(exeRule.getRuleDto().getViewMap());
						bizCtx.setRuleBpMin(ctx.getRuleBpMin());
						bizCtx.setRuleBpMax(ctx.getRuleBpMax());
						RuleTraceHelper.findExecuteRules(bizCtx);
						// 调整偏移规则顺序
						executeBatchRules = bizCtx.getRowRuleList();

						int rSize = 0;
						for (List<RuleNodeBo> ruleNodeBos : bizCtx.getRowRuleList()) {
							rSize += ruleNodeBos.size();
						}
						log.info(LOG_PREFIX + exeRule.getNumber() + "拆分出多条规则：" + rSize);
					}

					// Counts consecutive batches that changed no cell. A check at the start of
					// each batch stops the rule once the count exceeds exeBatchSize. With the
					// default 24, after 25 idle batches in a row the 26th is not run.
					int noExeBatchCnt = 0;
					for (List<RuleNodeBo> batch : executeBatchRules) {
						// 连续多批不执行则退出
						if (noExeBatchCnt > ctx.getExeBatchSize()) {
							log.info(LOG_PREFIX + exeRule.getNumber() + " 连续[" + ctx.getExeBatchSize() + "]批不执行");
							break;
						}
						// Set when any request in the batch saved at least one changed cell.
						boolean batchExe = false;

						for (RuleNodeBo executeRule : batch) {

							// Each rule node gets a new save context tagged as a business-rule
							// audit event.
							OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));

							// The member scope this node's request was built with.
							Map<String, Set<String>> itemMemberInfo = executeRule.getCalcRequest().getMemberInfo();

							BigInteger itemSum = kd.epm.eb.common.utils.MapUtils.calcDescartes(itemMemberInfo);

							List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList =
									new ArrayList<>(1);

							// Same thresholds as in calcTrustData: above 100,000 combinations, or
							// 10,000 for a non-leaf rule.
							boolean needOpt = BigInteger.valueOf(100000).compareTo(itemSum) < 0;
							if (!needOpt && executeRule.getRuleDto().getLeafFeature() == LeafFeature.NOTLEAF) {
								needOpt = BigInteger.valueOf(10000).compareTo(itemSum) < 0;
							}
							CheckResult checkRes = CheckRuleSimpleUtils.check(ctx.getModelCache(), executeRule.getRuleDto());

							if (needOpt) {
								if (CheckResult.AlgoCalc == checkRes) {
									if (ctx.isTemplateScopeOpen()) {
										log.info("只算报表范围");
										Long currTemplateId = null;
										// Only the sync run passes the current template id to the
										// template-row optimisation.
										if (isSyn && ctx.getRuleTemplateInfo() != null) {
											currTemplateId = ctx.getRuleTemplateInfo().getTemplateId();
										}
										olapRelationList = RuleOptimizeUtil
												.getTemplateRowRelation(ctx.getTemplateMap(),
														executeRule.getRuleDto(),
														itemMemberInfo,
														currTemplateId,
														ctx.getTemplateModelMap(),
														ctx.getModelCache(),
														ctx.getBpMemberYearMap());
									} else {
										log.info("成员关系优化");
										Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation =
												PageUtil.getOlapRelationPage(itemMemberInfo, executeRule.getRuleDto(),
														ctx.getModelCache(), 1, ctx.getBpMemberYearMap());
										olapRelationList.add(olapRelation);
									}
								} else {
									// On the OLAP path the range can be narrowed by
									// getOlapOptRange when olap_calc_opt is on. If narrowing
									// removed any dimension, the map size differs and this node is
									// skipped.
									Map<String, Set<String>> olapOptRange = itemMemberInfo;
									// olap展开
									if (ctx.getOlapCalcOpt()) {
										olapOptRange = PageUtil.getOlapOptRange(itemMemberInfo, executeRule.getRuleDto(),
												ctx.getModelCache());
										if (olapOptRange.size() != itemMemberInfo.size()) {
											log.info("多维优化范围为空，不计算");
											continue;
										}
									}
									olapRelationList.add(Triple.of(olapOptRange, new ArrayList<>(0), null));
								}
							} else {
								olapRelationList.add(Triple.of(itemMemberInfo, new ArrayList<>(0), null));
							}

							// Page size follows the node's leaf feature, not the root rule's.
							int pageSize;
							if (executeRule.getRuleDto().getLeafFeature() == LeafFeature.LEAF) {
								pageSize = ctx.getAlgoLeafPageSize();
							} else {
								pageSize = ctx.getAlgoNotLeafPageSize();
							}

							for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel : olapRelationList) {
								Map<String, Set<String>> itemMap = olapRel.getLeft();
								if (MapUtils.isEmpty(itemMap)) {
									log.warn("计算范围为空");
									continue;
								}
								// Model id and rules come from the node's prepared request; each
								// page gets a new request for its own sub-scope.
								AlgoCalcRequest calcRequest = executeRule.getCalcRequest();
								// 根据引擎走向分页
								PageUtil.PageIterator<Map<String, Set<String>>> pageIte;
								// An OLAP-only node without relation rows is calculated in one
								// unpaged request and moves on to the next relation entry.
								if (CollectionUtils.isEmpty(olapRel.getMiddle())) {
									if (CheckResult.OlapCalc == checkRes) {
										AlgoCalcRequest request = new AlgoCalcRequest(calcRequest.getModelId(),
												dataSetId, itemMap, calcRequest.getRules());
										request.setRowMemberRelDims(olapRel.getMiddle());
										request.setRowMemberRelList(olapRel.getRight());
										request.setOptions(ctx.getOptions());
										List<BGCell> changeCells = OlapCommService.getInstance().calcAndSave(request);
										exeCnt++;
										if (!changeCells.isEmpty()) {
											cells.addAll(changeCells);
											batchExe = true;
										}
										continue;
									} else {
										pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, pageSize);
									}
								} else {
									// With relation rows the pager receives the relation
									// dimensions and the relation row count minus one.
									pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, pageSize, olapRel.getMiddle(),
											olapRel.getRight().size() - 1);
								}

								// More pages than algomaxpage throws a KDBizException, which the
								// catch below records as a failure of the whole rule. With the
								// default of 1, any scope that needs two pages fails.
								if (pageIte.getPage() > ctx.getAlgomaxpage()) {
									log.warn("规则执行分页数量超过限制:" + ctx.getAlgomaxpage());
									String msg = ResManager.loadResFormat("规则执行分页数量超过限制：“%1”。",
											"RuleCase_86",
											"epm-eb-formplugin", new Object[]{ctx.getAlgomaxpage()});
									throw new KDBizException(msg);
								}

								// 多次保存，避免长事务
								while (pageIte.hasNext()) {
									// Each page is saved as its own request, keeping each save to
									// one page.
									Map<String, Set<String>> sub = pageIte.next();
									AlgoCalcRequest request = new AlgoCalcRequest(calcRequest.getModelId(), dataSetId, sub,
											calcRequest.getRules());
									request.setRowMemberRelDims(olapRel.getMiddle());
									request.setRowMemberRelList(olapRel.getRight());
									request.setOptions(ctx.getOptions());
									List<BGCell> changeCells = OlapCommService.getInstance().calcAndSave(request);
									exeCnt++;
									if (!changeCells.isEmpty()) {
										cells.addAll(changeCells);
										batchExe = true;
									}
								}
							}
						}
						// A productive batch resets the idle counter; an idle one raises it.
						if (batchExe) {
							noExeBatchCnt = 0;
						} else {
							noExeBatchCnt++;
						}
					}

					// Cells with a null value are the ones the calculation deleted.
					successCnt += cells.size();
					if (CollectionUtils.isNotEmpty(cells)) {
						resultExample.addAll(cells.stream().limit(5).collect(Collectors.toList()));
					}
					List<BGCell> delCells = cells.stream().filter(e -> (e.getValue() == null)).collect(Collectors.toList());
					delCnt += delCells.size();
					if (CollectionUtils.isNotEmpty(delCells)) {
						delExample.addAll(delCells.stream().limit(5).collect(Collectors.toList()));
					}
					// 当前规则可能存在关联规则
					// 关联业务规则：因为可能出现公式执行范围与计算范围不一致的情况，也需后继处理，但是p1
					// 1.修改全图
					// 2.记录单元格到本次修改到详情
					// 及 在后继层，当取单元格时候，拿过来，并保存到cell范围，在接下来的处理中（findCell中去处理就行了）-》这块对Cell数据进行匹配的优化
					// 3.后继ID可能存在跨子图的情况(目前为通用处理,没必要一定要子图）

					// 对于当前执行的规则的后继，做标识，只要是本次执行范围，都能算 -》既使它只是改动了数据的一部分，也可能会影响全量后继，而不是像单点计算的，
					// 后继只处理相关的部分即可。
					this.toSuccessor(cells, ruleIds, allEnableRuleMap, ctx);
					// toSuccessor runs first and binds the changed cells to the full-graph
					// successors of every related rule. recordResultData then stashes them for the
					// push-status check, and the list is cleared only after both.
					this.recordResultData(cells, zNode, ctx);
					cells.clear();
					log.info(LOG_PREFIX + exeRule.getNumber() + ",执行次数:" + exeCnt + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));

					// With this rule done, predecessors whose successors have all executed are
					// marked done.
					this.markPredecessorsStatus(zNode, ctx);

					log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",实际变动cell_size：" + successCnt + ", 删除的size:"
							+ delCnt + ",耗时:" + sw.elapsed(TimeUnit.MILLISECONDS));

					String example = JSON.toJSONString(resultExample);
					log.info(LOG_PREFIX + "执行规则：" + exeRule.getNumber() + ",结果采样:" + example + ",删除采样："
							+ JSON.toJSONString(delExample));

					// resultexample is appended with a ";" after its earlier value.
					logDetail.setAffectrow(successCnt);
					String oldExample = logDetail.getResultexample() + ";";
					logDetail.setResultexample(oldExample + example);

					// 除去节点
					exeGraph.removeNode(zNode);
				} else {
					// A rule whose computed scope is empty is removed and its predecessors
					// checked, like the empty-right-data case.
					log.info(LOG_PREFIX + "规则执行范围为空：" + exeRule.getNumber());
					logDetail.setExecutelog(
							ResManager.loadResFormat("规则执行范围为空：%1。", "RuleExecutionService_7", "epm-eb-business",
									new Object[]{exeRule.getNumber()}));
					exeGraph.removeNode(zNode);

					this.markPredecessorsStatus(zNode, ctx);
				}

			} catch (Exception e) {
				// A failing rule is logged, added to the error lists and removed so its successors
				// can still run. markPredecessorsStatus is not called here, so its predecessors'
				// stash stays open and their push status can end as FAIL.
				log.warn(LOG_PREFIX + "执行规则执行失败：" + exeRule.getNumber(), e);
				// 对于有异常的规则及后继忽略
				ctx.getExecErrorRules().add(zNode.getNodeNumber());
				ctx.getErrMsgs().add(ThrowableHelper.printError(e));
				exeGraph.removeNode(zNode);
				logDetail.setExecutelog(ThrowableHelper.printError(e));

			}
		}
		// Push status is settled on the caller's thread before the records are handed to the log
		// pool.
		updateLogDetailPushStatus(logDetList, ctx);
		// 插入日志
		String traceId = RequestContext.getOrCreate().getTraceId();
		// Detail records are written on the log pool with the trace id carried over. Writing them
		// also updates push status for the rules executed so far.
		EpmThreadPools.RULE_EXECUTION_LOG_POOL.execute(() -> {
			RequestContext.getOrCreate().setTraceId(traceId);
			RuleExecutionService.getInstance().insertOrUpdateLogDetail(logDetList, ctx);
		});

		// 规则执行完成，记录执行时长和最更新的时间
		GraphNode zeroNode = RuleGraphService.getInstance().getZeroNodes(ctx.getTotalExeGraph()).iterator().next();
		// The main log is closed by the async run, or by a sync run when its graph is the whole
		// execution graph or lacks the execution graph's first zero in-degree node. Otherwise a
		// sync run leaves the record EXECUTING for the async run to finish.
		if (!isSyn || (ctx.getTotalExeGraph().nodes().size() == originExeGraph.nodes().size()) || !originExeGraph.nodes().contains(
				zeroNode)) {
			// 主表的sample字段
			RuleInstanceBigText bigText = new RuleInstanceBigText();
			// The run's input sample is stored in the main record's compressed big-text field.
			bigText.setSample(ctx.getExample());

			// Status is SUCCESS only when no rule failed during this run or an earlier run sharing
			// the context; otherwise FAIL and the error notice is sent.
			if (ctx.getExecErrorRules().isEmpty()) {
				ctx.getLogMain().set("executestatus", RuleExecuteLogStatusEnum.SUCCESS.getCode());
			} else {
				ctx.getLogMain().set("executestatus", RuleExecuteLogStatusEnum.FAIL.getCode());
				// A failure while sending the notice is only logged, so the status update below
				// still happens.
				try {
					String title = ResManager.loadKDString("规则依赖计算出错通知。", "RuleExecutionService_4", "epm-eb-business", new Object[0]);
					DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "shownumber",
							new QFilter("id", "=", ctx.getModelId()).toArray());
					String shownumber = "";
					if (dynamicObject != null) {
						shownumber = dynamicObject.getString("shownumber");
					}
					String messageDate = ResManager.loadResFormat("体系：%1，规则依赖计算出错，请升级规则依赖后重新编数或手工执行规则。",
							"RuleExecutionService_5", "epm-eb-business", new Object[]{shownumber});
					this.sendMessage(ctx, title, messageDate);
				} catch (Exception e) {
					log.error("规则依赖计算出错通知异常", e);
				}
			}

			// The big text is JSON, then gzip, then Base64, saved together with the final status
			// and last time.
			String json = JSON.toJSONString(bigText);
			String compress = GZIPUtils.zipAndBase64(json);
			ctx.getLogMain().set("executelog", compress);
			ctx.getLogMain().set("lasttime", new Date());
			SaveServiceHelper.update(new DynamicObject[]{ctx.getLogMain()});
		}

		log.info(LOG_PREFIX + "依赖规则执行完成,耗时:" + swTotal.elapsed(TimeUnit.MILLISECONDS));
	}

	/**
	 * Removes the members RuleFunctionUtils marks as not to calculate, changing the rule's
	 * execution scope in place.
	 */
	private void excludeNotCalcMember(RuleBo exeRule) {
		RuleFunctionUtils.removeNotCalcMembers(exeRule.getRuleExecutionScope());
	}

	/**
	 * 获取体系管理员
	 *
	 * @param modelId
	 * @return
	 */
	private Set<Long> getModelAdminUserId(Long modelId) {

		// Union of manager user ids returned for the model; used as fallback receivers of the
		// error notice.
		Map<Long, List<Long>> modelManagers = PermUpgradesUtil.getInstance().getModelManagers(Collections.singletonList(modelId));
		Set<Long> ids = new HashSet<>(16);
		modelManagers.forEach((mId, users) -> ids.addAll(users));
		return ids;
	}

	/**
	 * Sends the notice for the context's model with all error messages collected in the context.
	 */
	public void sendMessage(RuleExecutionContext ctx, String title, String msg) {
		this.sendMessage(ctx.getModelId(), ctx.getErrMsgs(), title, msg);
	}

	/**
	 * Saves an error-log record with the trace id, model, user and messages joined by "|", starts
	 * the error-log cleanup on a pool thread, and sends a warning message through the message
	 * center.
	 */
	public void sendMessage(long modelId, List<String> errMsgs, String title, String msg) {

		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_rule_error_log");
		record.set("traceid", RequestContext.get().getTraceId());
		record.set("model", modelId);
		record.set("info", String.join("|", errMsgs));
		record.set("user", UserUtils.getUserId());
		record.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{record});

		String traceId = RequestContext.getOrCreate().getTraceId();
		EpmThreadPools.CommPools.execute(() -> {
			RequestContext.getOrCreate().setTraceId(traceId);
			delErrorLog();
		});

		Set<String> parseId = new HashSet<>(16);
		MessageInfo message = new MessageInfo();
		message.setTitle(title);
		message.setContent(msg);

		// Model parameter BG021 may name one receiver user and an SMS switch. Without a user id,
		// the current user plus the model managers receive the message.
		JSONObject paramMap = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG021);
		ArrayList<Long> receivers = new ArrayList<>(parseId.size());
		if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("userid"))) {
			receivers.add(paramMap.getLong("userid"));
		}
		if (receivers.isEmpty()) {
			Set<Long> modelAdminUserId = this.getModelAdminUserId(modelId);
			receivers.add(UserUtils.getUserId());
			receivers.addAll(modelAdminUserId);
		}
		message.setUserIds(receivers);
		message.setSenderId(UserUtils.getUserId());
		message.setType("warning");
		message.setEntityNumber("eb_taskmessageremin");

		// SMS is also used when the parameter or its smsswitch entry is absent; only an explicit
		// false turns it off.
		boolean smsSwitch = true;
		if (Objects.nonNull(paramMap) && paramMap.get("smsswitch") != null) {
			smsSwitch = paramMap.getBoolean("smsswitch");
		}
		if (smsSwitch) {
			message.setNotifyType("sms");
		}
		message.setPubaccNumber("systempubacc");

		MessageCenterServiceHelper.sendMessage(message);
	}

	/**
	 * 推送偏移后继
	 *
	 * @param cells
	 * @param ruleIds
	 */
	private void toSuccessor(List<BGCell> cells, Set<Long> ruleIds, Map<Long, RuleBo> allEnableRuleMap, RuleExecutionContext ctx) {

		if (CollectionUtils.isNotEmpty(cells)) {
			// 对于当前执行的规则的后继，做标识，只要是本次执行范围，都能算 -》既使它只是改动了数据的一部分，也可能会影响全量后继，而不是像单点计算的，
			// 后继只处理相关的部分即可。
			for (Long ruleId : ruleIds) {
				// Successors are taken from the full graph, not the execution graph, so rules
				// outside the current run also receive the changed cells in their right data
				// scope.
				Set<GraphNode> successors = ctx.getTotalGraph().successors(new GraphNode(ruleId));
				if (CollectionUtils.isEmpty(successors)) {
					continue;
				}
				for (GraphNode successor : successors) {
					RuleBo successorNode = allEnableRuleMap.get(successor.getNodeId());
					// Binding adds the cells to the successor's rightDataScope, which
					// calcRuleExecutionScope reads when that successor's turn comes.
					this.bindCellToRightItem(cells, successorNode, ctx.getModelCache(), ctx.getRuleExecutionCacheContext());
				}
			}
		}
	}

	/**
	 * 记录结果，便于求下次的前驱交集
	 *
	 * @param cells
	 * @param curNode
	 * @param ctx
	 */
	private void recordResultData(List<BGCell> cells, GraphNode curNode, RuleExecutionContext ctx) {

		// A node with no successors in the executed graph still stashes an entry even with no
		// cells.
		boolean noSuccessor = ctx.getTotalExeGraph().successors(curNode).isEmpty();
		// The stash holds, per rule, the union of members per dimension over its changed cells.
		// Entries for the same rule accumulate until markPredecessorsStatus clears them.
		if (CollectionUtils.isNotEmpty(cells) || noSuccessor) {
			Long ruleId = curNode.getNodeId();
			RuleExecutionContext.RuleDetailInfo ruleDetailInfo = ctx.getRuleStashMap()
					.computeIfAbsent(ruleId, v -> new RuleExecutionContext.RuleDetailInfo(ruleId));
			Map<String, Set<String>> resultDataMap = ruleDetailInfo.getResultDataMap();
			for (BGCell cell : cells) {
				cell.getMemberMap()
						.forEach((dim, mem) -> resultDataMap.computeIfAbsent(dim, v -> Sets.newHashSet()).add(mem));
			}
		}

	}

	/**
	 * Marks a stash entry done and clears its data once nothing downstream still needs it. That
	 * happens for each predecessor whose successors in the total execution graph have all
	 * executed, and for the current rule when it has no successors. For example, with P before A
	 * and B, P is done only after both A and B have executed.
	 */
	private void markPredecessorsStatus(GraphNode curNode, RuleExecutionContext ctx) {

		Long curRuleId = curNode.getNodeId();
		MutableGraph<GraphNode> totalExeGraph = ctx.getTotalExeGraph();
		Set<Long> executedRules = ctx.getExecutedRules();
		// Predecessors come from the total execution graph, so a predecessor already removed from
		// the working graph, or handled in the other run, is still checked.
		Set<GraphNode> predecessors = totalExeGraph.predecessors(new GraphNode(curRuleId));
		// 标识上游规则点后继已经执行完标识删除数据集
		for (GraphNode predecessor : predecessors) {
			Set<GraphNode> successors = totalExeGraph.successors(predecessor);
			Set<Long> suRuleSet = successors.stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
			Set<Long> inSet = executedRules.stream().filter(suRuleSet::contains).collect(Collectors.toSet());

			// Every successor id appears in executedRules; a rule that failed is also in that set.
			if (inSet.size() == suRuleSet.size()) {
				RuleExecutionContext.RuleDetailInfo ruleStashInfo = ctx.getRuleStashMap().get(predecessor.getNodeId());
				if (ruleStashInfo != null) {
					ruleStashInfo.setSuccessorDone(true);
					ruleStashInfo.getResultDataMap().clear();
				}
			}
		}

		// 标识自己已经完成，后继为空，移除自己
		Set<GraphNode> successors = totalExeGraph.successors(new GraphNode(curRuleId));
		// A rule with no successors needs no push, so its own entry is closed at once.
		if (successors.isEmpty()) {
			RuleExecutionContext.RuleDetailInfo ruleStashInfo = ctx.getRuleStashMap().get(curRuleId);
			if (ruleStashInfo != null) {
				ruleStashInfo.setSuccessorDone(true);
				ruleStashInfo.getResultDataMap().clear();
			}
		}
	}

	/**
	 * Sets each detail's push status: SUCCESS when the rule has no stash entry or its successors
	 * are done. Otherwise FAIL, with the stashed result members stored as datascope.
	 */
	private void updateLogDetailPushStatus(List<RuleExecLogDetail> logDetList, RuleExecutionContext ctx) {
		ConcurrentHashMap<Long, RuleExecutionContext.RuleDetailInfo> ruleStashMap = ctx.getRuleStashMap();
		for (RuleExecLogDetail detail : logDetList) {
			RuleExecutionContext.RuleDetailInfo ruleStashInfo = ruleStashMap.get(detail.getRuleId());
			// 尚未完成后继需要推
			if (ruleStashInfo == null || ruleStashInfo.isSuccessorDone()) {
				detail.setPushstatus(RulePushStatusEnum.SUCCESS.getCode());
			} else {
				detail.setPushstatus(RulePushStatusEnum.FAIL.getCode());
				// 存储尚未推送数据
				detail.setDatascope(JSON.toJSONString(ruleStashInfo.getResultDataMap()));
			}
		}
	}

	/**
	 * 排除虚拟成员
	 *
	 * @param exeRule
	 * @param ctx
	 */
	private void excludeVirtualMember(RuleBo exeRule, RuleExecutionContext ctx) {

		Map<String, Set<String>> ruleExecutionScope = exeRule.getRuleExecutionScope();
		// Each member set is replaced by a filtered copy through Entry.setValue, which a HashMap
		// entry allows during iteration.
		for (Entry<String, Set<String>> scope : ruleExecutionScope.entrySet()) {
			Set<String> memberSet = scope.getValue();
			// Members whose number ends in "._inv" are dropped.
			memberSet = memberSet.stream().filter(e -> !(e.endsWith("._inv"))).collect(Collectors.toSet());
			scope.setValue(memberSet);
		}

	}

	/**
	 * 合并偏移规则链的左式范围：按偏移后继关系逐层计算各规则的左式范围并合并到执行范围，最后补充期间成员
	 */
	public void unionOffsetLeft(Set<Long> offsetRuleIds, Map<String, Set<String>> executeScope,
								RuleBo exeRule, Map<Long, RuleBo> allRuleMap, IModelCacheHelper modelCache) {

		// Graph among the given offset rules only; an edge runs from a rule to each of its offset
		// successors in the set, and self-references are skipped.
		MutableGraph<Long> graph = GraphBuilder.directed().allowsSelfLoops(false).build();
		for (Long offsetRuleId : offsetRuleIds) {
			if (!graph.nodes().contains(offsetRuleId)) {
				graph.addNode(offsetRuleId);
			}
		}

		// 构建图
		for (Long offsetRuleId : offsetRuleIds) {
			// Every id in offsetRuleIds must be present in allRuleMap, since its offSuccessors is
			// read directly.
			RuleBo rule = allRuleMap.get(offsetRuleId);
			String[] offSuccessors = StringUtils.split(rule.getOffSuccessors(), ",");
			for (String offSuccessor : offSuccessors) {
				long nodeId = Long.parseLong(offSuccessor);
				if (graph.nodes().contains(nodeId) && !(offsetRuleId.equals(nodeId))) {
					graph.putEdge(offsetRuleId, nodeId);
				}
			}
		}

		// Pending input scope per node, merged from its already-processed predecessors.
		Map<Long, Map<String, Set<String>>> nodeScopeMap = Maps.newHashMap();

		// Period maps used by calcLeftScope to shift yearly periods.
		Map<String, Set<String>> bpMemberSetMap = modelCache.getBpMemberSetMap();
		Map<String, String> bpMemberYearMap = modelCache.getBpMemberYearMap();
		// 按层按算 计算左
		while (!graph.nodes().isEmpty()) {
			// 获取入度为0的所有节点
			Set<Long> zeroNodes = graph.nodes().stream().filter(node -> graph.inDegree(node) == 0).collect(Collectors.toSet());
			// When nodes remain but none has in-degree 0, they form a cycle and the walk stops
			// there.
			if (zeroNodes.isEmpty()) {
				break;
			}
			// Each layer of zero in-degree nodes is processed before any is removed.
			for (Long zeroNode : zeroNodes) {
				RuleBo nodeRule = allRuleMap.get(zeroNode);
				// 改动的数据集和当前规则关联的数据集相同
				if (!exeRule.getDataSetId().equals(nodeRule.getDataSetId())) {
					log.info("数据集不一样，直接跳过，且后继的也跳过");
					// A rule in another dataset than the executed rule is removed with everything
					// reachable from it, so that whole chain adds nothing.
					Set<Long> zeroReachNodes = Graphs.reachableNodes(graph, zeroNode);
					zeroReachNodes.forEach(graph::removeNode);
					continue;
				}

				// A node with no pending scope from predecessors starts from the shared execute
				// scope.
				Map<String, Set<String>> dataScope = nodeScopeMap.get(zeroNode);
				if (dataScope == null || dataScope.isEmpty()) {
					dataScope = executeScope;
				}

				// calcLeftScope turns the input scope into the left scope this rule would write.
				Map<String, Set<String>> nodeScope = this.calcLeftScope(dataScope, nodeRule, modelCache, bpMemberSetMap, bpMemberYearMap);

				// 取后驱的左公式范围范围
				Set<Long> successors = graph.successors(zeroNode);
				// The node's left scope becomes input for each successor and is also merged into
				// the execute scope.
				successors.forEach(nextNode -> {
					Map<String, Set<String>> nextScope = nodeScopeMap.computeIfAbsent(nextNode, v -> Maps.newHashMap());
					this.unionRuleExecutionScope(nodeScope, nextScope);
				});
				this.unionRuleExecutionScope(nodeScope, executeScope);
			}
			// Removing the layer lowers the in-degree of the next layer.
			zeroNodes.forEach(graph::removeNode);
		}

		// 取偏移规则左式期间的合集，未配置期间时取全部末级期间
		Set<String> periodMembers = new HashSet<>();
		// The execute scope's periods are extended by the left periods of the offset rules. If any
		// rule has no period entry, all leaf periods are used and the loop stops.
		for (Long offsetRuleId : offsetRuleIds) {
			RuleBo ruleBo = allRuleMap.get(offsetRuleId);
			Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
			Set<String> strings = leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber());
			if (strings == null) {
				// 表示全期间
				periodMembers = modelCache.getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber()).stream().filter(Member::isLeaf)
						.map(BaseCache::getNumber).collect(Collectors.toSet());
				break;
			} else {
				periodMembers.addAll(strings);
			}
		}
		// The execute scope must already hold a BudgetPeriod entry, since it is extended in place.
		executeScope.get(SysDimensionEnum.BudgetPeriod.getNumber()).addAll(periodMembers);
	}

	/**
	 * 仅取末级成员范围
	 *
	 * @param ruleScope
	 * @return
	 */
	private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, RuleBo exeRule, RuleExecutionContext ctx) {

		// Keeps only members that are found as leaves in the rule's view. A dimension with no leaf
		// member is left out, which the caller detects by comparing map sizes.
		Map<String, Set<String>> leafScope = new HashMap<>(16);
		IModelCacheHelper modelCache = ctx.getModelCache();
		Map<String, Long> ruleViewMap = exeRule.getRuleDto().getViewMap();
		// 仅保留末级成员
		for (Entry<String, Set<String>> entry : ruleScope.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> members = entry.getValue();
			Set<String> leafMembers = new HashSet<>(members.size());
			Long viewId = ruleViewMap.get(dimNumber);
			for (String memberNumber : members) {
				Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
				if (member != null && member.isLeaf()) {
					leafMembers.add(memberNumber);
				}
			}
			// 如果该维度下没有末级成员，则不放入该维度
			if (!leafMembers.isEmpty()) {
				leafScope.put(dimNumber, leafMembers);
			}
		}
		// The returned map holds new sets; the rule's own scope is not changed.
		return leafScope;
	}

	/**
	 * 规则的执行图与原执行图的差额节点 +缺失节点
	 */
	public Set<Long> getOffsetRuleId(RuleBo exeRule, MutableGraph<GraphNode> exeGraph, MutableGraph<GraphNode> originExeGraph,
									 RuleExecutionContext ctx) {

		// getOffsetRuleId returns the rule itself plus every node in the total graph among its
		// offset successors. It also adds the already-executed nodes reachable from those
		// successors in the original graph, and the rules whose offset-successor lists contain
		// this rule.
		Set<Long> ruleIds = Sets.newHashSet(exeRule.getId());

		// 获得当前规则点影响的规则的数据范围
		// 1、找到当前规则的后继节点
		// 2、标识新增未拓扑中规则， 这部分规则需由当前节点计算，拓扑的规则可以由各自有依赖的规则触发

		if (StringUtils.isNotBlank(exeRule.getOffSuccessors())) {
			// 新增的节点
			Set<GraphNode> newNodes = new HashSet<>(16);
			// For example, rule 5 with offSuccessors "6" and rule 7 with offSuccessors "5" gives
			// {5, 6, 7}, plus any executed node reachable from 6.
			for (String offset : StringUtils.split(exeRule.getOffSuccessors(), ",")) {
				GraphNode offNode = new GraphNode(Long.parseLong(offset));
				newNodes.add(offNode);
				// Only successors in this run's original graph can have executed reachable nodes;
				// those no longer in the working graph are the executed ones.
				if (originExeGraph.nodes().contains(offNode)) {
					Set<GraphNode> reachableNodes = Graphs.reachableNodes(originExeGraph, offNode);
					// 加入已经执行过的可达节点
					Set<GraphNode> executedReachNode = reachableNodes.stream().filter(rn -> !exeGraph.nodes().contains(rn))
							.collect(Collectors.toSet());
					newNodes.addAll(executedReachNode);
				}
			}
			newNodes.add(new GraphNode(exeRule.getId()));
			// 生成子图与原图取交集
			MutableGraph<GraphNode> subgraph = Graphs.inducedSubgraph(ctx.getTotalGraph(), newNodes);
			// Every collected id must be a node of the total graph, since Guava's inducedSubgraph
			// rejects nodes the graph lacks.
			ruleIds.addAll(subgraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
		}

		// Reverse lookup of totalGraphOffMap adds the rules that list this rule as an offset
		// successor.
		ctx.getTotalGraphOffMap().forEach((ruleId, offSet) -> {
			if (offSet.contains(exeRule.getId())) {
				ruleIds.add(ruleId);
			}
		});

		return ruleIds;
	}

	/**
	 * cell绑定规则（多线程）
	 *
	 * @param cells
	 * @param allEnableRule
	 */
	private void bindCellToRightItem(List<BGCell> cells, List<RuleBo> allEnableRule, IModelCacheHelper modelCache,
									 RuleExecutionCacheContext ruleExecutionCacheContext) {
		// Nothing to bind when either list is empty.
		if (CollectionUtils.isEmpty(cells) || CollectionUtils.isEmpty(allEnableRule)) {
			return;
		}

		// Rules are split into chunks of eight, one pool task per chunk. Each rule's right data
		// scope is written by only one task, while all tasks read the same cells.
		List<List<RuleBo>> pageList = Lists.partition(allEnableRule, 8);
		List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(pageList.size());
		for (List<RuleBo> sub : pageList) {
			Future<Void> future = EpmThreadPools.RULE_EXECUTION_BINDCELL_POOL.submit(() -> {
				for (RuleBo rule : sub) {
					this.bindCellToRightItem(cells, rule, modelCache, ruleExecutionCacheContext);
				}
				return null;
			});
			futures.add(future);
		}

		// Waits for each chunk for up to 60 minutes; a failure or timeout becomes a
		// KDBizException.
		for (Future<Void> future : futures) {
			try {
				future.get(60L, TimeUnit.MINUTES);
			} catch (Exception e) {
				log.error(e);
				throw new KDBizException(ResManager.loadKDString("业务规则多线程处理后继出错。", "RuleGraphService_41", "epm-eb-business", new Object[0]));
			}
		}

	}

	/**
	 * cell绑定规则
	 *
	 * @param cells
	 * @param ruleBo
	 */
	private void bindCellToRightItem(List<BGCell> cells, RuleBo ruleBo, IModelCacheHelper modelCache,
									 RuleExecutionCacheContext ruleExecutionCacheContext) {

		// 左
		Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
		// 右(多个item)
		Map<String, Map<String, Set<String>>> rightMembers = ruleBo.getRightMembers();
		// Right items are looked up by member key; the key must be unique among the rule's items
		// or toMap throws.
		List<RuleRightItemDto> ruleRightItemDtoList = ruleBo.getRuleRightItemDto();
		Map<String, RuleRightItemDto> collect = ruleRightItemDtoList.stream()
				.collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));
		// 是否为 带期间的函数
		boolean isPeriodShiftOrHaveFinanceFun = ruleRightItemDtoList.stream().anyMatch(RuleRightItemDto::isPeriodshift)
				|| OlapManager.getInstance().haveFinanceFun(ruleBo.getRuleDto());
		// 规则指标
		String ruleMet = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
		// Rule metric member, taken from the first left Metric member.
		Member ruleMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, ruleMet);
		// Cached left scope of this rule, used to add left dimensions to a right item in the
		// non-aggregated-left case below.
		Map<String, Set<String>> ruleLeftMap = ruleExecutionCacheContext.getRuleExecutionLeftMap().get(ruleBo.getId());
		Map<String, Set<String>> bpMemberSetMap = ruleExecutionCacheContext.getBpMemberSetMap();
		// Each right item is matched against the cells separately, and matches are recorded under
		// that item's key.
		for (Entry<String, Map<String, Set<String>>> rightEntry : rightMembers.entrySet()) {
			String rightMemberKey = rightEntry.getKey();
			RuleRightItemDto ruleRightItemDto = collect.get(rightMemberKey);
			// Dimensions this right item ignores when matching a cell.
			Set<String> skipDimList = ruleRightItemDto.getSkipDimList() != null ? new HashSet<>(ruleRightItemDto.getSkipDimList()) : null;
			Map<String, Set<String>> rightMemberScope = rightEntry.getValue();
			Set<String> rMetSet = rightMemberScope.get(SysDimensionEnum.Metric.getNumber());
			// A right item without its own metric uses the rule's metric.
			String rMet = ruleMet;
			if (rMetSet != null && !rMetSet.isEmpty()) {
				rMet = rMetSet.iterator().next();
			}
			// 得到附加维度后的右维度
			Map<String, Set<String>> newRightMemberScope = Maps.newHashMapWithExpectedSize(rightMemberScope.size());
			// A copy, so adding left dimensions does not change the rule's right members.
			newRightMemberScope.putAll(rightMemberScope);
			Member rMetMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, rMet);
			// 非末级带汇总
			if (!ruleMetMember.hasAgg() && rMetMember.hasAgg()) {
				// 这里放入多有左式非末级维度
				leftMembers.forEach((k, v) -> {
					// When the rule's metric has no aggregation but the right metric has, left
					// dimensions missing from the right item are constrained by the cached left
					// scope, if one exists.
					if (!rightMemberScope.containsKey(k) && ruleLeftMap != null) {
						newRightMemberScope.put(k, ruleLeftMap.get(k));
					}
				});
			}

			// 获取偏移数
			Integer offset = ruleBo.getOffsetMap().get(rightMemberKey);
			// Period offset and year-offset flag of this right item.
			Boolean isYearOffset = ruleBo.getYearOffsetMap().get(rightMemberKey);
			for (BGCell cell : cells) {
				// 是否有右公式关联
				boolean hasFormulaRelate = hasFormulaRelate(leftMembers, newRightMemberScope, skipDimList, cell, offset, modelCache,
						isPeriodShiftOrHaveFinanceFun, isYearOffset, bpMemberSetMap);
				// Every member of a matching cell is merged into the item's right data scope, per
				// dimension.
				if (hasFormulaRelate) {
					// 此cell的维度按当前规则、右式维度合并，便于在 influenceScope 中计算
					Map<String, Set<String>> rightDataScope = ruleBo.getRightDataScope()
							.computeIfAbsent(rightMemberKey, v -> Maps.newHashMap());
					// This grows the rule's rightDataScope, which calcRuleExecutionScope later
					// turns into the execution scope.
					cell.getMemberMap()
							.forEach((dim, mem) -> rightDataScope.computeIfAbsent(dim, v -> Sets.newHashSet()).add(mem));
				}
			}
			// 非末级带汇总
			if (!ruleMetMember.hasAgg() && rMetMember.hasAgg()) {
				// 用带末级情况的右式Left写 至左
				Map<String, Set<String>> rightItemMap = ruleBo.getRightDataScope().get(rightMemberKey);
				// In the non-aggregated-left case, each bound member is replaced by its parents
				// from getParents with the flag true. Every member now in the item's accumulated
				// scope is processed, not only those added by this call.
				if (MapUtils.isNotEmpty(rightItemMap)) {
					for (Entry<String, Set<String>> entry : rightItemMap.entrySet()) {
						Set<String> memSet = entry.getValue();
						String dimNumber = entry.getKey();
						Long viewId = ruleBo.getRuleDto().getViewMap().get(dimNumber);
						Set<String> newSet = Sets.newHashSetWithExpectedSize(memSet.size());
						for (String mem : memSet) {
							Member member = modelCache.getMember(dimNumber, viewId, mem);
							Set<String> parentSet = modelCache.getParents(viewId, member, true).stream().map(BaseCache::getNumber)
									.collect(Collectors.toSet());
							newSet.addAll(parentSet);
						}
						memSet.clear();
						memSet.addAll(newSet);
					}
				}
			}
		}
	}

	/**
	 * 按当前执行批次算下左范围，用以计算后继范围
	 *
	 * @param exeScope   左范围（合集）
	 * @param ruleBo     规则
	 * @param modelCache 缓存
	 * @return
	 */
	private Map<String, Set<String>> calcLeftScope(Map<String, Set<String>> exeScope, RuleBo ruleBo, IModelCacheHelper modelCache,
												   Map<String, Set<String>> bpMemberSetMap, Map<String, String> bpMemberYearMap) {

		// Computes the scope the rule's left side would cover when exeScope is the changed data
		// for every right item; used by unionOffsetLeft to pass scope along an offset chain.
		List<RuleRightItemDto> ruleRightItemDto = ruleBo.getRuleRightItemDto();

		// A new map, so the rule's own execution scope is not touched.
		Map<String, Set<String>> leftScope = Maps.newHashMap();

		boolean isPeriodShiftOrHaveFinanceFun = ruleRightItemDto.stream().anyMatch(RuleRightItemDto::isPeriodshift)
				|| OlapManager.getInstance().haveFinanceFun(ruleBo.getRuleDto());

		// 右式的执行范围
		for (RuleRightItemDto rightItemDto : ruleRightItemDto) {
			// 每个公式的多个右式拿出来算下。
			Map<String, Set<String>> rightEntryScope = this.getRightEntryScope(rightItemDto, ruleBo, exeScope, modelCache,
					isPeriodShiftOrHaveFinanceFun, bpMemberSetMap, bpMemberYearMap);
			this.unionRuleExecutionScope(rightEntryScope, leftScope);
		}

		// With offsets or period functions the period entry becomes the left periods, or all leaf
		// periods when none are configured. Unlike calcRuleExecutionScope, calcBpScope is not
		// applied.
		if (!leftScope.isEmpty() && (StringUtils.isNotBlank(ruleBo.getOffSuccessors()) || isPeriodShiftOrHaveFinanceFun)) {
			// 带期间的，获取多期间
			Set<String> templateBpMembers;
			Map<String, Set<String>> leftMembers = ruleBo.getLeftMembers();
			// 有配置期间
			if (leftMembers.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
				// 左式的期间范围
				templateBpMembers = new HashSet<>(leftMembers.get(SysDimensionEnum.BudgetPeriod.getNumber()));
				log.info("ruleExecution_有期间偏移取公式的期间范围:" + JSON.toJSONString(templateBpMembers));
			} else {
				templateBpMembers = modelCache.getMembers(null, SysDimensionEnum.BudgetPeriod.getNumber()).stream()
						.filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
				log.info("ruleExecution_取所有期间范围:" + JSON.toJSONString(templateBpMembers));
			}

			leftScope.put(SysDimensionEnum.BudgetPeriod.getNumber(), templateBpMembers);
		}

		return leftScope;
	}

	/**
	 * 是否关联到规则
	 *
	 * @param leftScope          左公式
	 * @param rightScope         右公式
	 * @param skipDimList
	 * @param cell
	 * @param offset             期间偏移
	 * @param modelCache         模型缓存
	 * @param isPeriodShift      期间取公式
	 * @param isYearOffset       期间是否带年
	 * @param bpMemberSetMap     <年份,<月份>>
	 * @return
	 */
	private boolean hasFormulaRelate(Map<String, Set<String>> leftScope, Map<String, Set<String>> rightScope,
									 Set<String> skipDimList, BGCell cell, Integer offset, IModelCacheHelper modelCache, boolean isPeriodShift,
									 Boolean isYearOffset, Map<String, Set<String>> bpMemberSetMap) {

		// A cell relates to the right item only if every dimension passes. A dimension the formula
		// leaves open, whether skipped, a period under a period function, or without members on
		// either side, never rules the cell out.
		for (Entry<String, String> entry : cell.getMemberMap().entrySet()) {
			String dimNumber = entry.getKey();
			String memberNumber = entry.getValue();
			if (skipDimList != null && skipDimList.contains(dimNumber)) {
				// 为数据设计的，例如零凭证是以零凭证的行实体为准，
				// 而应用读取时以方案的实体右维度规则为准
				continue;
			}
			// The period dimension is recognised by the literal number "BudgetPeriod".
			boolean hasBP = "BudgetPeriod".equals(dimNumber);
			// 期间取公式的特殊处理：取选定窗时间内的数据，没有偏移
			if (hasBP && isPeriodShift) {
				continue;
			}
			// 匹配右维度（右维度有加入附加维度（例如零凭证行实体）），若无取左维度（左维度此处仅取非末级）
			Set<String> formulaMembers = rightScope.get(dimNumber);
			// Members come from the right item first and fall back to the left side.
			if (CollectionUtils.isEmpty(formulaMembers)) {
				formulaMembers = leftScope.get(dimNumber);
			}

			if (CollectionUtils.isEmpty(formulaMembers)) {
				continue;
			}

			String realMemberNumber = memberNumber;
			// With a period offset the cell's period is shifted by minus the offset before
			// comparing.
			if (offset != null && hasBP) {
				// 期间带偏移则需要按期间维度过滤
				if (isYearOffset) {
					// A year offset moves the cell period's level-2 ancestor by minus the offset.
					// The cell relates when the formula periods share any member with that year's
					// period set.
					Member offsetMember = modelCache.getMemberOffsetByLevel("BudgetPeriod", null,
							memberNumber, -offset, 2);
					if (offsetMember != null) {
						Set<String> childrenSet = bpMemberSetMap.get(offsetMember.getNumber());
						// 交集
						if (CollectionUtils.isEmpty(Sets.intersection(formulaMembers, childrenSet))) {
							// No overlap means the cell cannot feed this right item.
							return false;
						}
						// An overlap settles the period dimension and checking goes on with the
						// next one.
						continue;
					}
				} else {
					// A plain offset compares the shifted period. When no shifted member exists,
					// the unshifted period is compared instead.
					Member offsetMember = modelCache.getMemberOffset("BudgetPeriod", memberNumber,
							-offset);
					if (offsetMember != null) {
						realMemberNumber = offsetMember.getNumber();
					}
				}
			}

			// For example, a right item fixing Account {A1, A2} rejects a cell on Account A3.
			if (!formulaMembers.contains(realMemberNumber)) {
				return false;
			}

		}
		// Also true for a cell with no members.
		return true;
	}

	/**
	 * @param request    规则请求信息
	 * @param exeGraph   本方案涉及到图
	 * @param syncGraph  同步执行图
	 * @param asyncGraph 异步执行图
	 * @return
	 */
	private DynamicObject addNewLog(RuleExecutionRequest request, MutableGraph<GraphNode> exeGraph, MutableGraph<GraphNode> syncGraph,
									MutableGraph<GraphNode> asyncGraph, IModelCacheHelper modelCache, Map<String, Long> viewMap) {

		// Builds and saves the main log record for this run, returning the saved object; its id
		// links every detail record.
		DynamicObject dymLog = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance");
		// Execution type falls back to "1" when the request gives none.
		dymLog.set("model", request.getModelId());
		// 执行类型，未传时默认为"1"
		dymLog.set("exetype", kd.epm.eb.common.utils.StringUtils.isNotEmpty(request.getExeType()) ? request.getExeType() : "1");

		RuleTemplateInfo ruleTemplateInfo = request.getRuleTemplateInfo();
		if (ruleTemplateInfo != null) {

			// Views for member lookup fall back to the dataset's views when the caller passed
			// none.
			if (viewMap == null) {
				viewMap = modelCache.getViewsByDataSet(request.getDatasetId());
			}

			dymLog.set("template", ruleTemplateInfo.getTemplateId());
			if (ruleTemplateInfo.getTemplateScope() != null) {
				dymLog.set("templatescope", JSON.toJSONString(ruleTemplateInfo.getTemplateScope()));
			}
			// 发起触发时设置当前实体（根据模型单独调用触发时没有）
			Long currentEntityId = ruleTemplateInfo.getCurrentEntityId();
			// Current organisation is stored as "number-name" of the entity member when the
			// template info carries one.
			if (currentEntityId != null) {
				Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
						viewMap.get(SysDimensionEnum.Entity.getNumber()), currentEntityId);
				if (orgMember != null) {
					dymLog.set("curentorg", orgMember.getNumber() + "-" + orgMember.getName());
				}
			}

			// Submitting organisation is the first entity of the template scope, again as
			// "number-name".
			Set<String> entities = ruleTemplateInfo.getTemplateScope() == null ? null
					: ruleTemplateInfo.getTemplateScope().get(SysDimensionEnum.Entity.getNumber());
			if (CollectionUtils.isNotEmpty(entities)) {
				Member orgMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
						viewMap.get(SysDimensionEnum.Entity.getNumber()), entities.iterator().next());
				if (orgMember != null) {
					dymLog.set("submitorg", orgMember.getNumber() + "-" + orgMember.getName());
				}
			}
		}

		// 存储数据集信息
		dymLog.set("bizmodel", request.getDatasetId());
		dymLog.set("creator", UserUtils.getUserId());
		dymLog.set("createtime", new Date());
		dymLog.set("rulecount", exeGraph.nodes().size());
		dymLog.set("synccount", syncGraph.nodes().size());
		dymLog.set("asynccount", asyncGraph.nodes().size());
		// The record starts as EXECUTING; execute changes it to SUCCESS or FAIL.
		dymLog.set("executestatus", RuleExecuteLogStatusEnum.EXECUTING.getCode());
		dymLog.set("traceid", RequestContext.get().getTraceId());
		String traceId = RequestContext.getOrCreate().getTraceId();
		// Old log cleanup is started on a pool thread with the caller's trace id, without delaying
		// this save.
		EpmThreadPools.CommPools.execute(() -> {
			RequestContext.getOrCreate().setTraceId(traceId);
			delLog();
		});
		// A retry records the trace id of the run it repeats.
		if (StringUtils.isNotBlank(request.getRetrySrcTraceid())) {
			dymLog.set("retrysrctraceid", request.getRetrySrcTraceid());
		}
		SaveServiceHelper.save(new DynamicObject[]{dymLog});
		return dymLog;
	}

	/**
	 * On the first call and then every 200th call, deletes main and detail log rows created more
	 * than 15 days ago, measured in the system time zone. For example, calls 1, 201 and 401
	 * delete.
	 */
	private void delLog() {
		// 每调用200次执行一次删除
		if (delPos % 200 == 0) {
			// 获取当前时间
			LocalDateTime now = LocalDateTime.now();
			// 减去15天
			LocalDateTime preDays = now.minusDays(15);
			// 转换为Date类型
			Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
			String sqlMain = "delete from t_eb_rule_instance where fcreatetime < ?";
			String sqldetail = "delete from t_eb_rule_instance_detail where fcreatetime < ?";
			DB.execute(DBRoute.of("epm"), sqlMain, new Object[]{delDate});
			DB.execute(DBRoute.of("epm"), sqldetail, new Object[]{delDate});
			// Resetting to 0 and then incrementing leaves 1, so the next 199 calls skip the
			// delete.
			delPos = 0;
		}
		delPos++;
	}

	/**
	 * On the first call and then every 100th call, deletes error-log rows created more than 30
	 * days ago; for example, calls 1, 101 and 201 delete.
	 */
	private void delErrorLog() {
		// 每调用100次执行一次删除
		if (delErrorLog % 100 == 0) {
			// 获取当前时间
			LocalDateTime now = LocalDateTime.now();
			// 减去30天
			LocalDateTime preDays = now.minusDays(30);
			// 转换为Date类型
			Date delDate = Date.from(preDays.atZone(ZoneId.systemDefault()).toInstant());
			String sqlMain = "delete from t_eb_rule_error_log where fcreatetime < ?";
			DB.execute(DBRoute.of("epm"), sqlMain, new Object[]{delDate});
			delErrorLog = 0;
		}
		delErrorLog++;
	}

	/**
	 * Creates the detail entry for one rule in memory; it is saved later by
	 * insertOrUpdateLogDetail.
	 */
	public RuleExecLogDetail getNewLogDetail(RuleBo exeRule, Boolean isSyn, Set<GraphNode> predecessors, Set<GraphNode> successors,
											 RuleExecutionContext ctx) {
		Long ruleId = exeRule.getId();
		RuleExecLogDetail detail = new RuleExecLogDetail();
		detail.setLogId(ctx.getLogMain().getLong("id"));
		detail.setRuleId(ruleId);
		// Neighbour rule numbers from the total execution graph, comma-joined.
		detail.setPredecessors(predecessors.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining(",")));
		detail.setSuccessors(successors.stream().map(GraphNode::getNodeNumber).collect(Collectors.joining(",")));
		detail.setCreatetime(new Date());
		// Numbers of templates that distribute this rule, when any exist.
		if (ctx.getMapTemplateByRule().containsKey(ruleId)) {
			Set<String> templates = ctx.getMapTemplateByRule().get(ruleId);
			detail.setReltemplate(String.join(",", templates));
		}
		// "1" marks the synchronous run and "2" the pool run.
		if (isSyn) {
			detail.setIssyn("1");
		} else {
			detail.setIssyn("2");
		}
		return detail;
	}

	/**
	 * Rule id to template numbers, read from the leaf rule-template distribution joined with
	 * templates of this model, for the rules in the graph.
	 */
	public Map<Long, Set<String>> mapTemplateByRule(long modelId, MutableGraph<GraphNode> exeGraph) {
		Set<Long> ruleIds = exeGraph.nodes().stream().map(GraphNode::getNodeId).collect(Collectors.toSet());
		SqlBuilder sql = new SqlBuilder();
		sql.append("select d.fbizrule as ruleid, t.fnumber as templatenumber from t_eb_leafbizruletempdis d",
				new Object[0]).append(" inner join t_eb_template t on t.fid=d.ftemplate", new Object[0])
				.append(" where", new Object[0]).append(" t.fmodelid = ? ", new Object[]{modelId}).append(" and",
						new Object[0])
				.appendIn("d.fbizrule", ruleIds.toArray());

		Map<Long, Set<String>> templateMap = Maps.newHashMap();
		// Try-with-resources closes the DataSet after the rows are read.
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), BgBaseConstant.epm, sql)) {
			for (Row row : ds) {
				Set<String> tempSet = templateMap.computeIfAbsent(row.getLong("ruleid"), v -> Sets.newHashSet());
				tempSet.add(row.getString("templatenumber"));
			}
		}
		return templateMap;
	}

	/**
	 * Saves every detail record with its text fields compressed, then sets push status to SUCCESS
	 * on rows for rules that no longer need a push.
	 */
	public void insertOrUpdateLogDetail(List<RuleExecLogDetail> logDetList, RuleExecutionContext ctx) {

		List<DynamicObject> list = Lists.newArrayListWithExpectedSize(16);
		for (RuleExecLogDetail det : logDetList) {
			DynamicObject logDetail = BusinessDataServiceHelper.newDynamicObject("eb_rule_instance_detail");
			logDetail.set("logid", det.getLogId());
			logDetail.set("rule", det.getRuleId());
			logDetail.set("createtime", det.getCreatetime());
			logDetail.set("issyn", det.getIssyn());
			logDetail.set("sequence", det.getSequence());
			logDetail.set("sum", det.getSum());
			logDetail.set("affectrow", det.getAffectrow());
			logDetail.set("pushstatus", det.getPushstatus());
			RuleInstanceDetailBigText bigText = new RuleInstanceDetailBigText();
			bigText.setPredecessors(det.getPredecessors());
			bigText.setSuccessors(det.getSuccessors());
			bigText.setReltemplate(det.getReltemplate());
			bigText.setExescope(det.getExescope());
			bigText.setResultexample(det.getResultexample());
			bigText.setDatascope(det.getDatascope());
			bigText.setExecutelog(det.getExecutelog());
			// Big-text fields go into executelog as JSON, then gzip, then Base64.
			String json = JSON.toJSONString(bigText);
			String compress = GZIPUtils.zipAndBase64(json);
			logDetail.set("executelog", compress);

			list.add(logDetail);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));

		// 更新执行成功日志，没有后继或者后继都成功的规则，标识
		Set<Long> executedRules = ctx.getExecutedRules();
		Map<Long, String> ruleMap = ctx.getTotalExeGraph().nodes().stream()
				.collect(Collectors.toMap(GraphNode::getNodeId, GraphNode::getNodeNumber));
		// Predecessors of any executed rule that failed; their push status is not set to SUCCESS.
		Set<Long> errPreSet = Sets.newHashSet();
		executedRules.forEach(executedRuleId -> {
			String executedRuleNumber = ruleMap.get(executedRuleId);
			if (ctx.getExecErrorRules().contains(executedRuleNumber)) {
				Set<GraphNode> predecessors = ctx.getTotalExeGraph().predecessors(new GraphNode(executedRuleId));
				if (!predecessors.isEmpty()) {
					errPreSet.addAll(predecessors.stream().map(GraphNode::getNodeId).collect(Collectors.toSet()));
				}
			}
		});

		// The sync and async runs share this main log id. A later run's update can therefore also
		// mark rows saved by an earlier run under the same log.
		long mainLogId = ctx.getLogMain().getLong("id");
		List<Object[]> updateParameters = Lists.newArrayList();
		for (Long executedRuleId : executedRules) {
			RuleExecutionContext.RuleDetailInfo ruleStashInfo = ctx.getRuleStashMap().get(executedRuleId);
			// A rule qualifies when it has no stash entry, or its stash is done and it is not a
			// predecessor of a failed rule.
			if (ruleStashInfo == null || (ruleStashInfo.isSuccessorDone() && !errPreSet.contains(executedRuleId))) {
				Object[] obj = new Object[]{RulePushStatusEnum.SUCCESS.getCode(), executedRuleId, mainLogId};
				updateParameters.add(obj);
			}
		}

		if (!updateParameters.isEmpty()) {
			DB.executeBatch(BgBaseConstant.epm,
					"update t_eb_rule_instance_detail set fpushstatus = ? where frule = ? and flogid=?",
					updateParameters);
		}
	}

}
