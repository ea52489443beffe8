/*
 * Builds OLAP query requests from a spreadsheet report template's dimension members, runs them,
 * and writes the returned values back into sheet cells. The nine-argument constructor builds
 * queryRequests at once through initQueryInfo, which has one branch for FixTemplateModel and one
 * for DefaultTemplateModel; checkQueryInfo then strips empty member numbers. getDataByQueryInfo
 * runs those requests and turns each returned BGCell into a MembersKey whose slots follow
 * getDimIndex. The inner OlapDataProcess walks the sheet, builds the same kind of key per cell
 * through getDimNumbers, scales numbers by the data unit and sends changed cells to the container
 * in one batch. onlyQueryFloatMembers separately builds float-area requests and trims the returned
 * rows by filterMemberNumberList, and cells matching relationGraphPointMemberMap are collected and
 * given one shared style.
 */
package kd.epm.eb.spread.adaptor;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.impl.bizrule.event.CalcButtonEvent;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Holds the inputs for one query/refresh cycle, and a few outputs (relation-graph style and flag)
 * that callers read back after a refresh.
 */
public class OlapQuerySync {

	/**
	 * Shared by the float-member query, request pruning and rule-execution paths.
	 */
	private final Log log = LogFactory.getLog(OlapQuerySync.class);
	private final ITemplateModel templateModel;
	private final IEbSpreadManager ebSpreadManager;
	private final ISpreadContainer spreadContainer;
	/**
	 * Filled only by initQueryInfo, which only the nine-argument constructor calls; stays empty
	 * for the four-argument constructor, and getDataByQueryInfo then returns null.
	 */
	private final List<QueryRequest> queryRequests = new LinkedList<>();
	/**
	 * Row window refreshed by OlapDataProcess; null when the four-argument constructor is used,
	 * which getAlldimensionWithMembers treats as the signal to read members from the spread
	 * manager.
	 */
	private ViewArea viewArea;
	/**
	 * One map per query group, from dimension number to the members its cells use; the group index
	 * also selects the matching entry of rowMemberRelMap.
	 */
	private List<Map<String, Set<CellDimMember>>> alldimensionWithMembers;
	/**
	 * Per group, partition key to the row member tuples copied into each request's row relation
	 * list.
	 */
	private List<Map<String, List<String[]>>> rowMemberRelMap;
	/**
	 * Partition key to column member tuples; shared by every group.
	 */
	private Map<String, List<String[]>> colMemberRelMap;
	private final IModelCacheHelper modelCacheHelper;
	/**
	 * Rows skipped by both refresh walks; may be null in the FixTemplateModel walk, which checks
	 * for it.
	 */
	private Set<Integer> refreshedRows;
	private Long processId;
	private String processType;

	/**
	 * Together with currentOrgLongNumber, restricts float Entity members to this org and its
	 * descendants in onlyQueryFloatMembers, unless the spread config turns that filter off.
	 */
	private String currentOrgNumber;
	private String currentOrgLongNumber;
	/**
	 * Business rules passed to reportQuery only when no eb_templateentity record is found for the
	 * template id.
	 */
	private Set<Long> bizRules;

	//关系图相关
	private Map<String, String> relationGraphPointMemberMap;
	/**
	 * Overwritten by getDimNumbers whenever a page dimension appears in
	 * relationGraphPointMemberMap; each cell key is compared with it.
	 */
	private final MembersKey relationGraphPointMemberKey = new MembersKey();
	/**
	 * Set to true by setRelationGraphCellStyle once at least one matching cell was found.
	 */
	private boolean findRelationGraphPointCell = false;
	//存储关系图涉及的单元格;
	private final List<CellArea> relationGraphCellAreas = new ArrayList<>(16);
	/**
	 * Built by setRelationGraphCellStyle; remains null when no cell matched.
	 */
	private AreasStyle relationGraphAreasStyle = null;

	private Long rptEntityId;

	/**
	 * Each map is one filter from dimension number to allowed member numbers; a map holding the
	 * key "templateFilter" is a template filter, every other map is treated as the second kind of
	 * filter in onlyQueryFloatMembers.
	 */
	private List<Map<String, Set<String>>> filterMemberNumberList;
	//是否是导出报表
	private boolean isExport = false;
	/**
	 * When true, getDataByQueryInfo also queries all leaf cells and posts a CalcButtonEvent after
	 * the normal query.
	 */
	private boolean isRuleExecution;
	//是否重算数据
	private boolean needCalcRule = true;

	/**
	 * Builds all query requests immediately, so the member lists, relation maps, model cache and
	 * spread manager must already be set up; the DefaultTemplateModel branch reads index 0 of
	 * alldimensionWithMembers and rowMemberRelMap, so neither may be empty there.
	 */
	public OlapQuerySync(ITemplateModel templateModel,
						 IEbSpreadManager ebSpreadManager,
						 ISpreadContainer spreadContainer,
						 ViewArea viewArea,
						 Set<Integer> refreshedRows,
						 List<Map<String, Set<CellDimMember>>> alldimensionWithMembers,
						 List<Map<String, List<String[]>>> rowMemberRelMap,
						 Map<String, List<String[]>> colMemberRelMap,
						 IModelCacheHelper modelCacheHelper) {
		this.viewArea = viewArea;
		this.templateModel = templateModel;
        this.ebSpreadManager = ebSpreadManager;
		this.spreadContainer = spreadContainer;
		this.refreshedRows = refreshedRows;
		this.alldimensionWithMembers = alldimensionWithMembers;
		this.rowMemberRelMap = rowMemberRelMap;
		this.colMemberRelMap = colMemberRelMap;
		this.modelCacheHelper = modelCacheHelper;
		// Runs after every field is assigned because it reads alldimensionWithMembers, the
		// relation maps and modelCacheHelper.
		initQueryInfo();
	}

