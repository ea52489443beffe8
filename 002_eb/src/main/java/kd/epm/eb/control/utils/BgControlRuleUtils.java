/*
 * Finds, for each control object, the control rule of its model that applies to its budget account
 * at the business time, and turns that rule into a BgControlSetting. queryControlRule loads each
 * model's rules once per call. matchRule then looks along the account's path for the nearest
 * account named on an effective rule, and falls back to the model's default rule. checkHasCtrlRule
 * gives any object still without a setting a no-control setting, and raises an error naming the
 * models when no-control is not allowed. The two getRuleMember methods resolve which member of a
 * user-defined dimension a rule controls.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * 控制规则（控制方式 eb_bgcontrolrulemain：体系 model、科目分录 accounts.account、周期分类 periodclassify、
 * 控制方式 controltype、系数 coefficient、可超预算 isbeyond、容差 controlallowance、生效/失效日期、缺省 isdefault、
 * 分组 group：分组号 groupseq、分组科目与自定义维度成员 dimentions）。控制对象的规则：按预算科目（含上级科目）匹配生效的规则，下级科目优先；没有匹配的用体系的缺省规则；
 * 体系没有缺省规则时不控制。规则对象的 mainRuleField 是规则本身，userDefinedRuleField 是自定义维度设置（分组规则取分组）。
 */
public class BgControlRuleUtils {

	public static final String RULE_ENTITY = "eb_bgcontrolrulemain";

	/** 规则对象（主规则 + 自定义维度规则）的实体 */
	private static final String RULE_SET_ENTITY = "eb_bgcontrolruleset";

	/** 自定义维度规则的槽位数 */
	private static final int USER_DEFINED_SLOTS = 7;

	/**
	 * Error code of the exception raised by checkHasCtrlRule when a model has no usable rule.
	 */
	private static final String NO_DEFAULT_RULE = "EB090002";

	/**
	 * Single shared instance; the class keeps no per-call state, so every caller can use it.
	 */
	private static final BgControlRuleUtils INSTANCE = new BgControlRuleUtils();

	public static BgControlRuleUtils getInterface() {
		return INSTANCE;
	}

	/**
	 * 新的缺省规则对象：按月控制、系数1、不可超预算、容差0
	 */
	public DynamicObject createDefaultRuleObj() {
		// The rule is only built in memory and never saved. It sits in a rule-set object whose
		// user-defined part is null, so getRuleMember on it finds no slot member.
		DynamicObject main = BusinessDataServiceHelper.newDynamicObject(RULE_ENTITY);
		main.set("periodclassify", BgControlPeriodTypeEnum.MONTH.getIndex());
		main.set("controltype", BgControlSettingTypeEnum.MONTH.getIndex());
		main.set("coefficient", BigDecimal.ONE);
		main.set("isbeyond", false);
		main.set("controlallowance", BigDecimal.ZERO);
		main.set("isdefault", true);
		return wrap(main, null);
	}

	/**
	 * Pairs a rule with the object holding its user-defined dimension settings, in the shape
	 * BgControlSetting.loadFromDynamicobject reads.
	 */
	private static DynamicObject wrap(DynamicObject main, DynamicObject userDefined) {
		DynamicObject ruleObj = BusinessDataServiceHelper.newDynamicObject(RULE_SET_ENTITY);
		ruleObj.set("mainRuleField", main);
		ruleObj.set("userDefinedRuleField", userDefined);
		return ruleObj;
	}

