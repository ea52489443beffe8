/*
 * Abstract base of one control line: a property map holds bill ids, amounts, balances, flags and
 * the per-side member maps, while typed fields hold the model, rule setting, scheme, business
 * date, organisation and account objects. Members are kept per side (budget, actual, requesting)
 * by dimension number, and row keys are built by BgControlUtils from them. Callers fill the value
 * maps by period key; the total getters sum those maps, cut at a period under a cumulative rule,
 * and add the group accounts' data. The rule setting and the business model should be set before
 * the period and total methods run, since isAddup, getPeriods and isEbByModel read them.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.control.utils.BgPeriodUtils;

/**
 * 预算结余：一条控制行的上下文（业务模型、单据、预算/实际两侧的维度成员、控制规则）和它的预算、占用、实际值及余额。
 * <p>
 * Values are kept per period key: "year_period" ("FY2024_M_M03") in a model with a year and a
 * period dimension, the budget period number ("FY2024.M03") otherwise. Under a cumulative control
 * rule (see {@link #isAddup()}) a total sums the periods up to the given one (the current one when
 * none is given); otherwise it sums every period the rule covers. The amounts of the other
 * accounts of a control group (the ext data) count in the totals unless they are marked ignored.
 */
public abstract class BudgetBalance implements IBudgetBalance, Serializable {

	private static final long serialVersionUID = -3046190431938257741L;

	/** budget-side members: dimension number to member */
	protected static final String BUDGET_MEMBER = "BUDGET_MEMBER";
	/** actual-side members (as the bill asked for them): dimension number to member */
	protected static final String ACTUAL_MEMBER = "ACTUAL_MEMBER";
	/** members of the requesting side: dimension number to member */
	protected static final String REQ_MEMBER = "REQ_MEMBER";

	/**
	 * Change type numbers used as keys of actualValues; getOccupation, getExecute and
	 * getActualChanges each read one of them.
	 */
	private static final String CT_OCCUPATION = "Occupation";
	private static final String CT_EXECUTE = "Execute";
	private static final String CT_ACTUALCHANGES = "ActualChanges";

	/** period levels, equal to the indexes of BgControlPeriodTypeEnum */
	private static final int LEVEL_MONTH = 0;
	private static final int LEVEL_QUARTER = 1;
	private static final int LEVEL_HALFYEAR = 2;
	private static final int LEVEL_YEAR = 3;

	/**
	 * isAddup checks membership here; each type in the set has an entry in getRange.
	 */
	private static final Set<BgControlSettingTypeEnum> ADDUP_TYPES = EnumSet.of(
			BgControlSettingTypeEnum.MONTH_ADDUP, BgControlSettingTypeEnum.QUARTER_ADDUP,
			BgControlSettingTypeEnum.HALFYEAR_ADDUP, BgControlSettingTypeEnum.MONTH_HALFYEAR_ADDUP,
			BgControlSettingTypeEnum.QUARTER_HALFYEAR_ADDUP, BgControlSettingTypeEnum.MONTH_QUARTER_ADDUP,
			BgControlSettingTypeEnum.YEAR_MODEL_ADDIP, BgControlSettingTypeEnum.QUARTER_MODEL_ADDUP,
			BgControlSettingTypeEnum.MONTH_MODEL_ADDUP, BgControlSettingTypeEnum.MONTH_BY_YEAR_CURR_GROSS,
			BgControlSettingTypeEnum.QUARTER_BY_YEAR_CURR_GROSS, BgControlSettingTypeEnum.HALFYEAR_BY_YEAR_CURR_GROSS);

	/** dimensions left out of the data key: the cells of one key differ only in these */
	private static final Set<String> DATA_KEY_IGN_DIMS = new HashSet<>(Arrays.asList(
			SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
			SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.Version.getNumber(),
			SysDimensionEnum.ChangeType.getNumber()));

	/**
	 * Backing store of set/get and toMap: bill ids, amounts, balances, flags and the member maps
	 * under BUDGET_MEMBER, ACTUAL_MEMBER and REQ_MEMBER.
	 */
	private final Map<String, Object> properties = new HashMap<>(64);

	protected LogStats stats = null;

	private BizModel bizModel = null;
	private BgControlSetting setting = null;
	private BgControlScheme controlScheme = null;
	private Date bizTime = null;

	private BizOrgUnit bgOrgUnitObj = null;
	private BizOrgUnit acOrgUnitObj = null;
	private BizOrgUnit reqOrgUnitObj = null;
	private DynamicObject bgAccountObj = null;
	private DynamicObject acAccountObj = null;
	private DynamicObject reqAccountObj = null;

	/**
	 * Dimension key to the bill field that fills it (setProp/getProp).
	 */
	private final Map<String, String> dimProps = new HashMap<>(16);
	/**
	 * Matched mapping rows by key; hasMappingData is true once any row is stored.
	 */
	private final Map<String, Map<String, String>> mappingData = new HashMap<>(8);
	private final Set<String> noneMemberDims = new HashSet<>(8);
	/**
	 * Dimension id to a JSON object {"entity": key, "id": controlId}, written by setReqObj.
	 */
	private final JSONObject reqObj = new JSONObject();

	/**
	 * Period key to this line's own budget value.
	 */
	private final Map<String, BigDecimal> budgetValues = new LinkedHashMap<>(16);
	/**
	 * Change type number to a map of period key to value; getActual sums every change type stored
	 * here.
	 */
	private final Map<String, Map<String, BigDecimal>> actualValues = new LinkedHashMap<>(4);
	private final Map<String, BigDecimal> budgetOccupationValues = new LinkedHashMap<>(16);
	private final Map<String, BigDecimal> adjustCheckBudgetOccupationValues = new LinkedHashMap<>(16);
	/**
	 * Data of the other accounts of the control group; each BgData carries its own period key and
	 * ignore flag, read by sumExt.
	 */
	private final Map<String, BgData> extBgData = new LinkedHashMap<>(16);
	private final Map<String, BgData> extBgOcData = new LinkedHashMap<>(16);
	private final Map<String, BgData> extAcData = new LinkedHashMap<>(16);
	private final Map<String, BgData> extAdjustCheckBgOcData = new LinkedHashMap<>(16);

