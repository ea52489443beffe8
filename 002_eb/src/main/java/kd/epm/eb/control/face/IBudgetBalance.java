/*
 * Declares the state of one budget-balance check: the business document and entry it came from,
 * the business model and date, the dimension members that locate the data, the amounts involved,
 * and the control settings and keys used to look figures up. Most accessors come in set/get pairs.
 * Many take a boolean bg that, per the period comments, chooses between the budget side and the
 * actual side, so such values are kept twice. The adjust-check members form a separate group of
 * values used when documents are adjusted.
 */
package kd.epm.eb.control.face;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 预算结余通用参数接口
 *
 */
public interface IBudgetBalance {

	void setQueryBudget(boolean queryBudget);

	boolean isQueryBudget();

	void setBizId(String bizId);

	/**
	 * 业务数据ID
	 * 
	 * @return
	 */
	String getBizId();

	void setRefBizId(String refBizId);

	String getRefBizId();

	/**
	 * 单据编号
	 * 
	 * @param bizNo
	 */
	void setBizNumber(String bizNo);

	/**
	 * 单据编号
	 * 
	 * @return
	 */
	String getBizNumber();

	LogStats getStats();

	void setBizModel(BizModel bizModel);

	BizModel getBizModel();

	boolean checkBizModel(BizModel bizModel);

	void setBizTime(Date bizTime);

	Date getBizTime();

	/**
	 * Org unit and account objects each have two bg-selected slots, plus a separate req slot with
	 * no flag, so the same document can carry three different org units or accounts.
	 */
	void setOrgUnitObj(boolean bg, BizOrgUnit bizOrgUnitObj);

	BizOrgUnit getOrgUnitObj(boolean bg);

	void setReqOrgUnitObj(BizOrgUnit reqOrgUnitObj);

	BizOrgUnit getReqOrgUnitObj();

	void setAccountObj(boolean bg, DynamicObject accountObj);

	DynamicObject getAccountObj(boolean bg);

	void setReqAccountObj(DynamicObject reqAccountObj);

	DynamicObject getReqAccountObj();

	void setOrgUnit(boolean bg, Member orgUnit);

	Member getOrgUnit(boolean bg);

	void setAccount(boolean bg, Member account);

	Member getAccount(boolean bg);

	void setReqMember(Member reqMember);

	/**
	 * Unlike the other bg getters, this one takes a String rather than a boolean, and setReqMember
	 * takes no key at all.
	 */
	Member getReqMember(String bg);

	void setMappingData(String key, Map<String, String> mappingData);

	Map<String, String> getMappingData(String key);

	boolean hasMappingData();

	void setMember(boolean bg, Member member);

	/**
	 * setMember passes no dimension, whereas getMember names the dimension to read, so a lookup
	 * works only for a dimension the stored members cover.
	 */
	Member getMember(boolean bg, String dimension);

	Map<String, Member> getAllDimMemberMap(boolean bg);

	void setProp(String key, String value);

	String getProp(String key);

	/**
	 * Kept per dimension name, so marking one dimension says nothing about the others.
	 */
	void setHasNoneMember(String dimension);

	boolean hasNoneMember(String dimension);

	/**
	 * 单据日期时段
	 * 
	 * @return
	 */
	List<List<String>> getBgPeriod();

	/**
	 * 返回指定日期所在的年、季度、月集合，不含日
	 * 
	 * @return
	 */
	List<List<String>> getAcPeriod();

	/**
	 * 预算或实际 单据年，不带日期，如 2022
	 * 
	 * @return
	 */
	Member getYear(boolean bg);

	/**
	 * 预算或实际 单据月，不带日期，如 2022.May
	 * 
	 * @return
	 */
	Member getPeriod(boolean bg);

	Member getCurrency(boolean bg);

	Member getChangeType(boolean bg);

	Member getScenario(boolean bg);

	Member getVersion(boolean bg);

	Member getAuditTrail(boolean bg);

	Member getMetric(boolean bg);

