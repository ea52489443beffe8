/*
 * Extends the balance state and IControlAmount with what a single control check needs. That covers
 * amend (carry-over) values, the control type, over-budget, warning, free-type and write-off
 * flags, balance precision, and the keys that group parameters for rules. The calc methods feed
 * budget, actual, occupation, execute and balance maps into the parameter. The key methods turn
 * its members into strings that match those maps.
 */
package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.impl.model.BgControlSetting;

public interface IControlParam extends IBudgetBalance, IControlAmount {

	void setAmend(BigDecimal amend);
	
	BigDecimal getAmend();

	void setPropValueMap(Map<String, Object> proValueMap);

	Map<String, Object> getPropValueMap();
	
	void setProps(Map<String, String> props);

	Map<String, String> getProps();

	void setApplyField(String applyField);
	
	String getApplyField();
	
	void setControlType(ControlTypeEnum controlType);
	
	ControlTypeEnum getControlType();

	/**
	 * 使用结转后对应的控制策略进行计算结转金额
	 * 
	 * 情况1：刷新结转。用户手工录入结转金额后产生的拓展方案数据，进行刷新结转拓展方案，需设置结转业务无限制 情况2：单据提交，补偿或手工提交的数据，需设置结转出结转金额或结转入结转金额
	 */
	BigDecimal calcAmendValue(Map<String, BigDecimal> targetValuesMap, Map<String, BigDecimal> sourceAmountsMap,
			Map<Long, Set<String>> dimTree, List<Long> controlDims);

	/**
	 * Returns nothing, so its outcome shows only through state it changes. The parentMap,
	 * groupDims and parentMemberKey arguments let figures held under parent members take part.
	 */
	void calc(Map<String, BigDecimal> budgetMap, Map<String, Map<String, BigDecimal>> actualMap,
			Map<String, BigDecimal> occupationMap, Map<String, BigDecimal> executeMap,
			Map<String, BigDecimal> balanceMap, Map<Long, Set<String>> parentMap, List<Long> groupDims,
			Set<String> parentMemberKey);

	void calcHasPeriods();

	void setBeyondBudget(boolean beyondBudget);

	boolean isBeyondBudget();

	void setFreeType(boolean freeType);

	boolean isFreeType();

	void setBeyondWarning(boolean beyondWarning);

	boolean isBeyondWarning();

	void setWriteOffs(boolean writeOffs);
	
	boolean isWriteOffs();

	void setTargetSchemeId(Long targetSchemeId);

	Long getTargetSchemeId();

	void setGroupKeyHasUserDimFlag(boolean groupKeyHasUserDimFlag);
	
	boolean getGroupKeyHasUserDimFlag();

	String getMemberKeyByBudget(boolean bg);

	String getMemberKeyByBudget();

	@Override
	Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> dimTree);

	String getMemberKeyByActual();

	/**
	 * As with the data keys, the parameter is passed explicitly. The second overload fixes a
	 * particular setting instead of leaving it unspecified.
	 */
	String getGroupKey(IControlParam param, Map<Long, Set<String>> dimTree, List<Long> controlDims, String memberKey);

	String getGroupKey(BgControlSetting setting, IControlParam param, Map<Long, Set<String>> dimTree, List<Long> controlDims, String memberKey);

	void setAdjustCheckAmend(BigDecimal adjustCheckAmend);

	BigDecimal getAdjustCheckAmend();

	/* ---------预算平台超预算单据反写接口调整增加控制提醒内容---------- */

	void setBeyondBalanceValue(BigDecimal beyondBalanceValue);

	BigDecimal getBeyondBalanceValue();

	void setBalanceCheckPrecision(Integer balanceCheckPrecision);

	Integer getBalanceCheckPrecision();

	void setBalanceCheckOccupation(boolean balanceCheckOccupation);

	boolean isBalanceCheckOccupation();

	void setOccupation(boolean occupation);

	@Override
	boolean isOccupation();

	/*----------根据多币种金额取决余额 是否需要处理负数的控制-----------*/

	boolean isCheckNegative(boolean negative);

	/**
	 * Write-only here; there is no matching getter.
	 */
	void setBgMemberJson(String bgMemberJson);

	void setSettingOrg(String settingOrg);

	String getSettingOrg();

	void setEntityNumber(String entityNumber);

	String getEntityNumber();

	void setParamType(String type);

	String getParamType();

	void setWhiteListId(Long id);

	Long getWhiteListId();
}
