/*
 * Holds one match rule for budget control, read from a rule group row and one of its card entries:
 * the group id and check-only flag, the model ids, a serialized filter condition, the lower-cased
 * bill fields for each dimension, up to six user-defined dimension slots, the member mapping ids
 * for the Entity and Account dimensions, and the control process ids. Callers ask getField for the
 * bill field of a dimension, getFilter and getCondProperty for the condition, and isInProcess for
 * process matching. loadMapping has to run before mapping() can apply a member mapping; until then
 * mapping() hands back the bill member unchanged. A LogStats given to setStats is passed on to
 * every mapping loaded before or after it.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;

/**
 * 控制方案：维度匹配规则组（eb_adddimmaterule）中的一条匹配规则（分录 cardentity），
 * 说明单据的哪些字段对应体系的哪些维度，以及各维度使用的成员映射。
 */
public class BgControlScheme implements Serializable {

	private static final long serialVersionUID = -3318003164327446447L;

	/** 自定义维度的个数（匹配规则上 userdefined1 ... userdefined6） */
	public static final int USER_DEFINED_COUNT = 6;

	private Long groupId;
	private Long detailId;
	private Long modelId;
	private Long bussModelId;
	private boolean onlyCheck;
	private boolean onlycontrolsuit;
	private String condition;
	/**
	 * Transient, so it is lost on serialization; getFilter rebuilds it lazily from condition,
	 * which holds the serialized form.
	 */
	private transient QFilter filter;
	private String orgUnitFields;
	private String orgUnitExtFields;
	private String accountFields;
	private String accountExtFields;
	private String currencyFields;
	private String currencyExtFields;
	private String periodFields;
	private String changeTypeField;
	private String changeTypeExtField;
	private DynamicObject metric;
	/** 自定义维度ID -> 第几个自定义维度（1..6） */
	private Map<Long, Integer> userDefendIndex = new HashMap<>(USER_DEFINED_COUNT);
	/** getUserDefendKey(维度) -> 单据字段 */
	private Map<String, String> userDefendPropMap = new HashMap<>(USER_DEFINED_COUNT);
	/** getUserDefendKey(维度) -> 单据辅助字段 */
	private Map<String, String> userDefendExtMap = new HashMap<>(USER_DEFINED_COUNT);
	/**
	 * Null means not built yet; getUserDefendDimNumMap fills it on its first call and reuses it
	 * afterwards.
	 */
	private Map<String, String> userDefendDimNumMap = null;
	/** 维度编码 -> 成员映射ID */
	private Map<String, Long> hasMappings = new HashMap<>(USER_DEFINED_COUNT + 2);
	/**
	 * Loaded member mappings keyed by mapping id; loadMapping fills it only with ids taken from
	 * hasMappings.
	 */
	private Map<Long, BgItemMapping> mappings = new HashMap<>(USER_DEFINED_COUNT + 2);
	/**
	 * An empty set means the rule is not limited to any control process (see isInProcess).
	 */
	private Set<Long> processIds = new HashSet<>(2);
	private WriteOff writeOff = null;
	/**
	 * Transient, so a deserialized scheme has no stats until setStats is called again.
	 */
	private transient LogStats stats = null;