	/**
	 * 预算 或 实际的 日期 转成的Period名称，（2022.1.12 -〉2022.Jan，2022.2.12 -> 2022.Feb ）
	 * 
	 * @param bg
	 * @return
	 */
	String getFullPeriodNumber(boolean bg);

	/**
	 * The ByAdd form also has a setter, so its period number can be supplied from outside instead
	 * of being worked out; forceFillDimension is passed only on read.
	 */
	String getFullPeriodNumberByCalc();

	String getFullPeriodNumberByAdd(boolean forceFillDimension);

	void setFullPeriodNumberByAdd(String fullPeriodNumberByAdd);

	/**
	 * Budget, real budget, actual, occupation, execute and actual changes have no setters here, so
	 * they are read-only results. The entryId overloads sit beside the parameterless totals.
	 */
	BigDecimal getBudget();

	BigDecimal getBudget(String entryId);

	BigDecimal getRealBudget();

	BigDecimal getActual();

	/**
	 * 获取占用总值
	 */
	BigDecimal getOccupation();

	BigDecimal getOccupation(String entryId);

	BigDecimal getExecute();

	BigDecimal getExecute(String entryId);

	BigDecimal getActualChanges();

	BigDecimal getActualChanges(String entryId);

	/**
	 * Unlike the figures above, these amounts are settable, so callers can write both the request
	 * amounts and the derived after-balance and write-off values.
	 */
	void setAmount(BigDecimal amount);

	BigDecimal getAmount();

	void setOccAmount(BigDecimal occAmount);

	BigDecimal getOccAmount();

	void setExeAmount(BigDecimal exeAmount);

	BigDecimal getExeAmount();

	void setOccSourceAmount(BigDecimal occSourceAmount);

	BigDecimal getOccSourceAmount();

	void setAfterBalance(BigDecimal afterBalance);

	BigDecimal getAfterBalance();

	void setWriteOffAmount(BigDecimal writeOffAmount);

	BigDecimal getWriteOffAmount();

	/**
	 * 设置余额
	 * 
	 * @param balance
	 */
	void setBalance(BigDecimal balance);

	/**
	 * 获取余额
	 * 
	 * @return
	 */
	BigDecimal getBalance();

	/**
	 * 设置联查余额
	 */
	void setLimitBalance(BigDecimal limitBalance);

	/**
	 * 获取联查余额(含各种占用)
	 */
	BigDecimal getLimitBalance();

	void setAdjustCheckBeyond(boolean adjustCheckBeyond);

	boolean getAdjustCheckBeyond();

	/**
	 * 预算值
	 * 
	 * @return
	 */
	Map<String, BigDecimal> getBudgetValues();

	/**
	 * 当前使用的是业务编码,不要动这里
	 */
	Map<String, Map<String, BigDecimal>> getActualValues();// String是科目memberkey

	void setSetting(BgControlSetting setting);

	/**
	 * 控制规则
	 */
	BgControlSetting getSetting();

	/**
	 * 父级科目控制规则
	 */
	List<BgControlSetting> getActParentGroupSetting();

	/**
	 * The second overload adds a num flag; both build the key from the given dimensions on the
	 * bg-selected side.
	 */
	String getMemberKey(boolean bg, Collection<Dimension> dimensions);

	String getMemberKey(boolean bg, boolean num, Collection<Dimension> dimensions);

	/**
	 * These take an IControlParam explicitly even though IControlParam extends this interface, so
	 * a key can be built for a parameter other than the receiver. The longer forms add a setting,
	 * a dimension tree (id to member keys) and the controlled dimension ids.
	 */
	String getBgDataKey(Collection<Dimension> dimensions, IControlParam param, Map<Long, Boolean> isLeafMap);

