/*
 * Wraps a rule's DynamicObject and reads and writes fields on its "mainRuleField" sub-object
 * (period class, control type, coefficient, beyond flag, group). When the rule has a group,
 * account data and up to seven user-defined dimension members come from "userDefinedRuleField"
 * instead. createDefault builds on the default object from BgControlRuleUtils and sets month
 * period, month control type, coefficient one and beyond off; createNoCtrl adds the noCtrl flag
 * and turns beyond on. getKey joins the account number with member numbers that getMemberNumber
 * resolves, to form a rule key. The account number and coefficient are cached on first read and
 * are not re-read from the object afterwards.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BaseObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 控制规则
 *
 */
public class BgControlSetting extends BaseObject {
	
	private static final long serialVersionUID = 470935644891938503L;
	
	/**
	 * Wraps the object as is; every getter below reaches it through getObject(), so it must carry
	 * a mainRuleField sub-object.
	 */
	public static BgControlSetting loadFromDynamicobject(DynamicObject object) {
		return new BgControlSetting(object);
	}
	
	/**
	 * 不需要控制，全局默认不进行控制
	 */
	public static BgControlSetting createNoCtrl() {
		// Runs after createDefault, so the beyond flag set to false there ends up true; noCtrl
		// lives only on this instance, not in the object.
		BgControlSetting setting = createDefault();
		setting.setNoCtrl(true);
		setting.setBeyond(true);
		return setting;
	}
	
	public static BgControlSetting createDefault() {		 
		// The object must be attached before the setters run, since each setter returns early when
		// getObject() is null.
		DynamicObject object = BgControlRuleUtils.getInterface().createDefaultRuleObj();
		BgControlSetting setting = loadFromDynamicobject(object);
		setting.setPeriodType(BgControlPeriodTypeEnum.MONTH);
		setting.setSettingType(BgControlSettingTypeEnum.MONTH);
		setting.setCoefficient(BigDecimal.ONE);
		setting.setBeyond(false);

		return setting;
	}

	protected BgControlSetting(DynamicObject object) {
		super(object);	
	}	
	
	@Override
	public void setObject(DynamicObject object) {
		super.setObject(object);
	}
	
	/**
	 * 外部维度维值参数
	 *key=维度id
	 *value=可取的成员编号集合
	 * 
	 */
	private Map<Long,Set<String>> oboMemberNumberMap = new HashMap<>(16);

	/**
	 * Returns the live map; the setter replaces the reference rather than merging.
	 */
	public Map<Long,Set<String>> getOboMemberNumberMap() {
		return oboMemberNumberMap;
	}

	public void setOboMemberNumberMap(Map<Long,Set<String>> oboMemberNumberMap) {
		this.oboMemberNumberMap = oboMemberNumberMap;
	}
	
	/**
	 * getKey takes its own oboDimIds parameter and does not read this field.
	 */
	private List<Long> oboDimIds = new ArrayList<>(16);
	/**
	 * 获取外部维度id
	 */
	public List<Long> getOboDimIds() {
		return oboDimIds;
	}

	public void setOboDimIds(List<Long> oboDimIds) {
		this.oboDimIds = oboDimIds;
	}

	@SdkDeprecated
	public Long getId() {
		// Same mainRuleField id that setId writes.
		return getObject().getDynamicObject("mainRuleField").getLong("id");
	}
	
	/**
	 * An empty group id reads the rule's own account name; any other group id reads the group
	 * account name from userDefinedRuleField.
	 */
	public String getAccountName() {
		if (IDUtils.isEmptyLong(this.getGroupId()))
			return getObject().getDynamicObject("mainRuleField")
					.getString("accounts.account.name");
		return getObject().getDynamicObject("userDefinedRuleField")
				.getString("dimentions.groupaccount.name");
	}
	
	/**
	 * Keys are the Account dimension's number for the account entry and the decimal dimension id
	 * for user-defined entries; only initMemberMap fills it.
	 */
	private Map<String, String> memberMap = new HashMap<>(10);
	
	public Map<String, String> getMemberMap() {
		return this.memberMap;
	}
	
	/**
	 * Rules without a group leave the map untouched; calling again overwrites the same keys.
	 */
	public void initMemberMap() {
		if (IDUtils.isEmptyLong(this.getGroupId())) {
			return;
		}

		memberMap.put(SysDimensionEnum.Account.getNumber(), getAccountNumber());
		// 7个自定义维度
		for (int i = 1; i <= 7; i++) {
			Long dimId = getObject().getDynamicObject("userDefinedRuleField")
					.getLong("dimentions.userdefineddimid" + i);
			if (dimId == null || dimId == 0) {
				continue;
			}
			memberMap.put(String.valueOf(dimId), getObject().getDynamicObject("userDefinedRuleField")
					.getString("dimentions.userdefined" + i + ".number"));
		}
	}
	