	/**
	 * @param group 匹配规则组（eb_adddimmaterule）
	 * @param card 规则组下的匹配规则（cardentity 分录）
	 */
	public BgControlScheme(DynamicObject group, DynamicObject card) {
		this.groupId = group.getLong("id");
		this.onlyCheck = group.getBoolean("isonlycheck");
		this.detailId = card.getLong("id");
		this.modelId = card.getLong("model_id");
		this.bussModelId = card.getLong("bussmodel_id");
		this.onlycontrolsuit = card.getBoolean("isonlycontrolsuit");
		this.condition = card.getString("serqfilter");
		// toLower turns empty field settings into null, so these getters return null, never "",
		// for a field that is not set.
		this.orgUnitFields = toLower(card.getString("entityfield"));
		this.orgUnitExtFields = toLower(card.getString("entityfieldext"));
		this.accountFields = toLower(card.getString("accountfield"));
		this.accountExtFields = toLower(card.getString("accountfieldext"));
		this.currencyFields = toLower(card.getString("currencyfield"));
		this.currencyExtFields = toLower(card.getString("currencyfieldext"));
		this.periodFields = toLower(card.getString("yearfield"));
		this.changeTypeField = toLower(card.getString("changetypefield"));
		this.changeTypeExtField = toLower(card.getString("changetypefieldext"));
		this.metric = card.getDynamicObject("metricfield");
		// Only Entity and Account take a member mapping, so hasMappings holds at most these two
		// dimension numbers; putMapping drops an empty id.
		this.putMapping(SysDimensionEnum.Entity.getNumber(), card.getLong("entrydimsionmapid"));
		this.putMapping(SysDimensionEnum.Account.getNumber(), card.getLong("accountdimsionmapid"));
		// Slot i reads userdefineddimid{i} and its two fields. For example, if only slot 3 holds
		// dimension 1001, userDefendIndex becomes {1001=3} and key "userdefined_1001" points to
		// the lower-cased userdefined3field value; slots without a dimension are skipped.
		for (int i = 1; i <= USER_DEFINED_COUNT; i++) {
			long dimId = card.getLong("userdefineddimid" + i);
			if (IDUtils.isNull(dimId)) {
				continue;
			}
			// The slot is recorded even when the slot has no bill field, so getUserDefendDimNumMap
			// still lists that dimension.
			this.userDefendIndex.put(dimId, i);
			String key = getUserDefendKey(dimId);
			String field = toLower(card.getString("userdefined" + i + "field"));
			if (StringUtils.isNotEmpty(field)) {
				this.userDefendPropMap.put(key, field);
			}
			String extField = toLower(card.getString("userdefined" + i + "fieldext"));
			if (StringUtils.isNotEmpty(extField)) {
				this.userDefendExtMap.put(key, extField);
			}
		}
		// controlprocess may hold entry objects carrying fbasedataid_id, or raw ids; that id may
		// itself be a base data object, whose primary key is then taken. Only ids that IDUtils
		// treats as not null are kept, and the set drops duplicates.
		Object processes = card.get("controlprocess");
		if (processes instanceof Collection) {
			for (Object process : (Collection<?>) processes) {
				Object id = process instanceof DynamicObject ? ((DynamicObject) process).get("fbasedataid_id") : process;
				if (id instanceof DynamicObject) {
					id = ((DynamicObject) id).getPkValue();
				}
				if (IDUtils.isNotNull(IDUtils.toLong(id))) {
					this.processIds.add(IDUtils.toLong(id));
				}
			}
		}
	}

	private static String toLower(String field) {
		return StringUtils.isEmpty(field) ? null : field.toLowerCase();
	}

	private void putMapping(String dimNumber, long mappingId) {
		if (IDUtils.isNotNull(mappingId)) {
			this.hasMappings.put(dimNumber, mappingId);
		}
	}

	/**
	 * 自定义维度在单据字段映射（props / userDefendPropMap）中的键
	 */
	public static String getUserDefendKey(Dimension dimension) {
		return getUserDefendKey(dimension.getId());
	}

