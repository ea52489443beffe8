/*
 * Works out which dimension members each report template covers by joining templates with the task
 * lists and report schemes bound to them in the epm database. ID lookups run in pages of 300 and
 * return maps keyed by template or scheme ID. The scope builders combine those maps with the model
 * member cache, resolve variable members against task list, scheme or scheme assignment values,
 * and expand bound organisations into whole entity subtrees. getTemplateOrTaskScope parses
 * templates on a shared thread pool, so every lookup map is built first and the workers then read
 * it or fill it through computeIfAbsent.
 */
package kd.epm.eb.business.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.entity.TemplateTaskDto;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state apart from the logger; one instance is shared through getInstance.
 */
public class TemplateTaskService {

	private static final Log log = LogFactory.getLog(TemplateTaskService.class);

	//region instance
	private static class InnerClass {

		/**
		 * Kept in a nested holder class, so the JVM creates the instance once, when getInstance
		 * first touches this class.
		 */
		private static TemplateTaskService instance = new TemplateTaskService();

	}

	public static TemplateTaskService getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Private so that getInstance is the only way to obtain the service.
	 */
	private TemplateTaskService() {
	}
	//endregion

	/**
	 * 查询模板和任务关联关系
	 * @param templateIds 模板Id
	 * @return 模板对应的任务Id
	 */
	public Map<Long, Set<Long>> listTaskIds(Set<Long> templateIds) {
		// Empty or null input returns an empty concurrent map, the same kind of map that the paged
		// path builds.
		if (CollectionUtils.isEmpty(templateIds)) {
			return Maps.newConcurrentMap();
		}

		Map<Long, Set<Long>> taskIdMap = Maps.newConcurrentMap();
		// 分页查询
		long pageSize = 300;
		// (page - 1) * pageSize is computed as a long. With 650 IDs the loop runs pages 1, 2 and 3
		// (offsets 0, 300, 600) and stops at page 4 because 900 is not below 650. Each page is a
		// separate IN query of at most 300 IDs.
		for (int page = 1; (((page - 1) * pageSize) < templateIds.size()); page++) {
			pageQueryToTaskMap(templateIds, taskIdMap, pageSize, page);
		}
		return taskIdMap;
	}