	/**
	 * Null means not yet read; if the stored number is itself null, every call reads the object
	 * again.
	 */
	private String accountNumber = null;
	
	/**
	 * Once cached, a later change of group no longer affects the result.
	 */
	public String getAccountNumber() {
		if (accountNumber == null) {
			if (IDUtils.isEmptyLong(this.getGroupId()))
				accountNumber = getObject().getDynamicObject("mainRuleField")
						.getString("accounts.account.number");
			else 
				accountNumber = getObject().getDynamicObject("userDefinedRuleField")
						.getString("dimentions.groupaccount.number");
		}
		return accountNumber;
	}
	
	public String getGroupAccountName() {
		return getObject().getDynamicObject("userDefinedRuleField")
				.getString("dimentions.groupaccount.name");
	}
	
	public String getGroupAccountNumber() {
		return getObject().getDynamicObject("userDefinedRuleField")
				.getString("dimentions.groupaccount.number");
	}
	
	/**
	 * 获取周期分类
	 */
	public BgControlPeriodTypeEnum getPeriodType() {	
		// valueOf(int) maps the stored index back; setPeriodType stores getIndex(), so the two
		// round-trip.
		return BgControlPeriodTypeEnum.valueOf(getObject().getDynamicObject("mainRuleField").getInt("periodclassify"));
	}
	
	/**
	 * 设置周期分类
	 * @param periodType
	 */
	public void setPeriodType(BgControlPeriodTypeEnum periodType) {
		// A null object or a null type leaves the stored value unchanged.
		if (getObject() == null || periodType == null)
			return;
		
		getObject().getDynamicObject("mainRuleField").set("periodclassify", periodType.getIndex());
	}
	
	/**
	 * 控制方式
	 */
	public BgControlSettingTypeEnum getSettingType() {
		return BgControlSettingTypeEnum.valueOf(getObject().getDynamicObject("mainRuleField").getInt("controltype"));
	}
	
	/**
	 * 设置控制方式
	 * @param controlType
	 */
	public void setSettingType(BgControlSettingTypeEnum controlType) {
		if (getObject() == null || controlType == null)
			return;

		getObject().getDynamicObject("mainRuleField").set("controltype", controlType.getIndex());
	}
	
	/**
	 * 是否按月度控制
	 */
	public boolean isCurrPeriod() {
		// A null control type counts as month control, the same as MONTH.
		BgControlSettingTypeEnum controlType = getSettingType();
		if (controlType == null || BgControlSettingTypeEnum.MONTH == controlType)
			return true;

		else
			return false;
	}
	
	/**
	 * Package-private cache, null until getCoefficient or setCoefficient fills it.
	 */
	BigDecimal coefficient = null;
	/**
	 * 获取调整系数
	 */
	public BigDecimal getCoefficient() {
		if (coefficient != null) {
			return coefficient;
		}
		// A null stored value falls back to ONE; that fallback is cached but not written to the
		// object.
		coefficient = getObject().getDynamicObject("mainRuleField").getBigDecimal(
				"coefficient");
		if (coefficient == null) {
			coefficient = BigDecimal.ONE;
		}
		return coefficient;
	}
	
	/**
	 * 设置调整系数
	 * 
	 * @param coefficient
	 */
	public void setCoefficient(BigDecimal coefficient) {
		// A null coefficient is ignored, so this setter cannot clear the cache.
		if (getObject() == null || coefficient == null) {
			return;
		}
		getObject().getDynamicObject("mainRuleField").set("coefficient", coefficient);
		this.coefficient = coefficient;
	}
	
	/**
	 * 获取超预算规则 是否可超预算控制
	 */
	public boolean isBeyond() {		
		return getObject().getDynamicObject("mainRuleField").getBoolean("isbeyond");
	}
	
	/**
	 * 设置超预算规则 是否可超预算控制
	 * @param isBeyond
	 */
	public void setBeyond(boolean isBeyond) {
		if (getObject() == null)
			return;
		
		getObject().getDynamicObject("mainRuleField").set("isbeyond", isBeyond);
	}
	
	/**
	 *  返回规则分组id
	 */
	public Long getGroupId() {
		// Whether IDUtils treats this id as empty decides which sub-object the account getters
		// read.
		return getObject().getDynamicObject("mainRuleField").getLong("group.id");
	}
	
