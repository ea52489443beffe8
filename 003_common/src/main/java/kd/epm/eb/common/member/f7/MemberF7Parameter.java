/*
 * Holds every setting a member-selection (F7) dialog needs and turns them into query conditions
 * for member trees and lists. Callers fill ids and switches through setters, then `loadData`
 * resolves the model, dimension, business model, view and root member records, changing some
 * settings on the way. `filters` and `listFilter` then build `QFBuilder` conditions from those
 * settings, the user's permission ids and the selection ranges, while `fields` and `orderBy`
 * supply columns and sort. Selections are kept as "id@scope" strings so they serialize as a plain
 * list. Loaded records, caches and permission sets are transient and are rebuilt lazily on first
 * use after a round trip.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dimension.DimensionUtils;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.AuditTrailUseEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.viewgroup.ViewGroupServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.jetbrains.annotations.NotNull;

public class MemberF7Parameter implements Serializable {

	private static final Log log = LogFactory.getLog(MemberF7Parameter.class);

	private static final long serialVersionUID = 8928116518614915727L;

	/**
	 * 数据展示类型，0：默认，1：范围，2：虚拟成员
	 */
	public static final int DEFAULT_SHOW = 0,  SHOW_RANGE = 1, VIRTUAL_SHOW = 2;
	/**
	 * Values for `variableType`. `VARIABLE_TYPE_ALL` is the value the field starts with.
	 */
	public static final int VARIABLE_TYPE_ALL = 0,VARIABLE_TYPE_BP_VAR = 1,VARIABLE_TYPE_YEAR_VAR=2;
	//加载根节点名称
	public String rootText;

	/**
	 * No-arg constructor; every setting starts at its field initializer.
	 */
	public MemberF7Parameter() {
	}

	/**
	 * 本地模型缓存操作类
	 */
	@JSONField(serialize = false, deserialize = false)
	private transient IModelCacheHelper modelCacheHelper = null;

	/**
	 * 获取模型缓存操作对象
	 *
	 * @return
	 */
	@JSONField(serialize = false, deserialize = false)
	public IModelCacheHelper getModelCacheHelper() {
		// Created on first use from `getModelId()`, so the model id must be set before the first
		// call. A later change of `modelId` does not refresh the cached helper unless
		// `setModelCacheHelper` replaces it.
		if (modelCacheHelper == null) {
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCacheHelper;
	}

	/**
	 * 若传入则使用传入的modelCacheHelper
	 *
	 * @param modelCacheHelper
	 */
	@JSONField(serialize = false, deserialize = false)
	public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
		// Passing null makes the next `getModelCacheHelper` call rebuild the helper from the
		// current model id.
		this.modelCacheHelper = modelCacheHelper;
	}

	/**
	 * 属性缓存
	 */
	@JSONField(serialize = false, deserialize = false)
	private transient MemberPropCache propCache = null;

	/**
	 * Built lazily per model id, like `getModelCacheHelper`. Changing `modelId` afterwards leaves
	 * the old cache in place.
	 */
	@JSONField(serialize = false, deserialize = false)
	public MemberPropCache getPropCache() {
		if (propCache == null) {
			propCache = MemberPropCacheService.getOrCreate(getModelId());
		}
		return this.propCache;
	}

	/**
	 * 功能点
	 */
	private int functionType = 0;

	/**
	 * Only the values 1 and 2 are read in this class. 2 makes `loadData` skip all loading, and
	 * `stepLoad` allows step loading only for 1 or 2. The default 0 enables neither.
	 */
	public void setFunctionType(int functionType) {
		this.functionType = functionType;
	}

	public int getFunctionType() {
		return this.functionType;
	}

	/**
	 * 选择场景类型，普通场景，浮动层
	 */
	private F7PatternEnum pattern = F7PatternEnum.NORMAL;

	public F7PatternEnum getPattern() {
		return pattern;
	}

	/**
	 * `FLOAT` makes `canShowCustomProperty` true for every tree model.
	 */
	public void setPattern(F7PatternEnum pattern) {
		this.pattern = pattern;
	}

	/**
	 * Required: `check` rejects a null id, and the lazy caches, filters and permission lookups all
	 * key on it.
	 */
	private Long modelId = null;

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getModelId() {
		return this.modelId;
	}

	private Long ebModelId = null;

	public Long getEbModelId() {
		return this.ebModelId;
	}

	public void setEbModelId(Long ebModelId) {
		this.ebModelId = ebModelId;
	}

	private String modelNumber = null;

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getModelNumber() {
		return this.modelNumber;
	}

	/**
	 * When null and `loadDefaultBusModel` is on, `loadData` fills it with the model's default
	 * business model. Permission lookups pass 0 in place of null.
	 */
	private Long busModelId = null;

	public Long getBusModelId() {
		return busModelId;
	}

	// 设置方案后同时加载方案相关的视图信息
	@SdkDeprecated
	public void setBusModelId(Long busModelId) {
		this.busModelId = busModelId;
		// Loads the business model record at once. For dimensions with view tables this may also
		// set `viewGroupId` and a default `viewId`. With null it returns early, so the earlier
		// record and view stay.
		loadBusModel();
	}

	/**
	 * Null means the account filter uses every data set of the business model. Otherwise these ids
	 * plus the default id 0 are used.
	 */
	private List<Long> datasetIds = null; // 数据集

	public List<Long> getDatasetIds() {
		return this.datasetIds;
	}

	@SdkDeprecated
	public void setDatasetId(@NotNull Long datasetId) {
		// A null id leaves the current list untouched. Any other id replaces the list with a
		// one-element list.
		if (IDUtils.isNull(datasetId)) {
			return;
		}
		this.datasetIds = new ArrayList<>();
		this.datasetIds.add(datasetId);
	}

	/**
	 * Stores the given list reference as is; null restores the business-model-wide data set
	 * behaviour.
	 */
	public void setDatasetIds(@NotNull List<Long> datasetIds) {
		this.datasetIds = datasetIds;
	}

	private Long dimensionId = null; // 维度

	public void setDimensionId(Long dimensionId) {
		this.dimensionId = dimensionId;
		// Clearing the loaded dimension and its derived numbers makes `loadData` reload them.
		// `loadBusModel` runs before that reload with a null tree model, so its view-group and
		// default-view step is skipped until `loadData` supplies the dimension.
		this.dimension = null;
		this.entityNumber = null;
		this.dimensionNumber = null;
		loadBusModel();
	}

	public Long getDimensionId() {
		return this.dimensionId;
	}

	/**
	 * Filled by `loadData` from the dimension record. Most filter and field choices compare it
	 * with system dimension numbers.
	 */
	private String dimensionNumber = null;

	public void setDimensionNumber(String dimensionNumber) {
		this.dimensionNumber = dimensionNumber;
	}

	public String getDimensionNumber() {
		return this.dimensionNumber;
	}

	private String dimensionName = null;

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getDimensionName() {
		return this.dimensionName;
	}

	private Long viewId = null;

	public void setViewId(Long viewId) {
		this.viewId = viewId;
		// Dropping the loaded view record makes `loadData` query the record for the new id.
		this.view = null;
	}

	public Long getViewId() {
		return this.viewId;
	}

	/**
	 * True only when a view id is set on a non-EB model. `isEb` caches its answer at first call,
	 * so the model should be set before this runs.
	 */
	public boolean isView() {
		return IDUtils.isNotNull(getViewId()) && !isEb();
	}

	/**
	 * Set by `loadBusModel` from the business model's dimension-to-group map.
	 * `queryViewIdByMemberId` limits candidate views to this group's views.
	 */
	private Long viewGroupId = null;

	public void setViewGroupId(Long viewGroupId) {
		this.viewGroupId = viewGroupId;
	}

	public Long getViewGroupId() {
		return this.viewGroupId;
	}

	/**
	 * When non-empty, `queryViewIdByMemberId` also limits candidate views to these ids.
	 */
	private List<Long> viewIds = null;

	public List<Long> getViewIds() {
		return this.viewIds;
	}

	public void setViewIds(List<Long> viewIds) {
		this.viewIds = viewIds;
	}

	/**
	 * When true, `loadData` fills a missing business model id with the model's default.
	 */
	private boolean loadDefaultBusModel = true;

	public boolean isLoadDefaultBusModel() {
		return this.loadDefaultBusModel;
	}

	public void setLoadDefaultBusModel(boolean loadDefaultBusModel) {
		this.loadDefaultBusModel = loadDefaultBusModel;
	}

	/**
	 * When false, `queryViewIdByMemberId` never proposes a view, so `setSelectIds(Map)` leaves
	 * `viewId` alone.
	 */
	private boolean switchViewBySelMem = true; // 当选中成员不在当前视图时，切换视图

	public boolean isSwitchViewBySelMem() {
		return this.switchViewBySelMem;
	}

	// 默认开启
	public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
		this.switchViewBySelMem = switchViewBySelMem;
	}

	private Long memberId = null;
	private Set<Long> propValIdFilter;

	public void setMemberId(Long memberId) {
		this.memberId = memberId;
	}

	public Long getMemberId() {
		return this.memberId;
	}

	// 属性值ID过滤
	public Set<Long> getPropValIdFilter() {
		return propValIdFilter;
	}

	// 属性值ID集合
	public void setPropValIdFilter(Set<Long> propValIdFilter) {
		this.propValIdFilter = propValIdFilter;
	}

	private boolean showMoveBtn = true;

	public boolean isShowMoveBtn() {
		return this.showMoveBtn;
	}

	public void setShowMoveBtn(boolean showMoveBtn) {
		this.showMoveBtn = showMoveBtn;
	}

	/**
	 * Selected members are stored as "memberId@scope" strings. `toArrays` and `toMap` convert
	 * between this list and an ordered Long-to-Integer map, e.g. {1001=3} becomes ["1001@3"] and
	 * back.
	 */
	private List<String> selectIds = null;

	/**
	 * Stores the strings as given, without the permission filtering and view switching that the
	 * Map overload performs.
	 */
	public void setSelectIds(List<String> selectIds) {
		this.selectIds = selectIds;
	}

	public List<String> getSelectIds() {
		return this.selectIds;
	}

	/**
	 * `$filters` excludes members whose number is in this set.
	 */
	private Set<String> hideNumbers = null;

	// 隐藏的成员编码
	public void setHideNumbers(Set<String> hideNumbers) {
		this.hideNumbers = hideNumbers;
	}

	public Set<String> getHideNumbers() {
		return this.hideNumbers;
	}

	private Set<String> disableNumbers = null;

	// 不可选的成员编码
	public void setDisableNumbers(Set<String> disableNumbers) {
		this.disableNumbers = disableNumbers;
	}

	public Set<String> getDisableNumbers() {
		return this.disableNumbers;
	}

	/**
	 * When set, `$filters` keeps only members whose parent has this number.
	 */
	private String parentNumber;

	// 指定父节点编码
	public void setParentNumber(String parentNumber) {
		this.parentNumber = parentNumber;
	}

	public String getParentNumber() {
		return parentNumber;
	}

	// 权限组相关维度
	private List<String> dimNums4PermGroup;

	public List<String> getDimNums4PermGroup() {
		return dimNums4PermGroup;
	}

	public void setDimNums4PermGroup(List<String> dimNums4PermGroup) {
		this.dimNums4PermGroup = dimNums4PermGroup;
	}

	/**
	 * Parses `selectIds` on every call. Returns null when nothing is stored and skips malformed
	 * entries.
	 */
	@JSONField(serialize = false, deserialize = false)
	public Map<Long, Integer> getSelectedData() {
		return toMap(getSelectIds());
	}

	@JSONField(serialize = false, deserialize = false)
	public void setSelectIds(Map<Long, Integer> selectIds) {
		// Drops members the user may not read before storing. If none remain, `selectIds` becomes
		// null and the view is kept.
		Map<Long, Integer> _selectIds = filterSelectedData(selectIds);
		this.selectIds = toArrays(_selectIds);
		if (_selectIds == null || _selectIds.isEmpty()) {
			return;
		}

		// Looks for a view that holds all remaining members. A non-null result replaces `viewId`,
		// which also clears the loaded view record.
		Long viewId = queryViewIdByMemberId(_selectIds.keySet());

		if (IDUtils.isNotNull(viewId)) {
			setViewId(viewId);
		}
	}

	/**
	 * Returns an empty map for null or empty input. Returns the input itself when permission
	 * checking is off or the user is unrestricted (null permission set). Otherwise it builds a new
	 * ordered map: members found in the cached dimension are kept only if permitted, and ids
	 * missing from the cache are kept unchecked. Example: permission {1,2}, cached members 1 and
	 * 3, input {1,3,9} gives {1,9}. The permission set comes from the once-per-instance
	 * `loadPermission`.
	 */
	protected Map<Long, Integer> filterSelectedData(Map<Long, Integer> selectIds) {
		if (selectIds == null || selectIds.isEmpty()) {
			return Collections.emptyMap();
		}
		if (!isVerifyPermission()) {
			return selectIds;
		}
		Set<Long> _permissionIds = loadPermission();
		if (_permissionIds == null) {
			return selectIds;
		}
		IModelCacheHelper modelCache = getModelCacheHelper();
		// A dimension missing from the cache makes every id count as uncached, so all are kept.
		Dimension dimension = modelCache.getDimension(getDimensionNumber());
		Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
		for (Map.Entry<Long, Integer> entry : selectIds.entrySet()) {
			Member member = dimension != null ? dimension.getMember(getViewId(), entry.getKey()) : null;
			if (member != null) {
				if (_permissionIds.contains(entry.getKey())) {
					_selectIds.put(entry.getKey(), entry.getValue());
				}
			} else {
				//not cache default with no acl
				_selectIds.put(entry.getKey(), entry.getValue());
			}
		}
		return _selectIds;
	}

	/**
	 * Each id gets the `RangeEnum.ONLY` scope and goes through the Map overload, so permission
	 * filtering and view switching apply. Null clears the selection without either step.
	 */
	@JSONField(serialize = false, deserialize = false)
	public void setSelectIds(Set<Long> selectIds) {
		if (selectIds == null) {
			this.selectIds = null;
		} else {
			Map<Long, Integer> _selectIds = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
			for (Long selectId : selectIds) {
				_selectIds.put(selectId, RangeEnum.ONLY.getIndex());
			}
			this.setSelectIds(_selectIds);
		}
	}

	/**
	 * A null id is ignored and the previous selection stays. Any other id replaces the whole
	 * selection with that single member.
	 */
	@JSONField(serialize = false, deserialize = false)
	public void setSelectId(Long selectId) {
		if (IDUtils.isNull(selectId)) {
			return;
		}
		setSelectIds(Collections.singleton(selectId));
	}

	/**
	 * An empty map is stored as null rather than an empty list, so `getSelectIds` returns null
	 * after clearing.
	 */
	@JSONField(serialize = false, deserialize = false)
	private List<String> toArrays(Map<Long, Integer> selectIds) {
		if (selectIds == null || selectIds.isEmpty()) {
			return null;
		}
		List<String> _selectIds = Lists.newArrayListWithExpectedSize(selectIds.size());
		for (Map.Entry<Long, Integer> entry : selectIds.entrySet()) {
			_selectIds.add(entry.getKey() + "@" + entry.getValue());
		}
		return _selectIds;
	}

	/**
	 * Entries without exactly one "@" are skipped silently. Entries whose parts fail to parse as
	 * numbers are logged and skipped. A repeated id overwrites the earlier scope but keeps its
	 * first position in the ordered map.
	 */
	@JSONField(serialize = false, deserialize = false)
	private Map<Long, Integer> toMap(List<String> selectIds) {
		if (selectIds == null || selectIds.isEmpty()) {
			return null;
		}
		Map<Long, Integer> selectIdMap = Maps.newLinkedHashMapWithExpectedSize(selectIds.size());
		for (String entry : selectIds) {
			String[] idAndScope = entry.split("@");
			if (idAndScope.length == 2) {
				try {
					Long memberId = Long.valueOf(idAndScope[0]);
					Integer scope = Integer.valueOf(idAndScope[1]);
					selectIdMap.put(memberId, scope);
				} catch (Exception ex) {
					log.error("selectedIds-trans-error:", entry);
				}
			}
		}
		return selectIdMap;
	}

	/**
	 * Builds one row per parsed selection, in stored order. A non-null scope goes into the row's
	 * data map under "scope". An empty selection yields an empty collection, never null.
	 */
	@JSONField(serialize = false, deserialize = false)
	public ListSelectedRowCollection selectedListRows() {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		Map<Long, Integer> _selectIds = getSelectedData();
		if (_selectIds == null || _selectIds.isEmpty()) {
			return rows;
		}
		for (Map.Entry<Long, Integer> entry : _selectIds.entrySet()) {
			ListSelectedRow row = new ListSelectedRow(entry.getKey());
			if (entry.getValue() != null) {
				Map<String, Object> dataMap = new HashMap<>();
				dataMap.put("scope", entry.getValue());
				row.setDataMap(dataMap);
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Returns a view of this model and dimension that contains every given member, read from the
	 * view-member table. Returns null when there is no business model, no member ids, no model or
	 * dimension id, when the current view already holds them all, or when switching is off.
	 * Example: members {5,6}; view A holds {5,6,7} and view B holds {5}, so only A qualifies.
	 */
	private Long queryViewIdByMemberId(Set<Long> memberIds) {
		if (IDUtils.isNull(getBusModelId())) {
			return null;
		}
		if (memberIds == null || memberIds.isEmpty()) {
			return null;
		}
		if (IDUtils.isNull(getModelId()) || IDUtils.isNull(getDimensionId())) {
			log.warn("modelId or dimensionId is null.");
			return null;
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fmemberid, fviewid from t_eb_viewmember where ");
		sql.append("fmodelid = ?", new Object[] { getModelId() });
		sql.append(" and fdimensionid = ?", new Object[] { getDimensionId() });
		// The view-group restriction applies only when `loadBusModel` resolved a group for this
		// dimension.
		if (IDUtils.isNotNull(getBusModelId()) && IDUtils.isNotNull(getViewGroupId())) {
			sql.append(" and ");
			sql.appendIn("fviewid",
					ViewGroupServiceHelper.getInstance().getAllViewByGroupId(Collections.singletonList(getViewGroupId())).toArray());
		}
		if (CollectionUtils.isNotEmpty(getViewIds())) {
			sql.append(" and ");
			sql.appendIn("fviewid", getViewIds().toArray());
		}
		sql.append(" and ");
		sql.appendIn("fmemberid", memberIds.toArray());
		Map<Long, Set<Long>> viewMemberMap = Maps.newHashMapWithExpectedSize(16);
		// Rows are grouped by view id so that `containsAll` can test each view against the full
		// member set.
		try (DataSet ds = DB.queryDataSet("queryViewId", BgBaseConstant.epm, sql)) {
			if (ds != null) {
				Set<Long> _memberIds = null;
				for (Row row : ds) {
					_memberIds = viewMemberMap.computeIfAbsent(row.getLong("fviewid"), f -> Sets.newHashSet());
					_memberIds.add(row.getLong("fmemberid"));
				}
			}
		}
		Set<Long> viewIds = Sets.newHashSetWithExpectedSize(16);
		Long viewId = null;
		for (Map.Entry<Long, Set<Long>> entry : viewMemberMap.entrySet()) {
			if (entry.getValue().containsAll(memberIds)) {
				viewIds.add(entry.getKey());
			}
		}

		// Returning null here keeps the current view when it already holds every selected member.
		if (IDUtils.isNotNull(getViewId()) && viewIds.contains(getViewId())) {
			return null;
		}
		if (isSwitchViewBySelMem() && !viewIds.isEmpty()) {
			// When several views qualify, HashSet iteration order decides which one is returned.
			viewId = viewIds.iterator().next();
		}
		return viewId;
	}

	/**
	 * Member id to range index. `listFilter` expands each entry through the model cache into
	 * member ids.
	 */
	private Map<Long, Integer> selectRange = null;

	public void setSelectRange(Map<Long, Integer> selectRange) {
		this.selectRange = selectRange;
	}

	public Map<Long, Integer> getSelectRange() {
		return this.selectRange;
	}

	/**
	 * Null ids are ignored. The map is created lazily as an ordered map, and a repeated id
	 * overwrites its earlier range.
	 */
	public void addSelectRange(@NotNull Long memberId, int range) {
		if (IDUtils.isNull(memberId)) {
			return;
		}
		if (this.selectRange == null) {
			this.selectRange = Maps.newLinkedHashMap();
		}
		selectRange.put(memberId, range);
	}

	public void addSelectRange(@NotNull String memberNumber, int range, @NotNull IModelCacheHelper cacheHelper) {
		addSelectRange(memberNumber, range, 0, cacheHelper);
	}

	/**
	 * Resolves the number in the current dimension and view through the given cache. Unknown
	 * numbers are ignored, though the map is still created. The level is recorded only when
	 * positive, so the three-argument overload's 0 records none.
	 */
	public void addSelectRange(@NotNull String memberNumber, int range, int rangeLevel, @NotNull IModelCacheHelper cacheHelper) {
		if (this.selectRange == null) {
			this.selectRange = Maps.newLinkedHashMap();
		}
		Member member = cacheHelper.getMember(getDimensionNumber(), this.viewId, memberNumber);
		if (member != null) {
			this.selectRange.put(member.getId(), range);
			addRangeLevel(member.getId(), rangeLevel);
		}
	}

	/**
	 * Merges the given entries; ids already present take the new range.
	 */
	public void addSelectRange(Map<Long, Integer> ranges) {
		if (ranges == null || ranges.isEmpty()) {
			return;
		}
		if (this.selectRange == null) {
			this.selectRange = Maps.newLinkedHashMap();
		}
		selectRange.putAll(ranges);
	}

	private Map<Long, Integer> rangeLevel = null;

	public void setRangeLevel(Map<Long, Integer> rangeLevel) {
		this.rangeLevel = rangeLevel;
	}

	public Map<Long, Integer> getRangeLevel() {
		return this.rangeLevel;
	}

	/**
	 * Null ids and levels of zero or less are ignored.
	 */
	public void addRangeLevel(Long memberId, int level) {
		if (IDUtils.isNull(memberId) || level <= 0) {
			return;
		}
		if (this.rangeLevel == null) {
			this.rangeLevel = Maps.newLinkedHashMap();
		}
		this.rangeLevel.put(memberId, level);
	}

	/**
	 * Unlike the single-entry form, copies entries as given without the positive-level check.
	 */
	public void addRangeLevel(Map<Long, Integer> rangeLevels) {
		if (rangeLevels == null || rangeLevels.isEmpty()) {
			return;
		}
		if (this.rangeLevel == null) {
			this.rangeLevel = Maps.newLinkedHashMap();
		}
		this.rangeLevel.putAll(rangeLevels);
	}

	/**
	 * When non-null, `stepLoad` is off, tree filters are limited to these ids, and `listFilter`
	 * uses them if `selectRange` is empty. An empty set matches no member through id 0.
	 */
	private Set<Long> selectRangeIds = null; // 特殊范围ID

	public void setSelectRangeIds(Set<Long> selectRangeIds) {
		this.selectRangeIds = selectRangeIds;
	}

	public Set<Long> getSelectRangeIds() {
		return this.selectRangeIds;
	}

	private boolean selectRangeAffectLeftTreeSearch = false;

	public boolean isSelectRangeAffectLeftTreeSearch() {
		return selectRangeAffectLeftTreeSearch;
	}

	public void setSelectRangeAffectLeftTreeSearch(boolean selectRangeAffectLeftTreeSearch) {
		this.selectRangeAffectLeftTreeSearch = selectRangeAffectLeftTreeSearch;
	}

	private boolean mustSelected = true; // 强制一个成员

	public void setMustSelected(boolean mustSelected) {
		this.mustSelected = mustSelected;
	}

	public boolean isMustSelected() {
		return this.mustSelected;
	}

	private boolean showDisableVisible = true; // 禁用删除是否可见

	public void setShowDisableVisible(boolean showDisableVisible) {
		this.showDisableVisible =  showDisableVisible;
	}

	public boolean isShowDisableVisible() {
		return this.showDisableVisible;
	}

	/**
	 * When false, `$filters` adds `disable = 0`.
	 */
	private boolean showDisable = false; // 显示禁用成员

	public void setShowDisable(boolean showDisable) {
		this.showDisable = showDisable;
	}

	public boolean isShowDisable() {
		return this.showDisable;
	}

	/**
	 * When false, `$filters` adds `enable = 1`. The InternalCompany dimension always gets that
	 * condition.
	 */
	private boolean showNotEnable = false; // 显示未启用的成员

	public boolean isShowNotEnable() {
		return this.showNotEnable;
	}

	public void setShowNotEnable(boolean showNotEnable) {
		this.showNotEnable = showNotEnable;
	}

	private boolean showChildren = true; // 是否加载子节点

	public void setShowChildren(boolean showChildren) {
		this.showChildren = showChildren;
	}

	public boolean isShowChildren() {
		return this.showChildren;
	}

	private boolean includeChildren = true; // 是否选择子节点

	public void setIncludeChildren(boolean includeChildren) {
		this.includeChildren = includeChildren;
	}

	/**
	 * Children that are not shown cannot be included, so this is false whenever `showChildren` is
	 * false.
	 */
	public boolean isIncludeChildren() {
		if (!isShowChildren()) {
			return false;
		}
		return this.includeChildren;
	}

	private boolean isShowAnalyseMember = false;

	public void setShowAnalyseMember(boolean showAnalyseMember) {
		isShowAnalyseMember = showAnalyseMember;
	}

	/**
	 * When true, `$filters` lets in the analyse-view members returned by `MemberF7Utils`, `fields`
	 * adds membersource, and `stepLoad` returns false.
	 */
	public boolean isShowAnalyseMember() {
		return isShowAnalyseMember;
	}

	private boolean enableView = false; // 是否加载视图

	public void setEnableView(boolean enableView) {
		this.enableView = enableView;
	}

	public boolean isEnableView() {
		return this.enableView;
	}

	private boolean multiSelect = true; // 是否多选

	@SdkDeprecated
	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	public boolean isMultiSelect() {
		return this.multiSelect;
	}

	/**
	 * Read by `listFilter`, which then adds `isleaf = 1`.
	 */
	private boolean onlySelLeaf = false; // 只能选择最明细

	@SdkDeprecated
	public void setOnlySelLeaf(boolean onlySelLeaf) {
		this.onlySelLeaf = onlySelLeaf;
	}

	public boolean isOnlySelLeaf() {
		return this.onlySelLeaf;
	}

	private boolean canSelectRoot = true; // 是否可以选择根

	@SdkDeprecated
	public void setCanSelectRoot(boolean canSelectRoot) {
		this.canSelectRoot = canSelectRoot;
	}

	/**
	 * The BudgetPeriod dimension uses its own flag. A false result makes non-tree filters require
	 * `level > 1`.
	 */
	public boolean isCanSelectRoot() {
		if("BudgetPeriod".equals(getDimensionNumber())){
			return this.isCanSelectBudgetPeriodRoot();
		}
		return this.canSelectRoot;
	}

	/**
	 * 根据成员树模型判定根节点是否可选
	 */
	public void resolveCanSelectRoot(){
		String entityNumber = entityNumber();
		if ("epm_userdefinedmembertree".equals(entityNumber)
				|| "epm_bperiodmembertree".equals(entityNumber)) {
			return;
		}
		if("eb_viewmember".equals(entityNumber)){
			SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(getDimensionNumber());
			if(sysDimensionEnum!=null){
				this.setCanSelectRoot(false);
			}
		}else{
			this.setCanSelectRoot(false);
		}
	}

	//预算期间是否允许根节点，独立出来
	private boolean canSelectBudgetPeriodRoot = true;
	public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
		this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
	}
	public boolean isCanSelectBudgetPeriodRoot() {
		return this.canSelectBudgetPeriodRoot;
	}

	private boolean showLeaf = false; // 是否初始加载所有子孙节点

	public void setShowLeaf(boolean showLeaf) {
		this.showLeaf = showLeaf;
	}

	public boolean isShowLeaf() {
		return this.showLeaf;
	}

	// 隐藏分摊key
	private boolean hideDecompose = true;

	/**
	 * Read only for the AuditTrail dimension, where true (the default) excludes members whose use
	 * is DECOMPOSE.
	 */
	public void setHideDecompose(boolean hideDecompose) {
		this.hideDecompose = hideDecompose;
	}

	public boolean isHideDecompose() {
		return hideDecompose;
	}

	// 隐藏预算占用
	private boolean hideBudgetOccupation = false;

	/**
	 * AuditTrail only: true excludes the member numbered BudgetOccupation.
	 */
	public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
		this.hideBudgetOccupation = hideBudgetOccupation;
	}

	public boolean isHideBudgetOccupation() {
		return hideBudgetOccupation;
	}

	private boolean showVariable = false;

	public void setShowVariable(boolean showVariable) {
		this.showVariable = showVariable;
	}

	public boolean isShowVariable() {
		return showVariable;
	}

	private boolean showSysVar = false;

	public boolean isShowSysVar() {
		return showSysVar;
	}

	public void setShowSysVar(boolean showSysVar) {
		this.showSysVar = showSysVar;
	}

	private boolean showCustomPropertyColumn = true; // 是否显示自定义属性列

	public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
		this.showCustomPropertyColumn = showCustomPropertyColumn;
	}

	public boolean isShowCustomPropertyColumn() {
		return this.showCustomPropertyColumn;
	}

	private boolean showCustomProperty = false; // 是否加载属性值

	/**
	 * `loadData` resets this to false when it loads an EB model.
	 */
	public void setShowCustomProperty(boolean showCustomProperty) {
		this.showCustomProperty = showCustomProperty;
	}

	public boolean isShowCustomProperty() {
		return this.showCustomProperty;
	}

	/**
	 * The float pattern always allows custom properties. Otherwise only the tree models in
	 * `getShowPropertyByModel` do, checked against `entityNumber()`, so an active view counts as
	 * eb_viewmember.
	 */
	public boolean canShowCustomProperty() {
		if (getPattern() == F7PatternEnum.FLOAT) {
			return true;
		}
		return getShowPropertyByModel().contains(entityNumber());
	}

	private Set<String> showCustomProperties;

	public Set<String> getShowPropertyByModel() {
		if (showCustomProperties == null) {
			this.showCustomProperties = new HashSet<>();
			this.showCustomProperties.add(SysDimensionEnum.Entity.getMemberTreemodel());
			this.showCustomProperties.add("epm_userdefinedmembertree");
			this.showCustomProperties.add("eb_viewmember");
		}
		return this.showCustomProperties;
	}

	private boolean showSimpleName = true;

	public void setShowSimpleName(boolean showSimpleName) {
		this.showSimpleName = showSimpleName;
	}

	public boolean isShowSimpleName() {
		return showSimpleName;
	}

	/**
	 * The effective flag: the switch must be on, and the base tree model must have a simple name
	 * or be user-defined. `fields` appends simplename when this is true.
	 */
	public boolean showSimpleName() {
		return isShowSimpleName() && (DimensionUtils.hasSimpleName(baseEntityNumber()) || hasCustomDim());
	}

	private boolean showDebitAndCredit = false;

	public void setShowDebitAndCredit(boolean showDebitAndCredit) {
		this.showDebitAndCredit = showDebitAndCredit;
	}

	public boolean isShowDebitAndCredit() {
		return this.showDebitAndCredit;
	}

	/**
	 * Account dimension only. `fields` appends drcrdirect only when it builds the default account
	 * field list.
	 */
	public boolean showDebitAndCredit() {
		return isShowDebitAndCredit() && hasAccountDim();
	}

	private boolean stepLoad = true; // 是否支持分步加载树

	public void setStepLoad(boolean stepLoad) {
		this.stepLoad = stepLoad;
	}

	protected boolean isStepLoad() {
		return this.stepLoad;
	}

	/**
	 * Step loading needs all of the following: the switch on, no analyse members, function type 1
	 * or 2, permissions unchecked or a model-manager user, and neither `selectRangeIds` nor custom
	 * common filters. Any failing condition forces full loading. Example: function type 0 gives
	 * false even when every other condition holds.
	 */
	public boolean stepLoad() {
		// 显示分析成员 或 特性选择范围 或 权限控制, 统一不允许分步加载数
		return isStepLoad() && !isShowAnalyseMember()
				&& (getFunctionType() == 1
				|| getFunctionType() == 2)
				&&((!isVerifyPermission() || ModelServiceHelper.isModelManager(getModelId())))
				&& getSelectRangeIds() == null && getCustomCommFilters() == null;
	}

	// 默认只加载两层展开数据
	public int getDefaultStopLevel() {
		return 2;
	}

	private String returnClassName = null;

	public void setReturnClassName(String returnClassName) {
		this.returnClassName = returnClassName;
	}

	public String getReturnClassName() {
		return this.returnClassName;
	}

	private boolean returnAllData = false;

	public void setReturnAllData(boolean returnAllData) {
		this.returnAllData = returnAllData;
	}

	public boolean isReturnAllData() {
		return this.returnAllData;
	}
	
	/*
	 * F7Model
	 */
	private transient DynamicObject model = null;
	/**
	 * Replacing the model does not reset the cached `EB` flag.
	 */
	public void setModel(@NotNull DynamicObject model) {
		this.model = model;
	}
	public DynamicObject getModel() {
		return this.model;
	}

	@JSONField(serialize = false, deserialize = false)
	private transient Boolean EB = null;
	/**
	 * 是否是EB模型
	 * @return
	 */
	@JSONField(serialize = false, deserialize = false)
	public boolean isEb() {
			// Computed once and cached. A null model caches false, so the model must be set or
			// loaded before the first call; `isView`, `entityNumber` and `$filters` all reach
			// this.
			if(EB==null){
				EB = this.getModel()!=null && ApplicationTypeEnum.isEB(ApplicationTypeEnum.getEnumByIndex(this.getModel().getString("reporttype")));
			}
		return EB;
	}

	/**
	 * F7Dim
	 */
	private transient DynamicObject dimension = null;

	/**
	 * Record loaded by `loadData` with id, name, number, shortnumber and membermodel. It is
	 * cleared by `setDimensionId`.
	 */
	public DynamicObject getDimension() {
		return this.dimension;
	}

	// 必须保存dim是正确的，注意
	private void setDimension(@NotNull DynamicObject dimension) {
		this.dimension = dimension;
	}

	private Long rootMemberId = null;

	/**
	 * `loadData` sets this to the cache's root for the dimension and current view when one exists.
	 */
	public void setRootMemberId(Long rootMemberId) {
		this.rootMemberId = rootMemberId;
	}

	/**
	 * 树型数据，分步加载，缓存根ID
	 *
	 * @return
	 */
	public Long getRootMemberId() {
		return this.rootMemberId;
	}

	/**
	 * F7Bus
	 */
	private transient DynamicObject busModel = null;

	public DynamicObject getBusModel() {
		return this.busModel;
	}

	/**
	 * `loadData` and `loadBusModel` reload the record whenever its id differs from `busModelId`.
	 */
	public void setBusModel(DynamicObject busModel) {
		this.busModel = busModel;
	}

	/**
	 * F7View
	 */
	private transient DynamicObject view = null;

	public void setView(DynamicObject view) {
		this.view = view;
	}

	public DynamicObject getView() {
		return view;
	}

	/**
	 * 维度树形数据
	 */
	private String entityNumber = null; // 树模型

	/**
	 * `loadData` overwrites this from the dimension's membermodel.
	 */
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/**
	 * Reports eb_viewmember whenever a view is active, while `baseEntityNumber` keeps the
	 * dimension's own tree model. Root and custom-property checks use this one; view-table,
	 * simple-name and ERP mapping checks use the base.
	 */
	public String entityNumber() {
		if (isView()) {
			return "eb_viewmember";
		}
		return this.entityNumber;
	}

	public String baseEntityNumber() {
		return this.entityNumber;
	}

	private boolean verifyPermission = true; // 保留成员权限验证的开关

	/**
	 * On by default. `$filters`, `filterSelectedData` and `stepLoad` consult it.
	 */
	public void setVerifyPermission(boolean verifyPermission) {
		this.verifyPermission = verifyPermission;
	}

	public boolean isVerifyPermission() {
		return verifyPermission;
	}

	private boolean verifyManagerPermission = false; // 保留成员管理权限验证的开关

	/**
	 * When on, `$filters` also limits rows to members the user manages.
	 */
	public void setVerifyManagerPermission(boolean verifyManagerPermission) {
		this.verifyManagerPermission = verifyManagerPermission;
	}

	public boolean isVerifyManagerPermission() {
		return verifyManagerPermission;
	}

	private Map<String, Set<Long>> combPermMap = null; // 组合过滤

	/**
	 * Dimension number to member ids, passed to the permission lookup as combination limits.
	 */
	public void setCombPermMap(Map<String, Set<Long>> combPermMap) {
		this.combPermMap = combPermMap;
	}

	public Map<String, Set<Long>> getCombPermMap() {
		return this.combPermMap;
	}

	/**
	 * Merges into an ordered set per dimension. Repeated calls add to the set and never replace
	 * it.
	 */
	public void addCombinationPerm(@NotNull String dimensionNumber, @NotNull Set<Long> memberIds) {
		if (combPermMap == null) {
			combPermMap = new HashMap<String, Set<Long>>();
		}
		Set<Long> _memberIds = combPermMap.computeIfAbsent(dimensionNumber, f -> Sets.newLinkedHashSet());
		_memberIds.addAll(memberIds);
	}

	//主要预算期间多选场景使用
	private boolean showYearOffsetVar = false; // 预算期间是否可以选择同比环比等相对期间
	public boolean isShowYearOffsetVar() {
		return showYearOffsetVar;
	}

	public void setShowYearOffsetVar(boolean showYearOffsetVar) {
		this.showYearOffsetVar = showYearOffsetVar;
	}

	//变量类型
	private int variableType = VARIABLE_TYPE_ALL;

	public int getVariableType() {
		return variableType;
	}

	public void setVariableType(int variableType) {
		this.variableType = variableType;
	}

	// 成员权限类型
	private DimMembPermType permType = DimMembPermType.READ;

	/**
	 * Null falls back to READ so the permission lookup always receives a type.
	 */
	public void setPermType(DimMembPermType permType) {
		if (permType == null) {
			permType = DimMembPermType.READ;
		}
		this.permType = permType;
	}

	public DimMembPermType getPermType() {
		return this.permType;
	}

	/**
	 * Throws a KDBizException with a localized message, checking the model id first and then the
	 * dimension id. No other field is validated.
	 */
	public void check() {
		if (IDUtils.isNull(getModelId())) {
			throw new KDBizException(ResManager.loadKDString("体系不能为空", "MemberF7Parameter_0", "epm-eb-common", new Object[0]));
		}
		if (IDUtils.isNull(getDimensionId())) {
			throw new KDBizException(ResManager.loadKDString("维度不能为空", "MemberF7Parameter_1", "epm-eb-common", new Object[0]));
		}
	}

	// 加载相关对象
	public void loadData() {
		// Function type 2 skips all loading, so model, dimension, view and root member stay as
		// given.
		if (getFunctionType() == 2) {
			return;
		}
		if (IDUtils.isNotNull(getModelId())) {
			// The model record is reloaded only when missing or for another id. For an EB model,
			// custom properties, business model and view are cleared, matching `isView`, which
			// ignores views on EB models.
			if (getModel() == null || !getModelId().equals(getModel().getLong("id"))) {
				setModel(queryModel(getModelId()));
				if(BizModel.isEBByModel(getModel())){
					this.setShowCustomProperty(false);
					this.setBusModelId(null);
					this.setViewId(null);
				}
			}
		}
		if (IDUtils.isNotNull(getDimensionId())
				&& (getDimension() == null || !getDimensionId().equals(getDimension().getLong("id")))) {
			// Dimension number, name and tree model are copied from the loaded record, overwriting
			// values set by hand.
			this.setDimension(BusinessDataServiceHelper.loadSingleFromCache(getDimensionId(),
					"epm_dimension", "id, name, number, shortnumber, membermodel"));
			this.entityNumber = getDimension().getString("membermodel");
			this.dimensionNumber = getDimension().getString("number");
			this.dimensionName = getDimension().getString("name");
		}
		// 设置默认业务模型
		if (isLoadDefaultBusModel() && IDUtils.isNull(getBusModelId())) {
			// The default comes from the model id alone. `setBusModelId` then runs `loadBusModel`,
			// which may pick the view group and default view for this dimension.
			DynamicObject defaultBusModel = queryDefaultBusModel();
			if (defaultBusModel != null) {
				this.setBusModelId(defaultBusModel.getLong("id"));
				this.setBusModel(defaultBusModel);
			}
		}
		if (IDUtils.isNotNull(getBusModelId())
				&& (getBusModel() == null || !getBusModelId().equals(getBusModel().getLong("id")))) {
			// Covers a business model id that is set but has no matching record.
			loadBusModel();
		}
		// 没有视图时加载方案的默认视图
		if (IDUtils.isNull(getViewId())) {
			// With no view, the business model's view for this dimension is used. Dimensions in
			// `View.NoViewDimNums` get none.
			setDefaultView();
		} else if (IDUtils.isNotNull(getViewId())
				&& (getView() == null || !getViewId().equals(getView().getLong("id")))) {
			// A view id whose record cannot be found keeps the previous record.
			DynamicObject _view = queryView(getViewId());
			if (_view != null) {
				setView(_view);
			}
		}
		// The root is looked up for the dimension and current view, so it runs after the view is
		// settled. If none is found, `rootMemberId` keeps its value.
		Member rootMember = getModelCacheHelper().getRootMember(getDimensionNumber(), getViewId());
		if (rootMember != null) {
			setRootMemberId(rootMember.getId());
		}
	}

	/**
	 * 查询默认业务模型
	 *
	 * @return
	 */
	public DynamicObject queryDefaultBusModel() {
		return BusinessModelServiceHelper.getInstance().getDefaultBusModel(getModelId(), null);
	}

	private void setDefaultView() {
		if (View.NoViewDimNums.contains(getDimensionNumber())) {
			return;
		}
		DynamicObject _view = queryDefaultView();
		if (_view != null) {
			this.setViewId(_view.getLong("id"));
			this.setView(_view);
		}
	}

	/**
	 * Reads the business model's dimension-to-view map and loads that view with the fields used
	 * elsewhere. Returns null when there is no business model or no view for this dimension.
	 */
	public DynamicObject queryDefaultView() {
		if (IDUtils.isNull(getBusModelId())) {
			return null;
		}
		Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBusModelId()); // 方案-维度缓存
		Long _viewId = viewIds != null ? viewIds.get(getDimensionNumber()) : null;
		DynamicObject _view = null;
		if (IDUtils.isNotNull(_viewId)) {
			_view = BusinessDataServiceHelper.loadSingleFromCache(_viewId, "eb_dimensionview",
					"id,number,name,source,usage,version,viewgroup.id");
		}
		return _view;
	}

	public DynamicObject queryView(@NotNull Long viewId) {
		return BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview",
				"id,number,name,source,usage,version,viewgroup.id");
	}

	private DynamicObject queryModel(@NotNull Long modelId) {
		return BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model", "id, name, number, reporttype");
	}

	/**
	 * Loads the business model record when it is missing or stale. Only for tree models in
	 * `VIEW_ENTITY_NUMBER` with a known dimension number does it set `viewGroupId` (possibly to
	 * null). In that case, if no view is set, it also takes the business model's view for this
	 * dimension.
	 */
	private void loadBusModel() {
		if (IDUtils.isNull(getBusModelId())) {
			return;
		}
		if (getBusModel() == null || !getBusModelId().equals(getBusModel().getLong("id"))) {
			this.setBusModel(BusinessDataServiceHelper.loadSingleFromCache(getBusModelId(), "eb_businessmodel"));
		}
		if (getBusModel() != null) {
			// 不局限于自定义时，且存在视图表
			if (hasViewByDim() && StringUtils.isNotEmpty(getDimensionNumber())) {
				Map<String, Long> viewGroupIds = BusinessModelServiceHelper.getViewGroupIdsByBusinessModel(getBusModel());
				setViewGroupId(viewGroupIds.get(getDimensionNumber()));
				// 如果没有加载视图，则尝试根据方案视图维度, 加载缺省视图
				if (IDUtils.isNull(getViewId())) {
					Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(getBusModelId()); // 方案-维度缓存
					Long _viewId = viewIds != null ? viewIds.get(getDimensionNumber()) : null;
					if (IDUtils.isNotNull(_viewId)) {
						setViewId(_viewId);
						// `setViewId` changes what `entityNumber()` reports, so root selectability
						// is decided again. That step can only turn it off.
						this.resolveCanSelectRoot(); // 切换视图后，重新判定是否可选根目录
					}
				}
			}
		}
	}

	/**
	 * Tree models whose members can live in view tables: entity, internal company, change type and
	 * user-defined.
	 */
	private static final Set<String> VIEW_ENTITY_NUMBER = new HashSet();

	static {
		VIEW_ENTITY_NUMBER.add(SysDimensionEnum.Entity.getMemberTreemodel());
		VIEW_ENTITY_NUMBER.add(SysDimensionEnum.InternalCompany.getMemberTreemodel());
		VIEW_ENTITY_NUMBER.add(SysDimensionEnum.ChangeType.getMemberTreemodel());
		VIEW_ENTITY_NUMBER.add("epm_userdefinedmembertree");
	}

	private boolean hasViewByDim() {
		// Uses the base tree model, so an active view does not change the answer.
		return VIEW_ENTITY_NUMBER.contains(baseEntityNumber());
	}

	/*
	 * 基础过滤条件
	 */
	public QFBuilder filters() {
		return filters(false);
	}

	// 构造两个Builder, 提高效率
	private QFBuilder treeBuilder = null;
	private QFBuilder noTreeBuilder = null;

	/**
	 * Each variant is built once and reused. Setter changes made after the first build, such as a
	 * new view, range or permission setting, are not reflected, and callers share the same builder
	 * instance.
	 */
	public QFBuilder filters(boolean isBuildTree) {
		if (isBuildTree) {
			if (treeBuilder == null) {
				treeBuilder = $filters(true);
			}
			return treeBuilder;
		}
		if (noTreeBuilder == null) {
			noTreeBuilder = $filters(false);
		}
		return noTreeBuilder;
	}

	/**
	 * Builds base conditions in this order: model, dimension and view; account data sets;
	 * visibility, entity stock state and enable/disable state; ERP-controlled exclusions; root
	 * level, audit-trail and analyse-member rules; custom common filter; read and manager
	 * permission ids; tree-only selection range; hidden numbers and parent. The tree variant
	 * differs only by keeping root rows and applying `selectRangeIds`.
	 */
	private QFBuilder $filters(boolean isBuildTree) {
		LogStats stats = new LogStats("budget-log : ");
		stats.add("begin-filters.");
		QFBuilder builder = new QFBuilder();
		builder.add("model", "=", getModelId());
		builder.add("dimension", "=", getDimensionId());
		if (isView()) {
			builder.add("view", "=", getViewId());
		}
		if (hasAccountDim()) {
			// An explicit list is used as given. Otherwise the business model's data sets are
			// used, or no data-set condition at all when there is no business model. Example:
			// `datasetIds` [7] gives dataset in {7, 0}.
			Set<Long> _datasetIds = null;
			if (getDatasetIds() == null) {
				// 获取方案下的所有数据集(基于Account查询)
				if (IDUtils.isNotNull(getBusModelId())) {
					_datasetIds = new LinkedHashSet<>(
							BusinessModelServiceHelper.getInstance().queryDataSetIds(getBusModelId()));
				}
			} else {
				_datasetIds = new LinkedHashSet<>(getDatasetIds());
			}
			if (_datasetIds != null) {
				_datasetIds.add(0L); // 默认数据集
				builder.add("dataset", "in", _datasetIds);
			}
		}

		builder.add("membersource", "!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
		if (hasEntityDim() && !isView()) {
			//视图无此字段
			builder.add(new QFilter("offsetsource", "!=", "2")); // 过滤出库状态， 区分是否为正常的实体 基础单位成员
		}
		if (!isShowNotEnable() || SysDimensionEnum.InternalCompany.getNumber().equals(getDimensionNumber())) {
			builder.add("enable", "=", "1");
		}
		if (!isShowDisable()) {
			builder.add(new QFilter("disable", "=", "0")); // 未禁用
		}

		// Enable and disable work never lists preset members. The preset code differs between the
		// member and view tables.
		String memberSource = MemberSourceEnum.PRESET.getIndex();
		if (isView()) {
			memberSource = ViewMemberSourceEnum.PRESET.getIndex();
		}
		Set<Long> erpControlIds = new HashSet<>(16);

		// ERP-mapped member ids are fetched once for either kind of work, from mappings keyed
		// "<base tree model>_<dimension number>". They are then excluded, matched on memberid for
		// views and on id otherwise.
		if (isForDisable() || isForEnable()) {
			QFBuilder erpMappingBuilder = new QFBuilder("model", "=", getModelId());
			erpMappingBuilder.and("entitynumber", "=", baseEntityNumber() + "_" + getDimensionNumber());
			DataSet dataSet = QueryServiceHelper.queryDataSet("queryErpControl", "eb_erp_mappingrelation", "targetbizid",
					erpMappingBuilder.toArray(), null);
			try (dataSet) {
				if (dataSet != null) {
					dataSet.forEach(row -> {
						erpControlIds.add(row.getLong("targetbizid"));
					});
				}
			}
		}
		if (isForDisable()) {
			// Disable work lists members that are still enabled (`disable = 0`); enable work lists
			// disabled ones (`disable = 1`). Views also leave out inner-reference rows.
			QFilter qFilter = new QFilter("disable", "=", "0").and("membersource", "!=", memberSource);
			if (isView()) {
				qFilter.and("membersource", "!=", ViewMemberSourceEnum.INNER_REF.getIndex());
				if (!erpControlIds.isEmpty()) {
					qFilter.and("memberid", "not in", erpControlIds);
				}
			} else if (!erpControlIds.isEmpty()) {
				qFilter.and("id", "not in", erpControlIds);
			}
			builder.add(qFilter);
		}
		if (isForEnable()) {
			QFilter qFilter = new QFilter("disable", "=", "1").and("membersource", "!=", memberSource);
			if (isView()) {
				qFilter.and("membersource", "!=", ViewMemberSourceEnum.INNER_REF.getIndex());
				if (!erpControlIds.isEmpty()) {
					qFilter.and("memberid", "not in", erpControlIds);
				}
			} else if (!erpControlIds.isEmpty()) {
				qFilter.and("id", "not in", erpControlIds);
			}
			builder.add(qFilter);
		}
		if (isView()) {
			// View rows are kept only when showself is 1.
			builder.add(new QFilter("showself", "=", "1"));
		}
		// Non-tree queries drop level-1 rows when the root is not selectable; tree builds keep
		// them.
		if (!isCanSelectRoot() && !isBuildTree) {
			builder.add("level", ">", 1);
		}
		if (SysDimensionEnum.AuditTrail.getNumber().equals(getDimensionNumber())) {
			if (isHideDecompose()) {
				builder.add("use", "!=", AuditTrailUseEnum.DECOMPOSE.getCode());
			}
			if (isHideBudgetOccupation()) {
				builder.add("number", "!=", "BudgetOccupation");
			}
		}
		// 显示分析成员
		if (!isView()) {
			// Outside views, analyse-view members are excluded unless analyse members are shown.
			// In that case the ids from `MemberF7Utils.queryBaseViewMemberId` are let back in by
			// OR, and that id set is fetched once per instance.
			QFilter viewFilter = new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
			if (isShowAnalyseMember()) {
				if (analyseMemberIds == null) {
					analyseMemberIds = MemberF7Utils.queryBaseViewMemberId(this.getModelId(), this.getDimensionId());
				}
				if (!analyseMemberIds.isEmpty()) {
					viewFilter.or(new QFilter("id", "in", analyseMemberIds));
				}
			}
			builder.add(viewFilter);
		}
		if (getCustomCommFilters() != null) {
			builder.add(customCommFilter());
		}
		if (isVerifyPermission()) {
			// Null from the lookup means no restriction. An empty set becomes `pk = 0`, so no row
			// matches. Otherwise rows are limited to the permitted ids on `pkField()`. This calls
			// `$loadPermission` directly rather than the cached `loadPermission`.
			Set<Long> _permissionIds = $loadPermission(stats);
			if (_permissionIds != null) {
				if (_permissionIds.isEmpty()) {
					log.info("f7-permission-is-null");
					builder.add(pkField(), "=", 0L);
				} else {
					builder.add(pkField(), "in", _permissionIds);
				}
			} else {
				log.info("f7-is-model-manager");
			}

		} else {
			log.info("f7-not-verifyPermission");
		}
		if (isVerifyManagerPermission()) {
			// Manager permission ids are loaded once and reused by both builder variants, with the
			// same null/empty rules as read permission.
			if (!checkManagerPermission) {
				managerPermissionIds = loadManagerPermission(stats);
				checkManagerPermission = true;
			}
			if (managerPermissionIds != null) {
				if (managerPermissionIds.isEmpty()) {
					log.info("f7-managerPermission-is-null");
					builder.add(pkField(), "=", 0L);// 返回空
				} else {
					builder.add(pkField(), "in", managerPermissionIds);
				}
			} else {
				log.info("f7-is-model-manager");
			}
		} else {
			log.info("f7-not-verifyManagerPermission");
		}
		// An empty range set becomes {0}, so the tree shows nothing rather than everything.
		if (isBuildTree && getSelectRangeIds() != null) {
			Set<Long> tmpIds = new HashSet<>(getSelectRangeIds());
			if (tmpIds.isEmpty()) {
				tmpIds.add(0L);
			}
			if (isView()) {
				builder.add("memberid", "in", tmpIds);
			} else {
				builder.add("id", "in", tmpIds);
			}
		}
		if (getHideNumbers() != null) {
			builder.and("number", "not in", getHideNumbers());
		}
		if (getParentNumber() != null) {
			builder.and("parent.number", "=", getParentNumber());
		}
		stats.addInfo(builder.toString());
		stats.addInfo("end-filters.");
		// Logging of the finished filter depends on the OPEN_F7_LOG parameter.
		if (BgParamUtils.loadBooleanParam("OPEN_F7_LOG")) {
			CommonServiceHelper.handleLog(log, "f7-out-filter", stats.toString());
		}
		return builder;
	}
	
	/**
	 * Marks `permissionIds` as loaded, so a null result (unrestricted user) is not fetched again.
	 */
	@JSONField(serialize = false, deserialize = false)
	private boolean checkPermission = false;
	@JSONField(serialize = false, deserialize = false)
	private transient Set<Long> permissionIds = null;
	
	/**
	 * Null both before `loadPermission` runs and for unrestricted users.
	 */
	public Set<Long> getPermissionIds() {
		return permissionIds;
	}

	/**
	 * 是否已加载管理权限
	 */
	@JSONField(serialize = false, deserialize = false)
	private boolean checkManagerPermission = false;

	/**
	 * 管理权限成员ID集合
	 */
	@JSONField(serialize = false, deserialize = false)
	private transient Set<Long> managerPermissionIds = null;
	@JSONField(serialize = false, deserialize = false)
	private transient Set<Long> analyseMemberIds = null;

	/**
	 * Views key members by memberid and member tables by id. Permission and range filters compare
	 * against this field.
	 */
	@JSONField(serialize = false, deserialize = false)
	public String pkField() {
		return isView() ? "memberid" : "id";
	}

	/**
	 * 自定义的过滤条件，
	 */
	private String customCommFilters = null;

	/**
	 * Kept serialized so it survives serialization. A non-null value turns off step loading and is
	 * added to both base filter builders.
	 */
	public void setCustomCommFilters(String customCommFilters) {
		this.customCommFilters = customCommFilters;
	}

	public String getCustomCommFilters() {
		return this.customCommFilters;
	}

	/**
	 * Deserializes a new QFilter on every call; null when nothing is stored.
	 */
	public QFilter customCommFilter() {
		if (customCommFilters != null) {
			return QFilter.fromSerializedString(customCommFilters);
		}
		return null;
	}

	/**
	 * ANDs the given filters onto the stored one and re-serializes. With nothing stored, the first
	 * given filter is the base. Example: stored A plus [B, C] gives A and B and C; nothing stored
	 * plus [B, C] gives B and C.
	 */
	public void addCustomCommFilter(List<QFilter> filters) {
		if (filters == null || filters.isEmpty()) {
			return;
		}
		QFilter filter = null;
		int start = 1;
		if (StringUtils.isNotEmpty(this.customCommFilters)) {
			filter = QFilter.fromSerializedString(this.customCommFilters);
			start = 0;
		} else {
			filter = filters.get(0);
		}
		int in = filters.size();
		for (int i = start; i < in; i++) {
			filter.and(filters.get(i));
		}
		this.customCommFilters = filter.toSerializedString();
	}

	public void addCustomCommFilter(QFilter filter) {
		if (filter == null) {
			return;
		}
		addCustomCommFilter(Collections.singletonList(filter));
	}

	/**
	 * 自定义的过滤条件，
	 */
	public String customFilters = null;

	/**
	 * Unlike `customCommFilters`, this is applied only by `listFilter`, not by the base filters or
	 * `stepLoad`.
	 */
	public void setCustomFilters(String customFilters) {
		this.customFilters = customFilters;
	}

	public String getCustomFilters() {
		return this.customFilters;
	}

	public QFilter customFilter() {
		if (customFilters != null) {
			return QFilter.fromSerializedString(customFilters);
		}
		return null;
	}

	/**
	 * Same combining rule as `addCustomCommFilter`, applied to `customFilters`.
	 */
	@SdkDeprecated
	public void addCustomFilter(List<QFilter> filters) {
		if (filters == null || filters.isEmpty()) {
			return;
		}
		QFilter filter = null;
		int start = 1;
		if (StringUtils.isNotEmpty(this.customFilters)) {
			filter = QFilter.fromSerializedString(this.customFilters);
			start = 0;
		} else {
			filter = filters.get(0);
		}
		int in = filters.size();
		for (int i = start; i < in; i++) {
			filter.and(filters.get(i));
		}
		this.customFilters = filter.toSerializedString();
	}

	public void addCustomFilter(QFilter filter) {
		if (filter == null) {
			return;
		}
		addCustomFilter(Collections.singletonList(filter));
	}

	// ERP控制属性管理–启用/禁用 使用
	private boolean forDisable = false;

	/**
	 * For ERP-controlled enable/disable management: lists enabled, non-preset members that have no
	 * ERP mapping.
	 */
	public void setForDisable(boolean forDisable) {
		this.forDisable = forDisable;
	}

	public boolean isForDisable() {
		return this.forDisable;
	}

	private boolean forEnable = false;

	public void setForEnable(boolean forEnable) {
		this.forEnable = forEnable;
	}

	public boolean isForEnable() {
		return this.forEnable;
	}

	/*
	 * 常规过滤条件
	 */
	private String varFilters = null;

	public void setVarFilters(String varFilters) {
		this.varFilters = varFilters;
	}

	public String getVarFilters() {
		return this.varFilters;
	}

	public QFilter varFilters() {
		if (varFilters != null) {
			return QFilter.fromSerializedString(varFilters);
		}
		return null;
	}

	/**
	 * Same combining rule as `addCustomCommFilter`, applied to `varFilters`.
	 */
	public void addVarFilter(List<QFilter> filters) {
		if (filters == null || filters.isEmpty()) {
			return;
		}
		QFilter filter = null;
		int start = 1;
		if (StringUtils.isNotEmpty(this.varFilters)) {
			filter = QFilter.fromSerializedString(this.varFilters);
			start = 0;
		} else {
			filter = filters.get(0);
		}
		int in = filters.size();
		for (int i = start; i < in; i++) {
			filter.and(filters.get(i));
		}
		this.varFilters = filter.toSerializedString();
	}

	public void addVarFilter(QFilter filter) {
		if (filter == null) {
			return;
		}
		addVarFilter(Collections.singletonList(filter));
	}

	/**
	 * 默认查询字段
	 */
	private static final String DEFAULT_FIELDS = "id,name,number,parent.id,isleaf";
	/**
	 * View rows add memberid, the base member id that `pkField` and `transMembers` rely on.
	 */
	private static final String DEFAULT_VIEW_FIELDS = "id,name,number,parent.id,isleaf,memberid";
	/**
	 * Account rows add the data set id used by the data-set condition.
	 */
	private static final String DEFAULT_ACCOUNT_FIELDS = "id,name,number,parent.id,isleaf,dataset.id";
	private static final String DEFAULT_ACCOUNT_SIMPLENAME = ",simplename";
	private static final String DEFAULT_ACCOUNT_DRCRDIRECT = ",drcrdirect";

	private static final String DEFAULT_METRIC_HASAGG_STORAGE = ",isagg,storagenodetail";
	private static final String DEFAULT_SHOW_NUMBER = ",shownumber";
	public static final String DEFAULT_SOURCE = "membersource"; // 显示分析成员使用

	// 列表过滤条件
	public QFBuilder listFilter() {
		// Starts from a copy of the non-tree base conditions. It then limits rows to the expanded
		// `selectRange`, or else to `selectRangeIds` (empty meaning none), and adds the leaf-only
		// and custom filters. The shared base builder is not modified.
		QFBuilder builder = new QFBuilder();
		builder.add(filters().toList());
		// Each range entry is expanded through the model cache into member ids (view-aware for
		// views), and their union is applied through `retainOrAdd`. If every entry expands to
		// nothing, the in-filter is empty.
		if (getSelectRange() != null && !getSelectRange().isEmpty()) {
			LogStats stats = new LogStats("member-log:");
			stats.addInfo("begin-deal-member-range.");
			QFBuilder _builder = new QFBuilder();
			_builder.add("model", "=", getModelId());
			_builder.add("dimension", "=", getDimensionId());
			if (isView()) {
				_builder.add("view", "=", getViewId());
			}
			Dimension dimension = getModelCacheHelper().getDimension(getDimensionNumber());
			Set<Long> memberIds = Sets.newLinkedHashSet();
			QFilter filter;
			if (isView()) {
				for (Map.Entry<Long, Integer> entry : getSelectRange().entrySet()) {
					List<Member> _members = ModelCacheServiceHelper.getMemberById(getModelCacheHelper().getModelobj(), dimension, getViewId(),
							entry.getKey(), entry.getValue(), false);
					if (_members != null && !_members.isEmpty()) {
						memberIds.addAll(_members.stream().map(Member::getId).collect(Collectors.toSet()));
					}
				}
				filter = new QFilter("memberid", "in", memberIds);
			} else {
				for (Map.Entry<Long, Integer> entry : getSelectRange().entrySet()) {
					List<Member> _members = ModelCacheServiceHelper.getMemberById(getModelCacheHelper().getModelobj(), dimension, null,
							entry.getKey(), entry.getValue(), false);
					if (_members != null && !_members.isEmpty()) {
						memberIds.addAll(_members.stream().map(Member::getId).collect(Collectors.toSet()));
					}
				}
				filter = new QFilter("id", "in", memberIds);
			}
			stats.addInfo("end-deal-member-range.");
			log.info(stats.toString());
			builder.retainOrAdd(filter);
		} else if (getSelectRangeIds() != null) {
			Set<Long> _selectRangeIds = new HashSet<>(getSelectRangeIds());
			if (_selectRangeIds.isEmpty()) {
				builder.add(pkField(), "=", 0L);
			} else {
				builder.add(pkField(), "in", _selectRangeIds);
			}
		}

		if (isOnlySelLeaf()) {
			builder.add("isleaf", "=", "1");
		}

		if (getCustomFilters() != null) {
			builder.add(customFilter());
		}

		if (BgParamUtils.loadBooleanParam("OPEN_F7_LOG")) {
			CommonServiceHelper.handleLog(log, "f7-out-filter", builder.toString());
		}
		return builder;
	}

	/**
	 * 按视图成员的memberid重新组织成员
	 */
	protected Map<Object, DynamicObject> transMembers(Map<Object, DynamicObject> members) {
		// Re-keys rows by their memberid so view rows can be found by base member id. Null or
		// empty input gives an immutable empty map. Rows sharing a memberid keep the last one met.
		if (members == null || members.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Object, DynamicObject> _members = Maps.newHashMapWithExpectedSize(members.size());
		for (DynamicObject _member : members.values()) {
			_members.put(_member.getLong("memberid"), _member);
		}
		return _members;
	}

	/**
	 * 字段，排序
	 */
	private String fields = null;

	/**
	 * A non-empty value replaces the default field list, but `fields` may still append shownumber,
	 * simplename and membersource.
	 */
	public void setFields(String fields) {
		this.fields = fields;
	}

	/**
	 * The default set is chosen by table: view, account (plus drcrdirect when debit/credit is
	 * shown), metric (plus isagg and storagenodetail) or plain. Example: an Account dimension with
	 * debit/credit on, simple names supported and no show number gives
	 * "id,name,number,parent.id,isleaf,dataset.id,drcrdirect,simplename".
	 */
	public String fields() {
		String _fields = fields;
		if (StringUtils.isEmpty(fields)) {
			if (isView()) {
				_fields = DEFAULT_VIEW_FIELDS;
			} else if (hasAccountDim()) {
				_fields = DEFAULT_ACCOUNT_FIELDS;
				if (showDebitAndCredit()) {
					_fields += DEFAULT_ACCOUNT_DRCRDIRECT;
				}
			} else if (hasMetric()) {
				_fields = DEFAULT_FIELDS + DEFAULT_METRIC_HASAGG_STORAGE;
			} else {
				_fields = DEFAULT_FIELDS;
			}
		}
		if (isShowShowNumber(baseEntityNumber())) {
			_fields += DEFAULT_SHOW_NUMBER;
		}
		if (showSimpleName()) {
			_fields += DEFAULT_ACCOUNT_SIMPLENAME;
		}

		// The contains check keeps membersource from being listed twice when a custom list already
		// has it.
		if(isShowAnalyseMember() && !_fields.contains(DEFAULT_SOURCE)){
			_fields += "," + DEFAULT_SOURCE;
		}
		return _fields;
	}

	public boolean hasEntityDim() {
		return SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber());
	}

	/*
	 * 是否科目
	 */
	public boolean hasAccountDim() {
		return SysDimensionEnum.Account.getNumber().equals(getDimensionNumber());
	}

	public boolean hasMetric() {
		return SysDimensionEnum.Metric.getNumber().equals(getDimensionNumber());
	}

	public boolean hasCustomDim() {
		return "epm_userdefinedmembertree".equals(baseEntityNumber());
	}

	/**
	 * 排序
	 */
	private static final String DEFAULT_ORDER = "longnumber"; // 默认排序方式，树形

	private String orderBy = null;

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * An empty value is replaced by longnumber and stored, so `getOrderBy` returns longnumber
	 * after the first call.
	 */
	public String orderBy() {
		if (StringUtils.isEmpty(orderBy)) {
			orderBy = DEFAULT_ORDER;
		}
		return orderBy;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * 加载权限
	 *
	 * @return 如果是模型管理员，返回null, 否则返回有权限的成员ID
	 */
	protected Set<Long> $loadPermission(LogStats stats) {
		// Asks the permission helper for this dimension's member ids at `permType`. The scope is
		// model, business model (0 when none), view, permission-group dimensions and combination
		// limits. Null means unrestricted. `stats` may be null, and the end mark is recorded even
		// when the lookup throws.
		if (stats != null) {
			stats.addInfo("begin-load-permission.");
		}
		Long _modelId = getModelId();
		Long _busModelId = getBusModelId() == null ? 0L : getBusModelId();
		Long _viewId = getViewId();
		List<String> _dimNums4PermGroup = getDimNums4PermGroup();
		try {
			Set<Long> rst = DimMembPermHelper.getPermMembIdsByGroup(null, getDimensionNumber(),
					CollectionUtils.isEmpty(_dimNums4PermGroup) ? null : _dimNums4PermGroup, _modelId, _busModelId, _viewId, getCombPermMap(),
					getPermType());
			if (rst != null) {
				if (stats != null) {
					stats.addInfo("permission-size=" + rst.size());
				}
			} else {
				if (stats != null) {
					stats.addInfo("is-admin.");
				}
			}
			return rst;
		} finally {
			if (stats != null) {
				stats.add("end-load-permission.");
			}
		}
	}

	public Set<Long> loadPermission() {
		return loadPermission(null);
	}

	/**
	 * Loads once per instance and caches even a null result. Later changes to model, view or
	 * `permType` are not reflected.
	 */
	public Set<Long> loadPermission(LogStats stats) {
		if (!checkPermission){
			permissionIds = $loadPermission(stats);
			checkPermission = true;
		}
		return permissionIds;
	}

	/**
	 * 加载管理权限
	 *
	 * @param stats 日志
	 * @return 如果是模型管理员，返回null, 否则会返回对应的权限ID
	 */
	public Set<Long> loadManagerPermission(@NotNull LogStats stats) {
		stats.addInfo("begin-load-managerPermission.");
		Long _modelId = getModelId();
		Long _busModelId = getBusModelId() == null ? 0L : getBusModelId();
		try {
			Set<Long> rst = DimMembPermHelper.getPermMembIds(getDimensionNumber(), _modelId, _busModelId, getViewId(),
					DimMembPermType.MANAGER, true);
			if (rst != null) {
				stats.addInfo("manager-permission-size=" + rst.size());
			} else {
				stats.addInfo("is-admin.");
			}
			return rst;
		} finally {
			stats.add("end-load-managerPermission.");
		}
	}

	/**
	 * 版本
	 */
	private Long version = 0L;

	public void setVersion(Long version) {
		this.version = version;
	}

	public Long getVersion() {
		return version;
	}

	/**
	 * 显示方式
	 */
	private ShowTypeEnum showType = null;

	public void setShowType(@NotNull ShowTypeEnum showType) {
		this.showType = showType;
	}

	public ShowTypeEnum getShowType() {
		return showType;
	}

	/**
	 * 成员范围类型，决定可选的范围选项
	 */
	private F7RangeTypeEnum rangeType = F7RangeTypeEnum.DEFAULT;

	/**
	 * Chooses which option list `getRangeItems` builds; DEFAULT unless changed.
	 */
	public void setRangeType(F7RangeTypeEnum rangeType) {
		this.rangeType = rangeType;
	}

	@JSONField(serialize = false, deserialize = false)
	public void setRangeTypeValue(int rangeType) {
		this.rangeType = F7RangeTypeEnum.indexOf(rangeType);
	}

	public F7RangeTypeEnum getRangeType() {
		return rangeType;
	}

	/**
	 * 自定义范围选项
	 */
	private List<String> cusRange = null;

	public void setCusRange(List<String> cusRange) {
		this.cusRange = cusRange;
	}

	public List<String> getCusRange() {
		return cusRange;
	}

	private RangeEnum defRangeValue = null;

	public void setDefRangeValue(RangeEnum defRangeValue) {
		this.defRangeValue = defRangeValue;
	}

	public RangeEnum getDefRangeValue() {
		return defRangeValue;
	}

	/**
	 * 根据参数,获取范围选项
	 **/
	@JSONField(serialize = false, deserialize = false)
	public List<ComboItem> getRangeItems() {
		// ALL, MINI, CUSTOMIZE and DEFAULT map to their builders. Any other value, including null,
		// gives an empty list.
		List<ComboItem> items = new ArrayList<ComboItem>();
		if (this.rangeType == F7RangeTypeEnum.ALL) {
			items = getAllRange();
		} else if (this.rangeType == F7RangeTypeEnum.MINI) {
			items = getMiniRange();
		} else if (this.rangeType == F7RangeTypeEnum.CUSTOMIZE) {
			items = getCustomRange();
		} else if (this.rangeType == F7RangeTypeEnum.DEFAULT) {
			items = getDefault();
		}
		return items;
	}

	@JSONField(serialize = false, deserialize = false)
	private List<ComboItem> getMiniRange() {
		// A fixed list of five options: ONLY, ALL_EXCLUDE, ALL, ALL_DETAIL and ALL_NOTDETAIL.
		List<ComboItem> items = new ArrayList<>(16);
		items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()),
				String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()),
				String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
		items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()),
				String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
		return items;
	}

	@JSONField(serialize = false, deserialize = false)
	private List<ComboItem> getCustomRange() {
		// Keeps the order of `cusRange`. Values that `RangeEnum` cannot resolve are dropped, and
		// each item keeps the given string as its value.
		List<ComboItem> items = new ArrayList<>(32);
		if (getCusRange() != null && !getCusRange().isEmpty()) {
			for (String rangeIndex : getCusRange()) {
				RangeEnum rangeEnum = RangeEnum.getRangeByVal(rangeIndex);
				if (rangeEnum != null) {
					items.add(new ComboItem(new LocaleString(rangeEnum.getName()), rangeIndex));
				}
			}
		}
		return items;
	}

	/**
	 * 范围处理
	 */
	@JSONField(serialize = false, deserialize = false)
	private List<ComboItem> getAllRange() {
		// Every range without a level, followed by LEVEL and LEVEL_EXCLUDE only when `showLevel`
		// is on.
		List<ComboItem> items = new ArrayList<>(32);
		for (RangeEnum _range : RangeEnum.valuesByNoLevel()) {
			items.add(new ComboItem(new LocaleString(_range.getName()), String.valueOf(_range.getIndex())));
		}
		if (isShowLevel()) {
			items.add(new ComboItem(new LocaleString(RangeEnum.LEVEL.getName()),
				String.valueOf(RangeEnum.LEVEL.getIndex())));
			items.add(new ComboItem(new LocaleString(RangeEnum.LEVEL_EXCLUDE.getName()),
				String.valueOf(RangeEnum.LEVEL_EXCLUDE.getIndex())));
		}
		return items;
	}

	@JSONField(serialize = false, deserialize = false)
	private List<ComboItem> getDefault() {
		// The full list minus ALL_DETAIL_INCLUDE, ANCESTOR and ANCESTOR_EXCLUDE, matched by their
		// index strings.
		List<ComboItem> items = this.getAllRange();
		items.removeIf(
				item -> item.getValue().equals(String.valueOf(RangeEnum.ALL_DETAIL_INCLUDE.getIndex())) || 
						item.getValue().equals(String.valueOf(RangeEnum.ANCESTOR.getIndex())) ||
						item.getValue().equals(String.valueOf(RangeEnum.ANCESTOR_EXCLUDE.getIndex()))

		);
		return items;
	}

	/**
	 * 锁定范围选择
	 */
	private boolean lockRangeSelect = false;

	public void setLockRangeSelect(boolean lockRangeSelect) {
		this.lockRangeSelect = lockRangeSelect;
	}

	public boolean isLockRangeSelect() {
		return lockRangeSelect;
	}

	/**
	 * 视图标识
	 */
	private String viewSign = null;

	public void setViewSign(String viewSign) {
		this.viewSign = viewSign;
	}

	public String getViewSign() {
		return viewSign;
	}

	private boolean isFloat = true;

	public void setFloat(boolean aFloat) {
		isFloat = aFloat;
	}

	public boolean isFloat() {
		return isFloat;
	}

	private boolean isFloatAddNew = false;

	public void setFloatAddNew(boolean floatAddNew) {
		isFloatAddNew = floatAddNew;
	}

	public boolean isFloatAddNew() {
		return isFloatAddNew;
	}

	private Long floatParentId = null;

	public void setFloatParentId(Long floatParentId) {
		this.floatParentId = floatParentId;
	}

	public Long getFloatParentId() {
		return floatParentId;
	}

	private boolean cutTree = true;

	public void setCutTree(boolean cutTree) {
		this.cutTree = cutTree;
	}

	public boolean isCutTree() {
		return cutTree;
	}

	/**
	 * 主要用于浮动层选择成员裁剪
	 */
	private boolean cutParentNode = false;

	public boolean isCutParentNode() {
		return cutParentNode;
	}

	public void setCutParentNode(boolean cutParentNode) {
		this.cutParentNode = cutParentNode;
	}

	// 是否显示长名称
	private boolean showLongName = true;

	public void setShowLongName(boolean showLongName) {
		this.showLongName = showLongName;
	}

	public boolean isShowLongName() {
		return showLongName;
	}

	/**
	 * The effective flag: the switch must be on, and the base tree model must support long names
	 * or be user-defined.
	 */
	public boolean showLongName() {
		return isShowLongName() && (DimensionUtils.hasShowLongName(baseEntityNumber()) || hasCustomDim());
	}

	/**
	 * 开启层级
	 */
	private boolean showLevel = false;

	/**
	 * Adds LEVEL and LEVEL_EXCLUDE to the ALL and DEFAULT range option lists.
	 */
	public void setShowLevel(boolean showLevel) {
		this.showLevel = showLevel;
	}

	public boolean isShowLevel() {
		return showLevel;
	}

	private boolean showExclude = false;

	public void setShowExclude(boolean showExclude) {
		this.showExclude = showExclude;
	}

	public boolean isShowExclude() {
		return showExclude;
	}

	private Set<Long> excludeMemberIds = null;

	public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
		this.excludeMemberIds = excludeMemberIds;
	}

	public Set<Long> getExcludeMemberIds() {
		return excludeMemberIds;
	}

	/**
	 * Null ids are ignored, the set is created lazily, and duplicates collapse.
	 */
	public void addExcludeMemberId(Long memberId) {
		if (IDUtils.isNull(memberId)) {
			return;
		}
		if (this.excludeMemberIds == null) {
			excludeMemberIds = new HashSet<>();
		}
		excludeMemberIds.add(memberId);
	}

	private Long userId = null;

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return this.userId;
	}

	/**
	 * Values for `permissionType`. The permission lookups here use `permType`, not this string.
	 */
	public static final String PERM_READ = "R", PERM_WRITE = "W", PERM_ALL = "A";

	private String permissionType = PERM_READ;

	public void setPermissionType(String permissionType) {
		this.permissionType = permissionType;
	}

	public String getPermissionType() {
		return permissionType;
	}

	private String schemaNumber = null;
	public void setSchemaNumber(String schemaNumber) {
		this.schemaNumber = schemaNumber;
	}

	public String getSchemaNumber() {
		return this.schemaNumber;
	}

	private String title = null;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	private List<Map<String, Object>> virtualMembers = null;

	public void setVirtualMembers(List<Map<String, Object>> virtualMembers) {
		this.virtualMembers = virtualMembers;
	}

	public List<Map<String, Object>> getVirtualMembers() {
		return this.virtualMembers;
	}

	/**
	 * 选择的虚拟成员
	 */
	private List<String[]> selectedVirtualMember = null;

	public void setSelectedVirtualMember(List<String[]> selectedVirtualMember) {
		this.selectedVirtualMember = selectedVirtualMember;
	}

	public List<String[]> getSelectedVirtualMember() {
		return selectedVirtualMember;
	}

	private boolean backFillVirtualMember = false;

	public void setBackFillVirtualMember(boolean backFillVirtualMember) {
		this.backFillVirtualMember = backFillVirtualMember;
	}

	public boolean isBackFillVirtualMember() {
		return backFillVirtualMember;
	}

	public String getRootText() {
		return rootText;
	}

	public void setRootText(String rootText) {
		this.rootText = rootText;
	}

	//是否显示成员编码(维度成员树)
	@JSONField(serialize = false, deserialize = false)
	public boolean isShowShowNumber(String memberTreeModel){
		// Delegates to `DimensionUtils`; `fields` passes the base tree model.
		return DimensionUtils.isShowShowNumber(memberTreeModel);
	}


	private InContainerF7Param inContainerF7Param;

	public InContainerF7Param getInContainerF7Param() {
		return inContainerF7Param;
	}

	public void setInContainerF7Param(InContainerF7Param inContainerF7Param) {
		this.inContainerF7Param = inContainerF7Param;
	}

	//是否加载用户组限制
	private Boolean loadLimit = null;

	/**
	 * A Boolean, so null stays distinct from false.
	 */
	public void setLoadLimit(Boolean loadLimit) {
		this.loadLimit = loadLimit;
	}

	public Boolean getLoadLimit() {
		return loadLimit;
	}
}