	String getBgDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam param,
			Map<Long, Set<String>> dimTree, List<Long> controlDims, Map<Long, Boolean> isLeafMap);

	String getAcDataKey(Collection<Dimension> dimensions, IControlParam param, Map<Long, Boolean> isLeafMap);

	String getAcDataKey(Collection<Dimension> dimensions, BgControlSetting setting, IControlParam param,
			Map<Long, Set<String>> dimTree, List<Long> controlDims, Map<Long, Boolean> isLeafMap);

	String getCtrlKey();

	/**
	 * 仅作为占用使用
	 * 
	 * @return controlkey
	 */
	String getCtrlKeyByOcc();

	String getAcMemberKey();

	@SdkDeprecated
	Map<String, Object> toMap();

	/**
	 * Settings are grouped under an Integer key, with a list of settings for each key, and the
	 * whole map can be replaced through the setter.
	 */
	Map<Integer, List<BgControlSetting>> getGroupRuleMap();

	void setGroupRuleMap(Map<Integer, List<BgControlSetting>> groupRuleMap);

	/**
	 * Extra budget, budget-occupation and actual data are each keyed by a string.
	 */
	Map<String, BgData> getExtBgData();

	Map<String, BgData> getExtBgOcData();

	Map<String, BgData> getExtAcData();

	BgControlScheme getControlScheme();

	void setControlScheme(BgControlScheme controlScheme);

	boolean isOnlyCheck();

	BigDecimal getBudgetOccupation();

	Map<String, BigDecimal> getBudgetOccupationValues();

	BigDecimal getBudgetOccupation(String entryId);

	String getEntryId();

	void setEntryId(String entryId);

	Integer getEntrySeq();

	void setEntrySeq(Integer entrySeq);

	/**
	 * Takes a dimension id, a key and a control id, and is read back as a single fastjson
	 * JSONObject.
	 */
	void setReqObj(String dimId, String key, Long controlId);

	JSONObject getReqObj();

	/*----------为单据调整处理的值并且取的预算数据-----------*/

	void setAdjustCheckFlag(boolean flag);

	/**
	 * The adjust-check flag, budget, balance and amount are settable, but the adjust-check
	 * occupation values have getters only.
	 */
	boolean getAdjustCheckFlag();

	void setAdjustCheckBalance(BigDecimal adjustCheckBalance);

	BigDecimal getAdjustCheckBalance();

	void setAdjustCheckBudget(BigDecimal adjustCheckBudget);

	BigDecimal getAdjustCheckBudget();

	BigDecimal getAdjustCheckOccupation();

	BigDecimal getAdjustCheckBudgetOccupation();

	Map<String, BigDecimal> getAdjustCheckBudgetOccupationValues();

	Map<String, BgData> getExtAdjustCheckBgOcData();

	void setAddBalance(BigDecimal addBalance);

	BigDecimal getAddBalance();

	boolean isAddup();

	Set<String> getHasActualPeriods();

	void setEbByModel(boolean state);

	boolean isEbByModel();

	void setAdjustCheckAmount(BigDecimal adjustCheckAmount);

	BigDecimal getAdjustCheckAmount();

	void setAdjustCheckNoDefaultSetting(boolean adjustCheckNoDefaultSetting);

	boolean getAdjustCheckNoDefaultSetting();

	boolean isMonthAddUp();

	boolean isCheckPermission();

	void setCheckPermission(boolean checkPermission);

	void setQueryBalanceAndBudOccFlag(boolean queryBalanceAndBudOccFlag);

	boolean getQueryBalanceAndBudOccFlag();
	
	boolean isOccMatch();
	
	void setOccMatch(boolean occMatch);
	
	boolean isExeMatch();
	
	void setExeMatch(boolean exeMatch);
	
	void setAdjustCheckTotalFlag(boolean adjustCheckTotalFlag);

	boolean getAdjustCheckTotalFlag();
	
	void setNeedLog(boolean needLog);

	boolean isNeedLog();
	
	Set<String> getQueryUserDefDims();
	
	boolean isDefaultZero();
	
	void setDefaultZero(boolean defaultZero);

	/**
	 * The setter takes one String per call, while the getter returns a Set.
	 */
	Set<String> getMappingByMember();

	void setMappingByMember(String mapping);
}
