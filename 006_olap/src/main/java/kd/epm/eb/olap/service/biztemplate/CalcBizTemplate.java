/*
 * Runs business-rule calculations for one model and dataset. It first checks that the request has
 * members for every dimension of the dataset, then narrows the rule ranges. Each rule is then
 * split into per-year or per-period variants for @YearValue, year-offset variables and period
 * offsets, in that fixed order. Each variant is run on its own, either as a direct OLAP
 * calculation or through the algorithm engine followed by a compare-and-save against stored data.
 * One instance holds shared state: the lazily loaded model cache, the option objects, the stats
 * and the bgCells list that collects results across rules. Callers use newInstance, then any
 * setters, then doService.
 */
package kd.epm.eb.olap.service.biztemplate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.log.Stats.StatItem;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapCalcOption;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.LeafFeature;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.strategy.ReturnChangeDataStrategy;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.request.ShrekCalcRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CalcBizTemplate {

	/**
	 * Shared by all instances; stats output and errors from every calculation go through this
	 * logger.
	 */
	private static final Log log = LogFactory.getLog(CalcBizTemplate.class);

	/**
	 * Read only for isReturnChangeData, which decides whether algorithm results or only the
	 * changed cells are returned; setReturnChangeData writes into this object, and
	 * setOlapCalcOption replaces it.
	 */
	private OlapCalcOption calcOption = new OlapCalcOption();

	/**
	 * Passed to every save in compareSave, which first sets dataLockThrowErr to false on it, so an
	 * option set through setWriteOption is changed in place.
	 */
	private OlapWriteOption writeOption = new OlapWriteOption();

	/**
	 * Filled on the first getModelCache call; later calls return this same cache whatever modelId
	 * they pass.
	 */
	private IModelCacheHelper modelCache;

	/**
	 * Collects the results of every rule run by doService on this instance; doService returns this
	 * same list object, also on its early exits.
	 */
	List<BGCell> bgCells = new ArrayList<>(16);

	/**
	 * Timing items from the rule splitting and calculation steps are added here and written to the
	 * log by afterDoService.
	 */
	private Stats stats = new Stats("CalcBizTemplate");

	public static CalcBizTemplate newInstance() {
		// Each call gives a fresh instance, so the cache, options, stats and result list are never
		// shared between callers.
		return new CalcBizTemplate();
	}

	private CalcBizTemplate() {
	}

	/**
	 * 业务规则计算流程
	 *   关键代码步骤见注释
	 */
	public final List<BGCell> doService(AlgoCalcRequest request) {
		log.info(StrUtils.format("CalcBizTemplate,request: {}", request.toString()));
		//----1.获取入参请求的；模型id、指标体系.....
		Long modelId = request.getModelId();
		// Goes through getModelCache, so this call also fixes the instance-wide cache that later
		// steps reuse.
		IModelCacheHelper modelCache = getModelCache(modelId);
		Long datasetId = request.getDatasetId();
		List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
		// Builds the set of dataset dimension numbers and removes every dimension the request
		// supplies; anything left is a dimension without members. For example, dataset {Account,
		// Entity, BudgetPeriod} with request keys {Account, Entity} leaves {BudgetPeriod}, and
		// nothing is calculated.
		Set<String> dimensionSet = dimensionList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
		Set<String> requestDimSet = request.getMemberInfo().keySet();
		dimensionSet.removeAll(requestDimSet);
		if (dimensionSet.size() > 0) {
			return bgCells;
		}

		OlapManager.getInstance().checkRuleViewNeedUpgrade(request);
		// A separate request object carries the filtered ranges and the per-rule setRules calls
		// below, so replacing the rule list here does not replace it on the caller's request
		// object.
		AlgoCalcRequest newRequest = new AlgoCalcRequest(modelId, datasetId, request.getViewMap(),
				request.getMemberInfo(), request.getRules(), request.getOptions());
		newRequest.setRowMemberRelDims(request.getRowMemberRelDims());
		newRequest.setRowMemberRelList(request.getRowMemberRelList());
		newRequest.setColMemberRelDims(request.getColMemberRelDims());
		newRequest.setColMemberRelList(request.getColMemberRelList());

		// Range filtering may empty a dimension's member set; a single empty dimension stops the
		// whole calculation with no cells.
		OlapManager.getInstance().filterRulesRangeMember(newRequest, modelCache);
		for( Entry<String, Set<String>> entry : newRequest.getMemberInfo().entrySet() ) {
			if (entry.getValue().isEmpty()) {
				return bgCells;
			}
		}
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
		List<RuleDto> rules = newRequest.getRules();
		// Rule numbers joined with commas, e.g. "R1,R2", serve as the trace operation info.
		String traceOpInfo = rules.stream().map(RuleDto::getNumber).collect(Collectors.joining(","));
		beforeDoService(traceOpInfo);
		//----2.获取最新的规则列表；针对 @YearValue 的年次转换
		List<RuleDto> newRules = getNewRulesByYearValue(newRequest, rules);
		//----3.针对 @加年次的转换（与getNewRulesByYearValue一样，只是把涉及的函数由 @YearValue变为 @加年）
		List<RuleDto> yearOffsetVarNewRules = getNewRulesByYearOffsetVar(newRequest, newRules);
		//----4.针对期间偏移的成员，做转化
		List<RuleDto> _newRules = getNewRulesByOffset(newRequest, yearOffsetVarNewRules);
		// Collected into a set, so the logged count is the number of distinct rule numbers after
		// all three splitting steps.
		Set<String> ruleNumSet = _newRules.stream().map(RuleDto::getNumber).collect(Collectors.toSet());
		log.info(StrUtils.format("CalcBizTemplate,executeRules:{},{}", ruleNumSet.size(), StringUtils.join(ruleNumSet, ",")));
		//----5.转化后的最新规则列表；检查是否是简单规则
		//此处仅取首个规则进行校验，校验结果用于所有规则
		newRequest.setRules(Lists.newArrayList(_newRules.get(0)));
		// _newRules must not be empty here, or get(0) throws; with exactly one rule set,
		// checkRuleSimple returns the result of CheckRuleSimpleUtils for that first rule.
		CheckResult checkResult = checkRuleSimple(newRequest);
		// Each split rule runs alone in the request, so the OLAP or algorithm path sees one rule
		// at a time, and its cells are appended to the shared result list in split order.
		for (RuleDto newRule : _newRules) {
			newRequest.setRules(Lists.newArrayList(newRule));
			checkCubeSandbox(modelCache, newRequest);
			if (CheckResult.OlapCalc == checkResult) {  //简单的可用olap计算
				bgCells.addAll(olapCalcStrategy(newRequest));
			} else { //用算法
				bgCells.addAll(algoCalcStrategy(newRequest));
			}
		}
		afterDoService();
		return bgCells;
	}

	/**
	 * Collects the request dataset plus the dataset of the first Account member on each right-hand
	 * page entry, then calls checkCubeSandbox once for each distinct dataset id. Only one member
	 * per right-hand entry is looked up, chosen by the set's iteration order, with a null view.
	 * Any exception is logged and swallowed, so a failure here never stops the rule calculation.
	 */
	private void checkCubeSandbox(IModelCacheHelper modelCache, AlgoCalcRequest newRequest) {
		try{
			Set<Long> analysisDatasetIds = new HashSet<>(16);
			analysisDatasetIds.add(newRequest.getDatasetId());
			if (CollectionUtils.isNotEmpty(newRequest.getRules())) {
				RuleDto ruleDto = newRequest.getRules().get(0);
				Map<String, Map<String, Set<String>>> rightPageMembers = ruleDto.getRightPageMembers();
				for( Entry<String, Map<String, Set<String>>> rightEntry : rightPageMembers.entrySet()) {
					Map<String, Set<String>> rightItem = rightEntry.getValue();
					Set<String> acc = rightItem.get(SysDimensionEnum.Account.getNumber());
					if (CollectionUtils.isNotEmpty(acc)) {
						Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, acc.iterator().next());
						if (member != null) {
							Long rDataset = member.getDatasetId();
							if (IDUtils.isNotNull(rDataset)) {
								analysisDatasetIds.add(rDataset);
							}
						}
					}
				}
			}
			analysisDatasetIds.forEach(anaDatasetId -> AnalysisCubeService.getInstance().checkCubeSandbox(anaDatasetId));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 获取加年转置转换后的规则
	 * @param request 请求体
	 * @param rules 原始规则
	 * @return 转换后规则
	 */
	public List<RuleDto> getNewRulesByYearOffsetVar(AlgoCalcRequest request, List<RuleDto> rules) {
		// Splits each rule that has member offsets into one rule per year, resolving each
		// year-offset-variable right item to a concrete budget-period member for that year. Items
		// whose member cannot be resolved are removed from the right members and replaced by
		// "1*null" in the formula. Offsets that are not converted stay in the new rule's offsetMap
		// and periodOffset. Any error while building a split rule is logged and rethrown as
		// KDBizException with the cause's message.
		List<RuleDto> newRules = new ArrayList<>(rules.size());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Dimension bpDim = modelCache.getDimension(bpDimNumber);
		List<Member> allMembers = bpDim.getAllMembers(null);
		// Budget-period members are keyed by number; when two share a number, the merge function
		// keeps the first one.
		Map<String, Member> bpMemberMap = allMembers.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));

		/**规则转置处理过程（加年的计算处理过程）**/
		for (RuleDto rule : rules) {
			boolean isPeriodShift = rule.getRuleRightItemDto().stream().anyMatch(RuleRightItemDto::isPeriodshift);
			Map<String, Integer> offsetMap = rule.getOffsetMap();
			if (isPeriodShift || offsetMap.isEmpty()) { //期间平移类型或没有偏移成员的规则，不转换
				newRules.add(rule);
				continue;
			}

			//左侧成员
			Map<String, Set<String>> leftMembers = rule.getLeftMembers();
			Set<String> bpMembers = getBpLeftMembers(bpDim, rule);

			Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
			// Only budget periods both on the rule's left side and in the request are split; for
			// example, left {P1, P2, P3} and request {P2, P3, P4} give {P2, P3}.
			SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
			if (CollectionUtils.isEmpty(intersection)) {
				newRules.add(rule); //左侧成员 与 请求的参数 无交集，不转换
				continue;
			}
			bpMembers = new HashSet<>(intersection); //左侧成员  与  请求参数交集
			// Sorted by String.compareTo, so the order is lexical: {"M03","M01","M02"} becomes
			// [M01, M02, M03], and with any positive offset it is reversed to [M03, M02, M01].
			// Split rules are appended, and later executed by doService, in that order.
			List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
			if (offsetMap.values().stream().anyMatch(x -> x > 0)) { //存在正向偏移时
				Collections.reverse(sortList);   //逆序
			}
			// LinkedHashMap from year key to the members of that year, keeping the order of
			// sortList for both years and members.
			Map<String, List<String>> bpMembersMap = getBpMembersMapByYearBp(sortList, bpMemberMap);

			StatItem getNewRulesByYearOffsetVar = stats.createStatItem("getNewRulesByYearOffsetVar");
			getNewRulesByYearOffsetVar.append("srcRule:" + rule.getNumber());
			getNewRulesByYearOffsetVar.append("bpMembersMap-size:" + bpMembersMap.size());
			for (Entry<String, List<String>> entry : bpMembersMap.entrySet()) {
				String year = entry.getKey();
				List<String> _bpMembers = entry.getValue();
				RuleDto newRule = new RuleDto();
				try {
					//把原规则的属性复制到新的rule
					copyRule(rule, newRule);
					// For rule "R1" and year key "Y1", the new number is "R1_yearOffsetVar_Y1".
					newRule.setNumber(rule.getNumber() + "_yearOffsetVar_" + year);  //规则编码
					//把bp成员设置到新的rule
					handleNewLeftMembers(leftMembers, newRule, Sets.newLinkedHashSet(_bpMembers));

					Map<String, Set<String>> newUnionPageRightMembers = getNewUnionPageRightMembers(rule);
					Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
					Set<String> notOffsetBpMemSet = new HashSet<>(16); //找不到偏移后期间成员的右侧成员key
					Map<String, Integer> keepOffsetMap = new HashMap<>(16); //无需转换的偏移项 memberKey:偏移量
					List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
					List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
						Integer periodOffset = ruleRightItemDto.getPeriodOffset();
						String memberKey = ruleRightItemDto.getMemberKey();

						// Only items that carry an offset and are marked as year-offset variables
						// are resolved for this year; all other items, and their offsetMap
						// entries, pass through unchanged.
						if (periodOffset != null && ruleRightItemDto.isYearOffsetVar()) {
							Member memberOffset = modelCache.getMemberOffsetByYearOffset(bpDimNumber, null, year,
									ruleRightItemDto.getPeriodOffset(), ruleRightItemDto.getDefinePeriod());
							// An item that references a function and has no member at the offset
							// keeps its original form and offset, so the function can handle the
							// offset itself; an item without such a function instead goes to
							// notOffsetBpMemSet inside getNewRuleRightItemDto.
							if (StringUtils.isNotEmpty(ruleRightItemDto.getRefFunctionKey()) && memberOffset == null) {
								putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
								newRuleRightItemDtoList.add(ruleRightItemDto);
								continue;
							}
							RuleRightItemDto newRuleRightItemDto = getNewRuleRightItemDto(newUnionPageRightMembers,
									newRightItemBpMemMap, notOffsetBpMemSet, ruleRightItemDto, memberOffset);
							newRuleRightItemDtoList.add(newRuleRightItemDto);
						} else {
							newRuleRightItemDtoList.add(ruleRightItemDto);
							putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
						}
					}
					newRule.setRuleRightItemDto(newRuleRightItemDtoList);
					newRule.setUnionPageRightMembers(newUnionPageRightMembers);
					// Right members and right page members are rebuilt without the unresolved
					// keys, and their budget-period sets are fresh copies, so the resolved members
					// added next never reach the source rule.
					Map<String, Map<String, Set<String>>> newRightMembers = getNewRightMembers(rule.getRightMembers(), notOffsetBpMemSet);
					newRule.setRightMembers(newRightMembers);
					Map<String, Map<String, Set<String>>> newRightPageMembers = getNewRightMembers(rule.getRightPageMembers(), notOffsetBpMemSet);
					newRule.setRightPageMembers(newRightPageMembers);
					addOffsetBpMemberToNewRightMembers(newRightItemBpMemMap, newRightMembers, newRightPageMembers);
					handleKeepOffsetMap(rule, newRule, keepOffsetMap);
					// Must use the source rule's formula, because the replacement is driven by the
					// unresolved keys found for this year only.
					String formulaString = getNewFormulaString(rule, notOffsetBpMemSet);
					if (notOffsetBpMemSet.size() > 0) {
						getNewRulesByYearOffsetVar.append("notYearOffsetBpMem-rule:" + newRule.getNumber());
						getNewRulesByYearOffsetVar.append("notYearOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
					}
					newRule.setFormulaString(formulaString);
					newRules.add(newRule);
				} catch (Exception e) {
					log.error("getNewRulesByYearOffsetVar-error:", e);
					throw new KDBizException(e.getMessage());
				}
			}
			// One stats item covers all year variants of a source rule and is closed only after
			// the last of them.
			getNewRulesByYearOffsetVar.close();
		}
		return newRules;
	}

	/**
	 * Shallow copy of the union of right page members in which only the BudgetPeriod set is a new
	 * HashSet, so getNewRuleRightItemDto can add resolved periods without changing the source
	 * rule; sets of other dimensions stay shared. A null rule or null union map throws
	 * KDBizException.
	 */
	private Map<String, Set<String>> getNewUnionPageRightMembers(RuleDto rule) {
		if (rule == null || rule.getUnionPageRightMembers() == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		Map<String, Set<String>> newUnionPageRightMembers = new HashMap<>(16);
		rule.getUnionPageRightMembers().forEach((dimNum, members) -> {
			if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
				newUnionPageRightMembers.put(dimNum, new HashSet<>(members));
			} else {
				newUnionPageRightMembers.put(dimNum, members);
			}
		});
		return newUnionPageRightMembers;
	}

	/**
	 * Builds a new left-member map for the split rule in which BudgetPeriod maps to bpMemberSet
	 * and every other dimension keeps the source set object. putIfAbsent adds BudgetPeriod when
	 * the source left side had no such entry, e.g. when getBpLeftMembers took the whole dimension.
	 * The map is attached to newRule before it is filled; both point to the same object.
	 */
	private void handleNewLeftMembers(Map<String, Set<String>> leftMembers, RuleDto newRule, Set<String> bpMemberSet) {
		if (leftMembers == null || newRule == null || bpMemberSet == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Map<String, Set<String>> newLeftMembers = new HashMap<>(leftMembers.size());
		newRule.setLeftMembers(newLeftMembers);
		for (Entry<String, Set<String>> entry : leftMembers.entrySet()) {
			String dimNum = entry.getKey();
			if (bpDimNumber.equals(dimNum)) {
				newLeftMembers.put(bpDimNumber, bpMemberSet);
				continue;
			}
			newLeftMembers.put(dimNum, entry.getValue());
		}
		newLeftMembers.putIfAbsent(bpDimNumber, bpMemberSet);
	}

	private Set<String> getBpLeftMembers(Dimension bpDim, RuleDto rule) {
		if (bpDim == null || rule == null || rule.getLeftMembers() == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		// When non-empty, the rule's own set is returned, not a copy; callers only read it and
		// then use the intersection they copy from it.
		Set<String> bpMembers = rule.getLeftMembers().get(SysDimensionEnum.BudgetPeriod.getNumber());
		if (CollectionUtils.isEmpty(bpMembers)) {
			// 左侧没有期间成员时：如果是末级，则取最底层级，否则取所有成员
			if (rule.getNewLeafFeature() == LeafFeature.LEAF) {
				bpMembers = bpDim.getAllMembers().stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
			} else {
				bpMembers = bpDim.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
			}
		}
		return bpMembers;
	}

	/**
	 * Replaces every reference "MBR:[key]" of an unresolved right item with "1*null"; for key k1
	 * the regex MBR:\[k1] turns "MBR:[k1]+5" into "1*null+5". With no unresolved keys the source
	 * formula is returned unchanged, and a null rule gives "".
	 */
	private String getNewFormulaString(RuleDto rule, Set<String> notOffsetBpMemSet) {
		if (rule == null || notOffsetBpMemSet == null || notOffsetBpMemSet.isEmpty()) {
			return rule != null ? rule.getFormulaString() : "";
		}
		String formulaString = rule.getFormulaString();
		for (String memberKey : notOffsetBpMemSet) {
			String memberKeyStr = "MBR:\\[" + memberKey + "]";
			formulaString = formulaString.replaceAll(memberKeyStr, "1*null");
		}
		return formulaString;
	}

	/**
	 * Narrows the split rule's offsets to the items that were not converted. offsetMap becomes
	 * keepOffsetMap, and the periodOffset JSON, read as member key to offset, keeps only those
	 * keys. For example, {"k1":-1,"k2":12} with keep {k2:12} becomes {"k2":12}; if no key
	 * survives, periodOffset is set to null instead of an empty JSON object.
	 */
	private void handleKeepOffsetMap(RuleDto rule, RuleDto newRule, Map<String, Integer> keepOffsetMap) {
		if (keepOffsetMap == null) {
			return;
		}
		newRule.setOffsetMap(keepOffsetMap);
		Map<String, Long> periodOffsetMap = JsonUtils.readValue(rule.getPeriodOffset(), new TypeReference<Map<String, Long>>() {
		});
		Map<String, Long> _periodOffsetMap = new HashMap<>(periodOffsetMap.size());
		for (String memberKey : keepOffsetMap.keySet()) {
			if (periodOffsetMap.containsKey(memberKey)) {
				_periodOffsetMap.put(memberKey, periodOffsetMap.get(memberKey));
			}
		}
		newRule.setPeriodOffset(_periodOffsetMap.isEmpty() ? null : JsonUtils.getJsonString(_periodOffsetMap));
	}

	/**
	 * For each right item resolved to a period, adds that period number under BudgetPeriod in the
	 * item's entry of both the right members and the right page members. Entries whose key is
	 * missing, such as unresolved items removed earlier, are skipped by updateRightMemberMap.
	 */
	private void addOffsetBpMemberToNewRightMembers(Map<String, String> newRightItemBpMemMap,
													Map<String, Map<String, Set<String>>> newRightMembers, Map<String, Map<String, Set<String>>> newRightPageMembers) {
		if (newRightItemBpMemMap == null || newRightMembers == null || newRightPageMembers == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		newRightItemBpMemMap.forEach((memKey, bpMemNum) -> {
			updateRightMemberMap(newRightMembers, bpDimNumber, memKey, bpMemNum);
			updateRightMemberMap(newRightPageMembers, bpDimNumber, memKey, bpMemNum);
		});
	}

	private void updateRightMemberMap(Map<String, Map<String, Set<String>>> newRightMembers, String bpDimNumber,
									  String memKey, String bpMemNum) {
		if (newRightMembers == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		Map<String, Set<String>> rightMemMap = newRightMembers.get(memKey);
		if (rightMemMap != null) {
			// computeIfAbsent creates the BudgetPeriod set when the item had none, so the resolved
			// period is always recorded for a present key.
			Set<String> bpMemSet = rightMemMap.computeIfAbsent(bpDimNumber, k -> new HashSet<>(16));
			bpMemSet.add(bpMemNum);
		}
	}

	/**
	 * Copies a member-key to dimension-members map, leaving out every key in notOffsetBpMemSet.
	 * Inner maps are new, BudgetPeriod sets are new HashSets, and sets of other dimensions are
	 * shared with the source rule. rightMembers must be non-null, as its size is read before any
	 * check.
	 */
	private Map<String, Map<String, Set<String>>> getNewRightMembers(Map<String, Map<String, Set<String>>> rightMembers, Set<String> notOffsetBpMemSet) {
		if (notOffsetBpMemSet == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		Map<String, Map<String, Set<String>>> newRightMembers = new HashMap<>(rightMembers.size());
		rightMembers.forEach((memKey, rightMemberMap) -> {
			if (!notOffsetBpMemSet.contains(memKey)) {
				Map<String, Set<String>> newRightMemberMap = new HashMap<>(rightMemberMap.size());
				rightMemberMap.forEach((dim, memSet) -> {
					if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
						newRightMemberMap.put(dim, new HashSet<>(memSet));
					} else {
						newRightMemberMap.put(dim, memSet);
					}
				});
				newRightMembers.put(memKey, newRightMemberMap);
			}
		});
		return newRightMembers;
	}

	/**
	 * Builds the replacement for one offset right item. When memberOffset is found, the item gets
	 * a new formula member list with the resolved period appended and a new reference map whose
	 * BudgetPeriod set includes the period. The key-to-period pair goes into newRightItemBpMemMap
	 * and the period into the union page members. When it is not found, only the key is added to
	 * notOffsetBpMemSet. In both cases the returned item has periodOffset null, because its offset
	 * is already applied or dropped.
	 */
	private RuleRightItemDto getNewRuleRightItemDto(Map<String, Set<String>> newUnionPageRightMembers,
													Map<String, String> newRightItemBpMemMap, Set<String> notOffsetBpMemSet, RuleRightItemDto ruleRightItemDto,
													Member memberOffset) {
		if (newUnionPageRightMembers == null || newRightItemBpMemMap == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		String memberKey = ruleRightItemDto.getMemberKey();
		RuleRightItemDto newRuleRightItemDto = new RuleRightItemDto();
		copyRuleRightItemDto(ruleRightItemDto, newRuleRightItemDto);
		List<FormulaMemberDto> formulaMemberList = ruleRightItemDto.getFormulaMemberList();
		List<FormulaMemberDto> newFormulaMemberList = new ArrayList<>(16);
		newRuleRightItemDto.setFormulaMemberList(newFormulaMemberList);
		// The source formula member list is copied before the period entry is appended, so the
		// source item's list is never extended.
		newFormulaMemberList.addAll(formulaMemberList);
		FormulaMemberDto formulaMemberDto = new FormulaMemberDto();
		if (memberOffset != null) {
			formulaMemberDto.setId(memberOffset.getId());
			String bpMemberNum = memberOffset.getNumber();
			formulaMemberDto.setNumber(bpMemberNum);
			formulaMemberDto.setLongNumber(memberOffset.getLongNumber());
			formulaMemberDto.setName(memberOffset.getName());
			formulaMemberDto.setDimNumber(bpDimNumber);
			formulaMemberDto.setDimShortNumber(SysDimensionEnum.BudgetPeriod.getShortNumber());
			formulaMemberDto.setVariable(false);
			newFormulaMemberList.add(formulaMemberDto);
			Map<String, Set<String>> refMemberMap = ruleRightItemDto.getRefMemberMap();
			Map<String, Set<String>> newRefMemberMap = new HashMap<>(16);
			refMemberMap.forEach((dim, memSet) -> {
				if (bpDimNumber.equals(dim)) {
					// Only the BudgetPeriod set is copied, as a LinkedHashSet to keep member
					// order, because it is the only set the next line adds to.
					newRefMemberMap.put(dim, new LinkedHashSet<>(memSet));
				} else {
					newRefMemberMap.put(dim, memSet);
				}
			});
			Set<String> bpMemberSet = newRefMemberMap.computeIfAbsent(bpDimNumber, k -> new LinkedHashSet<>(16));
			bpMemberSet.add(bpMemberNum);
			newRuleRightItemDto.setRefMemberMap(newRefMemberMap);
			newRightItemBpMemMap.put(memberKey, bpMemberNum);
			Map<String, Set<String>> _refMemberMap = newRuleRightItemDto.getRefMemberMap();
			// Adds all BudgetPeriod references of the new item, both the source ones and the
			// resolved one, to the union so the page range covers every period this item reads.
			for (Entry<String, Set<String>> setEntry : _refMemberMap.entrySet()) {
				String dimNumber = setEntry.getKey();
				if (!bpDimNumber.equals(dimNumber)) {
					continue;
				}
				Set<String> refMember = setEntry.getValue();
				newUnionPageRightMembers.computeIfAbsent(dimNumber, v -> new HashSet<>(10)).addAll(refMember);
			}
		} else {
			notOffsetBpMemSet.add(memberKey);
		}
		newRuleRightItemDto.setPeriodOffset(null);
		return newRuleRightItemDto;
	}

	/**
	 * 获取期间偏移转换后的规则
	 *
	 * @param request 请求体
	 * @param rules   规则列表
	 * @return 转换后的规则列表
	 */
	public List<RuleDto> getNewRulesByOffset(AlgoCalcRequest request, List<RuleDto> rules) {
		// Splits each rule that has member offsets into one rule per left budget-period member,
		// resolving ordinary period offsets from that member. It works like
		// getNewRulesByYearOffsetVar, but one level finer: each split has a single period and its
		// own resolved offset members. Errors while building a split are logged and rethrown as
		// KDBizException.
		List<RuleDto> newRules = new ArrayList<>(rules.size());
		IModelCacheHelper modelCache = getModelCache(request.getModelId());
		/**获取bp相关属性**/
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Dimension bpDim = modelCache.getDimension(bpDimNumber);

		/**循环处理由于不同期间切片，所有的计算过程进行拆分**/
		for (RuleDto rule : rules) {
			boolean isPeriodShift = rule.getRuleRightItemDto().stream().anyMatch(RuleRightItemDto::isPeriodshift);
			Map<String, Integer> offsetMap = rule.getOffsetMap();
			if (isPeriodShift || offsetMap.isEmpty()) {
				newRules.add(rule);
				continue;
			}

			/**获取请求的时候，整个规则的左侧信息**/
			//获取到所有的左侧的成员
			Map<String, Set<String>> leftMembers = rule.getLeftMembers();
			//获取左侧成员中的bp；为空时：末级取最底层级成员，非末级取全部层级成员
			Set<String> bpMembers = getBpLeftMembers(bpDim, rule);
			//获取得到所有的请求参数中的bp成员信息
			Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
			SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
			if (CollectionUtils.isEmpty(intersection)) {
				newRules.add(rule);
				continue;
			}
			// Copied so the intersection no longer depends on the two source sets.
			bpMembers = new HashSet<>(intersection);
			// Lexical order, reversed when any offset is positive; for rule R1 with {M02, M01} and
			// offset -1, this yields R1_M01 then R1_M02.
			List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
			if (offsetMap.values().stream().anyMatch(x -> x > 0)) {
				Collections.reverse(sortList);
			}

			StatItem getNewRulesByOffset = stats.createStatItem("getNewRulesByOffset");
			getNewRulesByOffset.append("srcRule:" + rule.getNumber());
			getNewRulesByOffset.append("bpMembers-size:" + bpMembers.size());
			for (String bpMember : sortList) {
				RuleDto newRule = new RuleDto();
				try {
					copyRule(rule, newRule);
					newRule.setNumber(rule.getNumber() + "_" + bpMember);
					// The split rule's left side holds exactly one period, the one its offsets are
					// resolved from.
					handleNewLeftMembers(leftMembers, newRule, Sets.newHashSet(bpMember));

					Map<String, Set<String>> newUnionPageRightMembers = getNewUnionPageRightMembers(rule);
					Map<String, String> newRightItemBpMemMap = new HashMap<>(16);
					Set<String> notOffsetBpMemSet = new HashSet<>(16);
					Map<String, Integer> keepOffsetMap = new HashMap<>(16);
					List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
					List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
						Integer periodOffset = ruleRightItemDto.getPeriodOffset();
						String memberKey = ruleRightItemDto.getMemberKey();
						// A zero offset, no offset or a year-offset variable is left for the else
						// branch and kept as is; year-offset variables are handled only by
						// getNewRulesByYearOffsetVar.
						if (periodOffset != null && periodOffset != 0 && !ruleRightItemDto.isYearOffsetVar()) {
							// For example, with bpMember M03 and an offset of -1, this asks the
							// cache for the member one step before M03 in the BudgetPeriod
							// dimension; null means there is no such member.
							Member memberOffset = modelCache.getMemberOffset(bpDimNumber, bpMember, periodOffset);
							if (StringUtils.isNotEmpty(ruleRightItemDto.getRefFunctionKey()) && memberOffset == null) {
								//引用函数且找不到偏移后的期间成员时，保留原偏移
								putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
								newRuleRightItemDtoList.add(ruleRightItemDto);
								continue;
							}
							RuleRightItemDto newRuleRightItemDto = getNewRuleRightItemDto(newUnionPageRightMembers,
									newRightItemBpMemMap, notOffsetBpMemSet, ruleRightItemDto, memberOffset);
							newRuleRightItemDtoList.add(newRuleRightItemDto);
						} else {
							putKeepOffsetMap(offsetMap, keepOffsetMap, memberKey);
							newRuleRightItemDtoList.add(ruleRightItemDto);
						}
					}
					newRule.setRuleRightItemDto(newRuleRightItemDtoList);
					newRule.setUnionPageRightMembers(newUnionPageRightMembers);
					Map<String, Map<String, Set<String>>> newRightMembers = getNewRightMembers(rule.getRightMembers(),
							notOffsetBpMemSet);
					newRule.setRightMembers(newRightMembers);
					Map<String, Map<String, Set<String>>> newRightPageMembers = getNewRightMembers(rule.getRightPageMembers(),
							notOffsetBpMemSet);
					newRule.setRightPageMembers(newRightPageMembers);
					addOffsetBpMemberToNewRightMembers(newRightItemBpMemMap, newRightMembers, newRightPageMembers);
					handleKeepOffsetMap(rule, newRule, keepOffsetMap);
					String formulaString = getNewFormulaString(rule, notOffsetBpMemSet);
					if (notOffsetBpMemSet.size() > 0) {
						getNewRulesByOffset.append("notOffsetBpMem-rule:" + newRule.getNumber());
						getNewRulesByOffset.append("notOffsetBpMemSet:" + StringUtils.join(notOffsetBpMemSet, ","));
					}
					newRule.setFormulaString(formulaString);
					newRules.add(newRule);
				} catch (Exception e) {
					log.error("getNewRulesByOffset-error:", e);
					throw new KDBizException(e.getMessage());
				}
			}
			// Closed after all single-period variants of the rule have been built.
			getNewRulesByOffset.close();
		}
		return newRules;
	}

	/**
	 * 无需转置的偏移项，保持原格式put到 keepOffsetMap
	 */
	private void putKeepOffsetMap(Map<String, Integer> offsetMap, Map<String, Integer> keepOffsetMap, String memberKey) {
		if (offsetMap == null || keepOffsetMap == null || StringUtils.isEmpty(memberKey)) {
			throw new KDBizException("Invalid input parameters.");
		}
		if (offsetMap.containsKey(memberKey)) {
			keepOffsetMap.put(memberKey, offsetMap.get(memberKey));
		}
	}


	/**
	 * Field-by-field copy that shares all lists and maps with the source item; callers that change
	 * the formula member list or reference map first set new objects on the copy.
	 */
	private void copyRuleRightItemDto(RuleRightItemDto ruleRightItemDto, RuleRightItemDto newRuleRightItemDto) {
		newRuleRightItemDto.setMemberKey(ruleRightItemDto.getMemberKey());
		newRuleRightItemDto.setPeriodOffset(ruleRightItemDto.getPeriodOffset());
		newRuleRightItemDto.setDataSetId(ruleRightItemDto.getDataSetId());
		newRuleRightItemDto.setSkipDimList(ruleRightItemDto.getSkipDimList());
		newRuleRightItemDto.setLoop(ruleRightItemDto.isLoop());
		newRuleRightItemDto.setFunctionRefDimList(ruleRightItemDto.getFunctionRefDimList());
		newRuleRightItemDto.setFormulaMemberList(ruleRightItemDto.getFormulaMemberList());
		newRuleRightItemDto.setRefMemberMap(ruleRightItemDto.getRefMemberMap());
		newRuleRightItemDto.setFilterRefMemberMap(ruleRightItemDto.getFilterRefMemberMap());
		newRuleRightItemDto.setRefFunctionKey(ruleRightItemDto.getRefFunctionKey());
		newRuleRightItemDto.setRefFunctionDimView(ruleRightItemDto.getRefFunctionDimView());
		newRuleRightItemDto.setYvLeftYearBp(ruleRightItemDto.getYvLeftYearBp());
		newRuleRightItemDto.setYvRelationHasMem(ruleRightItemDto.isYvRelationHasMem());
		newRuleRightItemDto.setYearOffsetVar(ruleRightItemDto.isYearOffsetVar());
		newRuleRightItemDto.setDefinePeriod(ruleRightItemDto.getDefinePeriod());
	}

	/**
	 * Shallow copy of the rule: every collection and nested object is shared with the source, so
	 * callers replace the number, left members, right items and any map they change before editing
	 * them.
	 */
	private void copyRule(RuleDto rule, RuleDto newRule) {
		newRule.setId(rule.getId());
		newRule.setModelId(rule.getModelId());
		newRule.setNumber(rule.getNumber());
		newRule.setName(rule.getName());
		newRule.setUseScope(rule.getUseScope());
		newRule.setFormulaString(rule.getFormulaString());
		newRule.setStatus(rule.getStatus());
		newRule.setMdxLeft(rule.getMdxLeft());
		newRule.setMdxRight(rule.getMdxRight());
		newRule.setLeafFeature(rule.getLeafFeature());
		newRule.setNewLeafFeature(rule.getNewLeafFeature());
		newRule.setPeriodOffset(rule.getPeriodOffset());
		newRule.setSuccessors(rule.getSuccessors());
		newRule.setOffSuccessors(rule.getOffSuccessors());
		newRule.setDimRefProp(rule.getDimRefProp());
		newRule.setGroupId(rule.getGroupId());
		newRule.setBizCtrlRangeId(rule.getBizCtrlRangeId());
		newRule.setMainDimensionId(rule.getMainDimensionId());
		newRule.setOffsetMap(rule.getOffsetMap());
		newRule.setLeftMembers(rule.getLeftMembers());
		newRule.setRightMembers(rule.getRightMembers());
		newRule.setRightMemberCacheNav(rule.getRightMemberCacheNav());
		newRule.setUnionPageRightMembers(rule.getUnionPageRightMembers());
		newRule.setRightPageMembers(rule.getRightPageMembers());
		newRule.setFunctions(rule.getFunctions());
		newRule.setDataSetId(rule.getDataSetId());
		newRule.setRuleRightItemDto(rule.getRuleRightItemDto());
		newRule.setSkipSelf(rule.isSkipSelf());
		newRule.setCalcRefMember(rule.getCalcRefMember());
		newRule.setIfHasNotParam(rule.isIfHasNotParam());
		newRule.setViewMap(rule.getViewMap());
		newRule.setMainDimensionViewId(rule.getMainDimensionViewId());
		newRule.setRuleView(rule.getRuleView());
		newRule.setLeftMainMemNotCalc(rule.isLeftMainMemNotCalc());
		newRule.setOriRightMembers(rule.getOriRightMembers());
		newRule.setYearOffsetMap(rule.getYearOffsetMap());
		newRule.setDefinePeriodMap(rule.getDefinePeriodMap());
	}

	/**
	 * 获取YearValue转换后的规则
	 *
	 * @param request 请求体
	 * @param rules   规则列表
	 * @return 转换后的规则列表
	 */
	public List<RuleDto> getNewRulesByYearValue(AlgoCalcRequest request, List<RuleDto> rules) {
		// Splits each rule whose formula contains "@YearValue" into one rule per year of its left
		// budget periods. Each right item that references a YearValue function gets a copy with
		// yvLeftYearBp set to that year. Other right items and all member maps stay shared with
		// the source rule, and offsetMap is untouched, so the later offset steps can split these
		// rules again.
		List<RuleDto> newRules = new ArrayList<>(rules.size());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());

		/**获取bp相关属性**/
		String bpDimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
		Dimension bpDim = modelCache.getDimension(bpDimNumber);
		Map<String, Member> bpMemberMap = bpDim.getAllMemberMap(null);

		/**循环处理由于不同期间切片，所有的计算过程进行拆分**/
		for (RuleDto rule : rules) {
			boolean isPeriodShift = rule.getRuleRightItemDto().stream().anyMatch(RuleRightItemDto::isPeriodshift);
			// A plain text check on the formula, so any rule without the "@YearValue" token is
			// passed through unchanged.
			if (isPeriodShift || !rule.getFormulaString().contains("@YearValue")) {
				newRules.add(rule);
				continue;
			}
			Map<String, Set<String>> leftMembers = rule.getLeftMembers();
			Set<String> bpMembers = getBpLeftMembers(bpDim, rule);

			/**获取请求参数中的bp**/
			Set<String> requestBpSet = request.getMemberInfo().get(SysDimensionEnum.BudgetPeriod.getNumber());
			// 取左侧成员与请求参数的交集
			SetView<String> intersection = Sets.intersection(bpMembers, requestBpSet);
			if (CollectionUtils.isEmpty(intersection)) {
				newRules.add(rule);
				continue;
			}
			bpMembers = new HashSet<>(intersection);

			// Becomes true as soon as one YearValue function has a positive year offset; the loop
			// then stops early.
			boolean reverseOffset = false;
			for (RuleFunction function : rule.getFunctions()) {
				if (RuleFunctionEnum.YearValue.getName().equals(function.getFunctionName())) {
					Map<String, Object> allVals = function.getAllVals();
					// The year offset is stored as a string; Integer.parseInt throws
					// NumberFormatException when it is not an integer, and this happens outside
					// the try block, so the exception is not wrapped.
					String yearOffset = (String) allVals.get(FunctionItemEnum.YEAROFFSET.getKey());
					int yvOffset = Integer.parseInt(yearOffset);
					if (yvOffset > 0) {
						reverseOffset = true;
						break;
					}
				}
			}

			List<String> sortList = bpMembers.stream().sorted(String::compareTo).collect(Collectors.toList());
			if (reverseOffset) {
				Collections.reverse(sortList);
			}
			Map<String, List<String>> bpMembersMap = getBpMembersMapByYearBp(sortList, bpMemberMap);


			StatItem getNewRulesByYearValue = stats.createStatItem("getNewRulesByYearValue");
			getNewRulesByYearValue.append("srcRule:" + rule.getNumber());
			getNewRulesByYearValue.append("bpMembersMap-size:" + bpMembersMap.size());
			for (Entry<String, List<String>> entry : bpMembersMap.entrySet()) {
				String year = entry.getKey();
				List<String> _bpMembers = entry.getValue();
				RuleDto newRule = new RuleDto();
				try {
					copyRule(rule, newRule);
					// For rule "R1" and year key "Y1", the new number is "R1_yv_Y1".
					newRule.setNumber(rule.getNumber() + "_yv_" + year);
					handleNewLeftMembers(leftMembers, newRule, Sets.newLinkedHashSet(_bpMembers));
					List<RuleRightItemDto> newRuleRightItemDtoList = new ArrayList<>(16);
					newRule.setRuleRightItemDto(newRuleRightItemDtoList);
					List<RuleRightItemDto> ruleRightItemDtoList = rule.getRuleRightItemDto();
					for (RuleRightItemDto ruleRightItemDto : ruleRightItemDtoList) {
						String refFunctionKey = ruleRightItemDto.getRefFunctionKey();
						// A plain substring check on the reference key; matching items are copied
						// so that setting the year does not change the source rule's items.
						if (refFunctionKey != null && refFunctionKey.contains("YearValue")) {
							RuleRightItemDto newRuleRightItemDto = new RuleRightItemDto();
							copyRuleRightItemDto(ruleRightItemDto, newRuleRightItemDto);
							newRuleRightItemDto.setYvLeftYearBp(year);
							newRuleRightItemDtoList.add(newRuleRightItemDto);
						} else {
							newRuleRightItemDtoList.add(ruleRightItemDto);
						}
					}
					newRules.add(newRule);
				} catch (Exception e) {
					log.error("getNewRulesByYearValue-error:", e);
					throw new KDBizException(e.getMessage());
				}
			}
			getNewRulesByYearValue.close();
		}
		return newRules;
	}

	/**
	 * Groups budget-period numbers by the second "!"-separated segment of each member's long
	 * number, which serves as the year key. For example, long numbers "X!Y1!P1" and "X!Y1!P2" give
	 * {Y1: [P1, P2]}. Unknown members and long numbers without a second segment are skipped, so
	 * the result can be empty. The order of keys and members follows sortList.
	 */
	private Map<String, List<String>> getBpMembersMapByYearBp(List<String> sortList, Map<String, Member> bpMemberMap) {
		if (sortList == null || bpMemberMap == null) {
			throw new KDBizException("Invalid input parameters.");
		}
		Map<String, List<String>> bpMembersMap = new LinkedHashMap<>(sortList.size());
		for (String bpMember : sortList) {
			Member member = bpMemberMap.get(bpMember);
			if (member != null) {
				String longNumber = member.getLongNumber();
				String[] split = longNumber.split("!");
				if (split.length > 1) {
					String yearNum = split[1];
					List<String> bpMembers = bpMembersMap.computeIfAbsent(yearNum, v -> Lists.newArrayListWithExpectedSize(16));
					bpMembers.add(member.getNumber());
				}
			}
		}
		return bpMembersMap;
	}

	/**
	 * 模板2：算法计算
	 */
	public List<BGCell> algoCalcStrategy(AlgoCalcRequest request) {
		// Separate from the field of the same name: this local list only holds this rule's cells,
		// which doService appends to the shared list.
		StatItem algoCalc = stats.createStatItem("algoCalc");
		List<BGCell> bgCells = new ArrayList<>(16);
		List<RuleDto> rules = request.getRules();

		// When filtering is on and no rule overlaps the request scope, the method returns empty
		// before calculating or saving anything.
		if (request.getOptions().getNeedFilterRule()) {    //是否需要过滤规则
			List<RuleDto> ruleDtos = AlgoCalcUtils.filterRuleByScope(request.getMemberInfo(), rules, null);//请求范围外的规则不计算
			if (ruleDtos.isEmpty()) {
				algoCalc.appendAndClose("rule is not in scope.");
				return bgCells;
			}
			request.setRules(ruleDtos);
		}
		//算法计算逻辑
		bgCells = algoCalc(request);
		algoCalc.close();

		StatItem save = stats.createStatItem("save");
		// compareSave always runs, so algorithm results are saved even when the caller only wants
		// the computed cells back.
		List<BGCell> changeCells = compareSave(request, bgCells);
		// With the return-change-data option on, the caller gets only the cells that differ in
		// storage after the save; otherwise it gets every computed cell.
		if (calcOption.isReturnChangeData()) {
			bgCells = changeCells;  //返回变化的数据
		}
		save.close();
		return bgCells;
	}

	private void afterDoService() {
		// Logs the first cell only as a sample, or "null" when nothing was calculated.
		stats.appendMessage(StrUtils.format("result size:{},results sampling:{}", bgCells.size(), (bgCells.isEmpty() ? "null" : bgCells.get(0).toString())));
		log.info(stats.toString("budget-olap-log:"));
	}


	/**
	 * 模板1：olap计算
	 */
	public List<BGCell> olapCalcStrategy(AlgoCalcRequest request) {
		StatItem shrekCalc = stats.createStatItem("shrekCalc");
		List<BGCell> bgCells = new ArrayList<>(16);
		Map<String, Set<String>> memberInfo = request.getMemberInfo();
		IModelCacheHelper modelCache = getModelCache(request.getModelId());
		// Compares against the algo package's LeafFeature enum, not the service one used in
		// getBpLeftMembers.
		if (request.getRules().get(0).getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.LEAF) {   //规则为末级时，只保留末级成员
			memberInfo = filterLeafScope(memberInfo, request, modelCache);
		}
		if (memberInfo == null) {   //某个维度下没有末级成员，不计算
			shrekCalc.appendAndClose("rule is leaf and calc range NoLeaf.don't calc");
			return bgCells;
		}
		ReturnChangeDataStrategy returnChangeDataStrategy = new ReturnChangeDataStrategy(calcOption.isReturnChangeData());
		// The existing data must be read before shrekCalc writes, so that the strategy can later
		// compare it with the data after the write.
		returnChangeDataStrategy.queryBefore(new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo()));  //根据模型、指标体系、维度-成员（集合） 查询到 老数据
		//构造calcRequest
		ShrekCalcRequest shrekCalcRequest = new ShrekCalcRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo(), request.getRules().get(0), true);
		shrekCalc(shrekCalcRequest);
		// Read after the calculation; what it holds is decided by ReturnChangeDataStrategy,
		// created with the return-change-data flag.
		bgCells = returnChangeDataStrategy.getChangeData();
		shrekCalc.close();
		return bgCells;
	}

	/**
	 * Acts only when no save data context exists yet; it then creates a BizRule context and sets
	 * the trace operation info, and it does nothing otherwise.
	 */
	public void beforeDoService(String traceOpInfo) {
		if (OlapContext.getSaveDataContext() == null) {
			OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));
			OlapTraceServiceHelper.setTraceOpInfo(traceOpInfo);
		}
	}

	/**
	 * 非末级优化策略：精确左侧维度成员，若某维度都是非末级，整个规则范围不做olap计算
	 */
	private Map<String, Set<String>> filterLeafScope(Map<String, Set<String>> ruleScope, AlgoCalcRequest request, IModelCacheHelper modelCache) {
		// Keeps, for each dimension, only the members that resolve in the rule's view for that
		// dimension and are leaves. A dimension missing from the view map is looked up with a null
		// view. For example, Entity {E1 parent, E2 leaf} becomes {E2}; if no member of a dimension
		// is a leaf, the method returns null for the whole scope.
		Map<String, Set<String>> leafScope = new HashMap<>(16);
		Map<String, Long> viewMap = request.getRules().get(0).getViewMap();
		for (Entry<String, Set<String>> entry : ruleScope.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> members = entry.getValue();
			Set<String> leafMembers = new HashSet<>(members.size());
			for (String memberNumber : members) {
				Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
				if (member != null && member.isLeaf()) {
					leafMembers.add(memberNumber);
				}
			}
			if (!leafMembers.isEmpty()) {
				leafScope.put(dimNumber, leafMembers);
			} else {
				return null;
			}
		}
		return leafScope;
	}

	/**
	 * 检查规则是否可通过olap进行计算
	 *
	 * @param request 入参
	 * @return checkresult
	 */
	public CheckResult checkRuleSimple(AlgoCalcRequest request) {
		IModelCacheHelper modelCache = getModelCache(request.getModelId());
		//多条规则走算法计算
		if (request.getRules().size() != 1) {
			return CheckResult.AlgoCalc;
		}
		RuleDto ruleDto = request.getRules().get(0);

		return CheckRuleSimpleUtils.check(modelCache, ruleDto);
	}

	/**
	 * olap直接计算
	 */
	private void shrekCalc(ShrekCalcRequest request) {
		RuleDto ruleDto = request.getRule();
		// The parsed formula must be an assignment whose top expression is a BinaryExpr with an
		// MdxMemberExpr on its left; otherwise the casts below throw ClassCastException.
		Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
		parse2RPN.parse();
		BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
		IModelCacheHelper modelCache = getModelCache(request.getModelId());
		Long mainDimensionId = ruleDto.getMainDimensionId();
		Dimension dimension = modelCache.getDimension(mainDimensionId);
		List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
		// Collectors.toMap throws IllegalStateException if two right items share a member key.
		Map<String, RuleRightItemDto> ruleRightItemDtoMap = ruleRightItemDto.stream().collect(Collectors.toMap(RuleRightItemDto::getMemberKey, v -> v));

		Environment env = new Environment();
		env.setRuleDto(ruleDto);
		env.setBizModelId(request.getDatasetId());
		env.setMainDimNumber(dimension.getNumber());
		env.setLeftMembers(ruleDto.getLeftMembers());
		env.setRuleRightItemDtoMap(ruleRightItemDtoMap);
		env.setModelCache(modelCache);
		IExpress right = binaryExpr.getRight();

		boolean isNumWord = right instanceof NumberExpr || right instanceof WordExpr;

		// For "A=B*C" with two right items, the hash join is chosen; "A=B+C" or a right side that
		// is a plain number or word is not. The check looks at the whole formula text, left side
		// included.
		if (!isNumWord && !org.apache.commons.lang3.StringUtils.containsAny(ruleDto.getFormulaString(), "+", "-")
				&& ruleRightItemDto.size() > 1) {
			// 右侧不是数值或字符、没有加减运算且有多个右侧项时，走哈希联接
			env.setHashJoin(true);
		}
		String leftMdx = ((MdxMemberExpr) binaryExpr.getLeft()).toLeftShrekString(env);    //左侧 拼接语法
		String rightMdx = right.toShrekString(env);  //右侧 拼接语法
		String cubeNumber = AlgoCalcUtils.getCubeNumber(request.getDatasetId());
		List<Pair<String, String>> rules = Collections.singletonList(Pair.onePair(leftMdx, rightMdx));  //左侧、格式化后的右侧 拼接而成
		Map<String, Set<String>> memberInfo = request.getMemberInfo();
		Map<String, Set<String>> calcInfos = Maps.newHashMapWithExpectedSize(memberInfo.size());
		// Each request dimension that is also on the rule's left side is narrowed to the overlap.
		// For example, request Entity {E1, E2} and left {E2, E3} give {E2}. Dimensions not on the
		// left keep the request set, and an empty overlap ends the method without calculating.
		for (Entry<String, Set<String>> entry : memberInfo.entrySet()) {
			Set<String> leftSet = ruleDto.getLeftMembers().get(entry.getKey());
			if (leftSet == null) {
				calcInfos.put(entry.getKey(), entry.getValue());
				continue;
			}
			Set<String> strings = new HashSet<>(leftSet);
			strings.retainAll(entry.getValue());
			if (strings.isEmpty()) { //成员没交集
				return;
			} else {
				calcInfos.put(entry.getKey(), strings);
			}
		}
		try {
			// A failure is logged and rethrown as a KDBizException whose localized message names
			// the rule and the cause message.
			BgmdShrekDao.getInstance().calcRule(modelCache.getModelobj(), cubeNumber, dimension.getNumber(), calcInfos, rules, request.isAddLog());
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(ResManager.loadResFormat("规则“%1”执行失败“%2”,请联系管理员处理。", "CalcBizTemplate_1", "epm-eb-olap", ruleDto.getNumber(), e.getMessage()));
		}
	}

	/**
	 * 算法计算
	 */
	private List<BGCell> algoCalc(AlgoCalcRequest request) {
		// 算法计算逻辑
		return OlapManager.getInstance().singleCalc(request);
	}

	/**
	 * DB 与 计算结果 compare ， 找差异结果自动保存
	 */
	private List<BGCell> compareSave(AlgoCalcRequest request, List<BGCell> cells) {
		// The member sets are copied so that narrowing the budget period below changes only this
		// query, not the algorithm request.
		Map<String, Set<String>> copyMap = Maps.newHashMapWithExpectedSize(request.getMemberInfo().size());    //复制了一份 algo成员，主要保留到新 queryRequest
		request.getMemberInfo().forEach((k, v) -> copyMap.put(k, new HashSet<>(v)));
		QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), copyMap);

		Set<String> ruleBpMembers = request.getRules().get(0).getLeftMembers()
				.get(SysDimensionEnum.BudgetPeriod.getNumber());
		// Reads only the periods the rule writes: the query's budget period is narrowed to its
		// overlap with the rule's left periods, and is left unchanged when the rule has none or
		// there is no overlap.
		if (CollectionUtils.isNotEmpty(ruleBpMembers)) {
			Set<String> calcBpMembers = req.getMemberInfo()
					.get(SysDimensionEnum.BudgetPeriod.getNumber());
			SetView<String> intersection = Sets.intersection(ruleBpMembers, calcBpMembers);
			if (CollectionUtils.isNotEmpty(intersection)) { //有交集时，只读使用到的范围
				req.getMemberInfo().put(SysDimensionEnum.BudgetPeriod.getNumber(),
						new HashSet<>(intersection));
			}
		}

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(req.getModelId());
		OlapReadOption option = new OlapReadOption();
		if (request.getOptions() != null) {
			option.setHasDimHead(request.getOptions().isHasDimHead());
		}
		// Snapshot of stored data before saving; it is the baseline for both comparisons below.
		List<BGCell> oldCells = OlapManager.getInstance().queryList(req, option);    //计算前的数据
		// 按行、列成员关系过滤
		Set<String> rowSet = new HashSet<>(16);
		Set<String> colSet = new HashSet<>(16);
		// Each relation entry after the first becomes a key of its members, each followed by "#",
		// e.g. ["E1","A1"] gives "E1#A1#". Stored cells are kept only if the members on the row
		// (and column) relation dimensions build a key in that set. Column filtering runs only
		// inside this row branch.
		if (CollectionUtils.isNotEmpty(request.getRowMemberRelList())) {
			for (int i = 0; i < request.getRowMemberRelList().size(); i++) {
				if (i != 0) {
					String[] row = request.getRowMemberRelList().get(i);
					StringBuilder rowKey = new StringBuilder();
					for (String mem : row) {
						rowKey.append(mem).append("#");
					}
					rowSet.add(rowKey.toString());
				}
			}
			if (CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
				for (int i = 0; i < request.getColMemberRelList().size(); i++) {
					if (i != 0) {
						String[] row = request.getColMemberRelList().get(i);
						StringBuilder rowKey = new StringBuilder();
						for (String mem : row) {
							rowKey.append(mem).append("#");
						}
						colSet.add(rowKey.toString());
					}
				}
			}

			oldCells.removeIf(e -> {
				StringBuilder rowKey = new StringBuilder();
				for (String rowDim : request.getRowMemberRelDims()) {
					// A cell with no member for a relation dimension appends "null", which matches
					// no key, so such cells are removed.
					String mem = e.getMemberMap().get(rowDim);
					rowKey.append(mem).append("#");
				}
				return !rowSet.contains(rowKey.toString());
			});
			if (CollectionUtils.isNotEmpty(request.getColMemberRelList())) {
				oldCells.removeIf(e -> {
					StringBuilder rowKey = new StringBuilder();
					for (String rowDim : request.getColMemberRelDims()) {
						String mem = e.getMemberMap().get(rowDim);
						rowKey.append(mem).append("#");
					}
					return !colSet.contains(rowKey.toString());
				});
			}
		}

		Long busModelByDataSet = modelCache.getBusModelByDataSet(request.getDatasetId());
		RuleDto ruleDto = request.getRules().get(0);
		// The same leaf filter is applied to the before and after snapshots, so the final
		// comparison uses the same set of cells.
		filterLeafCells(modelCache, oldCells, busModelByDataSet, ruleDto);
		List<Dimension> dimensionList = modelCache.getDimensionList(req.getDatasetId());
		// Only cells whose computed value differs from the stored one are saved.
		List<BGCell> changeCell = AlgoCalcUtils.getChangeCell(oldCells, cells, dimensionList);    //计算结果和 计算前的DB数据比对的 差异

		//保存差异数据
		SaveRequest saveRequest = new SaveRequest(request.getModelId(), request.getDatasetId(), changeCell);
		// With this flag off, a data lock during saving is not meant to raise an error, so the
		// calculation continues; the query that follows then shows what was actually stored.
		writeOption.setDataLockThrowErr(false);
		OlapManager.getInstance().saveList(saveRequest, this.writeOption);
		//保存后再从DB里查一次
		List<BGCell> newDbCells = OlapManager.getInstance().queryList(req, option);
		// Filters use the key sets only when they are non-empty, unlike the filters on oldCells,
		// which run whenever a row relation list is present.
		if (!rowSet.isEmpty()) {
			newDbCells.removeIf(e -> {
				StringBuilder rowKey = new StringBuilder();
				for (String rowDim : request.getRowMemberRelDims()) {
					String mem = e.getMemberMap().get(rowDim);
					rowKey.append(mem).append("#");
				}
				return !rowSet.contains(rowKey.toString());
			});
		}
		if (!colSet.isEmpty()) {
			newDbCells.removeIf(e -> {
				StringBuilder rowKey = new StringBuilder();
				for (String rowDim : request.getColMemberRelDims()) {
					String mem = e.getMemberMap().get(rowDim);
					rowKey.append(mem).append("#");
				}
				return !colSet.contains(rowKey.toString());
			});
		}
		filterLeafCells(modelCache, newDbCells, busModelByDataSet, ruleDto);
		//比较 拿到 DB中改变后的数据  和  计算前 的数据 ，得到差异。这里以上面oldCells为准，保证数据一样
		return AlgoCalcUtils.getChangeCell(oldCells, newDbCells, dimensionList);
	}

	/**
	 * 规则为非末级时，去掉成员全部为末级的单元格
	 */
	private void filterLeafCells(IModelCacheHelper modelCache, List<BGCell> bgCells, Long busModelByDataSet, RuleDto ruleDto) {
		// Only for NOTLEAF rules: a cell is kept as soon as one of its members resolves to a
		// non-leaf member. Cells whose members are all leaves, or cannot be found in any view, are
		// removed. For example, a cell with members {E2 leaf, A1 parent} is kept, while {E2 leaf,
		// A2 leaf} is removed.
		if (ruleDto.getLeafFeature() == kd.epm.eb.algo.olap.LeafFeature.NOTLEAF && bgCells.size() > 0) {
			bgCells.removeIf(e -> {
				Map<String, String> memberMap = e.getMemberMap();
				for (Entry<String, String> entry : memberMap.entrySet()) {
					Member member = modelCache.getMemberByAnyView(busModelByDataSet, entry.getKey(), entry.getValue());
					if (member != null && !member.isLeaf()) {
						return false;
					}
				}
				return true;
			});
		}
	}

	public void setReturnChangeData(boolean returnChangeData) {
		// Writes into the current option object, so it takes effect for the next calculation and
		// is lost if setOlapCalcOption later replaces that object.
		this.calcOption.setReturnChangeData(returnChangeData);
	}

	public void setOlapCalcOption(OlapCalcOption calcOption) {
		this.calcOption = calcOption;
	}

	/**
	 * compareSave sets dataLockThrowErr to false on whichever object is set here.
	 */
	public void setWriteOption(OlapWriteOption writeOption) {
		this.writeOption = writeOption;
	}

	public IModelCacheHelper getModelCache(long modelId) {
		// Loaded once per instance; the modelId of the first call decides the cache, and later ids
		// are ignored.
		if (modelCache == null) {
			modelCache = ModelCacheContext.getOrCreate(modelId);
		}
		return modelCache;
	}
}
