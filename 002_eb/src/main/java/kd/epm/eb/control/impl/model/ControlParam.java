/*
 * Holds one budget control parameter and checks an applied amount against the remaining budget.
 * Most values live in the inherited property map and a few in plain fields. The public calc either
 * runs one balance pass for the parameter's own period or, in add-up mode, first collects every
 * later period that has data and then runs one pass per period. Each pass looks up the amount from
 * merged or group amendment maps and computes the period balance. The first pass stores its
 * results, and later passes only lower stored balances and only raise the beyond flags. Member and
 * group keys used for those lookups are built here and cached until members change.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlLogUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 控制参数对象
 */
public class ControlParam extends BudgetBalance implements IControlParam{
	
	private static final Log log = LogFactory.getLog(ControlParam.class);
	
	private static final long serialVersionUID = 6188191896411022470L;

	/**
	 * Changing any member clears the three cached keys, so the next key getter rebuilds them from
	 * the new members. The cached parent-key set is not reset here.
	 */
	@Override
	protected void setMember(String propertyName, Member member) {
		super.setMember(propertyName, member);
		this.budgetKeyTrue = null;
		this.budgetKeyFalse = null;
		this.actualKey = null;
	}

	@Override
	public void setProps(Map<String, String> props) {
		this.set("props", props);
	}
	
	@Override
	public Map<String, String> getProps() {
		// The unchecked cast returns whatever map was stored under "props", or null when none was
		// set.
		return (Map<String, String>) this.get("props");
	}
	
	@Override
	public void setPropValueMap(Map<String, Object> propValueMap) {
		this.set("propValueMap", propValueMap);
	}
	
	@Override
	public Map<String, Object> getPropValueMap() {
		return (Map<String, Object>) this.get("propValueMap");
	}
	
	@Override
	public void setApplyField(String applyField) {
		this.set("applyField", applyField);
	}
	
	@Override
	public String getApplyField() {
		return this.getString("applyField");
	}
	
	@Override
	public void setControlType(ControlTypeEnum controlType) {
		// Only the enum's number is stored. getControlType turns it back into the enum through
		// valueOfNumber.
		this.set("controlType", controlType.getNumber());
	}
	
	/**
	 * 获取控制类型（控制基准）
	 * @return
	 */
	@Override
	public ControlTypeEnum getControlType() {
		return ControlTypeEnum.valueOfNumber(this.getString("controlType"));
	}

	@Override
	public void setAmend(BigDecimal amend) {
		this.set("amend", amend);
	}
	
	@Override
	public BigDecimal getAmend() {
		return this.getBigDecimal("amend");
	}
	
	@Override
	public BigDecimal getOccValue() {
		// The occupied value is the inherited amount, not a separately stored value.
		return this.getAmount();
	}
	
	/**
	 * 预算对象范围
	 * @param bgMemberJson
	 */
	@Override
	public void setBgMemberJson(String bgMemberJson) {
		this.set("bgMemberJson", bgMemberJson);
	}

	/**
	 * 预算对象范围
	 * @return
	 */
	@Override
	public String getBgMemberJson() {
		String json = this.getString("bgMemberJson");
		// Returns an empty string instead of null when no scope has been set.
		return json==null?"":json;
	}
	
	/**
	 * Kept as a plain field, outside the inherited property map.
	 */
	private Long targetSchemeId = null;
	/**
	 * 目标预算方案
	 * @param targetSchemeId
	 */
	@Override
	public void setTargetSchemeId(Long targetSchemeId) {
		this.targetSchemeId = targetSchemeId;
	}
	
	/**
	 * 目标预算方案
	 * @return
	 */
	@Override
	public Long getTargetSchemeId() {
		return this.targetSchemeId;
	}
	