	/**
	 * Leaves queryRequests empty and viewArea null; suits onlyQueryFloatMembers, while
	 * getDataByQueryInfo on such an instance returns null with the counter set to -1.
	 */
	public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager, ISpreadContainer spreadContainer,
			IModelCacheHelper modelCacheHelper) {
		this.templateModel = templateModel;
		this.ebSpreadManager = ebSpreadManager;
		this.spreadContainer = spreadContainer;
		this.modelCacheHelper = modelCacheHelper;
	}

	/**
	 * Read by getDataByQueryInfo; set before querying to trigger the leaf-cell event.
	 */
	public void setIsRuleExecution(boolean isRuleExecution) {
		this.isRuleExecution = isRuleExecution;
	}

	public boolean getIsRuleExecution(){
		return this.isRuleExecution;
	}

	public boolean isNeedCalcRule() {
		return needCalcRule;
	}

	/**
	 * Affects both getDataByQueryInfo and onlyQueryFloatMembers.
	 */
	public void setNeedCalcRule(boolean needCalcRule) {
		this.needCalcRule = needCalcRule;
	}

	public Long getProcessId() {
		return processId;
	}

	/**
	 * A non-null id makes onlyQueryFloatMembers resolve template variables for this process.
	 */
	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	public Long getRptEntityId() {
		return rptEntityId;
	}

	public void setRptEntityId(Long rptEntityId) {
		this.rptEntityId = rptEntityId;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getCurrentOrgNumber() {
		return currentOrgNumber;
	}

	public void setCurrentOrgNumber(String currentOrgNumber) {
		this.currentOrgNumber = currentOrgNumber;
	}

	public String getCurrentOrgLongNumber() {
		return currentOrgLongNumber;
	}

	public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
		this.currentOrgLongNumber = currentOrgLongNumber;
	}

	public Set<Long> getBizRules() {
		return bizRules;
	}

	public void setBizRules(Set<Long> bizRules) {
		this.bizRules = bizRules;
	}

	public Map<String, String> getRelationGraphPointMemberMap() {
		return relationGraphPointMemberMap;
	}

	/**
	 * Must be set before a refresh for relation-graph cells to be detected.
	 */
	public void setRelationGraphPointMemberMap(Map<String, String> relationGraphPointMemberMap) {
		this.relationGraphPointMemberMap = relationGraphPointMemberMap;
	}

	/**
	 * Only meaningful after a refresh has run setRelationGraphCellStyle.
	 */
	public boolean isFindRelationGraphPointCell() {
		return findRelationGraphPointCell;
	}

	public AreasStyle getRelationGraphAreasStyle() {
		return relationGraphAreasStyle;
	}

	public List<Map<String, Set<String>>> getFilterMemberNumberList() {
		return filterMemberNumberList;
	}

	/**
	 * Consumed by onlyQueryFloatMembers both to narrow request members and to drop returned rows.
	 */
	public void setFilterMemberNumberList(List<Map<String, Set<String>>> filterMemberNumberList) {
		this.filterMemberNumberList = filterMemberNumberList;
	}

	/**
	 * 查询所有浮动成员
	 */
	public List<FloatRows> onlyQueryFloatMembers() {
		// Returns null, not an empty list, when the sheet has no float area or the model and
		// manager are not the FixTemplateModel/FixSpreadManager pair; an empty list means requests
		// ran but returned nothing.
		if (!getEbSpreadManager().isHasFloat() || !(templateModel instanceof FixTemplateModel)
				|| !(ebSpreadManager instanceof  FixSpreadManager)) {
			return null;
		}
		List<FloatQueryRequest> requests = new LinkedList<>();
		FixTemplateModel fixTemplateModel = (FixTemplateModel) templateModel;
		FixSpreadManager fixSpreadManager = (FixSpreadManager) ebSpreadManager;
		Long modelId = fixTemplateModel.getModelId();
		Long datasetId = fixTemplateModel.getTemplateBaseInfo().getDatasetID();
		// Every spread-manager dimension outside the row/column dimensions is a page or view
		// dimension; its members are copied so later changes to a request don't reach the manager.
		Set<String> rowcolDims = new HashSet<>(templateModel.getRowcolDims());
		Map<String, Set<String>> pageViewDimMems = new HashMap<>(16);
		ebSpreadManager.getAlldimensionWithMembers().forEach((k, v) -> {
			if (!rowcolDims.contains(k)) {
				pageViewDimMems.put(k, new HashSet<>(v));
			}
		});
		// 模板变量
		Map<String, Map<String, String>> varValus = null;
		// Template variables are resolved only when a process id exists; otherwise varValus stays
		// null and member numbers are handed to getRealDimByVar as written.
		if (IDUtils.isNotNull(getProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getProcessId(),
					templateModel.getTemplateBaseInfo().getVarBase());
		}
		List<MultiAreaManager> multiAreaManagers = fixSpreadManager.getMultiAreaManager();
		List<Map<String, Set<String>>> filterMemberNumberList = getFilterMemberNumberList();
		Map<String, Set<String>> filterDimMemers = new HashMap<>(16);
		//存在中心视角过滤，又存在模板过滤,如果某个维度在某个过滤中没有值，模板过滤时将会清除此维度所有的过滤数据
		Set<String> needClearDim = new HashSet<>(16);
		//所有过滤条件中的维度
		Set<String> allFilterKeys = new HashSet<>(16);
		// Merges all filters into filterDimMemers. Example: non-template filters
		// A={Entity:[E1],Account:[]} and B={Entity:[E2]} give allFilterKeys {Entity,Account};
		// Account is empty in A and missing in B, so it goes to needClearDim, and the result is
		// {Entity:{E1,E2}}.
		if (CollectionUtils.isNotEmpty(filterMemberNumberList)) {
			for (Map<String, Set<String>> filter : filterMemberNumberList) {
				if (!filter.containsKey("templateFilter")) {
					allFilterKeys.addAll(filter.keySet());
				}
			}
			// Non-template filters contribute only keys from allFilterKeys; a template filter
			// contributes every entry, its "templateFilter" key included.
			for (Map<String, Set<String>> filter : filterMemberNumberList) {
				if (!filter.containsKey("templateFilter")) {
					for (String key : allFilterKeys) {
						Set<String> strings = filter.get(key);
						if (CollectionUtils.isEmpty(strings) ) {
							needClearDim.add(key);
							continue;
						}
						Set<String> members = filterDimMemers.computeIfAbsent(key, k -> new HashSet<>(16));
						members.addAll(strings);
					}
				} else {
					for (Map.Entry<String, Set<String>> dimmemberMap : filter.entrySet()) {
						Set<String> members = filterDimMemers.computeIfAbsent(dimmemberMap.getKey(), k -> new HashSet<>(16));
						members.addAll(dimmemberMap.getValue());
					}
				}
			}
			// Removes cleared dimensions from the merged map even when a template filter had
			// members for them; such dimensions are then enforced only by the row check after the
			// query.
			if (CollectionUtils.isNotEmpty(needClearDim)) {
				for (String key : needClearDim) {
					filterDimMemers.remove(key);
				}
			}
		}
		// Reused for every cache key to avoid building a new builder per member.
		StringBuilder strKey = new StringBuilder();
		// Cache shared by all areas and partitions in this call, keyed by dimension, view, member
		// and scope.
		Map<String, List<Member>> memberCache = new HashMap<>(16);
		boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
		// One request is built per float partition of each area; areas whose float position is not
		// 0 are skipped.
		for (IMultiAreaSetting multiAreaSetting : fixTemplateModel.getAreaRanges()) {
			String areaIndex = multiAreaSetting.getAreaRangeStart();
			if (multiAreaSetting.getFloatOnWhere() == 0) {
				// Areas with no matching MultiAreaManager produce no requests.
				MultiAreaManager multiAreaManager = multiAreaManagers.stream().filter(e -> e.getAreaIndex().equals(areaIndex)).findFirst().orElse(null);
				if (multiAreaManager != null) {
					// The sequence counts every partition of the area, including ones skipped
					// below for lacking columns, because it is taken before that check.
					int partitionSeq = 0;
					//处理每一个浮动分区
					for (MultiAreaSetting.FloatInfo floatInfo : multiAreaSetting.getFloatInfos()) {
						FloatQueryRequest request = new FloatQueryRequest();
						request.setModelId(modelId);
						request.setDatasetId(datasetId);
						request.setNumber(areaIndex);
						request.setSeq(partitionSeq++);
						request.setRangeType(floatInfo.getRangeType());
						request.setFilterTopItems(floatInfo.isFilterTopItems());
						List<String> floatDims = new LinkedList<>();
						//组装fixDims,memberNumbers
						FloatQueryRequest.FixedDim fixedDim = new FloatQueryRequest.FixedDim();
						fixedDim.setDimNumbers(new LinkedList<>());
						fixedDim.setMemberNumbers(new LinkedList<>());
						Map<String, PageViewDimMember> apv = multiAreaManager.getAreaPageViewDims();
						List<String> apvMems = new LinkedList<>();
						if (apv != null && apv.size() > 0) {
							for (Map.Entry<String, PageViewDimMember> entry : apv.entrySet()) {
								if (entry.getKey() != null && entry.getValue() != null) {
									fixedDim.getDimNumbers().add(entry.getKey());
									apvMems.add(entry.getValue().getNumber());
								}
							}
						}
						fixedDim.getDimNumbers().addAll(multiAreaManager.getColpartitionDims());
						for (List<CellDimMember> cellDimMembers : multiAreaManager.getColpartitionDimMems()) {
							// Any column whose member list is null or holds a null stops the whole
							// call with a localized error naming the area.
							if (cellDimMembers == null || cellDimMembers.contains(null)) {//列维度成员不完整
								throw new KDBizException(ResManager.loadResFormat("报表模板在浮动数据区域%1中列维成员设置不完整，请检查模板设置并重新发布。",
										"OlapQuerySync_8", "epm-eb-spread", multiAreaManager.getAreaIndex()));
							}
							// Property members are left out so the row length matches the
							// dimension list.
							List<String> mems = cellDimMembers.stream().filter(e -> !e.isProperty())
									.map(CellDimMember::getDimMemberNumber).collect(Collectors.toList());
							if (apvMems.size() > 0) {
								List<String> fixMems = new LinkedList<>(apvMems);
								fixMems.addAll(mems);
								fixedDim.getMemberNumbers().add(fixMems);
							} else {
								fixedDim.getMemberNumbers().add(mems);
							}
						}
						// A partition in an area with no column members sends no request.
						if (fixedDim.getMemberNumbers().isEmpty()) {
                           continue;
                        }
						request.setFixedDim(fixedDim);
						Map<String, Long> dimViews = new HashMap<>(16);
						//组装memberInfo
						Map<String, Set<String>> memberInfo = new HashMap<>(pageViewDimMems);
						if (multiAreaManager.getAreaPageViewDims() != null && !multiAreaManager.getAreaPageViewDims().isEmpty()) {
							multiAreaManager.getAreaPageViewDims().forEach((k, v) -> {
								Set set = memberInfo.put(k, Sets.newHashSet(v.getNumber()));
							});
						}
						// Adds every column's member for each column dimension; member i of each
						// column list is taken as belonging to dimension i.
						for (int i = 0; i < multiAreaManager.getColpartitionDims().size(); i++) {
							String dimNumber = multiAreaManager.getColpartitionDims().get(i);
							for (int j = 0; j < multiAreaManager.getColpartitionDimMems().size(); j++) {
								Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
								CellDimMember cellDimMember = multiAreaManager.getColpartitionDimMems().get(j).get(i);
								if (cellDimMember != null) {
									memNumbers.add(cellDimMember.getDimMemberNumber());
								}
							}
						}
						// Entries without a dimension number or members are skipped, so those
						// dimensions keep only what page or column members put in.
						for (IRowColDimensionEntry rowColDimensionEntry: floatInfo.getPartition().getRowColDimensionEntries()) {
							String dimNumber = rowColDimensionEntry.getDimension().getNumber();
							List<IDimensionMember> dimMembers = rowColDimensionEntry.getMembers();
							if (dimNumber == null || dimMembers == null || dimMembers.isEmpty()) {
								continue;
							}

							// The view id is kept per dimension so filterTopItems resolves members
							// in the same view.
							Long dimensionViewId = DimensionViewServiceHelper.getViewId(templateModel.getDimemsionViews(), datasetId, dimNumber, areaIndex);
							dimViews.put(dimNumber, dimensionViewId);
							// Float dimensions expand each configured member by its scope;
							// excluded members are gathered apart and subtracted afterwards.
							if (rowColDimensionEntry.isFloat()) {//处理每一个浮动维度
								floatDims.add(dimNumber);
								Set<String> memNumbers = memberInfo.computeIfAbsent(dimNumber, f -> new HashSet<>());
								Set<String> exNumbers = new HashSet<>(16);
								Set<String> tempNumbers = new HashSet<>(16);
								for (IDimensionMember dimMember : dimMembers) {
									boolean isExclude = ((DefaultDimMember) dimMember).getIsExclude();
									String memNumber =  ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimMember.getNumber(), dimNumber, varValus);
									// Cache key example: dimension Entity, view 10, member E01,
									// scope 3 give "Entity#10#E01#3".
									strKey.setLength(0);
									strKey.append(dimNumber).append("#").append(dimensionViewId).append("#").append(memNumber).append("#").append(dimMember.getScope());
									String key = strKey.toString();
									List<Member> cacheMems = memberCache.get(key);
									// A cached empty list counts as a miss, so empty results are
									// looked up again.
									if (CollectionUtils.isEmpty(cacheMems)) {
										cacheMems = modelCacheHelper.getMember(dimNumber, dimensionViewId, memNumber, dimMember.getScope());
										memberCache.put(key, cacheMems);
									}
									if (cacheMems != null) {
										// With range type 0, any non-leaf member switches the
										// whole request to range type 1 for the rest of this
										// partition; otherwise only leaf members are kept.
										if (floatInfo.getRangeType() == 0 && !isExclude) {
											Optional<Member> first = cacheMems.stream().filter(x -> !x.isLeaf()).findFirst();
											if (first.isPresent()) {//选了非叶子节点一定是按上下级
												request.setRangeType(1);
											} else {
												cacheMems = cacheMems.stream().filter(e -> e.isLeaf()).collect(Collectors.toList());
											}
										}
										List<String> collect = null;
										// Keeps members whose number equals the current org number
										// or whose long number starts with the current long number
										// plus "!". Example: current "A!B" keeps "A!B!C" but not
										// "A!BC".
										if (getCurrentOrgLongNumber() != null && SysDimensionEnum.Entity.getNumber().equals(dimNumber) && !excludeOrgFilter) { //报表维度包括实体时候才使用当前实体过滤
											collect = cacheMems.stream().filter(e -> (e.getNumber() != null && e.getNumber().equals(getCurrentOrgNumber())) || (e.getLongNumber() != null && e.getLongNumber().startsWith(getCurrentOrgLongNumber() + "!"))).map(Member::getNumber).collect(Collectors.toList());
										} else {
											collect = cacheMems.stream().map(Member::getNumber).collect(Collectors.toList());
										}
										if (isExclude) {
											exNumbers.addAll(collect);
										} else {
											tempNumbers.addAll(collect);
										}
									}
								}
								// Example: included {E1,E2,E3} minus excluded {E2} leaves {E1,E3},
								// which is then added to the dimension's set.
								if (CollectionUtils.isNotEmpty(exNumbers)) {
									tempNumbers.removeAll(exNumbers);
								}
								if (CollectionUtils.isNotEmpty(tempNumbers)) {
									memNumbers.addAll(tempNumbers);
								}
								// A merged filter narrows the dimension's members to the filter's;
								// a dimension with no merged filter keeps all of them.
								Set<String> strings = filterDimMemers.get(dimNumber);
								if (CollectionUtils.isNotEmpty(strings)) {
									memNumbers.retainAll(strings);
								}
							} else {
								// Non-float dimensions use only their first member after variable
								// substitution; a non-leaf member also switches range type 0 to 1.
								String memNumber =  ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimMembers.get(0).getNumber(), dimNumber, varValus);
								Set<String> strings = filterDimMemers.get(dimNumber);
								Member member = modelCacheHelper.getMember(dimNumber, dimensionViewId, memNumber);
								if (floatInfo.getRangeType() == 0 && !member.isLeaf()) {
									request.setRangeType(1);
								}
								// An empty set is stored when the filter excludes the member,
								// which makes the pruning loop below drop the whole request.
								if (CollectionUtils.isEmpty(strings) || strings.contains(memNumber)) {
									memberInfo.put(dimNumber, Sets.newHashSet(memNumber));
								} else {
									memberInfo.put(dimNumber, Sets.newHashSet());
								}
							}
						}
						request.setFloatDims(floatDims);
						request.setMemberInfo(memberInfo);
						request.setViewMap(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), areaIndex));

						//上下级过滤时，过滤掉下级成员，保留最上层的成员
						if (request.getRangeType() == 1 && request.isFilterTopItems()
								&& !ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), request.getModelId())){
							filterTopItems(modelCacheHelper, floatDims, memberInfo, dimViews);
						}
						requests.add(request);
					}
				}
			}
		}
		// Removes empty member numbers in place, then drops any request in which some dimension
		// has no members left, logging its member info instead of querying.
		Iterator<FloatQueryRequest> iterator = requests.iterator();
		while (iterator.hasNext()) {
			FloatQueryRequest request = iterator.next();
			Map<String, Set<String>> memberInfo = request.getMemberInfo();
			memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
			// 查询成员包含空成员的跳过查询
			boolean hasEmptyMembers = memberInfo.values().stream().anyMatch(CollectionUtils::isEmpty);
			if (hasEmptyMembers) {
				CommonServiceHelper.handleLog(log, "emptyDim", JSONUtils.toString(memberInfo));
				iterator.remove();
			}
		}
		try {
			// The float option carries needCalcRule so float-member queries follow the same rule
			// setting as data queries.
			OlapFloatOption floatOption = new OlapFloatOption();
			floatOption.setNeedCalcRule(needCalcRule);
			List<FloatRows> floatMember = OlapReportService.getInstance().getFloatMember(templateModel.getTemplateBaseInfo().getId(), requests, floatOption);
			// An empty service result becomes an empty list rather than null.
			if (CollectionUtils.isEmpty(floatMember)){
			    return Collections.emptyList();
            }
			// Rows are post-checked only when filters exist and some dimension was cleared from
			// the merged filter, because otherwise the request members already carried every
			// filter.
			if (CollectionUtils.isEmpty(filterMemberNumberList) || CollectionUtils.isEmpty(needClearDim)) {
				return floatMember;
			}
			// Each returned row is checked against every filter on the float dimensions only; a
			// filter key that is not a float dimension is ignored, so a filter with no float
			// dimensions passes.
			for (FloatRows floatRows : floatMember) {
				List<String> floatDims = floatRows.getFloatDims();
				List<FloatRows.FloatRow> floatRowList = floatRows.getFloatRows();
				Iterator<FloatRows.FloatRow> iterator1 = floatRowList.iterator();
				while (iterator1.hasNext()) {
					FloatRows.FloatRow next = iterator1.next();
					List<String> colItems = next.getColItems();
					Set<Boolean> templateViasbleSet = new HashSet<>(2);
					Set<Boolean> centrelViasbleSet = new HashSet<>(2);
					for (Map<String, Set<String>> filter : filterMemberNumberList) {
						boolean templateFilter = filter.containsKey("templateFilter");
						boolean oneFilterInclude = true;
						for (Map.Entry<String, Set<String>> filterValue : filter.entrySet()) {
							int index = floatDims.indexOf(filterValue.getKey());
							if (index == -1) {
								continue;
							}
							// The row's value for a dimension is the column item at that
							// dimension's position in floatDims.
							boolean contains = filterValue.getValue().contains(colItems.get(index));
							if (!contains) {
								oneFilterInclude = false;
								break;
							}
						}

						if (templateFilter) {
							templateViasbleSet.add(oneFilterInclude);
						} else {
							centrelViasbleSet.add(oneFilterInclude);
						}
					}
					// A row survives when at least one filter of each kind present accepts it.
					// Example: template filters [false] and other filters [true,false] drop it;
					// template [true] and other [false,true] keep it.
					if (CollectionUtils.isNotEmpty(centrelViasbleSet) && CollectionUtils.isNotEmpty(templateViasbleSet)) {
						if (centrelViasbleSet.contains(Boolean.TRUE) && templateViasbleSet.contains(Boolean.TRUE)) {
							//两个set都有true 说明都有可见的
						} else {
							iterator1.remove();
						}
					} else if (CollectionUtils.isNotEmpty(centrelViasbleSet)) {
						if (!centrelViasbleSet.contains(Boolean.TRUE)) {
							iterator1.remove();
						}
					} else if (CollectionUtils.isNotEmpty(templateViasbleSet)) {
						if (!templateViasbleSet.contains(Boolean.TRUE)) {
							iterator1.remove();
						}
					}
				}
			}
			return floatMember;
		} catch (Exception ex) {
			log.error("budget-olap-log : ",ex);
			throw new KDBizException(ResManager.loadResFormat("olap查询浮动成员失败，%1",
					"OlapQuerySync_5", "epm-eb-spread", ThrowableHelper.getMessage(ex)));
		}

	}

	//仅考虑浮动维度
	public static void filterTopItems(IModelCacheHelper modelCacheHelper, List<String> floatDims, Map<String, Set<String>> memberInfo, Map<String, Long> dimViews) {
		// Returns without change when the cache, the float dimension list or the member map is
		// null.
		if (modelCacheHelper == null || floatDims == null || memberInfo == null) {
			return;
		}
		Set<String> memNumbers = null;
		Set<String> memLongNumbers = null;
		List<Member> members = null;
		for (String dimNumber : floatDims) {
			memNumbers =  memberInfo.get(dimNumber);
			// Zero or one member needs no trimming.
			if (memNumbers == null || memNumbers.size() <= 1) {
				continue;//一个成员，肯定就是最上层的了
			}
			Set<String> topMemNumbers = new HashSet<>(16);
			// The set is replaced by numbers of the members getMembers returns, so numbers it
			// doesn't return are dropped.
			members = new ArrayList<>(modelCacheHelper.getMembers(dimNumber,
					dimViews == null ? null : dimViews.get(dimNumber), memNumbers));
			// Sorting by long number puts each ancestor directly before its descendants, since "!"
			// sorts before letters and digits. Example: A, A!B, A!B!C, C!D keeps A and C!D.
			members.sort(Comparator.comparing(Member::getLongNumber));
			// Starts empty, so the first member never matches the "!" prefix and is always kept.
			String prevLongNum = "";
			for (Member member : members) {
				if (member.getLongNumber().startsWith(prevLongNum + "!")) {
					//是上一个节点的下级
					continue;
				} else {
					topMemNumbers.add(member.getNumber());
					prevLongNum = member.getLongNumber();
				}
			}
			memberInfo.put(dimNumber, topMemNumbers);
		}
	}

	/**
	 * 仅进行olap数据查询
	 */
	public Map<MembersKey,Object> onlyQueryData(Counter counter, boolean isOnlyDetail) {
		// Uses the requests built at construction; returns null with the counter at -1 when there
		// are none.
		return getDataByQueryInfo(counter, isOnlyDetail);
	}
	
	/**
	 * 导出报表数据
	 */
	public Map<MembersKey,Object> onlyQueryData(Counter counter, boolean isOnlyDetail, boolean isExport) {
		// The export flag stays set for later calls on this instance.
		this.isExport = isExport;
		return getDataByQueryInfo(counter, isOnlyDetail);
	}

	public List<Map<String, Set<CellDimMember>>> getAlldimensionWithMembers() {
		// Falls back to the spread manager's members only when no member list and no view area
		// were given, which is the four-argument constructor case.
		if (alldimensionWithMembers == null && viewArea == null) {
			Map<String, Set<CellDimMember>> alldimensionWithMembersFromSM = getAlldimensionWithMembersFromSM();
			if (alldimensionWithMembersFromSM != null) {
				// Wraps a freshly built map in a one-element list, so callers see one group.
				return Collections.singletonList(getAlldimensionWithMembersFromSM());
			}
		}
		return alldimensionWithMembers;
	}

	private Map<String, Set<CellDimMember>> getAlldimensionWithMembersFromSM() {
		// Converts each member number set to CellDimMember objects; dimensions whose set is null
		// are left out.
		if (ebSpreadManager != null && ebSpreadManager.getAlldimensionWithMembers() != null) {
			Map<String, Set<CellDimMember>> result = new HashMap<>(ebSpreadManager.getAlldimensionWithMembers().size());
			for (Map.Entry<String, Set<String>> entry : ebSpreadManager.getAlldimensionWithMembers().entrySet()) {
				if (entry.getValue() != null) {
                  	result.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
				}
			}
			return result;
		}
		return null;
	}

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
        // Null input gives null, not an empty set.
        if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> {target.add(new CellDimMember(e));});
            return target;
        }
        return null;
    }

	public void refreshCellData() {
		// Refreshes with detail-only saving turned off.
		refreshCellData(false);
	}

	/**
	 * 
	 * @param isOnlyDetail 是否只是保存明细值：true-只保存明细数据 ; false-上下级都保存
	 */
	public int refreshCellData(boolean isOnlyDetail) {
		// A counter left at -1 by getDataByQueryInfo means no requests existed and nothing is
		// written; otherwise the cells are refreshed with the returned map, and a null map is
		// replaced by an empty one.
		Counter counter = new Counter();  
		Map<MembersKey,Object> datas = getDataByQueryInfo(counter, isOnlyDetail); 
		if (counter.getSize() >= 0) {
			//通过 querydatas的结果进行设置值
			new OlapDataProcess(datas, counter.getSize()).refreshCellData();
		}
		// Returns the number of distinct cell keys, which can be lower than the counter when cells
		// share a key.
		if (datas != null) {
			return datas.size();
		} else {
			return 0;
		}
	}
	
	/**
	 *
	 * @param isOnlyDetail 是否只是保存明细值：true-只保存明细数据 ; false-上下级都保存
	 */
	public Map<MembersKey, Object> getDataByQueryInfo(Counter counter, boolean isOnlyDetail) {
		// A counter of -1 with a null result tells callers no query was possible.
		if (queryRequests == null || queryRequests.isEmpty()) {
			counter.setSize(-1);
			return null;
		}
		List<BGCell> bgCells = null;
		// Chooses the service call: export when exporting; reportQuery with needCalcRule when the
		// template record is found in the cache; otherwise reportQuery with the business rules.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(templateModel.getTemplateBaseInfo().getId(), "eb_templateentity");
		if (isExport) {
			bgCells = OlapReportService.getInstance().export(templateModel.getTemplateBaseInfo().getId(), queryRequests);
		} else if(dynamicObject!=null) {
			bgCells = OlapReportService.getInstance().reportQuery(templateModel.getTemplateBaseInfo().getId().longValue(), queryRequests,needCalcRule);
		} else {
			bgCells = OlapReportService.getInstance().reportQuery(getBizRules(), queryRequests);
		}
		// For rule execution, all leaf cells for the spread manager's dimensions are queried and
		// posted as a CalcButtonEvent; the returned map still comes from the report query.
		if (isRuleExecution){
			Long modelId = modelCacheHelper.getModelobj().getId();
			Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
			Map<String, Set<String>> alldimensionWithMembers = ebSpreadManager.getAlldimensionWithMembers();
			List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, alldimensionWithMembers));
			log.info("查询所有明细数据:"+leafCells.size());
			EventBusUtil.post(new CalcButtonEvent(modelId,datasetId,leafCells));
		}
		// Keys use the same dimension slots as getDimNumbers, so query results and sheet cells can
		// be matched.
		return convertToMembersKeyMap(counter, bgCells, getDimIndex());
	}

	/*将bgCells 转化为Map<MembersKey,Object>便于后面取用*/
	private Map<MembersKey, Object> convertToMembersKeyMap(Counter counter, List<BGCell> bgCellList, Map<String, Integer> dimindexs) {
		// Returns null when either the cells or the dimension index are missing, leaving the
		// counter unchanged.
		if (bgCellList == null || dimindexs == null) {
			return null;
		}else{
			Map<MembersKey, Object> returnMap  = Maps.newHashMapWithExpectedSize(bgCellList.size());
			for (BGCell bgCell : bgCellList) {
				// Slot 0 stays empty because getDimIndex numbers dimensions from 1. Example:
				// {Entity:1, Metric:2} and a cell {Entity:E1, Metric:M1} give [null, E1, M1].
				String[] keys = new String[dimindexs.size() + 1];
				for (Map.Entry<String, String> entry : bgCell.getMemberMap().entrySet()) {
					keys[dimindexs.get(entry.getKey())] = entry.getValue();
				}
				// Cells with equal keys overwrite each other, but the counter still counts every
				// cell.
				returnMap.put(new MembersKey(keys), bgCell.getValue());
				counter.setSize(counter.getSize() + 1);
			}
			return returnMap;
		}
	}

	private void initQueryInfo() {
		// Other template types get no requests; checkQueryInfo then runs over the empty list.
		if (templateModel instanceof FixTemplateModel) {
			initQueryInfo_fix((FixTemplateModel) templateModel);
		} else if (templateModel instanceof DefaultTemplateModel) {
			initQueryInfo_dy((DefaultTemplateModel)templateModel);
		}
		checkQueryInfo();
	}

	/**
	 * 检查是否存在空维成员的情况
	 */
	private void checkQueryInfo() {
		// Replaces each member set with a copy without empty numbers and fails with a localized
		// error when a dimension ends up empty; requests built for FixTemplateModel were already
		// pruned of such dimensions, so only the default-template path can reach the error.
		for (QueryRequest queryRequest : queryRequests) {
			Map<String, Set<String>> memberInfo = queryRequest.getMemberInfo();
			Map<String, Set<String>> memberInfoCopy = Maps.newHashMapWithExpectedSize(memberInfo.size());
			for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
				Set<String> value = entry.getValue();
				Set<String> valueCopy = Sets.newHashSet(value);
				valueCopy.removeIf(StringUtils::isEmpty);
				if (CollectionUtils.isEmpty(valueCopy)) {
					throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。",
							"FixSpreadManager_0", "epm-eb-spread",entry.getKey()));
				}
				memberInfoCopy.put(entry.getKey(), valueCopy);
			}
			queryRequest.setMemberInfo(memberInfoCopy);
		}
	}

	/**
	 * fix模式的olap查询需要加载的信息
	 * @param fixTemplateModel
	 */
	private void initQueryInfo_fix(FixTemplateModel fixTemplateModel) {
		// Templates without area ranges produce no requests.
		if (fixTemplateModel == null  || fixTemplateModel.getAreaRanges().isEmpty()) {
			return;
		}
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
		//应该包含所有的维度
		Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
		Map<String, List<String>> partRowDimMap = new HashMap<>(16);
		Map<String, List<String>> partColDimMap = new HashMap<>(16);
		// Maps each area's partition key, the text before ":" in its range, to its row and column
		// dimensions. Example: "B3:F20" gives key "B3"; a range without exactly one ":" is
		// ignored.
		fixTemplateModel.getAreaRanges().forEach(areaSetting -> {
			String partitionKey = "";
			String areaRange = areaSetting.getAreaRange();
			String[] split = areaRange.split(":");
			if (split.length == 2) {
				partitionKey = split[0];
			}
			if (StringUtils.isEmpty(partitionKey)) {
				return;
			}
			partRowDimMap.put(partitionKey, areaSetting.getRowdims());
			partColDimMap.put(partitionKey, areaSetting.getColdims());
		});
		// Group index into rowMemberRelMap, advanced once per group in the multi-area branch.
		int index = 0;
		for (Map<String, Set<CellDimMember>> alldimensionWithMember : alldimensionWithMembers) {
			// Every request of a group must cover all of these dimensions.
			List<String> selectDims = new LinkedList<>(alldimensionWithMember.keySet());
				// With several areas, members are split by their partition so each area gets its
				// own request.
				if (fixTemplateModel.getAreaRanges().size() > 1) {
					List<String> rowColDims = fixTemplateModel.getRowcolDims();
					// 先按分区分
					Map<String, Map<String, List<CellDimMember>>> partitionMap_byDimNum = new HashMap<>(16);
					Map<String, Map<String, List<CellDimMember>>> partitionMap_byPartNum = new HashMap<>(16);
					Map<String, String> pageViewDimMems = new HashMap<>(16);
					// Row/column dimensions are grouped by member partition; each page/view
					// dimension keeps one member, the first its set's iterator returns.
					for (Map.Entry<String, Set<CellDimMember>> entry : alldimensionWithMember.entrySet()) {
						String dimNumber = entry.getKey();
						Set<CellDimMember> value = entry.getValue();
						if(CollectionUtils.isNotEmpty(value)) {
							if (rowColDims.contains(dimNumber)) {
								partitionMap_byDimNum.put(dimNumber,entry.getValue().stream().collect(Collectors.groupingBy(CellDimMember::getPartition)) );
							} else {
								pageViewDimMems.put(dimNumber, entry.getValue().iterator().next().getDimMemberNumber());
							}
						}
					}
					// Pivots dimension→partition→members into partition→dimension→members.
					// Example: Account {P1:[a1], P2:[a2]} and Metric {P1:[m1]} give P1 {Account,
					// Metric} and P2 {Account}.
					for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : partitionMap_byDimNum.entrySet()) {
						String dimNumber = entry.getKey();
						for (Map.Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
							String partNumber = partEntry.getKey();
							Map<String, List<CellDimMember>> allDimMemsInPartition = partitionMap_byPartNum.computeIfAbsent(partNumber,k -> new HashMap<>(16));
							allDimMemsInPartition.put(dimNumber,partEntry.getValue());
						}
					}
					for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : partitionMap_byPartNum.entrySet()) {
						String partitionKey = entry.getKey();
						Map<String, List<CellDimMember>> colDimMems = entry.getValue();
						Map<String, Set<String>> memberInfo = new HashMap<>(16);
						colDimMems.forEach((k, v) -> {
							Set set = memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
						});
						pageViewDimMems.forEach((k, v) -> {
							Set set = memberInfo.put(k, Sets.newHashSet(v));
						});
						List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
						List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
						Set<String> pageDimnumber = new HashSet<>(16);
						// Page and viewpoint dimensions must each have a member in the request,
						// otherwise the whole build stops with a localized error.
						if (CollectionUtils.isNotEmpty(pagemembentry)) {
							for (IPageDimensionEntry iPageDimensionEntry : pagemembentry) {
								pageDimnumber.add(iPageDimensionEntry.getDimension().getNumber());
							}
						}

						if (CollectionUtils.isNotEmpty(viewpointmembentry)) {
							for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
								pageDimnumber.add(viewPointDimensionEntry.getDimension().getNumber());
							}
						}
						if (CollectionUtils.isNotEmpty(pageDimnumber)) {
							for (String pageDim : pageDimnumber) {
								Set<String> strings = memberInfo.get(pageDim);
								if (CollectionUtils.isEmpty(strings)) {
									throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。",
											"FixSpreadManager_0", "epm-eb-spread", pageDim));
								}
							}
						}
						// A partition missing any of the group's dimensions is skipped. Example: a
						// group of 6 dimensions with a partition covering only Account and Metric
						// plus 3 page dimensions gives 5 entries, so no request.
						if(memberInfo.size() != selectDims.size()){
							log.info("remove request memberInfo key:"+JSONUtils.toString(memberInfo.keySet()) + "selectDims" + selectDims);
							continue;
						}

						// The view map keeps entries tagged with this partition key in place of
						// the plain dimension entries.
						QueryRequest queryRequest = new QueryRequest(modelId, datasetId,
								extractDimensionViewsByPartition(dimensionViews, partitionKey,null),
								memberInfo, selectDims);
						queryRequest.setRowMemberRelDims(partRowDimMap.getOrDefault(partitionKey, Collections.emptyList()));
						queryRequest.setColMemberRelDims(partColDimMap.getOrDefault(partitionKey, Collections.emptyList()));
						// Row relation tuples come from this group's entry when the list is long
						// enough; the column tuples are shared by all groups.
						if (CollectionUtils.isNotEmpty(rowMemberRelMap) && rowMemberRelMap.size() > index) {
							queryRequest.setRowMemberRelList(rowMemberRelMap.get(index).getOrDefault(partitionKey, Collections.emptyList()));
						}
						if (MapUtils.isNotEmpty(colMemberRelMap)) {
							queryRequest.setColMemberRelList(colMemberRelMap.getOrDefault(partitionKey, Collections.emptyList()));
						}
						queryRequests.add(queryRequest);
					}
					index++;
				} else {
					// With a single area the group becomes one request; any dimension with no
					// members stops the build with a localized error.
					Map<String, Set<String>> memberInfo = new HashMap<>(16);
					String partitionKey = null;
					// The partition key comes from the first area range; without one, the full
					// view map is used.
					if(templateModel.getAreaRanges().size() > 0){
						String areRange = templateModel.getAreaRanges().get(0).getAreaRange();
						String[] split = areRange.split(":");
						if (split.length == 2) {
							partitionKey = split[0];
						}
					}

					for(Map.Entry<String,Set<CellDimMember>>  entry: alldimensionWithMember.entrySet()){
						if (entry.getValue() != null && entry.getValue().size()>0){
							memberInfo.put(entry.getKey(),entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
						}else {
							throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。",
									"FixSpreadManager_0", "epm-eb-spread",entry.getKey()));
						}
					}
					QueryRequest queryRequest = new QueryRequest(modelId, datasetId,StringUtils.isEmpty(partitionKey) ?  dimensionViews : extractDimensionViewsByPartition(dimensionViews, partitionKey,null),
							memberInfo, selectDims);
					queryRequest.setRowMemberRelDims(partRowDimMap.getOrDefault(partitionKey, Collections.emptyList()));
					queryRequest.setColMemberRelDims(partColDimMap.getOrDefault(partitionKey, Collections.emptyList()));
					if (CollectionUtils.isNotEmpty(rowMemberRelMap) && rowMemberRelMap.size() > index) {
						// The group index advances only when a row relation entry was used.
						queryRequest.setRowMemberRelList(rowMemberRelMap.get(index++).getOrDefault(partitionKey, Collections.emptyList()));
					}
					if (MapUtils.isNotEmpty(colMemberRelMap)) {
						queryRequest.setColMemberRelList(colMemberRelMap.getOrDefault(partitionKey, Collections.emptyList()));
					}
					queryRequests.add(queryRequest);
				}
		}
		// Removes empty member numbers in place and drops requests in which some dimension became
		// empty, logging each dropped request.
		Iterator<QueryRequest> iterator = queryRequests.iterator();
		while (iterator.hasNext()) {
			QueryRequest request = iterator.next();
			Map<String, Set<String>> memberInfo = request.getMemberInfo();
			memberInfo.forEach((k, v) -> v.removeIf(StringUtils::isEmpty));
			// 查询成员包含空成员的跳过查询
			boolean hasEmptyMembers = memberInfo.values().stream().anyMatch(CollectionUtils::isEmpty);
			if (hasEmptyMembers) {
				log.info("remove request:{}", request);
				iterator.remove();
			}
		}
	}

	/**
	 * 动态模式的olap查询需要加载的信息
	 * @param templateModel
	 */
	private void initQueryInfo_dy(DefaultTemplateModel templateModel) {
		// Builds one request per group, or one per row×column partition pair when a dimension uses
		// different views in different partitions.
		if (templateModel==null) {
			return;
		}
		Long modelId = modelCacheHelper.getModelobj().getId();
		Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
		//所有维度
		List<String> selectDims = new LinkedList<>(alldimensionWithMembers.get(0).keySet());
		//维度视图
		Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
		// 是否需要根据行列分区查询
		boolean isNeedPartition = false;
		// Partition-tagged view keys contain "_"; only then are per-partition views filled in and
		// compared.
		if(dimensionViews != null &&
				dimensionViews.keySet().stream().anyMatch(k -> k.contains("_"))){
			int partNum = 0;
			// For each row partition n, adds "Entity_rn", "ChangeType_rn" or the tag of a
			// user-defined member tree dimension, defaulting to the dimension's plain view without
			// overwriting an existing entry; partitions count from 0.
			for (RowColPartition rcp : templateModel.getPartitionSetting().getRowPartition()) {
				for (IRowColDimensionEntry rcde: rcp.getRowColDimensionEntries()) {
					String dimNumber = rcde.getDimension().getNumber();
					if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
							|| SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
							|| "epm_userdefinedmembertree".equals(rcde.getDimension().getMemberModel()) ) {// 维度视图不同
						dimensionViews.computeIfAbsent(dimNumber + '_' + 'r' + partNum,
								(f) -> IDUtils.toLong(ebSpreadManager.getDimemsionViews().get(rcde.getDimension().getNumber())));
					}
				}
				partNum++;
			}
			partNum = 0;
			// Same as above for column partitions, with "c" tags.
			for (RowColPartition rcp : templateModel.getPartitionSetting().getColPartition()) {
				for (IRowColDimensionEntry rcde: rcp.getRowColDimensionEntries()) {
					String dimNumber = rcde.getDimension().getNumber();
					if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)
							|| SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
							|| "epm_userdefinedmembertree".equals(rcde.getDimension().getMemberModel()) ) {// 维度视图不同
						dimensionViews.computeIfAbsent(dimNumber + '_' + 'c' + partNum,
								(f) -> IDUtils.toLong(ebSpreadManager.getDimemsionViews().get(rcde.getDimension().getNumber())));
					}
				}
				partNum++;
			}
			// Partitioning is needed as soon as one dimension has two different view ids. Example:
			// Entity 10, Entity_r0 10, Entity_r1 12 turns it on.
			Map<String, Long> checkMap = new HashMap<>(16);
			for (Map.Entry<String, Long> entry : dimensionViews.entrySet()) {
				String dimNumber = entry.getKey().split("_")[0];
				if (!checkMap.containsKey(dimNumber)) {
					checkMap.put(dimNumber, entry.getValue());
				} else if (!IDUtils.equals(checkMap.get(dimNumber), entry.getValue())) {
					isNeedPartition = true;//维度视图不同
					break;
				}
			}
		}
		List<String> rowDimList = ebSpreadManager.getRowpartitionDims();
		List<String> colDimList = ebSpreadManager.getColpartitionDims();
		for (Map<String, Set<CellDimMember>> alldimensionWithMember : alldimensionWithMembers) {
			// Each dimension is sorted to the row side, column side or page side; Metric follows
			// isMetricInRow, members without a partition group under "", and page dimensions need
			// a member.
			if (isNeedPartition) {
				List<String> rowDimNums = templateModel.getAreaRangeEntry().getRowdimensions().stream().map(IBaseEntry::getNumber).collect(Collectors.toList());
				List<String> colDimNums = templateModel.getAreaRangeEntry().getColdimensions().stream().map(IBaseEntry::getNumber).collect(Collectors.toList());
				Boolean isMetricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
				Map<String, Map<String, List<CellDimMember>>> rowPartitionMap_byDimNum = new HashMap<>(16);
				Map<String, Map<String, List<CellDimMember>>> rowPartitionMap_byPartNum = new HashMap<>(16);
				Map<String, Map<String, List<CellDimMember>>> colPartitionMap_byDimNum = new HashMap<>(16);
				Map<String, Map<String, List<CellDimMember>>> colPartitionMap_byPartNum = new HashMap<>(16);
				Map<String, String> pageViewDimMems = new HashMap<>(16);
				for (Map.Entry<String, Set<CellDimMember>> entry : alldimensionWithMember.entrySet()) {// 每个entry为一个维度的成员(如Metric:r1,r2,r3,r4)
					if (rowDimNums.contains(entry.getKey())
							|| (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && Boolean.TRUE.equals(isMetricInRow))) {
						rowPartitionMap_byDimNum.put(entry.getKey(), entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition() == null ? "" : e.getPartition())));
					} else if (colDimNums.contains(entry.getKey())
							|| (SysDimensionEnum.Metric.getNumber().equals(entry.getKey()) && Boolean.FALSE.equals(isMetricInRow))) {
						colPartitionMap_byDimNum.put(entry.getKey(), entry.getValue().stream().collect(Collectors.groupingBy(e -> e.getPartition() == null ? "" : e.getPartition())));
					} else {
						if (entry.getValue() == null || entry.getValue().isEmpty()) {
							throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。",
									"FixSpreadManager_0", "epm-eb-spread",entry.getKey()));
						}
						pageViewDimMems.put(entry.getKey(), entry.getValue().iterator().next().getDimMemberNumber());
					}
				}
				// Pivots row and column member groups into partition→dimension→members maps, as in
				// the multi-area branch above.
				for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : rowPartitionMap_byDimNum.entrySet()) {
					String dimNumber = entry.getKey();
					for (Map.Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
						String partNumber = partEntry.getKey();
						Map<String, List<CellDimMember>> allDimMemsInPartition = rowPartitionMap_byPartNum.computeIfAbsent(partNumber,k -> new HashMap<>(16));
						allDimMemsInPartition.put(dimNumber,partEntry.getValue());
					}
				}
				for (Map.Entry<String, Map<String, List<CellDimMember>>> entry : colPartitionMap_byDimNum.entrySet()) {
					String dimNumber = entry.getKey();
					for (Map.Entry<String, List<CellDimMember>> partEntry : entry.getValue().entrySet()) {
						String partNumber = partEntry.getKey();
						Map<String, List<CellDimMember>> allDimMemsInPartition = colPartitionMap_byPartNum.computeIfAbsent(partNumber,k -> new HashMap<>(16));
						allDimMemsInPartition.put(dimNumber,partEntry.getValue());
					}
				}
				// One request per row and column partition pair. Example: 2 row partitions and 3
				// column partitions give 6 requests, each with the views of its pair.
				for (Map.Entry<String, Map<String, List<CellDimMember>>> rowEntry : rowPartitionMap_byPartNum.entrySet()) {
					String rowPartition = rowEntry.getKey();
					Map<String, List<CellDimMember>> rowDimMems = rowEntry.getValue();
					for (Map.Entry<String, Map<String, List<CellDimMember>>> colEntry : colPartitionMap_byPartNum.entrySet()) {
						String colPartition = colEntry.getKey();
						Map<String, List<CellDimMember>> colDimMems = colEntry.getValue();
						Map<String, Set<String>> memberInfo = new HashMap<>(16);
						rowDimMems.forEach((k, v) -> {
							Set set = memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
						});
						colDimMems.forEach((k, v) -> {
							Set set = memberInfo.put(k, v.stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
						});
						pageViewDimMems.forEach((k, v) -> {
							Set set = memberInfo.put(k, Sets.newHashSet(v));
						});
						QueryRequest queryRequest = new QueryRequest(modelId, datasetId, extractDimensionViewsByPartition(dimensionViews, rowPartition, colPartition), memberInfo, selectDims);
						queryRequest.setRowMemberRelDims(rowDimList);
						queryRequest.setColMemberRelDims(colDimList);
						queryRequest.setRowMemberRelList(rowMemberRelMap.get(0).getOrDefault(rowPartition, Collections.emptyList()));
						queryRequest.setColMemberRelList(colMemberRelMap.getOrDefault(colPartition, Collections.emptyList()));
						queryRequests.add(queryRequest);
					}
				}
			} else {
				// Without partitioning, each group is one request whose relation lists merge the
				// tuples of all partitions.
				Map<String, Set<String>> memberInfo = new HashMap<>(16);
				for (Map.Entry<String, Set<CellDimMember>> entry : alldimensionWithMember.entrySet()) {
					if (entry.getValue() != null && entry.getValue().size()>0){
						memberInfo.put(entry.getKey(), entry.getValue().stream().map(CellDimMember::getDimMemberNumber).collect(Collectors.toSet()));
					}else {
						throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。",
								"FixSpreadManager_0", "epm-eb-spread",entry.getKey()));
					}
				}
				List<String[]> rowMemberRelList = new ArrayList<>(1000);
				rowMemberRelMap.get(0).values().forEach(rowMemberRelList::addAll);
				List<String[]> colMemberRelList = new ArrayList<>(1000);
				colMemberRelMap.values().forEach(colMemberRelList::addAll);
				QueryRequest queryRequest = new QueryRequest(modelId, datasetId, dimensionViews, memberInfo, selectDims);
				queryRequest.setRowMemberRelDims(rowDimList);
				queryRequest.setColMemberRelDims(colDimList);
				queryRequest.setRowMemberRelList(rowMemberRelList);
				queryRequest.setColMemberRelList(colMemberRelList);
				queryRequests.add(queryRequest);
			}
		}
	}
	
	private Map<String, Long> extractDimensionViewsByPartition(Map<String, Long> dimensionViews, String rowPartition, String colPartition) {
		// Keeps entries tagged with either partition under the plain dimension name, plus plain
		// entries; tagged entries win whatever the iteration order. Example: {Entity:10,
		// Entity_r1:12, Account:5} with row "r1" and column "c0" give {Entity:12, Account:5};
		// entries tagged with other partitions are dropped.
		if (dimensionViews != null) {
			Map<String, Long> dimViewsByPart = new HashMap<>(16);
			dimensionViews.forEach((k, v) -> {
				if (k.endsWith("_" + rowPartition) || k.endsWith("_" + colPartition)) {
					// The plain name is the text before the first "_".
					dimViewsByPart.put(k.substring(0, k.indexOf("_")), v);
				} else if (!k.contains("_") && !dimViewsByPart.containsKey(k)) {
					dimViewsByPart.put(k, v);
				}
			});
			return dimViewsByPart;
		}
		// A null view map stays null.
		return null;
	}
	
	/**
	 * Payload entry for updateCellValue: row, column and value under the keys SpreadProperties
	 * defines.
	 */
	protected Map<String, Object> getPacageCellMap(ECell cell) {
		Map<String, Object> valMap = new HashMap<>(3);
		valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
		valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());		
		valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
		return valMap;

	}

	private void packageCells(List<Map<String, Object>> parameters, ECell cell) {
		parameters.add(getPacageCellMap(cell));
	}

	/**
	 * Runs the FixTemplateModel cell walk on data the caller already queried; the counter size
	 * sets only the batch list's starting capacity.
	 */
	public void refreshFixCellData(Map<MembersKey, Object> datas, Counter counter) {
		OlapDataProcess olapDataProcess = new OlapDataProcess(datas, counter.getSize());
		olapDataProcess.setIsfix(true);
		olapDataProcess.refreshCellData();
	}

	/**
	 * Built once per instance and reused by result conversion and by cell key building.
	 */
	private Map<String, Integer> dimIndex = null;

	private Map<String, Integer> getDimIndex() {
		// Numbers the first group's dimensions from 1 in that map's iteration order. Example:
		// Entity, Account, Metric get 1, 2, 3; with no groups the index stays null.
		if (dimIndex == null) {
			List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = this.getAlldimensionWithMembers();
			if(CollectionUtils.isNotEmpty(alldimensionWithMembers)) {
				Map<String, Set<CellDimMember>> stringSetMap = alldimensionWithMembers.get(0);
				int[] index = {1};
				dimIndex = new LinkedHashMap<>(16);
				stringSetMap.forEach((K, V)->{
					dimIndex.put(K,index[0]);
					index[0]++;
				});
			}
		}
		return dimIndex;
	}

	/**
	 * Inner class that reads the outer instance's template, spread manager, view area and
	 * relation-graph fields.
	 */
	class OlapDataProcess {
		/**
		 * Cell key to value from the query; a cell whose key is absent is treated as having no
		 * value.
		 */
		private Map<MembersKey, Object> querydatas;
		/**
		 * Only used as the starting capacity of the batch list.
		 */
		private int allsize;


		/**
		 * Chooses between the multi-area walk and the single-sheet walk.
		 */
		private boolean isfix; // 是否是fix模式

		

		public void setIsfix(boolean isfix) {
			this.isfix = isfix;
		}
		
		public OlapDataProcess(Map<MembersKey, Object> querydatas, int allsize){
			// A null map becomes empty, so every visited cell that holds a value is cleared; a
			// size of 0 or less falls back to 16.
			this.querydatas = querydatas == null ? new HashMap<>(16) : querydatas;
			this.allsize = allsize > 0 ? allsize : 16;
		}

		/**
		 * 刷新单元格数据
		 */
		public void refreshCellData(){
			// setIsfix must be called before this for the multi-area walk to run.
			if (isfix) {
				refreshCellDataWithOlapData_Fix();
			} else {
				refreshCellDataWithOlapData();
			}
		}
		
		/**
		 * 刷新单元格数据
		 */
		@SuppressWarnings("static-access")
		private void refreshCellDataWithOlapData() {


			//单位处理
			BigDecimal unit = getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
			
			//指标显示
			Map<String, Pair<Boolean, BigDecimal>> unitSettings = getUnitSettings(templateModel);

			// Walks the view window's rows and every value column of the first sheet, builds each
			// cell's key, looks up and scales the value, and sends only changed cells to the
			// container in one call.
			Map<String, Integer> dimindexs = getDimIndex();
			ISheet sheet =ebSpreadManager.getEbook().getSheet(0);
			List<Map<String, Object>> parameters = new ArrayList<>(allsize);
			MembersKey membersKey = new MembersKey();//key members
			/* 关系图相关*/
			MembersKey relationGraphPointMemberkey = new MembersKey();//key members
			List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();//行维度
			List<String> col_dimnums = ebSpreadManager.getColpartitionDims();//列维度
			// The dimension index is reordered by AttachmentHelper before the annotation lookup
			// and key building.
			dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
			List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
			// 查询出大数据批注 key = membersKey value = dataTag
			Map<MembersKey, String> membersKeyMap = AttachmentHelper.getTaskCellKeys(ebSpreadManager.getModelobj().getId(), allDimNums);
			List<String> attachementRanges = new ArrayList<>(16);
			// Shared for the whole walk so page members are resolved only once.
			DimNumberData dimNumberData = new DimNumberData();

			Map<String, String> rangesRemarkMap = new HashMap<>(16);// 备注集合，格式：ｐｏｓ-remark
			// Rows run from start to end inclusive; already refreshed rows and rows without row
			// members are skipped, and the row number indexes the manager's row member list
			// directly.
			for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
				if (refreshedRows.contains(row)) {//已被刷新的就不再刷新
					continue;
				}
				List<CellDimMember> row_dimMembers = ebSpreadManager.getRowpartitionDimMems().get(row);//行维成员
				if (row_dimMembers == null || row_dimMembers.size() == 0) {//没有行维成员的不处理
					continue;
				}
				// Columns always span the whole value area; the view window's column limits are
				// not used here.
				for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {

					List<CellDimMember> col_dimMembers = ebSpreadManager.getColpartitionDimMems().get(col);//列维度成员
					if (col_dimMembers == null || col_dimMembers.size() == 0) {//没有列维成员的，不刷新
						continue;
					}
					// A new key per cell, because keys are compared and stored.
					membersKey = new MembersKey();
					String metricNumber = getDimNumbers(membersKey, dimindexs,row_dimnums,col_dimnums,row_dimMembers,col_dimMembers,null,relationGraphPointMemberkey,dimNumberData);
					// getDimNumbers returns before setting the key when a header member is null,
					// so such cells are skipped.
					if (membersKey.getKeys() == null) {
						continue;
					}
					// 批注
					String cellTagDy = membersKeyMap.get(membersKey);
					if (cellTagDy != null) {
						// One position feeds both the remark map and the tag ranges.
						String posStr = ExcelUtils.xy2Pos(col,  row);
						rangesRemarkMap.put(posStr , cellTagDy);
						attachementRanges.add(posStr);
					}

					// Compares the cell key with the relation-graph key that getDimNumbers
					// maintains on the outer instance.
					if (relationGraphPointMemberMap != null && OlapQuerySync.this.relationGraphPointMemberKey.getKeys() != null && membersKey.equals(relationGraphPointMemberKey)) {
						//构造一个单元格区域
						relationGraphCellAreas.add(new CellArea(row, col, 1, 1));
					}
					// Reads without creating a cell, so empty cells that stay empty add nothing to
					// the sheet.
					ECell cell = sheet.getECellNotAdd(row , col);
					Object oldvalue = cell == null ? null : cell.getValue();
					Object newvalue = querydatas.get(membersKey);
					newvalue = getRealValueWithDataUnit(unit, unitSettings.get(metricNumber), newvalue);
					// Writes only when the value changed and they are not both null. Example: old
					// 5 and new 5 skip; old 5 and new null write null.
					if ((newvalue == null || !newvalue.equals(oldvalue)) && (newvalue != null || oldvalue != null)) {//全空的情况下不需要进行 新建cell不必要的set事件
						//没有值的情况下为空
						if (cell == null) {
							cell = sheet.getECell(row, col);
						}
						// Any zero value, 0.00 included by compareTo, is shown as an empty cell.
						if (newvalue instanceof BigDecimal && ((BigDecimal)newvalue).compareTo(BigDecimal.ZERO) == 0) {//如果为0，则不显示
							cell.setValue(null);
						} else {
							cell.setValue(newvalue);
						}
						packageCells(parameters, cell);
					}
				}
			}
			// All changes go to the container in one call.
			if(parameters.size()>0)
				spreadContainer.updateCellValue(parameters);
			
			if(attachementRanges.size() > 0){  // 数据批注
				AttachmentHelper.setTaskCellTagsByRange(attachementRanges, true, spreadContainer);
			}

			// 备注
			if (rangesRemarkMap.size() > 0) {
				AttachmentHelper.setCellCommonByRange(rangesRemarkMap, true, spreadContainer);
			}
			// Runs after the walk so every matching cell is already collected.
			setRelationGraphCellStyle();
		}

		private void setRelationGraphCellStyle() {
			// No style is built, and the flag stays as it was, when no cell matched.
			if (CollectionUtils.isEmpty(relationGraphCellAreas)) {
				return;
			}
			relationGraphAreasStyle = new AreasStyle();
			relationGraphAreasStyle.setRange(relationGraphCellAreas);
			CellStyleInfo cellStyleInfo = new CellStyleInfo();
			// Every matching cell gets the same fixed background colour.
			cellStyleInfo.setBkc("#ff0000");
			relationGraphAreasStyle.setStyle(cellStyleInfo);
			findRelationGraphPointCell = true;
		}

		/**
		 * 刷新单元格数据
		 */
		@SuppressWarnings("static-access")
		private void refreshCellDataWithOlapData_Fix() {
			//单位处理
			BigDecimal unit = getDataUnit(templateModel.getTemplateBaseInfo().getDataunit());
			// Walks each area's rows and columns on its own data sheet, converts area coordinates
			// to sheet coordinates with the value-area offsets, and sends changed cells in one
			// batch.
			Map<String, Pair<Boolean, BigDecimal>> unitSetting = getUnitSettings(templateModel);
			Map<String, Integer> dimindexs = getDimIndex();
			List<Map<String, Object>> parameters = new ArrayList<>(allsize);
			MembersKey membersKey = null;
			dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
			List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
			// 查询出大数据批注 key = membersKey value = dataTag
			Map<MembersKey, String> membersKeyMap = AttachmentHelper.getTaskCellKeys(ebSpreadManager.getModelobj().getId(), allDimNums);
			List<String> attachementRanges = new ArrayList<>(16);
			Map<String, String> rangesRemarkMap = new HashMap<>(16);// 备注集合，格式：ｐｏｓ-remark
			// A new DimNumberData per area, because page members and header positions differ by
			// area.
			for(MultiAreaManager multiAreaManager: ebSpreadManager.getMultiAreaManager()){
				DimNumberData dimNumberData = new DimNumberData();
				// Area cells are kept in area coordinates; this start is added to give sheet
				// coordinates.
				MultiAreaManager.ValueArea valueRowColStart = multiAreaManager.getValueAreaStart();
				int row_start = valueRowColStart.getRow_start();
				int col_start = valueRowColStart.getCol_start();
				List<String> row_dimnums = multiAreaManager.getRowpartitionDims();//行维度
				int rowMemberSize = multiAreaManager.getRowpartitionDimMems().size();
				List<String> col_dimnums = multiAreaManager.getColpartitionDims();//列维度
				// Header counts include the dimension property columns as well as the dimensions.
				int rowHeadDimsCount = row_dimnums.size();
				int colHeadDimsCount = col_dimnums.size();
				if(multiAreaManager.getDimPropertys() != null) {
					rowHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), row_dimnums);
					colHeadDimsCount += DimPropertyHelper.getPropertyCount(multiAreaManager.getDimPropertys(), col_dimnums);
				}

				ISheet sheet = multiAreaManager.getData().getDataSheet();
				int rowSize = multiAreaManager.getRowpartitionDimMems().size();
				// The walk runs up to the larger of the view end and the member count; rows that
				// map outside the area are skipped below.
				int endRow = Math.max(viewArea.endrow,rowMemberSize);
				for (int viewRow = viewArea.getStartrow(); viewRow <= endRow; viewRow ++) {
					if (refreshedRows != null && refreshedRows.contains(viewRow)) {
						continue;
					}
					int row = viewRow;
					// For areas whose float position is 1, column header rows sit above the data.
					// Example: start 5, 2 header rows and view row 9 give member row 2; otherwise
					// 9-5 gives 4.
					if (multiAreaManager.getFloatonWhere() == 1) {//在下方，索引从无属性维个数开始
						row = row - row_start - colHeadDimsCount;
					} else {
						row = row - row_start;
					}
					if (row < 0 || row > rowSize - 1) {//滚动时的容错处理
						continue;
					}
					List<CellDimMember> row_dimMembers = multiAreaManager.getRowpartitionDimMems().get(row);//行维成员
					if (row_dimMembers == null || row_dimMembers.isEmpty()) {
						continue;
					}
					// Rows whose non-property members don't cover every row dimension are skipped.
					long rowDimCount = row_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
					if (row_dimnums.size() != rowDimCount) {
						continue;
					}
					int relativerow = row;
					// Adds the header rows back to reach the row inside the area sheet.
					if (multiAreaManager.getFloatonWhere() == 1) {
						relativerow = row + colHeadDimsCount;
					}
					for (int col = 0; col < multiAreaManager.getColpartitionDimMems().size(); col++) {

						List<CellDimMember> col_dimMembers = multiAreaManager.getColpartitionDimMems().get(col);//列维度成员
						if (col_dimMembers == null || col_dimMembers.isEmpty()) {//没有列维成员的，不刷新
							continue;
						}
						// Columns whose non-property members don't cover every column dimension
						// are skipped.
						long colDimCount = col_dimMembers.stream().filter(dimmem -> dimmem != null && !dimmem.isProperty()).count();
						if (col_dimnums.size() != colDimCount) {
							continue;
						}
						membersKey = new MembersKey();
						String metricNumber = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers, multiAreaManager,null,dimNumberData);
						// Cells are skipped when a header member is missing or when no metric was
						// found on the page, row or column.
						if (metricNumber == null) {
							continue;
						}
						int relativecol = col;
						// With float position 0 the row header columns come first. Example: 2 row
						// dimensions plus 1 property give 3, so column 0 maps to area column 3.
						if (multiAreaManager.getFloatonWhere() == 0) {
							relativecol = col + rowHeadDimsCount;
						}
						ECell cell = sheet.getECellNotAdd(relativerow, relativecol);
						Object oldvalue = cell == null ? null : cell.getValue();
						Object newvalue = querydatas.get(membersKey);
						// The cell is created here even if its value does not change.
						if (cell == null) {
							cell = sheet.getECell(relativerow, relativecol);
						}
						// 批注
						String cellTagDy = membersKeyMap.get(membersKey);
						if (cellTagDy != null) {
							// Position is taken from area coordinates plus offsets, before the
							// cell's own row and column are shifted below.
							String posStr = ExcelUtils.xy2Pos(cell.getCol()+ col_start, cell.getRow()+ row_start);
							rangesRemarkMap.put(posStr , cellTagDy);
							attachementRanges.add(posStr);
						}

						if (relationGraphPointMemberMap != null && relationGraphPointMemberKey.getKeys() != null && membersKey.equals(relationGraphPointMemberKey)) {
							//构造一个单元格区域
							relationGraphCellAreas.add(new CellArea(cell.getRow() + row_start, cell.getCol() + col_start, 1, 1));
						}

						newvalue = getRealValueWithDataUnit(unit, unitSetting.get(metricNumber), newvalue);
						// Unlike the single-sheet walk, zero is written as zero; on a change the
						// cell's own row and column are overwritten with sheet coordinates so the
						// payload carries them.
						if ((newvalue == null || !newvalue.equals(oldvalue)) && (newvalue != null || oldvalue != null)) {//全空的情况下不需要进行 新建cell不必要的set事件
							cell.setValue(newvalue);
							cell.setRow(cell.getRow() + row_start);
							cell.setCol(cell.getCol() + col_start);
							packageCells(parameters, cell);
						}
					}
				}
			}
			if(parameters.size()>0) {
				spreadContainer.updateCellValue(parameters);
			}
			if(attachementRanges.size() > 0){  // 数据批注
				AttachmentHelper.setTaskCellTagsByRange(attachementRanges, true, spreadContainer);
			}
			if (rangesRemarkMap.size() > 0) {
				AttachmentHelper.setCellCommonByRange(rangesRemarkMap, true, spreadContainer);
			}
			setRelationGraphCellStyle();
		}
	}

	private Object getRealValueWithDataUnit(BigDecimal unit, Pair<Boolean, BigDecimal> unitSetting, Object value) {
		// Only Long and BigDecimal values are scaled; text and other values pass through.
		if (value instanceof Long || value instanceof BigDecimal) {
			// A metric setting that does not follow the report unit and has its own divisor
			// replaces the template unit.
			if(unitSetting!=null&&Boolean.FALSE.equals(unitSetting.p1)&&unitSetting.p2!=null){
				unit = unitSetting.p2;
			}
			// A null unit leaves the value as is. Example: unit 10000 turns 1234500 into 123.45;
			// divide has no MathContext, which is exact for powers of ten.
			if(unit != null){
				if (value instanceof Long) {
					value = BigDecimal.valueOf((long)value).divide(unit);
				} else if(value instanceof BigDecimal) {
					value = ((BigDecimal)value).divide(unit);
				}
			}
		}
		return value;
	}

	public static BigDecimal getDataUnit(String dataunit){
		BigDecimal unit = null;
		// Empty or "0" means no scaling; "3" gives 1000. A negative value makes pow throw
		// ArithmeticException and non-numeric text makes parseInt throw NumberFormatException.
		if(kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)){
			unit = BigDecimal.TEN.pow(Integer.parseInt(dataunit));
		}
		return unit;
	}

	public static Map<String, Pair<Boolean, BigDecimal>> getUnitSettings(ITemplateModel templateModel){
		String reportUnit = null;
		// The report unit name is "unit" plus the template's data unit, or "unit0" when the
		// template record is not cached or has no data unit.
		DynamicObject templateObject = BusinessDataServiceHelper.loadSingleFromCache(templateModel.getTemplateBaseInfo().getId(), "eb_templateentity");
		if (templateObject != null && templateModel.getTemplateBaseInfo() != null && templateModel.getTemplateBaseInfo().getDataunit() != null ) {
			reportUnit = "unit" + templateModel.getTemplateBaseInfo().getDataunit();
		} else {
			reportUnit = "unit" + "0";
		}
		Map<Object, DynamicObject> metricsMap = getMetricsMap(templateModel.getModelId());
		return getUnitSettings(templateModel, reportUnit, metricsMap);
	}


	public static Map<String, Pair<Boolean, BigDecimal>> getUnitSettings(ITemplateModel templateModel,String reportUnit,Map<Object, DynamicObject> metricsMap){
		// Each metric number maps to a pair: whether it follows the report unit, and its divisor;
		// getRealValueWithDataUnit uses the divisor only when the first part is false.
		Map<String, Pair<Boolean, BigDecimal>> unitSetting = new HashMap<>(16);
		if(templateModel.getMetricCellStyleInfo() != null &&
				!templateModel.getMetricCellStyleInfo().isEmpty()){
			for(MetricCellStyleInfo info : templateModel.getMetricCellStyleInfo()){
				if(info.getMetricNumber() == null || info.getUseRptunit() == null){
					continue;
				}
				// Metric styles on the template come first; currency and non-monetary metrics use
				// the report unit or their own unit, every other type divides by 1.
				if(MetricDataTypeEnum.CURRENCY.getIndex().equals(info.getDatatype()+"") ||
						MetricDataTypeEnum.NONMONETARY.getIndex().equals(info.getDatatype()+"")){
					if(info.getUseRptunit()){
						unitSetting.put(info.getMetricNumber(), Pair.onePair(info.getUseRptunit(),MetricUtils.unitStr2BigDecimal(reportUnit)));
					}else{
						unitSetting.put(info.getMetricNumber(), Pair.onePair(info.getUseRptunit(),MetricUtils.unitStr2BigDecimal(info.getUnit())));
					}
				}else{
					unitSetting.put(info.getMetricNumber(), Pair.onePair(false,BigDecimal.ONE));
				}

			}
		}
		// Leaf metrics of the model without a style get defaults: currency follows the report
		// unit, everything else divides by 1.
		if(metricsMap!=null) {
			for (DynamicObject dynamicObject : metricsMap.values()) {
				String number = dynamicObject.getString("number");
				String dataType = dynamicObject.getString("datatype");
				Integer decimalnum = dynamicObject.getInt("decimalnum");
				if (!unitSetting.containsKey(number)) {
					if(MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)){
						unitSetting.put(number, Pair.onePair(Boolean.TRUE, MetricUtils.unitStr2BigDecimal(reportUnit)));
					}else if(MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)){
						unitSetting.put(number, Pair.onePair(Boolean.FALSE, BigDecimal.ONE));
					}else{
						unitSetting.put(number, Pair.onePair(Boolean.FALSE, BigDecimal.ONE));
					}
				}
			}
		}
		return unitSetting;
	}

	private static Map<Object, DynamicObject> getMetricsMap(Long modelId) {
		// Loads only leaf metric members of the model, with their number, data type and decimal
		// count.
		return BusinessDataServiceHelper.loadFromCache("epm_metricmembertree", "number,datatype,decimalnum", new QFilter[]{
				new QFilter("model", "=", modelId),
				new QFilter("isleaf", "=", Boolean.TRUE)});
	}

	/**
	 * 获取dimensionMembers，同时返回指标编码
	 */
	private String getDimNumbers(MembersKey membersKey,Map<String, Integer> dimindexs,
								   List<String> row_dimnums,List<String> col_dimnums,
								   List<CellDimMember> row_dimMembers,List<CellDimMember> col_dimMembers,MultiAreaManager multiAreaManager,
								   MembersKey relationGraphPointMemberKey, DimNumberData dimNumberData) {

		// Fills membersKey with member numbers at the slots given by dimindexs and returns the
		// cell's metric number; page members are cached in dimNumberData, and a null row or column
		// member makes it return null without touching the key.
		Map<String, String> relationGraphPointMemberMap = getRelationGraphPointMemberMap();
		String[] dimensionMembers = new String[dimindexs.size() + 1];
		String[] relationGraphMembers = new String[dimindexs.size() + 1];
		//指标编码
		String metricNumber = null;
		boolean isRelationGraphFlag = false;
		// First call for this DimNumberData: fills the page arrays from the spread manager's page
		// dimensions, then lets area page dimensions replace them.
		if (dimNumberData.pageDimensionMembers == null || dimNumberData.pageRelationGraphMembers == null) {
			dimNumberData.pageDimensionMembers = new String[dimindexs.size() + 1];
			dimNumberData.pageRelationGraphMembers = new String[dimindexs.size() + 1];

			for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry: ebSpreadManager.getPageViewDims().entrySet()) {
				if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
					// A Metric page member is resolved through the model cache to get its number.
					dimNumberData.metricNumber = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), null, pageViewDimMemberEntry.getValue().getNumber()).getNumber();
				}
				dimNumberData.pageDimensionMembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber();
				if (relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(pageViewDimMemberEntry.getKey())) {
					dimNumberData.pageRelationGraphMembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = relationGraphPointMemberMap.get(pageViewDimMemberEntry.getKey());
					// The relation-graph flag is set only by global page dimensions; area page
					// dimensions add relation members only once it is set.
					dimNumberData.isRelationGraphFlag = true;
				}
			}
			if (multiAreaManager != null && multiAreaManager.getAreaPageViewDims() != null) {
				for (Map.Entry<String, PageViewDimMember> pageViewDimMemberEntry: multiAreaManager.getAreaPageViewDims().entrySet()) {
					if ("Metric".equals(pageViewDimMemberEntry.getKey())) {
						dimNumberData.metricNumber = modelCacheHelper.getMember(pageViewDimMemberEntry.getKey(), null, pageViewDimMemberEntry.getValue().getNumber()).getNumber();
					}
					dimNumberData.pageDimensionMembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = pageViewDimMemberEntry.getValue().getNumber();
					if (dimNumberData.isRelationGraphFlag && relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(pageViewDimMemberEntry.getKey())) {
						dimNumberData.pageRelationGraphMembers[dimindexs.get(pageViewDimMemberEntry.getKey())] = relationGraphPointMemberMap.get(pageViewDimMemberEntry.getKey());
					}
				}
			}
		}

		// Copies the cached page arrays so per-cell writes don't change them.
		System.arraycopy(dimNumberData.pageDimensionMembers, 0, dimensionMembers, 0, dimNumberData.pageDimensionMembers.length);
		System.arraycopy(dimNumberData.pageRelationGraphMembers, 0, relationGraphMembers, 0, dimNumberData.pageRelationGraphMembers.length);

		isRelationGraphFlag = dimNumberData.isRelationGraphFlag;
		metricNumber = dimNumberData.metricNumber;
		Map<String, Integer> rowDimPosMap;
		// Row header positions are worked out once per DimNumberData; without an area manager they
		// stay null and dimension i is read at position i.
		if (!dimNumberData.initRowDimPos) {
			rowDimPosMap = dimNumberData.rowDimPosMap =  multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			dimNumberData.initRowDimPos = true;
		} else {
			rowDimPosMap = dimNumberData.rowDimPosMap;
		}

		int len = row_dimnums.size();
		for (int i = 0; i < len; i++) {
			String dimKey = row_dimnums.get(i);
			int realPos = rowDimPosMap == null ? i : rowDimPosMap.get(dimKey);
			CellDimMember cellDimMember = row_dimMembers.get(realPos);
			if (cellDimMember == null) {
				return null;
			}
			// A metric member in the row overrides the page metric.
			if (cellDimMember instanceof MetricCellDimMember) {
				metricNumber = String.valueOf(((MetricCellDimMember)cellDimMember).getDimMemberNumber());
			}
			dimensionMembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
			if (isRelationGraphFlag && relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(dimKey)) {
				relationGraphMembers[dimindexs.get(dimKey)] = relationGraphPointMemberMap.get(dimKey);
			}

		}

		// Column header positions are cached the same way as rows.
		Map<String, Integer> colDimPosMap;
		if (!dimNumberData.initColDimPos) {
			colDimPosMap = dimNumberData.colDimPosMap = multiAreaManager == null ? null : DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());
			dimNumberData.initColDimPos = true;
		} else {
			colDimPosMap = dimNumberData.colDimPosMap;
		}
		int len1 = col_dimnums.size();
		for (int i = 0; i < len1; i++) {
			String dimKey = col_dimnums.get(i);
			int realPos = colDimPosMap == null ? i : colDimPosMap.get(dimKey);
			CellDimMember cellDimMember = col_dimMembers.get(realPos);
			if (cellDimMember == null) {
				return null;
			}
			// Columns are read after rows, so a column metric wins over a row metric.
			if (cellDimMember instanceof MetricCellDimMember) {
				metricNumber = String.valueOf(((MetricCellDimMember)cellDimMember).getDimMemberNumber());
			}
			dimensionMembers[dimindexs.get(dimKey)] = cellDimMember.getDimMemberNumber();
			if (isRelationGraphFlag && relationGraphPointMemberMap != null && relationGraphPointMemberMap.containsKey(dimKey)) {
				relationGraphMembers[dimindexs.get(dimKey)] = relationGraphPointMemberMap.get(dimKey);
			}
		}
		// The shared relation-graph key is replaced only when some page dimension matched;
		// dimensions without a relation member stay null in it.
		if (isRelationGraphFlag) {
			this.relationGraphPointMemberKey.setKeys(relationGraphMembers);
		}
		membersKey.setKeys(dimensionMembers);
		return metricNumber;
	}

	/**
	 * Per-walk cache for getDimNumbers: page member arrays, the page metric and header position
	 * maps, so repeated cells don't rebuild them.
	 */
	public static class DimNumberData {

		//页面维成员及关系图成员
		public String[] pageDimensionMembers = null, pageRelationGraphMembers = null;
		/**
		 * Set when a global page dimension has a relation-graph member.
		 */
		private boolean isRelationGraphFlag = false;
		private String metricNumber = null;
		public boolean initRowDimPos = false;
		public Map<String, Integer> rowDimPosMap = null;
		public boolean initColDimPos = false;
		public Map<String, Integer> colDimPosMap = null;
	}
	
	public IEbSpreadManager getEbSpreadManager() {
		return ebSpreadManager;
	}

	/**
	 * Window of sheet rows and columns to refresh; -1 marks a bound that was never set.
	 */
	public static class ViewArea  implements Serializable {

		private static final long serialVersionUID = 3948074145331879960L;
		// 行
		private int startrow  = -1;//开始行
		private int endrow = -1;//结束行
		// 列
		private int startcol = -1;
		private int endcol  = -1;

		public ViewArea(int startrow, int endrow, int startcol, int endcol,ISheet sheet) {
			// Clamps to the sheet's value area. Example: rows 0..5000 with value start row 3 and
			// 200 real rows give 3..200.
			this.startrow = Math.max(startrow, sheet.getValueAreaRowStart());
			this.endrow = Math.min(endrow, sheet.getRealMaxRows());
			this.startcol = Math.max(startcol, sheet.getValueAreaColStart());
			this.endcol = Math.min(endcol, sheet.getRealMaxCols());
		}

		public ViewArea(int startrow, int endrow, int startcol, int endcol) {
			this.startrow = startrow;
			this.endrow = endrow;
			this.startcol = startcol;
			this.endcol = endcol;
		}

		public ViewArea(int startrow, int endrow, int startcol, int endcol,  RangeModel rangeModel) {
			// Clamps the window to the given range model's bounds.
			this.startrow = Math.max(startrow, rangeModel.getY_start());
			this.endrow = Math.min(endrow, rangeModel.getY_end());
			this.startcol = Math.max(startcol, rangeModel.getX_start());
			this.endcol = Math.min(endcol, rangeModel.getX_end());
		}

		public int getStartrow() {
			return startrow;
		}

		public int getEndrow() {
			return endrow;
		}

		public int getStartcol() {
			return startcol;
		}

		public int getEndcol() {
			return endcol;
		}

		public static ViewArea ofFirstScreenView(){
			// Fixed first-screen window of rows 0..1000 and columns 0..50, not clamped to any
			// sheet.
			return new ViewArea(0, 1000, 0, 50);
		}

		@Override
		public String toString() {
			return "ViewArea{" +
					"startrow=" + startrow +
					", endrow=" + endrow +
					", startcol=" + startcol +
					", endcol=" + endcol +
					'}';
		}
	}

	/**
	 * 导出报表标识
	 * @param export
	 */
	public void setExport(boolean export) {
		// Has the same effect as the three-argument onlyQueryData and stays in force for later
		// queries.
		isExport = export;
	}
}