	private final List<BgControlSetting> actParentGroupSetting = new ArrayList<>(4);
	private Map<Integer, List<BgControlSetting>> groupRuleMap = new HashMap<>(4);

	/**
	 * Built on first call of getHasActualPeriods and reused.
	 */
	private Set<String> hasActualPeriods = null;
	/**
	 * When set, getFullPeriodNumberByAdd returns it instead of the current period.
	 */
	private String fullPeriodNumberByAdd = null;
	/**
	 * Null means follow the business model; setEbByModel overrides it.
	 */
	private Boolean ebByModel = null;

	private boolean queryBudget = true;
	private boolean checkPermission = false;
	private boolean needLog = false;
	private boolean occMatch = false;
	private boolean exeMatch = false;
	private boolean adjustCheckFlag = false;
	private boolean adjustCheckNoDefaultSetting = false;
	private boolean adjustCheckTotalFlag = false;
	private boolean queryBalanceAndBudOccFlag = false;
	private final Set<String> queryUserDefDims = new HashSet<>(8);
	private final Set<String> mappingByMember = new LinkedHashSet<>(8);

	/*---------- property map ----------*/

	public void set(String key, Object value) {
		this.properties.put(key, value);
	}

	public Object get(String key) {
		return this.properties.get(key);
	}

	public String getString(String key) {
		Object value = this.properties.get(key);
		return value == null ? null : value.toString();
	}