	/**
	 * @param mergeAmends 调整额（上下计算）
	 * @param groupAmends 调整额（集团）
	 */
	@Override
	public void calc(Map<String, BigDecimal> mergeAmends, 
			Map<String, Map<String, BigDecimal>> dealmergeAmends,
			Map<String, BigDecimal> mergeAmendswriteoff, 
			Map<String, BigDecimal> groupAmends, Map<String, BigDecimal> groupAmendswriteoff,
			Map<Long, Set<String>> oboMemberStringMap, List<Long> oboDimIds, Set<String> hasOccMemberKeys) {
		// isFirstPeriod marks the first inner pass, which overwrites stored results instead of
		// keeping the minimum. The finally block clears it even when a pass throws.
		this.isFirstPeriod = true;
		String budOccPeriod = null;
		try {
			// Without add-up, one pass runs with a null period and uses the parameter's own
			// period. With add-up, one pass runs per period in getHasActualPeriods.
			if (!this.isAddup()) {
				this.calc(mergeAmends, groupAmends, mergeAmendswriteoff, groupAmendswriteoff, null, oboMemberStringMap, oboDimIds, hasOccMemberKeys);
			} else {
				// Periods are gathered from merged amendments, group amendments, and then
				// occupation, actual, external and budget data before the loop starts.
				this.calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmends(this, dealmergeAmends));
				this.calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmendsGroup(this, groupAmends));
				this.calcHasPeriods();
				for (String period : this.getHasActualPeriods()) {
					this.calc(mergeAmends, groupAmends, mergeAmendswriteoff, groupAmendswriteoff, period, oboMemberStringMap, oboDimIds, hasOccMemberKeys);
					// After the first iteration, later passes can only lower stored balances and
					// only set the beyond flags.
					this.isFirstPeriod = false;
				}
			}
		} finally {
			this.isFirstPeriod = false;
		}
		// budOccPeriod is year_period in model-based mode and the bare period number otherwise,
		// which is the same shape isContainPeriod compares against.
		if (this.getBizModel().isEBByModel()) {
			budOccPeriod = this.getYear(true).getNumber() + "_" + this.getPeriod(true).getNumber();
		} else {
			budOccPeriod = this.getPeriod(true).getNumber();
		}
		
		BgControlLogUtils.info(this.stats, isNeedLog(), true, " calc end getBalance() = " + this.getBalance() + " getMemberKeyByBudget() = " + this.getMemberKeyByBudget() + " budOccPeriod = " + budOccPeriod);
		
		// Here the adjust-check occupation is subtracted only without add-up. With add-up the
		// inner calc subtracts it per period, because it only does so for a non-null period. For
		// example, balance 500 and adjust occupation 80 leave 420, and a null balance becomes -80.
		if (this.getQueryBalanceAndBudOccFlag() && !this.isAddup()) {
			BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(budOccPeriod);
			if (adjustCheckBudgetOccupation == null) {
				adjustCheckBudgetOccupation = BigDecimal.ZERO;
			}
			this.setBalance(this.getBalance() != null ? this.getBalance().add(adjustCheckBudgetOccupation.negate()): adjustCheckBudgetOccupation.negate());
			
			BgControlLogUtils.info(this.stats, this.isNeedLog(), true, " QueryBalanceAndBudOcc end getBalance() = " + this.getBalance() + " adjustCheckBudgetOccupation = " + adjustCheckBudgetOccupation + this.getMemberKeyByBudget() + " budOccPeriod = " + budOccPeriod);
		}
	}
	
	/**
	 * 获取有实际占用的会计期间集合
	 */
	@Override
	public void calcHasPeriods() {
		// Gathers periods after the current one. Occupation, actual and external data must also be
		// executing accounting periods. Budget data counts only when its value is negative.
		this.calcHasPeriods(this.getBudgetOccupationValues());
		Map<String, Map<String, BigDecimal>> actualValues = this.getActualValues();
		for (Map<String, BigDecimal> subActualValue : actualValues.values()) {
			this.calcHasPeriods(subActualValue);
		}
		calcHasPeriodsExt(this.getExtBgOcData());
		calcHasPeriodsExt(this.getExtAcData());
		this.calcHasPeriodsBgData(this.getExtBgData());
		this.calcHasPeriodsBg(this.getBudgetValues());
	}
	
	/**
	 * Adds a budget period only when its value is below zero and its key sorts after
	 * getFullPeriodNumberByAdd(true). The comparison is lexicographic String ordering, so keys
	 * need a common fixed-width format.
	 */
	private void calcHasPeriodsBg(Map<String, BigDecimal> budgetValues) {
		
		if (budgetValues == null || budgetValues.isEmpty()) {
			return;
		}
		String periodmember = this.getFullPeriodNumberByAdd(true);
		String period = null;
		for (Map.Entry<String, BigDecimal> entry : budgetValues.entrySet()) {
			period = entry.getKey();
			BigDecimal value = entry.getValue();
			if (value.compareTo(BigDecimal.ZERO) < 0) {
				if (periodmember.compareTo(period) < 0) {
					this.getHasActualPeriods().add(period);
				}
			}
		}
	}
	
	/**
	 * Same rule as calcHasPeriodsBg for external budget data. Entries flagged ignore are skipped,
	 * and each period key comes from the data in the model's key format.
	 */
	private void calcHasPeriodsBgData(Map<String, BgData> extBgData) {
		
		if (extBgData == null || extBgData.isEmpty()) {
			return;
		}
		String periodmember = this.getFullPeriodNumberByAdd(true);
		String period = null;
		BigDecimal value = null;
		for (BgData data : extBgData.values()) {
			if (data.isIgnore()) {
				continue;
			}
			period = data.getPeriodKey(this.getBizModel().isEBByModel());
			value = data.getValue();
			if (value.compareTo(BigDecimal.ZERO) < 0) {
				if (periodmember.compareTo(period) < 0) {
					this.getHasActualPeriods().add(period);
				}
			}
		}
	}
	
	/**
	 * For external occupation or actual data, every non-ignored entry whose period sorts after
	 * getFullPeriodNumberByAdd(false) and is an executing accounting period is added, whatever its
	 * sign.
	 */
	private void calcHasPeriodsExt(Map<String, BgData> extData) {
		
		if (extData == null || extData.isEmpty()) {
			return;
		}
		String periodmember = this.getFullPeriodNumberByAdd(false);
		for (BgData data : extData.values()) {
			if (data.isIgnore()) {
				continue;
			}
			String period = data.getPeriodKey(this.getBizModel().isEBByModel());
			if (periodmember.compareTo(period) < 0) {
				if (isContainPeriod(this.getBizModel().isEBByModel(), period)) {
					this.getHasActualPeriods().add(period);
				}
			}
		}
	}
	
	/**
	 * 组装有实际占用的会计期间集合
	 * @param periodValues
	 */
	private void calcHasPeriods(Map<String, BigDecimal> periodValues) {
		// Only the keys are inspected, so a zero value still adds its period. Nothing happens when
		// the map or the full period number is null.
		String periodmember = this.getFullPeriodNumberByAdd(false);
		if (periodValues == null || periodmember == null) {
			return;
		}
		for (String period : periodValues.keySet()) {
			if (periodmember.compareTo(period) < 0) {
				if (isContainPeriod(this.getBizModel().isEBByModel(), period)) {
					this.getHasActualPeriods().add(period);
				}
			}
		}
	}
	
	
	/**
	 * 出参在执行会计期间是否含有
	 * @param isEb
	 * @param period
	 * @return
	 */
	private Boolean isContainPeriod(Boolean isEb, String period) {
		// Each getAcPeriod entry is read by its first two elements. In model-based mode a key
		// matches when it equals both joined with "_" (entry [Y1, P3] matches "Y1_P3"). Otherwise
		// only the second element is compared.
		if (isEb)
			return this.getAcPeriod().stream().anyMatch(k -> period.equals(String.join("_", k.get(0), k.get(1))));
		else
			return this.getAcPeriod().stream().anyMatch(k -> period.equals(k.get(1)));
	}

	
	/**
	 * True only while the first or only inner pass runs. The public calc sets it and clears it.
	 */
	private boolean isFirstPeriod = false;
	
	public boolean isFirstPeriod() {
		return isFirstPeriod;
	}

	@Override
	public BigDecimal calcAmendValue(Map<String, BigDecimal> mergeAmends,
			Map<String, BigDecimal> groupAmends, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDimIds) {
		BigDecimal _amend = null;
		// Returns null when neither map holds a value for this parameter.
		String dataKey = this.getMemberKeyByBudget();
		if (mergeAmends != null) {
			// 合并的结果值
			if (mergeAmends.containsKey(dataKey)) {
				_amend = mergeAmends.get(dataKey);
			}
		}
		// When the setting has a group id, a group amendment replaces the merged one. The group
		// key is tried with the full period number first, then without a period, which makes
		// getGroupKey use the parameter's own period members.
		if (groupAmends != null && this.getSetting() != null && IDUtils.isNotNull(this.getSetting().getGroupId())) {
			String groupNoKey = this.getGroupKey(this, oboMemberNumberMap, oboDimIds, getFullPeriodNumberByAdd(true));
			if (!groupAmends.containsKey(groupNoKey) && StringUtils.isNotEmpty(getFullPeriodNumberByAdd(true))) {
				// 需要配置集团会计期间
				groupNoKey = this.getGroupKey(this, oboMemberNumberMap, oboDimIds, null);
			}
			if (groupAmends.containsKey(groupNoKey)) {
				// 集团的结果值覆盖合并的结果值
				_amend = groupAmends.get(groupNoKey);
			} 
		}
		return _amend;
	}
	
	/**
	 * （余额）控制逻辑校验<br>
	 * mergeAmends 调整额<br>
	 * groupAmends 调整额(集团)<br>
	 * oboMemberNumberMap Map<维度ID，全编码>, key 维度id  value 成员的全编码
	 * 表示该控制参数中，这些维度成员是包含了层次OBO<br>
	 * oboDimIds 层次obo的维度ID<br>
	 * period 会计期间<br>
	 */
	public void calc(Map<String, BigDecimal> mergeAmends, 
			Map<String, BigDecimal> groupAmends,
			Map<String, BigDecimal> mergeAmendswriteoff, 
			Map<String, BigDecimal> groupAmendswriteoff, 
			String period,
			Map<Long, Set<String>> oboMemberNumberMap,
			List<Long> oboDimIds, Set<String> hasOccMemberKeys) {
		// 预算 下达+追加-压缩
		BigDecimal budget = this.getBudget(period);
		// 业务占用
		BigDecimal budgetOccupation = this.getBudgetOccupation(period);
		// 实际值 冲销+预提-已执行
		BigDecimal actual = this.getActual(period);
		
		// 缺省为0：如果调整项为空，赋值为0；如果预算/实际值/预算占用数为空，赋值为0；
		if (budget == null && this.isDefaultZero()) {
			budget = BigDecimal.ZERO;
		}
		if (budgetOccupation == null && this.isDefaultZero()) {
			budgetOccupation = BigDecimal.ZERO;
		}
		if (actual == null && this.isDefaultZero()) {
			actual = BigDecimal.ZERO;
		}
		
		// The amend is persisted as zero, so _amend has a value when no merged or group amendment
		// replaces it.
		if (this.getAmend() == null) {
			this.setAmend(BigDecimal.ZERO);
		}
		
		if (this.getAdjustCheckAmend() == null) {
			this.setAdjustCheckAmend(BigDecimal.ZERO);
		}
		
		// Only add-up passes reach this, since they always carry a period. The adjust-check
		// occupation of that period is removed from occupation before the balance is computed.
		if (this.getQueryBalanceAndBudOccFlag() && period != null) {
			BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(period);
			if (adjustCheckBudgetOccupation == null) {
				adjustCheckBudgetOccupation = BigDecimal.ZERO;
			}
			// A missing budgetOccupation is treated as 0 here.
			budgetOccupation = (budgetOccupation == null ? BigDecimal.ZERO : budgetOccupation).subtract(adjustCheckBudgetOccupation);
		}		
		BigDecimal _amend;
		// _amend starts from the adjust-check amount in adjust-check mode and from the own amend
		// otherwise. Later lookups override it in this order: merged by own key, merged by
		// period-rewritten key, then group.
		if (this.getAdjustCheckFlag()) {
			_amend = this.getAdjustCheckAmend();
		} else {
			_amend = this.getAmend();
		}
		String dataKey = this.getMemberKeyByBudget();
		// hasOcc records whether a key used for the amount appears in hasOccMemberKeys. Through
		// isCheckNegative it decides whether a non-positive amount is still checked.
		boolean hasOcc = hasOccMemberKeys != null && hasOccMemberKeys.contains(dataKey);
		
		BigDecimal writeoffvalue = null;
		if (mergeAmendswriteoff != null) {
			if (mergeAmendswriteoff.containsKey(dataKey)) {
				writeoffvalue = mergeAmendswriteoff.get(dataKey);
			}
		}
		
		// 合并的结果值
		if (mergeAmends != null) {
			if (mergeAmends.containsKey(dataKey)) {
				_amend = mergeAmends.get(dataKey);
			}
		}
		// This is the prefix of the period segment inside a member key, and the rewrite below
		// swaps it to the pass's period.
		String periodDimNumber = null;
		if (this.getBizModel().isEBByModel()) {
			periodDimNumber = SysDimensionEnum.Period.getNumber() + "_";
		} else {
			periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
		}
		// 当会计期间为空也就是追踪调整时，以下逻辑则不走，追踪调整金额直接通过合并控制进来
		if (!this.getAdjustCheckFlag() && this.getPeriod(true) != null) {
			// 如果会计期间不同，按当前会计期间取调整明细
			String _dataKey = dataKey.replaceFirst(periodDimNumber + this.getPeriod(true).getNumber(), periodDimNumber + period);
			// Example: with the parameter in P1 and the pass at P3, the key's period segment for
			// P1 becomes the one for P3. Each add-up period then finds its own merged amendment
			// and write-off.
			if (mergeAmends != null && mergeAmends.containsKey(_dataKey)) {
				_amend = mergeAmends.get(_dataKey);
				hasOcc = hasOcc || (hasOccMemberKeys != null && hasOccMemberKeys.contains(_dataKey));
			}
			if (mergeAmendswriteoff != null && mergeAmendswriteoff.containsKey(_dataKey)) {
				writeoffvalue = mergeAmendswriteoff.get(_dataKey);
			}
		}
		
		// Mirrors calcAmendValue but uses the pass's period, falling back to a period-less key. A
		// hit also counts toward hasOcc.
		if (groupAmends != null  && this.getSetting() != null && IDUtils.isNotNull(this.getSetting().getGroupId())) {
			String groupNoKey = this.getGroupKey(this, oboMemberNumberMap, oboDimIds, period);
			if (!groupAmends.containsKey(groupNoKey) && StringUtils.isNotEmpty(period)) {
				// 需要配置集团会计期间
				groupNoKey = this.getGroupKey(this, oboMemberNumberMap, oboDimIds, null);
			}
			if (groupAmends.containsKey(groupNoKey)) {
				_amend = groupAmends.get(groupNoKey);
				hasOcc = hasOcc || (hasOccMemberKeys != null && hasOccMemberKeys.contains(groupNoKey));
			} 
		}
		// Group write-offs use the same key and fallback and replace the merged write-off.
		if (groupAmendswriteoff != null  && this.getSetting() != null && IDUtils.isNotNull(this.getSetting().getGroupId())) {
			String groupNoKey = this.getGroupKey(this, oboMemberNumberMap, oboDimIds, period);
			if (!groupAmendswriteoff.containsKey(groupNoKey) && StringUtils.isNotEmpty(period)) {
				// 需要配置集团会计期间
				groupNoKey = this.getGroupKey(this, oboMemberNumberMap, oboDimIds, null);
			}
			if (groupAmendswriteoff.containsKey(groupNoKey)) {
				writeoffvalue = groupAmendswriteoff.get(groupNoKey);
			} 
		}
		// Write-off amounts are stored negated.
		if (writeoffvalue != null) {
			writeoffvalue = writeoffvalue.negate();
		}
		if (this.getAdjustCheckFlag()) {
			// 预算占用 和 预算调整 都是正数
			_amend = _amend.negate();
		}
		BigDecimal balance = null;
		BigDecimal limitBalance = null;
		// If any of budget, actual and occupation exists, the missing ones count as zero. The
		// formula is balance = budget − actual + occupation: budget 1000, actual 200 and
		// occupation −300 give 500. limitBalance scales occupation by the setting's coefficient,
		// so with 0.5 it is 1000 − 200 − 150 = 650.
		if (budget != null || actual != null || budgetOccupation != null) {
			if (budget == null) {
				budget = BigDecimal.ZERO;
			}
			if (actual == null) {
				actual = BigDecimal.ZERO;
			}
			if (budgetOccupation == null) {
				budgetOccupation = BigDecimal.ZERO;
			}
			balance = budget.subtract(actual).subtract(budgetOccupation.negate());
			limitBalance = budget.subtract(actual).subtract(budgetOccupation.multiply(this.getSetting().getCoefficient()).negate());
		}
		// When all three are missing, balance stays null unless default-zero applies, and
		// limitBalance stays null either way.
		if (this.isDefaultZero() && balance == null) {
			balance = BigDecimal.ZERO;
		}
		// Rounding is HALF_UP at the configured scale, so scale 2 turns 10.005 into 10.01. A null
		// precision leaves the values unrounded.
		if(getBalanceCheckPrecision() != null && balance != null) {
			BgControlLogUtils.info(this.stats, true, " before balanceCheckPrecision balance = " + balance);
			balance = balance.setScale(getBalanceCheckPrecision(), RoundingMode.HALF_UP);
			limitBalance = limitBalance.setScale(getBalanceCheckPrecision(), RoundingMode.HALF_UP);
			BgControlLogUtils.info(this.stats, true, " after balanceCheckPrecision balance = " + balance);
		}
		//结转情况下，获取所有会计期间中余额最小的那一个
		BigDecimal oldbalance = this.getBalance();
		if (oldbalance == null) {
			oldbalance = BigDecimal.ZERO;
		}
		
		// The first pass always stores its balance, limit balance and write-off. Later passes
		// replace them only with a lower balance, and a null stored balance counts as zero. Passes
		// with balances 500 then 300 keep 300.
		if (this.isFirstPeriod() || oldbalance.compareTo(balance==null?BigDecimal.ZERO:balance) > 0) {
			this.setBalance(balance);
			this.setLimitBalance(limitBalance);
			this.setWriteOffAmount(writeoffvalue);
			// 余额取会计期间余额：
			if (balance == null) {
				balance = BigDecimal.ZERO;
			}
			// 超限金额 = 发生金额 - 本期余额
			BigDecimal curBeyondBalance = _amend.subtract(balance);
			// The stored excess only grows. It is replaced only when this pass's excess is larger.
			if(curBeyondBalance.compareTo(this.getBeyondBalanceValue()) > 0) {
				this.setBeyondBalanceValue(curBeyondBalance);
			}
		}
		if (balance == null) {
			balance = BigDecimal.ZERO;
		}
		BigDecimal afterBalance = null;
		// afterBalance is the period balance minus the amount, so 500 − 600 = −100. The stored
		// after-balance keeps the smallest value seen.
		if(_amend == null) {
			afterBalance = balance;
		} else {
			// 作业后余额 = 会计期间余额 - 申请金额
			afterBalance = balance.subtract(_amend);
		}
				
		if (this.getAfterBalance() != null) {
			if (afterBalance == null) {
				afterBalance = BigDecimal.ZERO;
			}
			if (afterBalance.compareTo(this.getAfterBalance()) < 0) {
				this.setAfterBalance(afterBalance);
			}
		} else {
			if (afterBalance != null) {
				this.setAfterBalance(afterBalance);
			}
		}
		
		// Beyond-budget is set true provisionally on the first pass and can be cleared only on the
		// first pass. Once any period exceeds, it stays true for the rest of the loop.
		if (this.isFirstPeriod()) {
			this.setBeyondBudget(true);
		}
		if (_amend == null) {
			_amend = BigDecimal.ZERO;
		}
		// The amount is checked when it is positive or when isCheckNegative holds. For example,
		// balance 500 and amount 600 exceed, and the excess of 100 is recorded.
		if ((this.isCheckNegative(hasOcc) || _amend.compareTo(BigDecimal.ZERO) > 0)) {	
			if (_amend.compareTo(balance) > 0	//剩余预算/发生金额
					) {
				String periodNumber = this.getPeriod(true).getNumber();
				BgControlLogUtils.info(this.stats, true, " setBeyondBudget _amend = " + _amend 
						+ " getBalance() = " + this.getBalance() 
						+ " balance = " + balance
						+ " period = " + period
						+ " periodNumber = " + periodNumber);
				this.setBeyondBudget(true);
				
				// 超限金额 = 发生金额 - 本期余额
				BigDecimal curBeyondBalance = _amend.subtract(balance);
				if(curBeyondBalance.compareTo(this.getBeyondBalanceValue()) > 0) {
					this.setBeyondBalanceValue(curBeyondBalance);
				}
			} else {
				if (this.isFirstPeriod()) {
					this.setBeyondBudget(false);
				}
			}
		} else {
			if (this.isFirstPeriod()) {
				this.setBeyondBudget(false);
			}
		}
		// A non-zero control allowance tolerates a small excess. Excess 100 with allowance 150
		// clears beyond-budget, while with allowance 80 it stays set.
		BigDecimal controlAllowance = this.getSetting().getControlAllowance();
		if (this.isBeyondBudget() 
				&& controlAllowance != null
				&& controlAllowance.compareTo(BigDecimal.ZERO) != 0 
				&& this.getBeyondBalanceValue().compareTo(controlAllowance) <= 0) {
			this.setBeyondBudget(false);
		}
		
		// The warning compares the amount with the stored balance, which is the lowest across
		// passes so far, not this pass's balance.
		if (this.isFirstPeriod()) {
			this.setBeyondWarning(false);
		}
		if (this.getSetting() != null && this.getSetting().isBeyond()) {
			// 预警
			if (_amend.compareTo(BigDecimal.ZERO) > 0 
					&& _amend.compareTo(this.getBalance()==null?BigDecimal.ZERO:this.getBalance()) > 0) {
				this.setBeyondWarning(true);
			}
		}
		
		// Adjust-check mode tests whether the adjusted budget overspends. The flag is cleared when
		// there is no default setting or when the adjust amount is not negative.
		if (this.getAdjustCheckFlag()) {
			if (this.getAdjustCheckNoDefaultSetting()) {
				this.setAdjustCheckBeyond(false);
			} else {
				if (this.getAdjustCheckAmount().compareTo(BigDecimal.ZERO) >= 0) {
					// 占用增加，不影响额外预算
					this.setAdjustCheckBeyond(false);
				} else {
					// Uses the total budget without period minus the negated amount: budget 1000
					// and _amend −200 give 1200. In add-up this is set only on the pass matching
					// the parameter's own period key.
					BigDecimal allBudget = this.getBudget() == null?BigDecimal.ZERO:this.getBudget();
					//结转情况下，获取所有会计期间中调整后余额最小的那一个
					if (period != null) {
						String controlParPeriodNumber;
						if (this.getBizModel().isEBByModel()) {
							controlParPeriodNumber = this.getYear(true).getNumber() + "_" + this.getPeriod(true).getNumber();
						} else {
							controlParPeriodNumber = this.getPeriod(true).getNumber();
						}
						if (period.equals(controlParPeriodNumber)) {
							this.setAdjustCheckBudget(allBudget.subtract(_amend));
						}
					} else {
						this.setAdjustCheckBudget(allBudget.subtract(_amend));
					}
					BgControlLogUtils.info(this.stats, true, " setAdjustCheckBudget _amend = " + _amend  
							+ " getBudget() = " + allBudget 
									+ " getBudget(period) = " + this.getBudget(period) 
									+ " getAdjustCheckBudget() = " + this.getAdjustCheckBudget()
									+ " period = " + period);
					BigDecimal adjustCheckBudgetOccupation = this.getAdjustCheckBudgetOccupation(period);
					if (adjustCheckBudgetOccupation == null) {
						adjustCheckBudgetOccupation = BigDecimal.ZERO;
					}
					//修改预算金额
					BigDecimal adjustCheckBudget = budget.subtract(_amend);
					// 作业后余额
					BigDecimal adjustCheckBalance = adjustCheckBudget.subtract(actual).subtract(budgetOccupation.negate()).add(adjustCheckBudgetOccupation.negate());
					BgControlLogUtils.info(this.stats, true, " adjustCheckBalanceCalc _amend = " + _amend 
							+ " budget = " + budget
							+ " adjustCheckBudget = " + adjustCheckBudget
							+ " actual = " + actual
							+ " budgetOccupation = " + budgetOccupation.negate()
							+ " adjustCheckBudgetOccupation = " + adjustCheckBudgetOccupation.negate()
							+ " adjustCheckBalance = " + adjustCheckBalance
							+ " period = " + period
							+ " dataKey " + dataKey);
					if(getBalanceCheckPrecision() != null) {
						BgControlLogUtils.info(this.stats, true, " before balanceCheckPrecision adjustCheckBalance = " + adjustCheckBalance);
						adjustCheckBalance = adjustCheckBalance.setScale(getBalanceCheckPrecision(), RoundingMode.HALF_UP);						
						BgControlLogUtils.info(this.stats, true, " after balanceCheckPrecision adjustCheckBalance = " + adjustCheckBalance);
					}
					if (this.isFirstPeriod() || this.getAdjustCheckBalance().compareTo(adjustCheckBalance) > 0) {
						this.setAdjustCheckBalance(adjustCheckBalance);
					}
					// Set true provisionally on the first pass. An overspend is a negative balance
					// the allowance does not cover: −80 with allowance 100 gives 20 and is not an
					// overspend, while −120 gives −20 and is. A null allowance flags any negative
					// balance.
					if (this.isFirstPeriod()) {
						this.setAdjustCheckBeyond(true);
					}
					// 超支
					if (adjustCheckBalance.compareTo(BigDecimal.ZERO) < 0 &&
							(controlAllowance == null
							|| controlAllowance.add(adjustCheckBalance).compareTo(BigDecimal.ZERO) < 0)) {
						BgControlLogUtils.info(this.stats, true, " setAdjustCheckBeyond _amend = " + _amend 
								+ " getAdjustCheckBalance() = " + this.getAdjustCheckBalance()
								+ " adjustCheckBalance = " + adjustCheckBalance
								+ " period = " + period);
						this.setAdjustCheckBeyond(true);
					} else if (this.isFirstPeriod()) {
						this.setAdjustCheckBeyond(false);
					}
				}
			}
		}
	}

	@Override
	public void setBeyondBudget(boolean isBeyondBudget) {
		// These flags live in the property map. isBeyondBudget and isBeyondWarning return
		// primitives, while isFreeType treats an unset value as false.
		this.set("isBeyondBudget", isBeyondBudget);
	}

	@Override
	public boolean isBeyondBudget() {
		return this.getBoolean("isBeyondBudget");
	}
	
	@Override
	public void setFreeType(boolean isFreeType) {
		this.set("isFreeType", isFreeType);
	}

	@Override
	public boolean isFreeType() {
		Boolean isFreeType = this.getBoolean("isFreeType");
		return isFreeType != null && isFreeType;
	}
	
	@Override
	public void setBeyondWarning(boolean isBeyondWarning) {
		this.set("isBeyondWarning", isBeyondWarning);
	}

	@Override
	public boolean isBeyondWarning() {
		return this.getBoolean("isBeyondWarning");
	}

	/**
	 * Kept as a field. While true, isOccupation also returns true.
	 */
	private boolean isWriteOffs = false;
	
	/**
	 * true合并抵销
	 */
	@Override
	public void setWriteOffs(boolean isWriteOffs) {
		this.isWriteOffs = isWriteOffs;
	}
	
	/**
	 * true合并抵销
	 */
	@Override
	public boolean isWriteOffs() {
		return this.isWriteOffs;
	}

	private String budgetKeyTrue = null;
	private String budgetKeyFalse = null;
	/**
	 * There is one cache per ignChangeType value, and the no-argument overload shares the false
	 * cache. setMember clears both.
	 */
	@Override
	public String getMemberKeyByBudget(boolean ignChangeType) {
		if (ignChangeType) {
			if (this.budgetKeyTrue == null) {
				this.budgetKeyTrue = BgControlUtils.getMemberKey(this, true, ignChangeType, false, this.getBizModel().getDimensions());
			}
			return this.budgetKeyTrue;
		} else {
			if (this.budgetKeyFalse == null) {
				this.budgetKeyFalse = BgControlUtils.getMemberKey(this, true, ignChangeType, false, this.getBizModel().getDimensions());
			}
			return this.budgetKeyFalse;
		}
	}

	@Override
	public String getMemberKeyByBudget() {
		if (this.budgetKeyFalse == null) {
			this.budgetKeyFalse = BgControlUtils.getMemberKey(this, true, false, false, this.getBizModel().getDimensions());
		}
		return this.budgetKeyFalse;
	}

	private Set<String> parentMemberkeyByBudget = null;
	@Override
	public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members) {
		// The set is built on the first call and returned for later calls whatever map is passed.
		// The parameter's own budget key is removed, so only parent keys remain.
		if (parentMemberkeyByBudget == null) {
			parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false, this.getBizModel().getDimensions(),members);
			parentMemberkeyByBudget.remove(this.getMemberKeyByBudget());
		}
		return this.parentMemberkeyByBudget;
	}

	private String actualKey = null;
	@Override
	public String getMemberKeyByActual() {
		// The key is built with the actual-side flags. Every change-type "Execute" segment is then
		// rewritten to "Occupation", so execution and occupation share one actual key. The key
		// stays cached until setMember.
		if (this.actualKey == null) {
			// 如果当前为预算占用事件，忽略掉执行值
			String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber())
					.append("_").append("Execute").toString(); 
			String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber())
					.append("_").append("Occupation").toString(); 
			this.actualKey = BgControlUtils.getMemberKey(this, false, false, true, this.getBizModel().getDimensions());
			this.actualKey = this.actualKey.replaceAll(exeKey, occKey);
		}
		return this.actualKey;
	}

	@Override
	public String getGroupKey(IControlParam controlParam, Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period) {
		// Delegates with this parameter's own control setting.
		return this.getGroupKey(this.getSetting(),  controlParam, oboMemberNumberMap, oboDims, period);
	}
	
	/**
	 * getGroupKey sets this true once it appends a user-defined dimension and never sets it back
	 * to false.
	 */
	private boolean  groupKeyHasUserDimFlag =false;	
	
	@Override
	public void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag) {
		this.groupKeyHasUserDimFlag = groupKeyHasUserDimFlag;
	}

	@Override
	public boolean getGroupKeyHasUserDimFlag() {
		return this.groupKeyHasUserDimFlag;
	}

	@Override
	public String getGroupKey(BgControlSetting setting, IControlParam controlParam,
			Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims, String period) {
		// The key is the entity, then the period part, then Metric and Currency when the model has
		// them, then the qualifying user-defined dimensions, then "@" and the group number.
		BizModel model = this.getBizModel();
		// ORG_组织@BudgetPeriod_预算期间@Metric_数据类型...@组号
		StringBuilder ctrlGroupKey = new StringBuilder();
		ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_');
		ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber())
		.append('@');

		
		if (model.isEBByModel()) {
			ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_');
			// A non-empty period is split by position: its first six characters give the year and
			// everything from index 7 gives the period. This fits the year_period shape when the
			// year has six characters.
			ctrlGroupKey.append(StringUtils.isNotEmpty(period)?period.substring(0, 6):this.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()).append('@');
			ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_');
			ctrlGroupKey.append(StringUtils.isNotEmpty(period)?period.substring(7):this.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());
		} else {
			ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_');
			ctrlGroupKey.append(StringUtils.isNotEmpty(period)?period:this.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
		}
		
		// Metric and Currency are appended in the model's dimension order, taking members from
		// this parameter.
		for (Dimension dimension : model.getDimensions()) {
			if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
				ctrlGroupKey.append('@').append(SysDimensionEnum.Metric.getShortNumber()).append('_');
				ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.Metric.getNumber()).getNumber());
			}
			
			if (SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())) {
				ctrlGroupKey.append('@').append(SysDimensionEnum.Currency.getShortNumber()).append('_');
				ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.Currency.getNumber()).getNumber());
			}
		}
		// A user-defined dimension is included only when the setting yields a non-empty member
		// number and its id is in oboDims.
		for (Dimension dimension : model.getDimensions()) {
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {	//判断用户变质维度
				String memberNum = setting.getMemberNumber(model, this.getControlScheme(), dimension, controlParam, oboMemberNumberMap);
				if (StringUtils.isNotEmpty(memberNum) && CollectionUtils.isNotEmpty(oboDims) && oboDims.contains(dimension.getId())) {
					groupKeyHasUserDimFlag = true;
					ctrlGroupKey.append('@')
					.append(dimension.getShortNumber()).append('_')
					.append(memberNum);
				}
			}
		}
		ctrlGroupKey.append('@').append(setting.getGroupNo());
		return ctrlGroupKey.toString();
	}

	/**
	 * 预算金额(追踪调整)
	 * @param adjustCheckAmend
	 */
	@Override
	public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
		this.set("adjustCheckAmend", adjustCheckAmend);
	}
	
	/**
	 * 预算金额(追踪调整)
	 * @return
	 */
	@Override
	public BigDecimal getAdjustCheckAmend() {
		// Returns zero instead of null when unset.
		return this.getBigDecimal("adjustCheckAmend")== null?BigDecimal.ZERO:this.getBigDecimal("adjustCheckAmend");
	}
	
	@Override
	public void setBeyondBalanceValue(BigDecimal beyondBalanceValue) {
		this.set("beyondBalanceValue", beyondBalanceValue);
	}
	
	@Override
	public BigDecimal getBeyondBalanceValue() {
		// Returns zero instead of null, so comparisons with the excess need no null check.
		return this.getBigDecimal("beyondBalanceValue")== null?BigDecimal.ZERO:this.getBigDecimal("beyondBalanceValue");
	}
	
	/**
	 * 预算精度
	 * @param balanceCheckPrecision
	 */
	@Override
	public void setBalanceCheckPrecision(Integer balanceCheckPrecision) {
        this.set("balanceCheckPrecision",balanceCheckPrecision);
	}
	
	/**
	 * 预算精度
	 * @return
	 */
	@Override
	public Integer getBalanceCheckPrecision() {
		// A null value means balances are not rounded in calc.
		return (Integer)this.get("balanceCheckPrecision");
	}
	
	/**
	 * 业务已占用预算策略<br>
	 * true 业务续占用预算 <br>
	 * false 业务终止预算释放<br>
	 */ 
	@Override
	public void setBalanceCheckOccupation(boolean isBalanceCheckOccupation) {
		this.set("isBalanceCheckOccupation", isBalanceCheckOccupation);
	}
	
	@Override
	public boolean isBalanceCheckOccupation() {
		// An unset value reads as false.
		return Boolean.TRUE.equals(this.get("isBalanceCheckOccupation"));
	}

	@Override
	public void setOccupation(boolean isOccupation) {
		this.set("isOccupation", isOccupation);
	}
	
	/**
	 * 是否业务控制只占用<br>
	 */
	@Override
	public boolean isOccupation() {
		return this.isWriteOffs()?true:Boolean.TRUE.equals(this.getBoolean("isOccupation"));
	}
	
	@Override
	public boolean isCheckNegative(boolean hasOcc) {
		// A non-positive amount is checked only when the occupation strategy is on and the key has
		// occupation.
		return this.isBalanceCheckOccupation() && hasOcc;
	}

	/**
	 * 资金需求键：组织ID!科目ID
	 */
	@Override
	public String getReqKey() {
		// Missing members are written as 0, so organisation 101 with no account gives "101!0".
		Long reqOrgId = 0L;
		Long reqAccId = 0L;
		// 资金需求组织
		Member member = this.getReqMember(SysDimensionEnum.Entity.getNumber());
		if (member != null) {
			reqOrgId = member.getId();
		} 
		member = this.getReqMember(SysDimensionEnum.Account.getNumber());
		if (member != null) {
			reqAccId = member.getId();
		} 
		return new StringBuilder().append(reqOrgId).append('!')
				.append(reqAccId).toString();
	}

	@Override
	public Member getReqAccountOcc() {
		return this.getReqMember(SysDimensionEnum.Account.getNumber());
	}

	@Override
	public Member getReqOrgUnitOcc() {
		return this.getReqMember(SysDimensionEnum.Entity.getNumber());
	}
	
	/**
	 * Marked transient, so it is skipped by Java serialization and lost after deserialization.
	 */
	private transient String settingOrg = null;
	private String entityNumbr;
	/**
	 * 实例组织
	 * @param orgNumber
	 */
	@Override
	public void setSettingOrg(String orgNumber) {
		this.settingOrg = orgNumber;
	}
	
	/**
	 * 实例组织
	 * @return
	 */
	@Override
	public String getSettingOrg() {
		return this.settingOrg;
	}

	@Override
	public void setEntityNumber(String entityNumber) {
		this.set("entityNumber", entityNumber);
	}
	
	@Override
	public String getEntityNumber() {
		return (String)this.get("entityNumber");
	}

	@Override
	public void setParamType(String type) {
		this.set("paramType", type);
	}

	@Override
	public String getParamType() {
		return (String)this.get("paramType");
	}

	@Override
	public Long getWhiteListId() {
		// Stored under the lower-case key "whitelistid" in the property map.
		return (Long) this.get("whitelistid");
	}
	
	@Override
	public void setWhiteListId(Long whiteListId) {
		this.set("whitelistid", whiteListId);
	}
}