	/**
	 * 给每个控制对象设置控制规则（setSetting），并按规则设置科目是否自由类型
	 */
	public void queryControlRule(BgControlData controlData, Collection<IControlParam> controlParams) {
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}
		// Per-call cache from model ID to that model's rules, so controls that share a model query
		// the rule table once.
		Map<Long, DynamicObject[]> modelRules = new HashMap<>(4);
		for (IControlParam controlParam : controlParams) {
			BizModel bizModel = controlParam.getBizModel();
			if (bizModel == null) {
				continue;
			}
			DynamicObject[] rules = modelRules.computeIfAbsent(bizModel.getId(), BgControlRuleUtils::loadRules);
			// The control object's own business time wins. The bill-level time is used only when
			// the object has none, and both may be null, in which case every rule counts as
			// effective.
			Date bizTime = controlParam.getBizTime() != null ? controlParam.getBizTime()
					: (controlData == null ? null : controlData.getBizTime());
			DynamicObject rule = matchRule(rules, controlParam.getMember(true, SysDimensionEnum.Account.getNumber()), bizTime);
			BgControlSetting setting;
			// No matching rule and no default rule means the object is not controlled. That
			// setting is still given a member map and stored, so getSetting is never null
			// afterwards.
			if (rule == null) {
				setting = BgControlSetting.createNoCtrl();
			} else {
				// 分组规则的自定义维度设置（分组科目、自定义维度成员）在分组上，其余在规则本身
				DynamicObject group = rule.getDynamicObject("group");
				// When the rule belongs to a group, the group supplies the user-defined part;
				// otherwise the rule supplies both parts.
				setting = BgControlSetting.loadFromDynamicobject(wrap(rule, group != null ? group : rule));
				setting.setDefault(rule.getBoolean("isdefault"));
				controlParam.setFreeType(rule.getBoolean("isfreetype"));
			}
			setting.initMemberMap();
			controlParam.setSetting(setting);
		}
		// Records how many objects were handled and which model IDs were looked up, for the run's
		// statistics log.
		if (controlData != null && controlData.getStats() != null) {
			controlData.getStats().addInfo("queryControlRule params=" + controlParams.size() + " models=" + modelRules.keySet());
		}
	}

	private static DynamicObject[] loadRules(Long modelId) {
		QFilter filter = new QFilter("model.id", "=", modelId);
		// Rules with status "0" are left out. Only the listed fields are loaded, including the
		// account entry that matchRule reads.
		filter.and(new QFilter("status", "<>", "0"));
		return BusinessDataServiceHelper.load(RULE_ENTITY,
				"id,model,number,periodclassify,controltype,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,status,controlallowance,isdefault,group,accounts.account",
				new QFilter[] { filter });
	}

	/**
	 * 科目（或其上级科目）上生效的规则，科目越近越优先；都没有时取缺省规则
	 */
	private static DynamicObject matchRule(DynamicObject[] rules, Member account, Date bizTime) {
		if (rules == null || rules.length == 0) {
			return null;
		}
		// Path from root to the account; an empty array when there is no account, so only the
		// default rule can match.
		String[] path = accountPath(account);
		DynamicObject found = null;
		int foundLevel = -1;
		DynamicObject defaultRule = null;
		for (DynamicObject rule : rules) {
			// The first default rule met wins, and it is taken without the effective-date check
			// that other rules go through.
			if (rule.getBoolean("isdefault")) {
				if (defaultRule == null) {
					defaultRule = rule;
				}
				continue;
			}
			if (!isEffective(rule, bizTime, "effectivedate", "invaliddate")) {
				continue;
			}
			DynamicObjectCollection accounts = rule.getDynamicObjectCollection("accounts");
			if (accounts == null) {
				continue;
			}
			for (DynamicObject entry : accounts) {
				DynamicObject ruleAccount = entry.getDynamicObject("account");
				if (ruleAccount == null) {
					continue;
				}
				String number = ruleAccount.getString("number");
				// 科目路径上越靠后（越下级）越优先
				for (int level = path.length - 1; level > foundLevel; level--) {
					if (path[level].equals(number)) {
						found = rule;
						foundLevel = level;
						break;
					}
				}
			}
		}
		return found != null ? found : defaultRule;
	}

	/**
	 * 科目从根到本身的编码路径（成员长编码以 ! 分隔）
	 */
	private static String[] accountPath(Member account) {
		// A missing account or account number gives no path at all.
		if (account == null || StringUtils.isEmpty(account.getNumber())) {
			return new String[0];
		}
		if (StringUtils.isNotEmpty(account.getLongNumber())) {
			String[] path = account.getLongNumber().split("!");
			// The long number is used only when its last segment equals the account's own number.
			// Example: "6001!6001.01" with number "6001.01" gives both segments; any mismatch
			// falls back to a one-element path.
			if (path.length > 0 && path[path.length - 1].equals(account.getNumber())) {
				return path;
			}
		}
		return new String[] { account.getNumber() };
	}

	/**
	 * 业务时间在对象的生效、失效日期（字段 effectiveField、invalidField）之间；没有业务时间时都算生效
	 */
	static boolean isEffective(DynamicObject obj, Date bizTime, String effectiveField, String invalidField) {
		// No business time means no date check at all.
		if (bizTime == null) {
			return true;
		}
		Object effective = obj.get(effectiveField);
		Object invalid = obj.get(invalidField);
		// Both bounds are inclusive, because before and after are strict: a business time equal to
		// the effective date or the invalid date still counts. A null or non-Date bound leaves
		// that side open.
		if (effective instanceof Date && bizTime.before((Date) effective)) {
			return false;
		}
		// True unless the time is after an invalid date that is present.
		return !(invalid instanceof Date && bizTime.after((Date) invalid));
	}

	/**
	 * 控制对象都要有控制规则：没有规则的按不控制处理（单据控制，noCtrlAllowed 为 true）；
	 * 查询成员的控制规则（noCtrlAllowed 为 false）时，体系没有可用的控制规则（既没有匹配的规则也没有缺省规则）报错
	 */
	public void checkHasCtrlRule(IControlParameter parameter, Collection<IControlParam> controlParams, boolean noCtrlAllowed) {
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}
		Set<String> noRuleModels = new HashSet<>(2);
		for (IControlParam controlParam : controlParams) {
			// Objects that never got a setting, for example because they had no model, are given a
			// no-control setting here.
			if (controlParam.getSetting() == null) {
				controlParam.setSetting(BgControlSetting.createNoCtrl());
			}
			// Objects without a model are given the no-control setting but are not reported. The
			// set removes duplicate model names, and its order is not fixed.
			if (controlParam.getSetting().isNoCtrl() && controlParam.getBizModel() != null) {
				noRuleModels.add(controlParam.getBizModel().getName());
			}
		}
		// When no-control is not allowed, one no-control object with a model is enough to raise
		// the error. The message lists all such model names joined by commas.
		if (!noCtrlAllowed && !noRuleModels.isEmpty()) {
			String message = String.format(ResManager.loadKDString("体系“%s”没有设置缺省控制规则。", "BgControlRuleUtils_0",
					"epm-eb-business"), String.join(",", noRuleModels));
			throw new KDBizException(new ErrorCode(NO_DEFAULT_RULE, message));
		}
	}

	/**
	 * 规则上自定义维度的成员编码；维度按层次取值（oboMemberNumberMap）时，取控制对象成员（或其最近的上级）中在取值范围内的那个
	 */
	public static String getRuleMember(DynamicObject ruleObj, Dimension dimension, IControlParam controlParam,
			Map<Long, Set<String>> oboMemberNumberMap) {
		if (dimension == null) {
			return null;
		}
		// The member-number set registered for this dimension ID; null or empty skips straight to
		// the rule's own slots.
		Set<String> oboNumbers = oboMemberNumberMap == null ? null : oboMemberNumberMap.get(dimension.getId());
		if (oboNumbers != null && !oboNumbers.isEmpty() && controlParam != null) {
			Member member = controlParam.getMember(true, dimension.getNumber());
			if (member != null) {
				String[] path = StringUtils.isNotEmpty(member.getLongNumber()) ? member.getLongNumber().split("!")
						: new String[] { member.getNumber() };
				// The object's own member number is tried first. Then its path is walked from the
				// member up to the root. Example: long number "A!A1!A11", member A11, set {A1}:
				// A11 is not in the set, so the walk returns "A1".
				if (oboNumbers.contains(member.getNumber())) {
					return member.getNumber();
				}
				// A member without a long number is walked as a one-element path, so only its own
				// number is tried.
				for (int i = path.length - 1; i >= 0; i--) {
					if (oboNumbers.contains(path[i])) {
						return path[i];
					}
				}
			}
		}
		// When no in-set member is found, or the object has no member for the dimension, the
		// result falls back to the rule's user-defined dimension slots.
		DynamicObject userDefined = ruleObj == null ? null : ruleObj.getDynamicObject("userDefinedRuleField");
		if (userDefined == null) {
			return null;
		}
		// Slots 1 to 7 are scanned in order, and the first slot whose dimension ID equals this
		// dimension's ID gives the member number; no match gives null.
		for (int i = 1; i <= USER_DEFINED_SLOTS; i++) {
			long dimId = userDefined.getLong("dimentions.userdefineddimid" + i);
			// A slot whose ID fails IDUtils.isNotNull is skipped. A dimension with a null ID
			// matches no slot.
			if (IDUtils.isNotNull(dimId) && dimension.getId() != null && dimId == dimension.getId()) {
				return userDefined.getString("dimentions.userdefined" + i + ".number");
			}
		}
		return null;
	}

	/**
	 * 规则没有指定成员的自定义维度：方案不从单据取这个维度时按维度整体（视图的根成员）控制，否则按单据成员（null）
	 */
	public static String getRuleMember(BizModel model, BgControlScheme controlScheme, DynamicObject ruleObj, Dimension dimension) {
		if (model == null || dimension == null || controlScheme == null) {
			return null;
		}
		// When the scheme takes this dimension from a bill field, null is returned so the bill's
		// own member is used.
		if (StringUtils.isNotEmpty(controlScheme.getField(dimension))) {
			return null;
		}
		IModelCacheHelper cache = model.getModelCache();
		if (cache == null) {
			return null;
		}
		// The root member is looked up under the view the model sets for this dimension. If the
		// model has no view map, a null view ID is passed.
		Long viewId = model.getView() == null ? null : model.getView().get(dimension.getNumber());
		kd.epm.eb.common.cache.impl.Member root = cache.getRootMember(dimension.getNumber(), viewId);
		return root == null ? null : root.getNumber();
	}
}