	public BigDecimal getBigDecimal(String key) {
		Object value = this.properties.get(key);
		// Other value types are parsed from their text, so an Integer 5 gives 5 and text that is
		// not a number throws NumberFormatException.
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	/**
	 * A value never set reads as false.
	 */
	public Boolean getBoolean(String key) {
		Object value = this.properties.get(key);
		if (value == null) {
			return Boolean.FALSE;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Boolean.valueOf gives true only for the text "true" in any letter case; any other text
		// reads as false.
		return Boolean.valueOf(value.toString());
	}

	@Override
	public Map<String, Object> toMap() {
		// A new map, but values such as the member maps are the same objects, so changing them
		// changes this line.
		return new HashMap<>(this.properties);
	}

	public void setStats(LogStats stats) {
		this.stats = stats;
	}

	@Override
	public LogStats getStats() {
		return this.stats;
	}

	/*---------- bill ----------*/

	@Override
	public void setQueryBudget(boolean queryBudget) {
		this.queryBudget = queryBudget;
	}

	@Override
	public boolean isQueryBudget() {
		return this.queryBudget;
	}

	@Override
	public void setBizId(String bizId) {
		this.set("bizId", bizId);
	}

	@Override
	public String getBizId() {
		return this.getString("bizId");
	}

	@Override
	public void setRefBizId(String refBizId) {
		this.set("refBizId", refBizId);
	}

	@Override
	public String getRefBizId() {
		return this.getString("refBizId");
	}

	@Override
	public void setBizNumber(String bizNo) {
		this.set("bizNumber", bizNo);
	}

	@Override
	public String getBizNumber() {
		return this.getString("bizNumber");
	}

	@Override
	public void setBizModel(BizModel bizModel) {
		this.bizModel = bizModel;
	}

	@Override
	public BizModel getBizModel() {
		return this.bizModel;
	}

	/**
	 * Whether this line belongs to the given model (the same model and business model).
	 */
	@Override
	public boolean checkBizModel(BizModel bizModel) {
		// Compares the combined model keys; false when either side has no model.
		if (this.bizModel == null || bizModel == null) {
			return false;
		}
		return Objects.equals(this.bizModel.getKey(), bizModel.getKey());
	}

	@Override
	public void setBizTime(Date bizTime) {
		this.bizTime = bizTime;
	}

	@Override
	public Date getBizTime() {
		return this.bizTime;
	}

	@Override
	public String getEntryId() {
		return this.getString("entryId");
	}

	@Override
	public void setEntryId(String entryId) {
		this.set("entryId", entryId);
	}

	@Override
	public Integer getEntrySeq() {
		// A value stored under "entrySeq" through set must be an Integer, or this cast throws
		// ClassCastException.
		return (Integer) this.get("entrySeq");
	}

	@Override
	public void setEntrySeq(Integer entrySeq) {
		this.set("entrySeq", entrySeq);
	}

	/*---------- organisation and account objects ----------*/

	@Override
	public void setOrgUnitObj(boolean bg, BizOrgUnit bizOrgUnitObj) {
		if (bg) {
			this.bgOrgUnitObj = bizOrgUnitObj;
		} else {
			this.acOrgUnitObj = bizOrgUnitObj;
		}
	}

	@Override
	public BizOrgUnit getOrgUnitObj(boolean bg) {
		return bg ? this.bgOrgUnitObj : this.acOrgUnitObj;
	}

	@Override
	public void setReqOrgUnitObj(BizOrgUnit reqOrgUnitObj) {
		this.reqOrgUnitObj = reqOrgUnitObj;
	}

	@Override
	public BizOrgUnit getReqOrgUnitObj() {
		return this.reqOrgUnitObj;
	}

	@Override
	public void setAccountObj(boolean bg, DynamicObject accountObj) {
		if (bg) {
			this.bgAccountObj = accountObj;
		} else {
			this.acAccountObj = accountObj;
		}
	}

	@Override
	public DynamicObject getAccountObj(boolean bg) {
		return bg ? this.bgAccountObj : this.acAccountObj;
	}

	@Override
	public void setReqAccountObj(DynamicObject reqAccountObj) {
		this.reqAccountObj = reqAccountObj;
	}

	@Override
	public DynamicObject getReqAccountObj() {
		return this.reqAccountObj;
	}

	/*---------- members ----------*/

	/**
	 * Puts the member under its dimension number into the member map kept under propertyName.
	 */
	@SuppressWarnings("unchecked")
	protected void setMember(String propertyName, Member member) {
		// A null member is ignored. The member must carry its dimension, since it is stored under
		// the dimension number; a later member of the same dimension replaces the earlier one.
		if (member == null) {
			return;
		}
		Map<String, Member> members = (Map<String, Member>) this.get(propertyName);
		if (members == null) {
			members = new LinkedHashMap<>(16);
			this.set(propertyName, members);
		}
		members.put(member.getDimension().getNumber(), member);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Member> getMembers(String propertyName) {
		Map<String, Member> members = (Map<String, Member>) this.get(propertyName);
		// When the side has no members yet, a fresh empty map is returned and not stored, so
		// writes to it are lost.
		return members == null ? new LinkedHashMap<>(0) : members;
	}

	@Override
	public void setMember(boolean bg, Member member) {
		this.setMember(bg ? BUDGET_MEMBER : ACTUAL_MEMBER, member);
	}

	@Override
	public Member getMember(boolean bg, String dimension) {
		return this.getMembers(bg ? BUDGET_MEMBER : ACTUAL_MEMBER).get(dimension);
	}

	@Override
	public Map<String, Member> getAllDimMemberMap(boolean bg) {
		// A copy, so a caller changing it leaves this line's members unchanged.
		return new LinkedHashMap<>(this.getMembers(bg ? BUDGET_MEMBER : ACTUAL_MEMBER));
	}

	@Override
	public void setReqMember(Member reqMember) {
		this.setMember(REQ_MEMBER, reqMember);
	}

	@Override
	public Member getReqMember(String dimension) {
		return this.getMembers(REQ_MEMBER).get(dimension);
	}

	@Override
	public void setOrgUnit(boolean bg, Member orgUnit) {
		this.setMember(bg, orgUnit);
	}

	@Override
	public Member getOrgUnit(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.Entity.getNumber());
	}

	@Override
	public void setAccount(boolean bg, Member account) {
		this.setMember(bg, account);
	}

	@Override
	public Member getAccount(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.Account.getNumber());
	}

	/**
	 * The year member; in a model with only a budget period dimension, a member numbered with the
	 * year part of the budget period.
	 */
	@Override
	public Member getYear(boolean bg) {
		Member year = this.getMember(bg, SysDimensionEnum.Year.getNumber());
		// Without a year member the year is taken from the budget period number through
		// BgPeriodUtils.getYear; the new member has no id and no dimension, and the year text
		// serves as both name and number.
		if (year == null) {
			Member budgetPeriod = this.getMember(bg, SysDimensionEnum.BudgetPeriod.getNumber());
			if (budgetPeriod != null && budgetPeriod.getNumber() != null) {
				String number = BgPeriodUtils.getYear(budgetPeriod.getNumber());
				year = new Member(null, number, number);
			}
		}
		return year;
	}

	/**
	 * The period member: of the period dimension in a model with a year dimension, of the budget
	 * period dimension otherwise.
	 */
	@Override
	public Member getPeriod(boolean bg) {
		// With a year dimension only the Period member counts; otherwise BudgetPeriod is tried
		// first and Period is the fallback.
		if (this.isEbByModel()) {
			return this.getMember(bg, SysDimensionEnum.Period.getNumber());
		}
		Member period = this.getMember(bg, SysDimensionEnum.BudgetPeriod.getNumber());
		return period != null ? period : this.getMember(bg, SysDimensionEnum.Period.getNumber());
	}

	@Override
	public Member getCurrency(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.Currency.getNumber());
	}