	/**
	 * The same key indexes userDefendPropMap and userDefendExtMap; the public overload lets
	 * callers build matching keys from a Dimension.
	 */
	private static String getUserDefendKey(Long dimensionId) {
		return "userdefined_" + dimensionId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public Long getDetailId() {
		return detailId;
	}

	public Long getModelId() {
		return modelId;
	}

	/**
	 * BizModel.getKey combines the model id and the business model id into one key.
	 */
	public Long getBizModelKey() {
		return BizModel.getKey(this.modelId, this.bussModelId);
	}

	public boolean isOnlyCheck() {
		return onlyCheck;
	}

	public boolean isOnlycontrolsuit() {
		return onlycontrolsuit;
	}

	public String getCondition() {
		return condition;
	}

	/**
	 * 方案条件（serqfilter 保存的过滤条件）
	 */
	public QFilter getFilter() {
		// Built once and cached; with an empty condition nothing is cached and null is returned on
		// each call.
		if (this.filter == null && StringUtils.isNotEmpty(this.condition)) {
			this.filter = QFilter.fromSerializedString(this.condition);
		}
		return this.filter;
	}

	/**
	 * 方案条件用到的单据字段
	 */
	public Set<String> getCondProperty() {
		// Collects the property of the top filter and of every nested filter returned by
		// getNests(true); the LinkedHashSet keeps first-seen order and drops repeats. Without a
		// condition the set is empty.
		Set<String> props = new LinkedHashSet<>(4);
		QFilter qFilter = this.getFilter();
		if (qFilter == null) {
			return props;
		}
		if (StringUtils.isNotEmpty(qFilter.getProperty())) {
			props.add(qFilter.getProperty());
		}
		for (QFilter.QFilterNest nest : qFilter.getNests(true)) {
			if (nest.getFilter() != null && StringUtils.isNotEmpty(nest.getFilter().getProperty())) {
				props.add(nest.getFilter().getProperty());
			}
		}
		return props;
	}

	/**
	 * 方案没有限定控制流程时，任何流程都可以使用
	 */
	public boolean isInProcess(Long processId) {
		// Example: processIds {11, 12} accepts 11 and rejects 13; an empty set accepts any id,
		// null included.
		return this.processIds.isEmpty() || this.processIds.contains(processId);
	}

	public String getOrgUnitFields() {
		return orgUnitFields;
	}

	public String getOrgUnitExtFields() {
		return orgUnitExtFields;
	}

	public String getAccountFields() {
		return accountFields;
	}

	public String getAccountExtFields() {
		return accountExtFields;
	}

	public String getCurrencyFields() {
		return currencyFields;
	}

	public String getCurrencyExtFields() {
		return currencyExtFields;
	}

	public String getPeriodFields() {
		return periodFields;
	}

	public String getChangeTypeField() {
		return changeTypeField;
	}

	public String getChangeTypeExtField() {
		return changeTypeExtField;
	}

	/**
	 * 规则上指定的度量成员，每次返回新的成员对象（调用方会设置维度）
	 */
	public Member getMetricField() {
		if (this.metric == null) {
			return null;
		}
		// Built from the id, name and number of the metric object; no dimension is set on it.
		return new Member(this.metric.getLong("id"), this.metric.getString("name"), this.metric.getString("number"));
	}

	public Map<String, String> getUserDefendPropMap() {
		return userDefendPropMap;
	}

	public String getUserDefendExt(Dimension dimension) {
		// A null dimension, or one with no extra field set, gives null.
		return dimension == null ? null : this.userDefendExtMap.get(getUserDefendKey(dimension));
	}

	/**
	 * 自定义维度编码 -> userdefined1 ... userdefined6
	 */
	public Map<String, String> getUserDefendDimNumMap() {
		// Maps each user-defined dimension number to its slot name. For example, slot 3 holding
		// dimension 1001 whose number is D1 gives {D1=userdefined3}. Dimensions the model cache no
		// longer knows are left out.
		if (this.userDefendDimNumMap == null) {
			Map<String, String> map = new HashMap<>(USER_DEFINED_COUNT);
			if (!this.userDefendIndex.isEmpty()) {
				IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.modelId);
				for (Map.Entry<Long, Integer> entry : this.userDefendIndex.entrySet()) {
					kd.epm.eb.common.cache.impl.Dimension dimension = modelCache.getDimension(entry.getKey());
					if (dimension != null) {
						map.put(dimension.getNumber(), "userdefined" + entry.getValue());
					}
				}
			}
			// The map is stored even when empty, so the model cache is consulted only once per
			// instance.
			this.userDefendDimNumMap = map;
		}
		return this.userDefendDimNumMap;
	}