	/**
	 *  返回匹配规则的最小顺序号
	 */
	public int getGroupNo() {
		return getObject().getDynamicObject("mainRuleField").getInt("group.groupseq");
	}

	/**
	 * @return 返回编号
	 */
	public String getRuleNumber() {
		return getObject().getDynamicObject("mainRuleField").getString("number");
	}
	
	/**
	 * @return 金额的宽容度
	 */
	public BigDecimal getControlAllowance() {
		return getObject().getDynamicObject("mainRuleField")
						.getBigDecimal("controlallowance");
	}
	
	/**
	 * 分组名称
	 */
	public String getGroupName() {
		return getObject().getDynamicObject("mainRuleField")
				.getString("group.groupname");
	}
	
	/**
	 * 获取维度当前配置值
	 * 
	 * @param model
	 * @param controlScheme   控制方案
	 * @param dimension       维度
	 * @param controlParam    控制参数
	 * @param oboMemberNumberMap map 外部维度集合
	 * @return
	 */
	public String getMemberNumber(BizModel model, BgControlScheme controlScheme, Dimension dimension,
			IControlParam controlParam, Map<Long,Set<String>> oboMemberNumberMap) {
		// A null dimension gives null without any lookup.
		if (dimension == null)
			return null;
		// Tries the lookup driven by the control parameter and outer map first; only an empty
		// result falls back to the lookup by model and scheme, which may still return empty.
		String memberNumber = BgControlRuleUtils.getRuleMember(getObject(), dimension, controlParam,oboMemberNumberMap);
		if (StringUtils.isEmpty(memberNumber))
			memberNumber = BgControlRuleUtils.getRuleMember(model, controlScheme, getObject(), dimension);
		return memberNumber;
	}
	
	/**
	 * 获取规则的唯一标识
	 * 
	 * @param model
	 * @param controlScheme
	 * @param controlParam
	 * @param oboMemberNumberMap  map外部维度
	 * @param oboDimIds 外部维度id列表
	 * @param hasUserDefinedDimensionMap 维度挂载情况
	 * @return
	 */
	public String getKey(BizModel model, BgControlScheme controlScheme,Collection<Dimension> dimensions, IControlParam controlParam, Map<Long,Set<String>> oboMemberNumberMap, List<Long> oboDimIds, Map<Long, Boolean> hasUserDefinedDimensionMap) {
		// The group account number replaces the account number when it is non-empty; example:
		// account "A01", D1 resolves to "M1", and D2 has no member in a grouped rule and is not in
		// oboDimIds, giving "A01_M1_" plus D2's number.
		String userDefNumber = null;
		String accountNumber = getAccountNumber();
		if(StringUtils.isNotEmpty(getGroupAccountNumber())){
			accountNumber = getGroupAccountNumber();
		}
		StringBuilder ruleKey = new StringBuilder(accountNumber);
		for (Dimension dimension : dimensions) {
			// Only dimensions flagged true add a segment; the map must hold an entry for every
			// dimension passed, because the Boolean is unboxed.
			if (hasUserDefinedDimensionMap.get(dimension.getId())) {
				userDefNumber = this.getMemberNumber(model, controlScheme, dimension, controlParam,oboMemberNumberMap);
				// 获取自定义维度的数值 
				if (StringUtils.isNotEmpty(userDefNumber)) {
					ruleKey.append("_").append(userDefNumber);
				}else if(IDUtils.isNotEmptyLong(this.getGroupId()) && !(CollectionUtils.isNotEmpty(oboDimIds) && oboDimIds.contains(dimension.getId()))){
					ruleKey.append("_").append(dimension.getNumber());
				}
			}

		}		
		return ruleKey.toString();
	}
	
	/**
	 * 设置id
	 * @param id
	 */
	public void setId(Long id) {
		// Writes the same mainRuleField id that getId reads.
		getObject().getDynamicObject("mainRuleField").set("id", id);
	}

	/**
	 * 是默认生成的规则
	 */
	private boolean isDefault = false;

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public boolean isDefault() {
		return this.isDefault;
	}

	/**
	 * Kept only on this instance, not in the object; createNoCtrl sets it to true.
	 */
	private boolean isNoCtrl = false;
	public void setNoCtrl(boolean isNoCtrl) {
		this.isNoCtrl = isNoCtrl;
	}
	public boolean isNoCtrl() {
		return this.isNoCtrl;
	}
}