	@Override
	public Member getChangeType(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.ChangeType.getNumber());
	}

	@Override
	public Member getScenario(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.Scenario.getNumber());
	}

	@Override
	public Member getVersion(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.Version.getNumber());
	}

	@Override
	public Member getAuditTrail(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.AuditTrail.getNumber());
	}

	@Override
	public Member getMetric(boolean bg) {
		return this.getMember(bg, SysDimensionEnum.Metric.getNumber());
	}

	@Override
	public void setHasNoneMember(String dimension) {
		this.noneMemberDims.add(dimension);
	}

	@Override
	public boolean hasNoneMember(String dimension) {
		return this.noneMemberDims.contains(dimension);
	}

	/**
	 * The bill field that fills the dimension.
	 */
	@Override
	public void setProp(String key, String value) {
		this.dimProps.put(key, value);
	}

	@Override
	public String getProp(String key) {
		return this.dimProps.get(key);
	}

	@Override
	public void setMappingData(String key, Map<String, String> mappingData) {
		this.mappingData.put(key, mappingData);
	}

	@Override
	public Map<String, String> getMappingData(String key) {
		return this.mappingData.get(key);
	}

	@Override
	public boolean hasMappingData() {
		return !this.mappingData.isEmpty();
	}

	@Override
	public Set<String> getMappingByMember() {
		return this.mappingByMember;
	}

	@Override
	public void setMappingByMember(String mapping) {
		this.mappingByMember.add(mapping);
	}

	@Override
	public Set<String> getQueryUserDefDims() {
		return this.queryUserDefDims;
	}

	/**
	 * Records the requesting object of a dimension: {"entity": key, "id": controlId}.
	 */
	@Override
	public void setReqObj(String dimId, String key, Long controlId) {
		JSONObject obj = new JSONObject();
		obj.put("entity", key);
		obj.put("id", controlId);
		this.reqObj.put(dimId, obj);
	}

	@Override
	public JSONObject getReqObj() {
		return this.reqObj;
	}

	/*---------- keys ----------*/

	@Override
	public String getMemberKey(boolean bg, Collection<Dimension> dimensions) {
		return BgControlUtils.getMemberKey(this, bg, false, false, dimensions);
	}

	@Override
	public String getMemberKey(boolean bg, boolean ignPeriod, Collection<Dimension> dimensions) {
		return BgControlUtils.getMemberKey(this, bg, false, ignPeriod, dimensions);
	}

	/**
	 * The key of the budget cells of this line over all periods, versions and change types; the
	 * last map tells which dimensions (by id) are user defined.
	 */
	@Override
	public String getBgDataKey(Collection<Dimension> dimensions, IControlParam param, Map<Long, Boolean> isLeafMap) {
		// DATA_KEY_IGN_DIMS keeps year, period, budget period, version and change type out of the
		// key, so one key covers the cells of every period of the line.
		return BgControlUtils.getMemberKey(this, true, dimensions, DATA_KEY_IGN_DIMS, null, param, null, null, isLeafMap);
	}

	@Override
	public String getBgDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam param,
			Map<Long, Set<String>> dimTree, List<Long> controlDims, Map<Long, Boolean> isLeafMap) {
		return BgControlUtils.getMemberKey(this, true, dimensions, DATA_KEY_IGN_DIMS, setting, param, dimTree, controlDims, isLeafMap);
	}

	@Override
	public String getAcDataKey(Collection<Dimension> dimensions, IControlParam param, Map<Long, Boolean> isLeafMap) {
		return BgControlUtils.getMemberKey(this, false, dimensions, DATA_KEY_IGN_DIMS, null, param, null, null, isLeafMap);
	}

	@Override
	public String getAcDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam param,
			Map<Long, Set<String>> dimTree, List<Long> controlDims, Map<Long, Boolean> isLeafMap) {
		return BgControlUtils.getMemberKey(this, false, dimensions, DATA_KEY_IGN_DIMS, setting, param, dimTree, controlDims, isLeafMap);
	}

	@Override
	public String getCtrlKey() {
		// Needs the business model set, since its dimensions build the key; the budget side is
		// used here and the actual side in getCtrlKeyByOcc.
		return BgControlUtils.getCtrlKey(this, true, this.getBizModel().getDimensions(), false);
	}

	@Override
	public String getCtrlKeyByOcc() {
		return BgControlUtils.getCtrlKey(this, false, this.getBizModel().getDimensions(), true);
	}

	/**
	 * The key of the members the bill asked for.
	 */
	@Override
	public String getAcMemberKey() {
		return BgControlUtils.getMemberKey(this, false, false, false, this.getBizModel().getDimensions());
	}

	/*---------- periods ----------*/

	@Override
	public void setEbByModel(boolean state) {
		this.ebByModel = state;
	}

	@Override
	public boolean isEbByModel() {
		// An explicit setEbByModel wins; otherwise the model decides, and without a model the
		// answer is false.
		if (this.ebByModel != null) {
			return this.ebByModel;
		}
		return this.bizModel != null && this.bizModel.isEBByModel();
	}

	/**
	 * Whether the control rule adds up the periods (cumulative control).
	 */
	@Override
	public boolean isAddup() {
		// False when there is no setting, its object is missing or its type is not in ADDUP_TYPES.
		BgControlSettingTypeEnum type = this.getSettingType();
		return type != null && ADDUP_TYPES.contains(type);
	}

	@Override
	public boolean isMonthAddUp() {
		BgControlSettingTypeEnum type = this.getSettingType();
		return type != null && BgControlSettingTypeEnum.isMonthAddUp(type.getNumber());
	}

	private BgControlSettingTypeEnum getSettingType() {
		// Returns null when no setting is set or it has no object behind it, so the rule-driven
		// paths fall back to the line's own period.
		return this.setting == null || this.setting.getObject() == null ? null : this.setting.getSettingType();
	}

	@Override
	public List<List<String>> getBgPeriod() {
		return this.getPeriods(true);
	}

	@Override
	public List<List<String>> getAcPeriod() {
		return this.getPeriods(false);
	}

	/**
	 * The periods the control rule covers, each as [year, period, leaf]: the current period, the
	 * quarter, half year or year holding it, or under a cumulative rule every period of its span
	 * (up to the current one for the "to the current period" rules).
	 */
	private List<List<String>> getPeriods(boolean bg) {
		List<List<String>> periods = new ArrayList<>(12);
		// Each entry is [year, period, leaf], with leaf as the text "true" or "false".
		Member period = this.getPeriod(bg);
		Member year = this.getYear(bg);
		String yearNumber = year != null ? year.getNumber() : null;
		BgControlSettingTypeEnum type = this.getSettingType();
		int[] range = type == null ? null : getRange(type);
		// Falls back to the line's own period member when there is no rule type with a range, no
		// business date, or a rule that does not add up and whose span is not above the member
		// level. Example: rule QUARTER on quarter members gives range[1] 1 <= level 1, so only the
		// current quarter member is returned; without a period member the list is empty.
		if (range == null || this.bizTime == null || (range[1] <= this.getMemberLevel() && !this.isAddup())) {
			if (period != null) {
				periods.add(Arrays.asList(yearNumber, period.getNumber(), String.valueOf(period.isLeaf())));
			}
			return periods;
		}
		CalendarHelper helper = new CalendarHelper(this.bizTime);
		int curYear = helper.getCurrentlyYear();
		int curMonth = helper.getCurrentlyMonth();
		int level = range[0];
		int span = range[1];
		int firstMonth;
		int lastMonth;
		if (span == LEVEL_QUARTER) {
			// Example: a date in May is in quarter 2, so the months run from (2 - 1) * 3 + 1 = 4
			// to 6.
			firstMonth = (helper.getCurrentlyQuarter() - 1) * 3 + 1;
			lastMonth = firstMonth + 2;
		} else if (span == LEVEL_HALFYEAR) {
			// Half year 1 spans months 1 to 6, half year 2 spans 7 to 12.
			firstMonth = helper.getCurrentlyHalfYear() == 1 ? 1 : 7;
			lastMonth = firstMonth + 5;
		} else if (span == LEVEL_YEAR) {
			firstMonth = 1;
			lastMonth = 12;
		} else {
			firstMonth = curMonth;
			lastMonth = curMonth;
		}
		// "To the current period" rules stop at the month of the business date. Example:
		// MONTH_BY_YEAR_CURR_GROSS in May spans months 1 to 12, cut to 1 to 5, giving the five
		// month periods up to May.
		if (range[2] == 1) {
			lastMonth = curMonth;
		}
		// Example: rule QUARTER on month members in May: range {1,1,0}, span 1 > level 0, so the
		// line's level becomes quarter and only month 5 is walked, giving the one quarter period
		// holding May.
		if (!this.isAddup()) {
			// the one period of the span holding the business date
			level = span;
			firstMonth = curMonth;
			lastMonth = curMonth;
		}
		Set<String> numbers = new LinkedHashSet<>(12);
		for (int month = firstMonth; month <= lastMonth; month++) {
			String number = this.getPeriodNumber(level, curYear, month);
			// Months that fall in the same period give the same number, and the set keeps one
			// entry. Example: QUARTER_ADDUP in May walks months 1 to 12 at quarter level and
			// yields four quarter periods, each with leaf "false".
			if (number != null && numbers.add(number)) {
				// With a year dimension the year comes from the year member or else from the
				// business date's year; otherwise it is cut from the budget period number.
				String yearNum = this.isEbByModel() ? (yearNumber != null ? yearNumber : BgPeriodUtils.getPeriodYear(curYear))
						: BgPeriodUtils.getYear(number);
				periods.add(Arrays.asList(yearNum, number, String.valueOf(level == LEVEL_MONTH)));
			}
		}
		return periods;
	}

	/**
	 * For a control type: the level of its periods, the level of its span, and 1 when it only
	 * runs up to the current period.
	 */
	private static int[] getRange(BgControlSettingTypeEnum type) {
		// Returns {period level, span level, 1 for up to the current period}; types not listed
		// give null, which sends getPeriods back to the line's own period.
		switch (type) {
		case MONTH:
			return new int[] { LEVEL_MONTH, LEVEL_MONTH, 0 };
		case QUARTER:
			return new int[] { LEVEL_QUARTER, LEVEL_QUARTER, 0 };
		case HALFYEAR:
			return new int[] { LEVEL_HALFYEAR, LEVEL_HALFYEAR, 0 };
		case YEAR:
			return new int[] { LEVEL_YEAR, LEVEL_YEAR, 0 };
		case MONTH_ADDUP:
		case MONTH_MODEL_ADDUP:
			return new int[] { LEVEL_MONTH, LEVEL_YEAR, 0 };
		case QUARTER_ADDUP:
		case QUARTER_MODEL_ADDUP:
			return new int[] { LEVEL_QUARTER, LEVEL_YEAR, 0 };
		case HALFYEAR_ADDUP:
			return new int[] { LEVEL_HALFYEAR, LEVEL_YEAR, 0 };
		case YEAR_MODEL_ADDIP:
			return new int[] { LEVEL_YEAR, LEVEL_YEAR, 0 };
		case MONTH_HALFYEAR_ADDUP:
			return new int[] { LEVEL_MONTH, LEVEL_HALFYEAR, 0 };
		case QUARTER_HALFYEAR_ADDUP:
			return new int[] { LEVEL_QUARTER, LEVEL_HALFYEAR, 0 };
		case MONTH_QUARTER_ADDUP:
			return new int[] { LEVEL_MONTH, LEVEL_QUARTER, 0 };
		case MONTH_BY_YEAR_CURR_GROSS:
			return new int[] { LEVEL_MONTH, LEVEL_YEAR, 1 };
		case QUARTER_BY_YEAR_CURR_GROSS:
			return new int[] { LEVEL_QUARTER, LEVEL_YEAR, 1 };
		case HALFYEAR_BY_YEAR_CURR_GROSS:
			return new int[] { LEVEL_HALFYEAR, LEVEL_YEAR, 1 };
		default:
			return null;
		}
	}

	/**
	 * The level of the current period member: the period type of the rule.
	 */
	private int getMemberLevel() {
		// Defaults to month level when the setting, its object or its period type is missing.
		if (this.setting == null || this.setting.getObject() == null || this.setting.getPeriodType() == null) {
			return LEVEL_MONTH;
		}
		return this.setting.getPeriodType().getIndex();
	}

	/**
	 * The number of the period of the level that holds the month.
	 */
	private String getPeriodNumber(int level, int year, int month) {
		// A model with a user-defined period calendar resolves the number from the first day of
		// the month; clear() drops the time fields and Calendar months start at 0, hence month -
		// 1.
		if (this.bizModel != null && this.bizModel.getPeriodUtils() != null && this.bizModel.getPeriodUtils().isPeriodUserDefine()) {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(year, month - 1, 1);
			return this.bizModel.getPeriodUtils().getPeriodNumber(level, calendar.getTime());
		}
		// Example: month 5 gives (5 - 1) / 3 + 1 = 2.
		int quarter = (month - 1) / 3 + 1;
		boolean eb = this.isEbByModel();
		switch (level) {
		case LEVEL_MONTH:
			return eb ? BgPeriodUtils.getPeriodMonth(month) : BgPeriodUtils.getBgPeriodMonth(year, month);
		case LEVEL_QUARTER:
			return eb ? BgPeriodUtils.getPeriodQuarter(quarter) : BgPeriodUtils.getBgPeriodQuarter(year, quarter);
		case LEVEL_HALFYEAR:
			// With a year dimension the half year is chosen by month (1 to 6 gives 1); the budget
			// period form is built from the quarter instead.
			return eb ? BgPeriodUtils.getPeriodHalfYear(month <= 6 ? 1 : 2) : BgPeriodUtils.getBgPeriodHalfYear(year, quarter);
		default:
			// Year level, and any level not listed above, gives the year period.
			return BgPeriodUtils.getPeriodYear(year);
		}
	}

	/**
	 * The period key of the current period: "year_period" in a model with a year dimension, the
	 * budget period number otherwise; null when the members are not filled.
	 */
	@Override
	public String getFullPeriodNumber(boolean bg) {
		Member period = this.getPeriod(bg);
		if (period == null || period.getNumber() == null) {
			return null;
		}
		// With a year dimension both members are needed, joined with "_"; a missing year number
		// gives null.
		if (this.isEbByModel()) {
			Member year = this.getYear(bg);
			if (year == null || year.getNumber() == null) {
				return null;
			}
			return year.getNumber() + "_" + period.getNumber();
		}
		return period.getNumber();
	}

	/**
	 * The period key of the business date at the period type of the rule.
	 */
	@Override
	public String getFullPeriodNumberByCalc() {
		// Without a business date the current period key of the budget side is used.
		if (this.bizTime == null) {
			return this.getFullPeriodNumber(true);
		}
		CalendarHelper helper = new CalendarHelper(this.bizTime);
		String number = this.getPeriodNumber(this.getMemberLevel(), helper.getCurrentlyYear(), helper.getCurrentlyMonth());
		if (number != null && this.isEbByModel()) {
			Member year = this.getYear(true);
			// With a year dimension the year member is preferred, else the year is built from the
			// business date.
			return (year != null ? year.getNumber() : BgPeriodUtils.getPeriodYear(helper.getCurrentlyYear())) + "_" + number;
		}
		return number;
	}

	/**
	 * The period key from which a cumulative rule runs on: the one set, else the current period;
	 * null for a rule that does not add up unless forceFillDimension.
	 */
	@Override
	public String getFullPeriodNumberByAdd(boolean forceFillDimension) {
		// An explicitly set key wins even for a rule that does not add up.
		if (this.fullPeriodNumberByAdd != null) {
			return this.fullPeriodNumberByAdd;
		}
		if (!forceFillDimension && !this.isAddup()) {
			return null;
		}
		return this.getFullPeriodNumber(true);
	}

	@Override
	public void setFullPeriodNumberByAdd(String fullPeriodNumberByAdd) {
		this.fullPeriodNumberByAdd = fullPeriodNumberByAdd;
	}

	/**
	 * The periods a cumulative check has to run for, in order: the current period first, then the
	 * later ones that hold values.
	 */
	@Override
	public Set<String> getHasActualPeriods() {
		// Built once; it starts with the current period, and the TreeSet keeps keys in string
		// order, so callers adding later periods through the returned set keep them sorted.
		if (this.hasActualPeriods == null) {
			this.hasActualPeriods = new TreeSet<>();
			String current = this.getFullPeriodNumberByAdd(true);
			if (current != null) {
				this.hasActualPeriods.add(current);
			}
		}
		return this.hasActualPeriods;
	}

	/*---------- values ----------*/

	@Override
	public Map<String, BigDecimal> getBudgetValues() {
		return this.budgetValues;
	}

	/**
	 * change type number to period key to value
	 */
	@Override
	public Map<String, Map<String, BigDecimal>> getActualValues() {
		return this.actualValues;
	}

	@Override
	public Map<String, BigDecimal> getBudgetOccupationValues() {
		return this.budgetOccupationValues;
	}

	@Override
	public Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues() {
		return this.adjustCheckBudgetOccupationValues;
	}

	@Override
	public Map<String, BgData> getExtBgData() {
		return this.extBgData;
	}

	@Override
	public Map<String, BgData> getExtBgOcData() {
		return this.extBgOcData;
	}

	@Override
	public Map<String, BgData> getExtAcData() {
		return this.extAcData;
	}

	@Override
	public Map<String, BgData> getExtAdjustCheckBgOcData() {
		return this.extAdjustCheckBgOcData;
	}

	/**
	 * The last period a total takes in: the given one or the current one under a cumulative rule;
	 * null (all periods) otherwise.
	 */
	private String getUpToPeriod(String period) {
		// For rules that do not add up every stored period counts, so null is returned.
		if (!this.isAddup()) {
			return null;
		}
		return period != null ? period : this.getFullPeriodNumberByAdd(true);
	}

	private static boolean inPeriod(String key, String upTo) {
		// Compares keys as text. Example: with upTo "FY2024_M_M03", "FY2024_M_M02" counts and
		// "FY2024_M_M05" does not; a null key counts only when there is no limit.
		return upTo == null || (key != null && key.compareTo(upTo) <= 0);
	}

	/**
	 * Null values are skipped, so a total is null when no value at all was found, not zero.
	 */
	private static BigDecimal add(BigDecimal total, BigDecimal value) {
		if (value == null) {
			return total;
		}
		return total == null ? value : total.add(value);
	}

	private static BigDecimal sum(Map<String, BigDecimal> values, String upTo) {
		// A missing map gives null.
		BigDecimal total = null;
		if (values == null) {
			return null;
		}
		for (Map.Entry<String, BigDecimal> entry : values.entrySet()) {
			if (inPeriod(entry.getKey(), upTo)) {
				total = add(total, entry.getValue());
			}
		}
		return total;
	}

	private BigDecimal sumExt(Map<String, BgData> values, String upTo) {
		BigDecimal total = null;
		boolean eb = this.isEbByModel();
		for (BgData data : values.values()) {
			// Entries marked ignored do not count; the period key of each entry is read in the
			// form of the model (year dimension or not).
			if (data.isIgnore()) {
				continue;
			}
			if (inPeriod(data.getPeriodKey(eb), upTo)) {
				total = add(total, data.getValue());
			}
		}
		return total;
	}

	private static BigDecimal zero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * 预算：the budget of the periods, the group accounts' budget included; null when there is none.
	 */
	@Override
	public BigDecimal getBudget() {
		return this.getBudget(null);
	}

	@Override
	public BigDecimal getBudget(String period) {
		String upTo = this.getUpToPeriod(period);
		// Example: own budget {M01=100, M02=50} plus a group account's 30 in M01 gives 180 when
		// every period counts.
		return add(sum(this.budgetValues, upTo), this.sumExt(this.extBgData, upTo));
	}

	/**
	 * The budget of this line's own cells, without the group accounts.
	 */
	@Override
	public BigDecimal getRealBudget() {
		// Same period cut as getBudget, but the group accounts' data is left out.
		return sum(this.budgetValues, this.getUpToPeriod(null));
	}

	/**
	 * 实际：occupation, execution and actual changes, the group accounts' included.
	 */
	@Override
	public BigDecimal getActual() {
		return this.getActual(null);
	}

	public BigDecimal getActual(String period) {
		String upTo = this.getUpToPeriod(period);
		BigDecimal total = null;
		// Sums every change type stored in actualValues, not only the three named ones.
		for (Map<String, BigDecimal> values : this.actualValues.values()) {
			total = add(total, sum(values, upTo));
		}
		return add(total, this.sumExt(this.extAcData, upTo));
	}

	@Override
	public BigDecimal getOccupation() {
		return this.getOccupation(null);
	}

	@Override
	public BigDecimal getOccupation(String period) {
		// Only the Occupation change type counts, and group accounts' data is not added.
		return sum(this.actualValues.get(CT_OCCUPATION), this.getUpToPeriod(period));
	}

	@Override
	public BigDecimal getExecute() {
		return this.getExecute(null);
	}

	@Override
	public BigDecimal getExecute(String period) {
		return sum(this.actualValues.get(CT_EXECUTE), this.getUpToPeriod(period));
	}

	@Override
	public BigDecimal getActualChanges() {
		return this.getActualChanges(null);
	}

	@Override
	public BigDecimal getActualChanges(String period) {
		return sum(this.actualValues.get(CT_ACTUALCHANGES), this.getUpToPeriod(period));
	}

	/**
	 * 在途占用：budget held by bills in transit, the group accounts' included.
	 */
	@Override
	public BigDecimal getBudgetOccupation() {
		return this.getBudgetOccupation(null);
	}

	@Override
	public BigDecimal getBudgetOccupation(String period) {
		String upTo = this.getUpToPeriod(period);
		// Own in-transit values plus the group accounts' in-transit data that is not ignored.
		return add(sum(this.budgetOccupationValues, upTo), this.sumExt(this.extBgOcData, upTo));
	}

	/**
	 * The in-transit amount of the bills under adjust check.
	 */
	@Override
	public BigDecimal getAdjustCheckBudgetOccupation() {
		return this.getAdjustCheckBudgetOccupation(null);
	}

	public BigDecimal getAdjustCheckBudgetOccupation(String period) {
		String upTo = this.getUpToPeriod(period);
		return add(sum(this.adjustCheckBudgetOccupationValues, upTo), this.sumExt(this.extAdjustCheckBgOcData, upTo));
	}

	/**
	 * What the adjust check shows as occupied: the actual amounts other than execution, the
	 * budget held in transit and the in-transit amount of the checked bills, so that budget -
	 * occupied - executed gives the adjusted balance.
	 */
	@Override
	public BigDecimal getAdjustCheckOccupation() {
		// Missing parts count as zero. Example: actual 100 of which 60 is execution, budget
		// occupation 20 and adjust-check occupation 5 give 100 - 60 - 20 + 5 = 25.
		return zero(this.getActual()).subtract(zero(this.getExecute())).subtract(zero(this.getBudgetOccupation()))
				.add(zero(this.getAdjustCheckBudgetOccupation()));
	}

	/*---------- amounts ----------*/

	@Override
	public void setAmount(BigDecimal amount) {
		this.set("amount", amount);
	}

	@Override
	public BigDecimal getAmount() {
		return this.getBigDecimal("amount");
	}

	@Override
	public void setOccAmount(BigDecimal occAmount) {
		this.set("occAmount", occAmount);
	}

	@Override
	public BigDecimal getOccAmount() {
		return this.getBigDecimal("occAmount");
	}

	@Override
	public void setExeAmount(BigDecimal exeAmount) {
		this.set("exeAmount", exeAmount);
	}

	@Override
	public BigDecimal getExeAmount() {
		return this.getBigDecimal("exeAmount");
	}

	@Override
	public void setOccSourceAmount(BigDecimal occSourceAmount) {
		this.set("occSourceAmount", occSourceAmount);
	}

	@Override
	public BigDecimal getOccSourceAmount() {
		return this.getBigDecimal("occSourceAmount");
	}

	@Override
	public void setAfterBalance(BigDecimal afterBalance) {
		this.set("afterBalance", afterBalance);
	}

	@Override
	public BigDecimal getAfterBalance() {
		return this.getBigDecimal("afterBalance");
	}

	@Override
	public void setWriteOffAmount(BigDecimal writeOffAmount) {
		this.set("writeOffAmount", writeOffAmount);
	}

	@Override
	public BigDecimal getWriteOffAmount() {
		return this.getBigDecimal("writeOffAmount");
	}

	@Override
	public void setBalance(BigDecimal balance) {
		this.set("balance", balance);
	}

	@Override
	public BigDecimal getBalance() {
		return this.getBigDecimal("balance");
	}

	@Override
	public void setLimitBalance(BigDecimal limitBalance) {
		this.set("limitBalance", limitBalance);
	}

	@Override
	public BigDecimal getLimitBalance() {
		return this.getBigDecimal("limitBalance");
	}

	@Override
	public void setAddBalance(BigDecimal addBalance) {
		this.set("addBalance", addBalance);
	}

	@Override
	public BigDecimal getAddBalance() {
		return this.getBigDecimal("addBalance");
	}

	/*---------- rules ----------*/

	@Override
	public void setSetting(BgControlSetting setting) {
		this.setting = setting;
	}

	@Override
	public BgControlSetting getSetting() {
		return this.setting;
	}

	@Override
	public List<BgControlSetting> getActParentGroupSetting() {
		return this.actParentGroupSetting;
	}

	@Override
	public Map<Integer, List<BgControlSetting>> getGroupRuleMap() {
		return this.groupRuleMap;
	}

	@Override
	public void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap) {
		// Null is replaced by a new empty map, so getGroupRuleMap never returns null.
		this.groupRuleMap = groupRuleMap == null ? new HashMap<>(4) : groupRuleMap;
	}

	@Override
	public BgControlScheme getControlScheme() {
		return this.controlScheme;
	}

	@Override
	public void setControlScheme(BgControlScheme controlScheme) {
		this.controlScheme = controlScheme;
	}

	/**
	 * Whether the scheme only checks the budget and records nothing.
	 */
	@Override
	public boolean isOnlyCheck() {
		// False when no scheme is set.
		return this.controlScheme != null && this.controlScheme.isOnlyCheck();
	}

	@Override
	public boolean isCheckPermission() {
		return this.checkPermission;
	}

	@Override
	public void setCheckPermission(boolean checkPermission) {
		this.checkPermission = checkPermission;
	}

	@Override
	public boolean isDefaultZero() {
		// Kept in the property map, so it reads false until set.
		return this.getBoolean("defaultZero");
	}

	@Override
	public void setDefaultZero(boolean defaultZero) {
		this.set("defaultZero", defaultZero);
	}

	@Override
	public void setNeedLog(boolean needLog) {
		this.needLog = needLog;
	}

	@Override
	public boolean isNeedLog() {
		return this.needLog;
	}

	@Override
	public boolean isOccMatch() {
		return this.occMatch;
	}

	@Override
	public void setOccMatch(boolean occMatch) {
		this.occMatch = occMatch;
	}

	@Override
	public boolean isExeMatch() {
		return this.exeMatch;
	}

	@Override
	public void setExeMatch(boolean exeMatch) {
		this.exeMatch = exeMatch;
	}

	/*---------- adjust check (超预算校验) ----------*/

	@Override
	public void setAdjustCheckFlag(boolean flag) {
		this.adjustCheckFlag = flag;
	}

	@Override
	public boolean getAdjustCheckFlag() {
		return this.adjustCheckFlag;
	}

	@Override
	public void setAdjustCheckBeyond(boolean adjustCheckBeyond) {
		this.set("adjustCheckBeyond", adjustCheckBeyond);
	}

	@Override
	public boolean getAdjustCheckBeyond() {
		return this.getBoolean("adjustCheckBeyond");
	}

	@Override
	public void setAdjustCheckBalance(BigDecimal adjustCheckBalance) {
		this.set("adjustCheckBalance", adjustCheckBalance);
	}

	@Override
	public BigDecimal getAdjustCheckBalance() {
		return this.getBigDecimal("adjustCheckBalance");
	}

	@Override
	public void setAdjustCheckBudget(BigDecimal adjustCheckBudget) {
		this.set("adjustCheckBudget", adjustCheckBudget);
	}

	@Override
	public BigDecimal getAdjustCheckBudget() {
		return this.getBigDecimal("adjustCheckBudget");
	}

	/**
	 * The adjusted amount of the checked bill; zero when none.
	 */
	@Override
	public void setAdjustCheckAmount(BigDecimal adjustCheckAmount) {
		this.set("adjustCheckAmount", adjustCheckAmount);
	}

	@Override
	public BigDecimal getAdjustCheckAmount() {
		// Returns zero when the amount is not set.
		return zero(this.getBigDecimal("adjustCheckAmount"));
	}

	@Override
	public void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting) {
		this.adjustCheckNoDefaultSetting = adjustCheckNoDefaultSetting;
	}

	@Override
	public boolean getAdjustCheckNoDefaultSetting() {
		return this.adjustCheckNoDefaultSetting;
	}

	@Override
	public void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag) {
		this.adjustCheckTotalFlag = adjustCheckTotalFlag;
	}

	@Override
	public boolean getAdjustCheckTotalFlag() {
		return this.adjustCheckTotalFlag;
	}

	@Override
	public void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag) {
		this.queryBalanceAndBudOccFlag = queryBalanceAndBudOccFlag;
	}

	@Override
	public boolean getQueryBalanceAndBudOccFlag() {
		return this.queryBalanceAndBudOccFlag;
	}
}