	/**
	 * 维度对应的单据字段
	 */
	public String getField(Dimension dimension) {
		if (dimension == null) {
			return null;
		}
		// Period and BudgetPeriod share the year field; a user-defined dimension is looked up by
		// its key; any other dimension, such as Version or Metric, has no bill field and gives
		// null.
		String number = dimension.getNumber();
		if (SysDimensionEnum.Entity.getNumber().equals(number)) {
			return this.orgUnitFields;
		} else if (SysDimensionEnum.Account.getNumber().equals(number)) {
			return this.accountFields;
		} else if (SysDimensionEnum.Currency.getNumber().equals(number)) {
			return this.currencyFields;
		} else if (SysDimensionEnum.ChangeType.getNumber().equals(number)) {
			return this.changeTypeField;
		} else if (SysDimensionEnum.Period.getNumber().equals(number)
				|| SysDimensionEnum.BudgetPeriod.getNumber().equals(number)) {
			return this.periodFields;
		} else if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
			return this.userDefendPropMap.get(getUserDefendKey(dimension));
		}
		return null;
	}

	/**
	 * 维度编码 -> 成员映射ID
	 */
	public Map<String, Long> getHasMappings() {
		return hasMappings;
	}

	/**
	 * 已加载的成员映射（成员映射ID -> 映射）
	 */
	public Map<Long, BgItemMapping> getMappings() {
		return mappings;
	}

	public boolean hasMapping(BizModel bizModel) {
		// True only when a model is given and the rule holds at least one mapping id; whether the
		// mappings are loaded yet is not checked.
		return bizModel != null && !this.hasMappings.isEmpty();
	}

	public void loadMapping(BizModel bizModel) {
		// Only ids not loaded yet are queried. For example, with hasMappings {Entity=5, Account=7}
		// and mapping 5 already loaded, only 7 is fetched; when everything is loaded the call
		// returns without a query.
		Set<Long> ids = new HashSet<>(this.hasMappings.values());
		ids.removeAll(this.mappings.keySet());
		if (ids.isEmpty()) {
			return;
		}
		Map<Long, BgItemMapping> loaded = BgMemMappingServiceHelper.queryCacheByMapping(bizModel, ids);
		// Stats are set before putAll, so every mapping in the map carries the scheme's stats when
		// it has any.
		for (BgItemMapping mapping : loaded.values()) {
			if (this.stats != null) {
				mapping.setStats(this.stats);
			}
		}
		this.mappings.putAll(loaded);
	}

	/**
	 * 按维度的成员映射把单据成员映射为预算成员；维度没有映射时返回单据成员本身
	 */
	public BgItemMappingMember mapping(boolean equalsNumber, Member member, Map<String, Object> propValueMap,
			Boolean isStandard) {
		BgItemMappingMember result = null;
		if (member != null && member.getDimension() != null) {
			// The mapping is found by the member's dimension number, so only Entity and Account
			// members can be mapped; an id that is not loaded yet counts as no mapping.
			Long mappingId = this.hasMappings.get(member.getDimension().getNumber());
			BgItemMapping mapping = mappingId == null ? null : this.mappings.get(mappingId);
			if (mapping != null) {
				if (mapping.getStats() == null) {
					// The mapping needs stats; without scheme stats it gets its own LogStats,
					// which stays on it for later calls.
					mapping.setStats(this.stats != null ? this.stats : new LogStats("mapping"));
				}
				result = mapping.mapping(equalsNumber, this, member, propValueMap, isStandard);
				// the mapped members are of the source member's dimension; the control line keeps
				// its members by dimension
				if (result != null && result.member != null) {
					for (Member mapped : result.member) {
						if (mapped != null && mapped.getDimension() == null) {
							mapped.setDimension(member.getDimension());
						}
					}
				}
			}
		}
		// Falls back to the source member in both slots ([0] business item, [1] budget item) and
		// leaves the mapping row null; a null member gives two nulls.
		if (result == null) {
			result = new BgItemMappingMember();
			result.member = new Member[] { member, member };
		}
		return result;
	}

	public void setStats(LogStats stats) {
		this.stats = stats;
		// Mappings loaded later get these stats from loadMapping.
		for (BgItemMapping mapping : this.mappings.values()) {
			mapping.setStats(stats);
		}
	}

	public WriteOff getWriteOff() {
		return writeOff;
	}

	public void setWriteOff(WriteOff writeOff) {
		this.writeOff = writeOff;
	}

	/**
	 * 核销方案：本单据核销哪些来源单据
	 */
	public static class WriteOff implements Serializable {

		private static final long serialVersionUID = 4171790766183521385L;

		private final Long id;
		private final Set<String> bills;

		public WriteOff(Long id, Set<String> bills) {
			this.id = id;
			// A null bill set becomes an empty set, so getBills never returns null.
			this.bills = bills == null ? Collections.emptySet() : bills;
		}

		public Long getId() {
			return id;
		}

		public Set<String> getBills() {
			return bills;
		}
	}
}