	/**
	 * Skips and limits a fresh stream of the set for each page, so the pages split the IDs cleanly
	 * only when the set iterates in the same order every time it is streamed. Each row adds one
	 * task list ID under its template ID, and a template with no rows gets no key.
	 */
	private void pageQueryToTaskMap(Set<Long> templateIds, Map<Long, Set<Long>> taskIdMap, long pageSize, int page) {
		Set<Long> subSet = templateIds.stream().skip((page - 1) * pageSize).limit(pageSize)
				.collect(Collectors.toSet());
		// templId -> taskList
		String sql = "select t.ftasklistid,templ.ftemplateid from t_eb_taskreftemplate templ, t_eb_task t where templ.fid = t.fid and templ.ftemplateid in ("
				+ StringUtils.join(subSet, ",") + ")";
		// Task rows are joined to their template links on fid; the selected ftasklistid is the
		// task's list ID, not the task's own fid.
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long tasklistid = row.getLong("ftasklistid");
				Long templateid = row.getLong("ftemplateid");
				// Several tasks of one list yield the same list ID, and the set keeps it once.
				taskIdMap.computeIfAbsent(templateid, v -> Sets.newHashSet()).add(tasklistid);
			}
		}
	}

	/**
	 * 查询模板和方案关联关系
	 * @param templateIds 模板Id
	 * @return 模板对应的方案Id
	 */
	public Map<Long, Set<Long>> listRptSchemaIds(Set<Long> templateIds) {
		// Follows listTaskIds: empty input gives an empty concurrent map, and the IDs are queried
		// in pages of 300.
		if (CollectionUtils.isEmpty(templateIds)) {
			return Maps.newConcurrentMap();
		}

		Map<Long, Set<Long>> schemaIdMap = Maps.newConcurrentMap();
		// 分页查询
		long pageSize = 300;
		for (int page = 1; (((page - 1) * pageSize) < templateIds.size()); page++) {
			pageQueryToMap(templateIds, schemaIdMap, pageSize, page);
		}
		return schemaIdMap;
	}

	/**
	 * Reads template-to-scheme bindings from t_eb_templateorg. A template bound to one scheme
	 * through several rows, for example one per organisation, still gets that scheme ID once
	 * because the values are sets.
	 */
	private void pageQueryToMap(Set<Long> templateIds, Map<Long, Set<Long>> schemaIdMap, long pageSize, int page) {
		Set<Long> subSet = templateIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
		// templId -> scheme
		String sql = "select fschemeid,ftemplateid from t_eb_templateorg where ftemplateid in("
				+ StringUtils.join(subSet, ",") + ")";
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long schemeid = row.getLong("fschemeid");
				Long templateid = row.getLong("ftemplateid");
				schemaIdMap.computeIfAbsent(templateid, v -> Sets.newHashSet()).add(schemeid);
			}
		}
	}


	/**
	 * 申请调整动态表模板层范围
	 * @param templates 申请调整动态表模板
	 * @return  申请模板对应的维度范围
	 */
	public List<TemplateTaskDto> getApplyTemplateScope(Collection<DynamicObject> templates) {
		// Builds, for each template, a map from dimension number to member numbers from three
		// sources in order: hidden dimensions in cachedata_tag, header columns of
		// entrycfgjson_tag, then variable replacement using the values of each assignment of each
		// scheme bound to the template. A template that fails at any step is logged and left out,
		// so the result can be shorter than the input.
		if (CollectionUtils.isEmpty(templates)) {
			return Collections.emptyList();
		}
		// The model ID is read from the first template only, so all templates are expected to
		// share one model and its member cache.
		long modelId = templates.iterator().next().getLong("model.id");
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		Set<Long> tIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
		// 查询模板对应的方案
		Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);

		// Scheme IDs are merged across templates so the assignments of all schemes are fetched in
		// one paged lookup rather than per template.
		Set<Long> schemeIds = new HashSet<>(16);
		for (Set<Long> schemeIdSet : schemaIdMap.values()) {
			schemeIds.addAll(schemeIdSet);
		}
		// scheme 批次信息
		Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);

		// 变量值
		Map<Long, Map<String, Map<String, String>>> schemaAssignVarMap = Maps.newHashMap();

		List<TemplateTaskDto> dtos = Lists.newArrayList();
		for (DynamicObject template : templates) {
			long templateId = template.getLong("id");
			String number = template.getString("number");
			String name = template.getString("name");
			long datasetId = template.getLong("dataset.id");
			// computeIfAbsent also stores an empty set for a template with no bound scheme, so the
			// binding loop below runs zero times for it.
			Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
			// Views depend on the template's dataset; they are looked up by dimension number when
			// row member ranges are expanded.
			Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);

			try {
				Map<String, Set<String>> memberMap = new HashMap<>(16);
				String cachedataJson = template.getString("cachedata_tag");
				List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(cachedataJson,
						TempDimConfig.class);
				// Entries whose key starts with hid are hidden dimensions fixed to one member, and
				// each contributes its dimension with that single member number.
				List<TempDimConfig> hidDims = allDimConfig.stream()
						.filter(e -> StringUtils.startsWith(e.getKey(), "hid"))
						.collect(Collectors.toList());
				for (TempDimConfig hidDim : hidDims) {
					memberMap.put(hidDim.getDimensionNumber(), Collections.singleton(hidDim.getMemberNumber()));
				}
				String entrycfgJson = template.getString("entrycfgjson_tag");
				ColumnList columnList = SerializationUtils.fromJsonString(entrycfgJson, ColumnList.class);

				// Only header columns (category h) that hold row dimensions or mapped dimension
				// data are used; all other columns are ignored.
				List<BaseColumn> columns = columnList.getColumns().stream().filter(
						e -> "h".equals(e.getCategory()) && (e instanceof RowDimensionColumn || e instanceof DimensionDataColumn))
						.collect(Collectors.toList());
				// A template without any dimension data column gets no DTO; it only produces a
				// warning.
				long count = columns.stream().filter(e -> e instanceof DimensionDataColumn).count();
				if (count < 1) {
					log.warn("无维度数据列，不做绑定:" + number);
					continue;
				}
				for (BaseColumn col : columns) {
					if (col instanceof RowDimensionColumn) {
						RowDimensionColumn rowCol = (RowDimensionColumn) col;
						String dimNumber = rowCol.getDimNumber();
						// Each member range is expanded through the model cache in this dataset's
						// view of the dimension, using the index of the range's scope, and the
						// numbers of the members found are merged into the dimension's set.
						rowCol.getDimensionMemberRanges().forEach(c -> {
							Set<String> memberSet = memberMap.computeIfAbsent(dimNumber, v -> Sets.newHashSet());
							List<Member> members = modelCache.getMember(dimNumber, viewMap.get(dimNumber),
									c.getNumber(), RangeEnum.getRangeByVal(c.getScope()).getIndex());
							memberSet.addAll(members.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
						});
					} else if (col instanceof DimensionDataColumn) {
						DimensionDataColumn dataCol = (DimensionDataColumn) col;
						// Data mapping entries add their member numbers as they are, without range
						// expansion.
						dataCol.getDataMapDimensions().forEach(c -> {
							String dimNum = c.getDimNum();
							Set<String> memberSet = memberMap.computeIfAbsent(dimNum, v -> Sets.newHashSet());
							memberSet.add(c.getMembNum());
						});
					}
				}

				// 处理绑定方案
				for (Long schemeId : schemaIds) {
					Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
					if (CollectionUtils.isEmpty(schemeAssignIds)) {
						continue;
					}
					for (Long schemeAssignId : schemeAssignIds) {
						// Variable values are fetched once per scheme assignment and reused by
						// later templates bound to the same scheme.
						Map<String, Map<String, String>> varValues = schemaAssignVarMap.computeIfAbsent(schemeAssignId,
								v -> ReportVarUtil.getVarValues(ProcessTypeEnum.REPORT.getNumber(),
										modelId, schemeAssignId, "1"));
						// 成员是变量就重新赋值
						for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
							String dimNumber = entry.getKey();
							Set<String> memSet = entry.getValue();
							Set<String> newSet = Sets.newHashSet();
							for (String member : memSet) {
								// Members recognised as variables of their dimension are replaced
								// by the member that this assignment's values resolve them to;
								// other members are copied unchanged.
								if (TemplateVarCommonUtil.checkIsVar(member, dimNumber)) {
									String realDimByVar = ReportVarUtil.getRealDimByVar(modelId, member, dimNumber,
											varValues);
									newSet.add(realDimByVar);
								} else {
									newSet.add(member);
								}
							}
							// Replacing the value of an existing key is not a structural change,
							// so memberMap can be updated while its entry set is being iterated.
							memberMap.put(dimNumber, newSet);
						}
					}
				}

				TemplateTaskDto dto = new TemplateTaskDto(templateId, name, memberMap);
				dtos.add(dto);
			} catch (Exception ignore) {
				// Any failure, such as JSON that cannot be parsed, is logged with the template
				// number, and the template is dropped from the result.
				log.error("申报模板范围解析失败：" + number, ignore);
			}
		}
		return dtos;
	}

	/**
	 * 模板下发或任务下发模板层范围
	 * @param templates 模板
	 * @param businessModelId 业务模型
	 * @param needAnalyzeVar 需要分析变量
	 * @return  模板计算公式选择需要的范围
	 */
	public List<TemplateTaskDto> getTemplateOrTaskScope(Collection<DynamicObject> templates, long businessModelId,
			boolean needAnalyzeVar) {
		// Produces one DTO for each template whose scope is non-empty. All database lookups (task
		// lists, schemes, scheme assignments, task and scheme organisations) run first on the
		// calling thread. Each template is then parsed on EpmThreadPools.RULE_HANDLE_POOL while
		// the caller waits for every worker. DTOs are appended as workers finish, so their order
		// need not match the input order.
		if (CollectionUtils.isEmpty(templates)) {
			return Collections.emptyList();
		}
		long modelId = templates.iterator().next().getLong("model.id");

		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		// The member property cache is handed to the template model whenever quoted members are
		// resolved with their children.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

		// A copy-on-write list, because worker threads append to it concurrently.
		List<TemplateTaskDto> dtos = new CopyOnWriteArrayList<>();

		// region 部分缓存
		// 任务和方案的单位缓存
		Map<String, Set<TemplateTaskMemberDto>> entityChildCache = Maps.newConcurrentMap();
		// 任务、方案解析后的范围，批次和任务、模板ID对应，减少重复解析变量
		Map<Long, Map<String, Map<String, String>>> taskScopeMap = Maps.newConcurrentMap();
		// These caches are concurrent maps shared by all workers. computeIfAbsent runs each lookup
		// at most once per key, even when two templates reach the same task list, scheme or
		// organisation at the same time.
		Map<Long, Map<String, Map<String, String>>> schemaScopeMap = Maps.newConcurrentMap();// 方案解析后的范围，不区分来源模板，减少重复解析变量
		//endregion

		// 查询任务
		Set<Long> tIds = templates.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
		Map<Long, Set<Long>> taskIdMap = listTaskIds(tIds);
		// 查询模板对应的方案
		Map<Long, Set<Long>> schemaIdMap = listRptSchemaIds(tIds);

		// 收集所有方案ID
		Set<Long> schemeIds = new HashSet<>(16);
		// Scheme IDs from all templates are merged so their assignments can be fetched in one
		// lookup.
		for (Set<Long> schemeIdSet : schemaIdMap.values()) {
			schemeIds.addAll(schemeIdSet);
		}
		// 查询方案对应的批次
		Map<Long, Set<Long>> schemaAssignIdMap = listSchemaAssignIds(schemeIds);

		// 收集所有任务ID
		Set<Long> taskIds = new HashSet<>(16);
		// These are task list IDs, because listTaskIds collects ftasklistid values; listTaskOrgs
		// matches them against t_eb_task.ftasklistid.
		for (Set<Long> taskIdSet : taskIdMap.values()) {
			taskIds.addAll(taskIdSet);
		}
		// 查询流程参与单位
		Map<Long, List<Map<String, Object>>> taskOrgMap = listTaskOrgs(taskIds, tIds);

		// scheme 参与单位
		Map<Long, List<SchemaOrgInfo>> schemaOrgMap = listSchemaOrgs(schemeIds, tIds);

		// 变量值
		Map<Long, Map<String, Map<String, String>>> schemaAssignVarMap = Maps.newConcurrentMap();

		List<Future<Void>> futures = Lists.newArrayListWithExpectedSize(templates.size());
		for (DynamicObject template : templates) {
			// Each worker reads only its own template and the prepared maps. Everything it
			// computes goes into dtos or into the shared concurrent caches.
			Future<Void> future = EpmThreadPools.RULE_HANDLE_POOL.submit(() -> {
				try {
					long templateId = template.getLong("id");
					String name = template.getString("name");
					// A template with no orgs gets an empty list instead of null; the shared org
					// maps are only read here.
					List<Map<String, Object>> taskOrgs = taskOrgMap.getOrDefault(templateId, Lists.newArrayList());
					List<SchemaOrgInfo> schemas = schemaOrgMap.getOrDefault(templateId, Lists.newArrayList());

					ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(template.getString("data"));
					// A template whose data does not parse into a model is skipped with a warning
					// and gets no DTO.
					if (templateModel == null) {
						log.warn("模板对应的templateModel为空:" + name);
						return null;
					}

					// 0原模板直接返回
					// 1启用，需要处理
					String varbaseforeb = template.getString("varbaseforeb");
					// Only varbaseforeb equal to 1 takes the variable branch. Any other value,
					// including null, takes the plain template-scope branch below.
					if ("1".equals(varbaseforeb)) {
						// 单独处理的列表
						List<Map<String, Set<TemplateTaskMemberDto>>> memberScopeList = new ArrayList<>(16);
						Set<TemplateTaskMemberDto> entityMember = new HashSet<>(16);
						// With needAnalyzeVar, scopes are collected separately for each binding
						// (each task list, each scheme assignment and each scheme), each with its
						// own variable values, so one template can yield many scope maps.
						if (needAnalyzeVar) {
							// 处理绑定任务
							// 1.范围排除流程参与单位范围
							// 2.单位范围 解析成 流程参与单位范围

							// 从任务获取范围：直接解析赋值
							// 这个范围可能是树形或无上下文，上层使用时需要做处理
							Set<Long> taskListIds = taskIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
							for (Long taskListId : taskListIds) {
								// Failures are caught per binding, so one task list whose
								// variables cannot be resolved does not drop the template's other
								// bindings.
								try {
									Map<String, Map<String, String>> varValues =
											taskScopeMap.computeIfAbsent(taskListId,
													v -> ReportVarUtil.getVarValueByTaskList(modelId,
													taskListId, templateId));
									List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList =
											templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId,
											memberPropCache,
											varValues);
									memberScopeList.addAll(memberMapList);
								} catch (Exception e) {
									log.warn("taskListId not variable,id:" + taskListId, e);
								}
							}

							// 绑定方案
							Set<Long> schemaIds = schemaIdMap.computeIfAbsent(templateId, v -> Sets.newHashSet());
							for (Long schemeId : schemaIds) {
								// 批次替换
								Set<Long> schemeAssignIds = schemaAssignIdMap.get(schemeId);
								// A scheme without assignments skips this step but is still
								// resolved below with scheme-level values.
								if (CollectionUtils.isNotEmpty(schemeAssignIds)) {
									for (Long schemeAssignId : schemeAssignIds) {
										try {
											// 带变量范围
											Map<String, Map<String, String>> varValues =
													schemaAssignVarMap.computeIfAbsent(schemeAssignId,
															v -> ReportVarUtil.getVarValues(
																	ProcessTypeEnum.REPORT.getNumber(),
																	modelId, schemeAssignId, "1"));
											templateModel.retrieveQuoteMembersWithChildren(modelId, memberPropCache,
													varValues);
											List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList =
													templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId,
															memberPropCache,
															varValues);
											memberScopeList.addAll(memberMapList);
										} catch (Exception e) {
											log.warn("schemeAssign not variable,id:" + schemeAssignId, e);
										}
									}
								}

								// 处理绑定方案
								try {
									// Scheme-level values are cached by scheme ID alone, so every
									// template bound to that scheme reuses them.
									Map<String, Map<String, String>> varValues =
											schemaScopeMap.computeIfAbsent(schemeId,
													v -> ReportVarUtil.getVarValuesByScheme(
															modelId, schemeId));
									List<Map<String, Set<TemplateTaskMemberDto>>> memberMapList =
											templateModel.retrieveQuoteMembersWithChildrenByColumn(modelId,
											memberPropCache,
											varValues);
									memberScopeList.addAll(memberMapList);
								} catch (Exception e) {
									log.warn("scheme not variable,schemeId:" + schemeId, e);
								}

							}

							// 增加绑定流程参与单位范围：单独处理
							entityMember = getTaskAndSchemeEntityMember(modelCache, taskOrgs, schemas,
									entityChildCache, templateModel);
						} else {
							// 处理非变量部分
							memberScopeList = getTemplateScopeNoVar(template, memberPropCache);
							// getTemplateScopeNoVar has already removed the dimensions that
							// contain variables. An Entity entry left with an empty set is removed
							// as well, so only dimensions that have members remain.
							for (Map<String, Set<TemplateTaskMemberDto>> map : memberScopeList) {
								Set<TemplateTaskMemberDto> entityNumbers = map.get(SysDimensionEnum.Entity.getNumber());
								if (entityNumbers != null && entityNumbers.isEmpty()) {
									map.remove(SysDimensionEnum.Entity.getNumber());
								}
							}
						}

						// A template whose bindings all failed or produced nothing gets no DTO.
						if (!memberScopeList.isEmpty()) {
							dtos.add(new TemplateTaskDto(templateId, name, memberScopeList, entityMember));
						}
					} else {
						// A template without variables keeps its full template scope and adds the
						// subtrees of its task and scheme organisations, which applies only when
						// Entity is one of its page dimensions.
						List<Map<String, Set<TemplateTaskMemberDto>>> templateScopeList = getTemplateScope(template,
								memberPropCache);
						// 模板本身的范围 + 流程参与单位的全树范围
						Set<TemplateTaskMemberDto> entityMember = getTaskAndSchemeEntityMember(modelCache, taskOrgs, schemas,
								entityChildCache, templateModel);
						if (!templateScopeList.isEmpty()) {
							dtos.add(new TemplateTaskDto(templateId, name, templateScopeList, entityMember));
						}
					}
				} catch (Exception ignore) {
					// 忽略失败的层级
					log.error(ignore);
				}
				return null;
			});
			futures.add(future);
		}

		// Waits for each worker in submission order, up to 30 minutes per future. Workers catch
		// their own exceptions, so this fails mainly on timeout, interruption or an Error. The
		// first such failure is logged and turned into KDBizException, and futures not yet awaited
		// are left running.
		for (Future<Void> future : futures) {
			try {

				future.get(30, TimeUnit.MINUTES);
			} catch (Exception e) {
				log.error(e);
				throw new KDBizException("error getTemplateOrTaskScope");
			}
		}

		return dtos;
	}

	/**
	 * 任务汇总Org缓存
	 *
	 * @param taskIds 任务ID
	 * @param tIds    模板
	 * @return 任务对应的单位成员
	 */
	private Map<Long, List<Map<String, Object>>> listTaskOrgs(Set<Long> taskIds, Set<Long> tIds) {
		// Returns the process rows (forgid, forgviewid, ftemplateid) of the given templates whose
		// task belongs to one of the given task lists, grouped by template ID. Empty inputs return
		// an empty map without querying.
		if (CollectionUtils.isEmpty(taskIds) || CollectionUtils.isEmpty(tIds)) {
			return Maps.newConcurrentMap();
		}
		Map<Long, List<Map<String, Object>>> taskOrgs = Maps.newConcurrentMap();
		List<Map<String, Object>> rowMapList = DbUtils.getRowMapList(this.getClass().getName(), DBRoute.of("epm"),
				StrUtils.format("select forgid,forgviewid,ftemplateid from t_eb_taskprocess " +
								"where ftemplateid in {} and ftaskid in (select fid from t_eb_task where ftasklistid in {})",
						DbUtils.getInValueString(tIds), DbUtils.getInValueString(taskIds)), null);
		if (CollectionUtils.isEmpty(rowMapList)) {
			return taskOrgs;
		}
		// groupingBy yields a plain map of lists. A template with no rows has no key, which
		// callers handle with getOrDefault.
		taskOrgs = rowMapList.stream().collect(Collectors.groupingBy(e -> ObjUtils.getLong(e.get("ftemplateid"))));
		return taskOrgs;
	}

	/**
	 * 方案汇总OrgCache
	 *
	 * @param schemeIds 方案Id
	 * @param tIds      模板Id
	 * @return 模板对应的方案参与单位
	 */
	private Map<Long, List<SchemaOrgInfo>> listSchemaOrgs(Set<Long> schemeIds, Set<Long> tIds) {
		// Loads each organisation bound to the given schemes for the given templates, together
		// with the scheme's organisation view, and groups the results by template ID.
		if (CollectionUtils.isEmpty(schemeIds) || CollectionUtils.isEmpty(tIds)) {
			return Maps.newConcurrentMap();
		}

		Map<Long, List<SchemaOrgInfo>> schemaOrgCache = Maps.newConcurrentMap();
		QFilter filter = new QFilter("scheme_id", "in", schemeIds);
		filter.and(new QFilter("template_id", "in", tIds));
		DynamicObjectCollection list = QueryServiceHelper.query("eb_templateorg",
				"template.id,scheme.orgview.id,org.number", filter.toArray());
		if (list.isEmpty()) {
			// No rows gives an empty map; callers only read it.
			return new HashMap<>(0);
		}
		List<SchemaOrgInfo> schemaOrgInfos = new ArrayList<>(list.size());
		list.forEach(e -> {
			SchemaOrgInfo schemaOrgInfo = new SchemaOrgInfo();
			schemaOrgInfo.setTemplateId(e.getLong("template.id"));
			schemaOrgInfo.setOrgViewId(e.getLong("scheme.orgview.id"));
			schemaOrgInfo.setOrgNumber(e.getString("org.number"));
			schemaOrgInfos.add(schemaOrgInfo);
		});
		return schemaOrgInfos.stream().collect(Collectors.groupingBy(SchemaOrgInfo::getTemplateId));
	}

	/**
	 * 查询方案对应的批次
	 * @param schemeIds 方案Id
	 * @return 方案对应的批次
	 */
	private Map<Long, Set<Long>> listSchemaAssignIds(Set<Long> schemeIds) {
		// Uses the same paging as listTaskIds and maps each scheme ID to the IDs of its
		// t_eb_schemeassign rows. A scheme without assignments gets no key, so callers null-check
		// the lookup.
		if (CollectionUtils.isEmpty(schemeIds)) {
			return Maps.newConcurrentMap();
		}

		Map<Long, Set<Long>> schemaAssignIdMap = Maps.newConcurrentMap();
		// 分页查询
		long pageSize = 300;
		for (int page = 1; (((page - 1) * pageSize) < schemeIds.size()); page++) {
			pageQuerySchemeAssignToMap(schemeIds, schemaAssignIdMap, pageSize, page);
		}
		return schemaAssignIdMap;
	}

	private void pageQuerySchemeAssignToMap(Set<Long> schemeIds, Map<Long, Set<Long>> schemaAssignIdMap, long pageSize,
			int page) {
		Set<Long> subSet = schemeIds.stream().skip((page - 1) * pageSize).limit(pageSize).collect(Collectors.toSet());
		// scheme -> schemeAssign
		String sql = "select fid,fschemeid from t_eb_schemeassign where fschemeid in("
				+ StringUtils.join(subSet, ",") + ")";
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql)) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long schemeAssignId = row.getLong("fid");
				Long schemeid = row.getLong("fschemeid");
				schemaAssignIdMap.computeIfAbsent(schemeid, v -> Sets.newHashSet()).add(schemeAssignId);
			}
		}
	}

	/**
	 * 获取模板层级维度范围
	 *
	 * @param template       模板对象
	 * @param memberPropCache 成员属性缓存
	 * @return 模板的范围
	 */
	public List<Map<String, Set<TemplateTaskMemberDto>>> getTemplateScope(DynamicObject template,
			MemberPropCache memberPropCache) {
		// region 老的固定报表，直接返回空
		String data = template.getString("data");
		// Blank data yields an empty scope. An empty list is also returned when the data does not
		// parse or when the model finds no quoted members.
		if (StringUtils.isBlank(data)) {
			log.warn("老的固定报表不处理");
			return Collections.emptyList();
		}

		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
		if (templateModel == null) {
			log.warn("报表模板为空");
			return Collections.emptyList();
		}
		long modelId = template.getLong("model.id");
		// Passing null variable values resolves the quoted members without any variable
		// substitution. Each list element maps dimension numbers to member DTOs.
		List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList =
				templateModel.retrieveQuoteMembersWithChildrenByColumn(
				modelId, memberPropCache, null);
		if (dimScopeList == null || dimScopeList.isEmpty()) {
			log.warn("维度范围为空："+ template.getString("number"));
			return Collections.emptyList();
		}
		return dimScopeList;
	}

	/**
	 * 获取模板层级维度范围
	 *
	 * @param template       模板对象
	 * @param memberPropCache 成员属性缓存
	 * @return 模板的范围
	 */
	public List<Map<String, Set<TemplateTaskMemberDto>>> getTemplateScopeNoVar(DynamicObject template,
			MemberPropCache memberPropCache) {
		// Parses the template in the same way as getTemplateScope, then drops each dimension in
		// which at least one quoted member is a variable.
		String data = template.getString("data");
		if (StringUtils.isBlank(data)) {
			log.warn("老的固定报表不处理");
			return Collections.emptyList();
		}

		ITemplateModel templateModel = TemplateModelJSONUtil.parseITemplateModel(data);
		if (templateModel == null) {
			log.warn("报表模板为空");
			return Collections.emptyList();
		}
		long modelId = template.getLong("model.id");
		List<Map<String, Set<TemplateTaskMemberDto>>> dimScopeList =
				templateModel.retrieveQuoteMembersWithChildrenByColumn(
						modelId, memberPropCache, null);
		if (dimScopeList == null || dimScopeList.isEmpty()) {
			log.warn("维度范围为空");
			return Collections.emptyList();
		}
		// 获取存在变量的维度成员
		// 需要过滤的成员
		Set<String> hasVarDim = Sets.newHashSetWithExpectedSize(10);
		Map<String, Collection<String>> quoteMembers = templateModel.retrieveQuoteMembers();
		// A dimension is flagged as soon as one of its quoted members is a variable, and break
		// skips the rest of that dimension's members.
		for (Map.Entry<String, Collection<String>> entry: quoteMembers.entrySet()) {
			String dimNumber = entry.getKey();
			Collection<String> members = entry.getValue();
			for (String memNumber: members) {
				if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
					hasVarDim.add(dimNumber);
					break;
				}
			}
		}

		List<Map<String, Set<TemplateTaskMemberDto>>> templateDimMapList = new ArrayList<>(16);
		// Example: quoted members {Entity: [E1, a variable], Account: [A1]} flag Entity, so every
		// scope map keeps only Account. Sets are copied into new HashSets and maps into new
		// HashMaps, so callers can remove keys without changing the lists the model returned.
		for (Map<String, Set<TemplateTaskMemberDto>> map : dimScopeList) {
			Map<String, Set<TemplateTaskMemberDto>> templateDimMap = new HashMap<>(16);
			map.forEach((key, value) -> {
				if (!hasVarDim.contains(key)) {
					templateDimMap.put(key, new HashSet<>(value));
				}
			});
			templateDimMapList.add(templateDimMap);
		}

		return templateDimMapList;
	}

	/**
	 * 获取模板层级职能部门范围
	 *
	 * @param modelCache 模型缓存
	 * @param taskOrgs   流程参与单位
	 * @param schemas    绑定方案
	 * @param entityChildCache 部门成员全部上下级缓存
	 * @return 单位成员范围
	 */
	private Set<TemplateTaskMemberDto> getTaskAndSchemeEntityMember(
			IModelCacheHelper modelCache, List<Map<String, Object>> taskOrgs,
			List<SchemaOrgInfo> schemas, Map<String, Set<TemplateTaskMemberDto>> entityChildCache,
			ITemplateModel templateModel) {
		// Returns the empty set unless the template model has Entity among its page member
		// entries. Otherwise it returns the union of the subtrees of the template's task process
		// organisations and its scheme organisations.
		Long modelId = modelCache.getModelobj().getId();
		Set<TemplateTaskMemberDto> entityMemberSet = new HashSet<>(16);
		// 不包含单位维度时不处理
		if (templateModel == null || templateModel.getPagemembentry() == null ||
				templateModel.getPagemembentry().stream().noneMatch(e ->
				SysDimensionEnum.Entity.getNumber().equals(e.getDimension().getNumber()))) {
			return entityMemberSet;
		}
		if (CollectionUtils.isNotEmpty(taskOrgs)) {
			Set<TemplateTaskMemberDto> taskOrg = getTaskOrg(modelId, taskOrgs, entityChildCache, modelCache);
			if (CollectionUtils.isNotEmpty(taskOrg)) {
				entityMemberSet.addAll(taskOrg);
			}
		}
		if (CollectionUtils.isNotEmpty(schemas)) {
			Set<TemplateTaskMemberDto> schemeOrg = getSchemeOrg(modelCache, schemas, entityChildCache);
			if (CollectionUtils.isNotEmpty(schemeOrg)) {
				entityMemberSet.addAll(schemeOrg);
			}
		}
		return entityMemberSet;
	}

	/**
	 * Expands each task process organisation into itself and all its descendants within its
	 * organisation view, skipping rows whose member is not in the cache. Each member is paired
	 * with its view ID, so the same number in two views yields two DTOs.
	 */
	private Set<TemplateTaskMemberDto> getTaskOrg(long modelId, List<Map<String, Object>> taskOrgs,
			Map<String, Set<TemplateTaskMemberDto>> entityChildCache, IModelCacheHelper modelCacheHelper) {

		// 去重后的单位成员
		Set<TemplateTaskMemberDto> orgNumberStringSet = Sets.newLinkedHashSet();
		// 按照维度组合的视图去重 避免跨维度层级去重
		Map<Long, Set<String>> memberMap = Maps.newHashMap();

		for (Map<String, Object> org : taskOrgs) {
			Long forgidLong = ConvertUtils.toLong(org.get("forgid"));
			Long forgviewidLong = ConvertUtils.toLong(org.get("forgviewid"));

			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), forgviewidLong, forgidLong);
			if (member == null) {
				continue;
			}
			// Processed long numbers are recorded per view, so an organisation is compared only
			// with organisations from the same view.
			Set<String> longNumberSets = memberMap.computeIfAbsent(forgviewidLong, f -> Sets.newLinkedHashSet());
			// 单位 A!B!C 已经存在A!B!C!，则跳过，如果A!B!C不存在或A!B!C=A!B!C!，则往下执行
			if (kd.epm.eb.common.utils.CollectionUtils.includeByStarts(member.getLongNumber() + '!', longNumberSets)) {
				continue;
			}
			// A!B! 用于存放父亲 存放A!B!和A!B! 如果有A!B!C!，则C必然在A!B!C中，不影响
			longNumberSets.add(member.getLongNumber() + '!');
			// Subtree results are cached under the key viewId_number in a map shared with
			// getSchemeOrg and all workers, so each organisation is expanded once per view.
			Set<TemplateTaskMemberDto> memberSet = entityChildCache
					.computeIfAbsent(forgviewidLong + "_" + member.getNumber(), v -> {
						List<Member> entityList = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),
								forgviewidLong, member.getNumber(), RangeEnum.ALL.getIndex());
						return entityList.stream().map(e -> new TemplateTaskMemberDto(forgviewidLong, e.getNumber()))
								.collect(Collectors.toSet());
					});
			orgNumberStringSet.addAll(memberSet);
		}
		return orgNumberStringSet;
	}

	/**
	 * 方案参与单位列表获取
	 *
	 * @param modelCache 模型缓存
	 * @param schemas    方案对象
	 * @return 单位成员范围
	 */
	private Set<TemplateTaskMemberDto> getSchemeOrg(
			IModelCacheHelper modelCache, List<SchemaOrgInfo> schemas,
			Map<String, Set<TemplateTaskMemberDto>> entityChildCache) {
		// Returns an empty set when the model has no ID or when no schemes are bound.
		Long modelId = modelCache.getModelobj().getId();
		if (IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(schemas)) {
			return Sets.newHashSet();
		}

		// 方案绑定单位全部下级一起处理
		Set<TemplateTaskMemberDto> orgSet = Sets.newLinkedHashSet();
		for (SchemaOrgInfo object : schemas) {
			String orgNumber = object.getOrgNumber();
			Long orgViewId = object.getOrgViewId();
			// Uses the same viewId_number key as getTaskOrg, so an organisation bound through both
			// a task and a scheme in the same view is expanded only once.
			Set<TemplateTaskMemberDto> memberSet = entityChildCache
					.computeIfAbsent(orgViewId + "_" + orgNumber, v -> {
						List<Member> entityList = modelCache.getMember(SysDimensionEnum.Entity.getNumber(),
								orgViewId, orgNumber, RangeEnum.ALL.getIndex());
						return entityList.stream().map(e -> new TemplateTaskMemberDto(orgViewId, e.getNumber()))
								.collect(Collectors.toSet());
					});
			// There is no prefix check here as there is in getTaskOrg; overlapping subtrees are
			// simply combined in the set.
			orgSet.addAll(memberSet);
		}
		return orgSet;
	}
}
