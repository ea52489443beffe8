/*
 * Builds the string keys that budget-control code uses to match balances, control records and
 * write-offs, keeps the per-business-model control record tables and their indexes in shape, and
 * renders over-budget messages from templates. Most key builders walk a dimension list in order
 * and append "Dim_member!" segments after a leading "modelId!", so two keys match only when built
 * from the same dimension list and flags. Table helpers derive every table and index name from the
 * business model id, and checkBgControlRecord alters a table that already holds rows and otherwise
 * creates it fresh. Message rendering loads a template, optionally asks a class named in
 * t_eb_param for per-cause text, replaces each {placeholder} through
 * replaceControlMessageByControlParam and numbers the lines with handleMessageList.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IResultCause;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.impl.model.ControlOccValue;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holder of static helpers; besides the logger and one constant it keeps no fields, so each call
 * depends only on its arguments and on the database and caches it reads.
 */
public class BgControlUtils {

	/**
	 * Receives info-level entries when the custom message class cannot be read or invoked; those
	 * failures are swallowed and only logged.
	 */
	private static final Log log = LogFactory.getLog(BgControlUtils.class);
	/**
	 * Value matched against the fnumber column of t_eb_param; the fvalue found there is taken as a
	 * fully qualified class name that supplies custom control message text.
	 */
	public static final String CONTROL_MESSAGE_IMPL = "CONTROL_MESSAGE_IMPL";

	/**
	 * Turns the dimension's mapped field into a user-defined alias by dropping the first "dim", so
	 * a mapping of dim3 gives userdefined3; a null dimension or empty mapping gives null.
	 */
	public static String getEBUserDefined(Dimension dimension) {
		if (dimension != null && StringUtils.isNotEmpty(dimension.getFieldMapped()))
			return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");

		return null;
	}

	/**
	 * Same derivation as the overload above, for the cache-side dimension type.
	 */
	public static String getEBUserDefined(kd.epm.eb.common.cache.impl.Dimension dimension) {
		if (dimension != null && StringUtils.isNotEmpty(dimension.getFieldMapped()))
			return "userdefined" + dimension.getFieldMapped().replaceFirst("dim", "");

		return null;
	}

	/**
	 * EB-by-model models derive the alias from the field mapping; other models read it from the
	 * control scheme's map keyed by dimension number, which needs a non-null dimension.
	 */
	public static String getUserDefined(BizModel model, BgControlScheme controlScheme, Dimension dimension) {
		if (model == null || controlScheme == null) {
			return null;
		}
		String userDefined = null;
		if (model.isEBByModel()) {
			userDefined = BgControlUtils.getEBUserDefined(dimension);
		} else {
			userDefined = controlScheme.getUserDefendDimNumMap().get(dimension.getNumber());
		}
		return userDefined;
	}

	/**
	 * <pre>
	 * 获取维度和成员的组合
	 * </pre>
	 */
	public static String getMemberKey(IBudgetBalance param, boolean hasBudget, boolean ignChangeType, boolean ignPeriod,
			Collection<Dimension> dimensions) {
		// Missing input gives null rather than an empty key, so callers must handle null. Keys
		// take the form modelId!Dim_member!Dim_member!, keeping the trailing "!".
		if (param == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(param.getBizModel().getId()).append("!");
		Member member = null;
		String memberNumber = null;
		for (Dimension dimension : dimensions) {
			// Skipped dimensions contribute no segment at all, so a key built with a flag set
			// never equals one built without it.
			if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))
					|| (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
				continue;
			}
			member = param.getMember(hasBudget, dimension.getNumber());
			if (member != null) {
				memberNumber = member.getNumber();
				// With periods ignored the budget-period member is reduced to its year through
				// BgPeriodUtils.getYear, so every period of one year folds into one key.
				if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
					memberNumber = BgPeriodUtils.getYear(memberNumber);
				}
			} else {
				// A dimension with no member still writes a segment with an empty number, e.g.
				// "Dim_!", keeping one segment per dimension not skipped.
				memberNumber = "";
			}

			dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
		}

		return dataKey.toString();
	}

	/**
	 * Expands one control amount into every key formed by combining each dimension's member or its
	 * qualifying ancestors, so amounts can be matched against balances held on parent members;
	 * empty input yields an empty set, not null.
	 */
	public static Set<String> getParentMemberKey(IControlAmount param, boolean hasBudget, boolean ignChangeType,
			boolean ignPeriod, Collection<Dimension> dimensions, Map<Long, Set<String>> hasMembers) {
		Set<String> parentMemberKeys = new HashSet<String>();
		if (param == null || dimensions == null || dimensions.isEmpty()) {
			return parentMemberKeys;
		}
		List<Dimension> _dimensions = null;
		// The recursion addresses dimensions by index, so a collection that is not a list is
		// copied once into a list in its iteration order.
		if (dimensions instanceof List) {
			_dimensions = (List<Dimension>) dimensions;
		} else {
			_dimensions = new ArrayList<Dimension>(dimensions);
		}
		// One slot per dimension, shared by every branch of the recursion; skipped dimensions
		// leave their slot null and are left out of the key.
		String[] members = new String[dimensions.size()];
		calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, _dimensions, 0,
				hasMembers);

		return parentMemberKeys;
	}

	/**
	 * Depth-first product over the dimensions: at each index it writes one candidate segment into
	 * members[dimIndex] and recurses, overwriting the slot for the next candidate. Example: Entity
	 * candidates E and E1 with one Account candidate A emit modelId!Entity_E!Account_A! and
	 * modelId!Entity_E1!Account_A!. A dimension with no qualifying candidate ends that branch
	 * without emitting a key.
	 */
	private static void calcParentMemberKey(Set<String> parentMemberKeys, String[] members, IControlAmount param,
			boolean hasBudget, boolean ignChangeType, boolean ignPeriod, List<Dimension> dimensions, int dimIndex,
			Map<Long, Set<String>> hasMembers) {
		// Past the last dimension the filled slots are joined into one key; the set drops
		// duplicates reached through different paths.
		if (dimIndex >= dimensions.size()) {
			StringBuilder dataKey = new StringBuilder();
			dataKey.append(param.getBizModel().getId()).append("!");
			for (String member : members) {
				if (member != null) {
					dataKey.append(member).append("!");
				}
			}
			parentMemberKeys.add(dataKey.toString());
			return;
		}

		Dimension dimension = dimensions.get(dimIndex);
		// Ignored change type and period dimensions are passed over without writing their slot.
		if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))) {
			calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions,
					dimIndex + 1, hasMembers);
		} else if ((ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
			calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions,
					dimIndex + 1, hasMembers);
		} else {
			Member member = param.getMember(hasBudget, dimension.getNumber());

			// A missing member still gives one segment with an empty member number, so the branch
			// continues instead of ending.
			if (member == null) {
				members[dimIndex] = new StringBuilder().append(dimension.getNumber()).append("_").append("").toString();
				calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions,
						dimIndex + 1, hasMembers);
			} else if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				// Budget period is not expanded into ancestors: it becomes the year when periods
				// are ignored, otherwise the exact member number in the next branch.
				members[dimIndex] = new StringBuilder().append(dimension.getNumber()).append("_")
						.append(BgPeriodUtils.getYear(member.getNumber())).toString();
				calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions,
						dimIndex + 1, hasMembers);
			} else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				members[dimIndex] = new StringBuilder().append(dimension.getNumber()).append("_")
						.append(member.getNumber()).toString();
				calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod, dimensions,
						dimIndex + 1, hasMembers);
			} else {
				// Fallback when the member has no long number: index 0 holds the dimension number
				// and start stays 1, so only the member's own number is tried.
				String[] lns = { dimension.getNumber(), member.getNumber() };
				int start = 1;
				// The long number is split on "!" into the ancestor path; its first element is
				// skipped unless the dimension passes hasUserDefinedDimension, in which case start
				// becomes 0 and that element is tried too.
				if (!StringUtils.isEmpty(member.getLongNumber())) {
					lns = member.getLongNumber().split("!");
					if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension))
						start = 0;
				}
				for (int l = start; l < lns.length; l++) {
					// A candidate is kept when no filter map is given or when the model's set in
					// hasMembers holds "Dim_candidate"; a model absent from the map keeps no
					// candidate for this dimension.
					if ((SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
							|| hasMembers == null || (hasMembers.get(param.getBizModel().getId()) != null
									&& hasMembers.get(param.getBizModel().getId())
											.contains(dimension.getNumber() + "_" + lns[l])))) {
						members[dimIndex] = new StringBuilder().append(dimension.getNumber()).append("_").append(lns[l])
								.toString();
						calcParentMemberKey(parentMemberKeys, members, param, hasBudget, ignChangeType, ignPeriod,
								dimensions, dimIndex + 1, hasMembers);
					}
				}
			}
		}
	}

	/**
	 * <pre>
	 * 获取维度和成员的组合，期间按控制设置换算
	 * </pre>
	 */
	public static String getCtrlKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,
			boolean isOccupation) {
		// Unlike getMemberKey, every listed dimension must have a member; a null member aborts
		// with a KDBizException instead of writing an empty segment.
		if (param == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(param.getBizModel().getId()).append("!");
		for (Dimension dimension : dimensions) {
			Member member = param.getMember(hasBudget, dimension.getNumber());
			if (member == null) {
				throw new KDBizException("control getMemberKey error, member is null.");
			}
			String memberNumber = member.getNumber();
			// Period is keyed by the control setting's period derived from the business date
			// rather than by the member, so records dated within one control period share a key.
			if (SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) {
				memberNumber = getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(), isOccupation);
			} else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				memberNumber = BgPeriodUtils.getYear(memberNumber) + "_"
						+ getCtrlSetPeriodNumber(param.getSetting(), param.getBizTime(), isOccupation);
			}

			dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
		}

		return dataKey.toString();
	}

	/**
	 * Maps the business date onto a control-period code chosen by the setting type: month types
	 * use an "M" prefix, quarter types "Q", half-year "HF" and year "FY", each followed by the
	 * value CalendarHelper reports for the date. A missing setting or date gives null, which the
	 * key builder appends as the text null.
	 */
	private static String getCtrlSetPeriodNumber(BgControlSetting setting, Date date, boolean isOccupation) {
		if (setting == null || date == null) {
			return null;
		}

		CalendarHelper helper = new CalendarHelper();
		helper.setTime(date);
		// The monthly code is the starting value, kept for MONTH and for any type not matched
		// below.
		String ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
		if (BgControlSettingTypeEnum.MONTH != setting.getSettingType()) {
			// The cumulative types give the period-based code when building an occupation key and
			// a year-based code otherwise, so occupation and non-occupation keys for one date
			// differ.
			if (BgControlSettingTypeEnum.MONTH_ADDUP == setting.getSettingType()) {
				if (isOccupation) {
					ctrlPeriodNumber = "M" + helper.getCurrentlyMonth();
				} else {
					ctrlPeriodNumber = "M" + helper.getCurrentlyYear(); // 实际年度
				}
			} else if (BgControlSettingTypeEnum.QUARTER == setting.getSettingType()) {
				ctrlPeriodNumber = "Q" + helper.getCurrentlyQuarter();
			} else if (BgControlSettingTypeEnum.QUARTER_ADDUP == setting.getSettingType()) {
				if (isOccupation) {
					ctrlPeriodNumber = "Q" + helper.getCurrentlyQuarter();
				} else {
					ctrlPeriodNumber = "Q" + helper.getCurrentlyYear();
				}
			} else if (BgControlSettingTypeEnum.HALFYEAR == setting.getSettingType()) {
				ctrlPeriodNumber = "HF" + helper.getCurrentlyHalfYear();
			} else if (BgControlSettingTypeEnum.YEAR == setting.getSettingType()) {
				ctrlPeriodNumber = "FY" + helper.getCurrentlyYear();// 实际年度
			}
		}

		return ctrlPeriodNumber;
	}

	/**
	 * <pre>
	 * 获取维度名称和成员名称的组合
	 * </pre>
	 */
	public static String getMemberString(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions) {
		// Builds a readable "DimName_MemberName" list joined by "!", using names instead of
		// numbers and with no model id prefix; missing members show an empty name.
		if (param == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		StringBuilder dataKey = new StringBuilder();
		Member member = null;

		String memberNumber = null;
		for (Dimension dimension : dimensions) {
			// 只关注到一层
			member = param.getMember(hasBudget, dimension.getNumber());
			if (member != null) {
				memberNumber = member.getName();
			} else {
				memberNumber = "";
			}

			dataKey.append(dimension.getName()).append("_").append(memberNumber).append("!");
		}

		// Removes the trailing separator, e.g. "Entity_A!Account_B!" becomes "Entity_A!Account_B".
		if (dataKey.length() > 0) {
			dataKey.setLength(dataKey.length() - "!".length());
		}
		return dataKey.toString();
	}

	/**
	 * Collects the members found for the given dimensions keyed by dimension number; dimensions
	 * without a member are left out, and null input gives null rather than an empty map.
	 */
	public static Map<String, Member> getMemberMap(IBudgetBalance param, boolean hasBudget,
			Collection<Dimension> dimensions) {
		if (param == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}

		Map<String, Member> map = new HashMap<>();
		Member member = null;

		for (Dimension dimension : dimensions) {
			// 只关注到一层
			member = param.getMember(hasBudget, dimension.getNumber());
			if (member != null)
				map.put(dimension.getNumber(), member);
		}

		return map;
	}

	/**
	 * <pre>
	 * 根据控制设置获取维度和成员的组合
	 * </pre>
	 */
	public static String getMemberKey(IBudgetBalance param, boolean hasBudget, Collection<Dimension> dimensions,
			Set<String> ignDimNumbers, BgControlSetting setting, IControlParam controlParam,
			Map<Long, Set<String>> oboMemberNumberMap, List<Long> oboDims,
			Map<Long, Boolean> hasUserDefinedDimensionMap) {
		// Keys here follow the control setting: dimensions in ignDimNumbers are skipped,
		// user-defined dimensions may be replaced by the setting's member or a root member, and
		// account comes from the setting. hasUserDefinedDimensionMap must not be null, as it is
		// read for every dimension not skipped.
		if (param == null || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(param.getBizModel().getId()).append("!");
		Member member = null;
		String memberNumber = null;
		String tmpNumber = null;
		for (Dimension dimension : dimensions) {
			memberNumber = null;
			if (ignDimNumbers != null && ignDimNumbers.contains(dimension.getNumber())) {
				continue;
			}
			// Dimensions flagged true in the map take the user-defined path; a missing or false
			// flag falls to the system-dimension branches below.
			if (hasUserDefinedDimensionMap.get(dimension.getId()) != null
					&& hasUserDefinedDimensionMap.get(dimension.getId())) { // 有自定义维度
				// Starts from the budget-side member, which survives only when the setting gives
				// no override and no group rule applies.
				member = param.getMember(true, dimension.getNumber());
				if (member != null) {
					memberNumber = member.getNumber();
				}

				if (setting != null) {
					tmpNumber = setting.getMemberNumber(param.getBizModel(), param.getControlScheme(), dimension,
							controlParam, oboMemberNumberMap);
					// A member number resolved by the setting wins over the budget member.
					if (tmpNumber != null) {
						memberNumber = tmpNumber;
					} else if (IDUtils.isNotEmptyLong(setting.getGroupId())
							&& (!CollectionUtils.isNotEmpty(oboDims) || !oboDims.contains(dimension.getId()))) {
						// With a group id on the setting and the dimension not among oboDims, the
						// key uses the root member of the dimension's view for the control
						// business model; without a cache or root member the dimension number
						// itself is used, so these keys never carry the detailed member.
						IModelCacheHelper cacheHelper = controlParam.getBizModel().getModelCache();
						if (cacheHelper != null) {
							Long viewid = cacheHelper.getViewByBusModelAndDimNumber(
									controlParam.getBizModel().getControlBusModelId(), dimension.getNumber());
							kd.epm.eb.common.cache.impl.Member m = cacheHelper.getRootMember(dimension.getNumber(),
									viewid);
							if (m == null)
								memberNumber = dimension.getNumber();
							else
								memberNumber = m.getNumber();
						} else {
							memberNumber = dimension.getNumber();
						}
					}
				}
			} else {
				// Account comes from the setting when there is one, else from the budget account;
				// the other system dimensions read the member directly, so they must have a
				// member.
				if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
					if (setting != null) {
						memberNumber = setting.getAccountNumber();
					} else {
						memberNumber = param.getAccount(true).getNumber();
					}
				} else if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
					memberNumber = param.getMember(true, dimension.getNumber()).getNumber();
				} else if (SysDimensionEnum.DataType.getNumber().equals(dimension.getNumber())) {
					memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
				} else if (SysDimensionEnum.Version.getNumber().equals(dimension.getNumber())) {
					memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
				} else {
					memberNumber = param.getMember(hasBudget, dimension.getNumber()).getNumber();
				}
			}

			// A null memberNumber is appended as the text "null".
			dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
		}

		return dataKey.toString();
	}

	/**
	 * <pre>
	 * 根据控制记录获取维度和成员的组合
	 * </pre>
	 */
	public static String getMemberKey(BgControlRecord record, boolean ignChangeType, boolean ignPeriod,
			Collection<Dimension> dimensions) {
		// Same key shape as the IBudgetBalance overload, built from a stored record; a model id of
		// 0 counts as missing.
		if (record == null || record.getModelId() == 0 || dimensions == null || dimensions.isEmpty()) {
			return null;
		}
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(record.getModelId()).append("!");
		String memberNumber = null;
		for (Dimension dimension : dimensions) {
			if ((ignChangeType && SysDimensionEnum.ChangeType.getNumber().equals(dimension.getNumber()))
					|| (ignPeriod && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber()))) {
				continue;
			}
			// record.getMember(dimension) is dereferenced, so each listed dimension must resolve
			// to a member on the record.
			memberNumber = record.getMember(dimension).getNumber();
			// Same year folding as the balance overload, so record keys and balance keys built
			// with equal flags line up.
			if (ignPeriod && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				memberNumber = BgPeriodUtils.getYear(memberNumber);
			}

			dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
		}

		return dataKey.toString();
	}

	/**
	 * <pre>
	 * 获取核销用的维度和成员组合，覆盖业务模型全部维度
	 * </pre>
	 */
	public static String getWriteOffKey(BgControlRecord record) {
		// Write-off keys span every dimension of the record's business model, not a chosen subset,
		// so records pair up only when all members match.
		if (record == null || record.getBizModel() == null) {
			return null;
		}
		StringBuilder dataKey = new StringBuilder();
		dataKey.append(record.getModelId()).append("!");
		List<Dimension> dimensions = record.getBizModel().getDimensions();
		String memberNumber = null;
		for (Dimension dimension : dimensions) {
			memberNumber = record.getMember(dimension).getNumber();
			//参照模式，使用被参照业务期间
			if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber()) && record.getOccPeriod() != null) {
				memberNumber = record.getOccPeriodNumber();
			}

			dataKey.append(dimension.getNumber()).append("_").append(memberNumber).append("!");
		}

		return dataKey.toString();
	}

	/**
	 * <pre>
	 * 获取管控记录表名
	 * </pre>
	 * 
	 * @param businessModelId 业务模型id
	 */
	public static String getBgControlRecordTable(Long cubeId, Long businessModelId) {
		// Only the business model id names the table and cubeId is unused, e.g. business model 123
		// gives t_eb_cr123; the index helpers below follow the same pattern with their own
		// prefixes.
		return "t_eb_cr" + businessModelId;
	}

	/**
	 * Name of the fbizid index created together with a new table in checkBgControlRecord.
	 */
	@Deprecated
	public static String getBgControlRecordIndex(Long cubeId, Long businessModelId) {
		return "ix_eb_cr" + businessModelId;
	}

	/**
	 * Index on frefbizid that checkBgControlRecordIndex adds to existing tables when missing.
	 */
	public static String getBgControlRecordRefIndex(Long cubeId, Long businessModelId) {
		return "ix_eb_crr" + businessModelId;
	}

	/**
	 * Name of the (fentitynumber, fbiznumber) index created together with a new table.
	 */
	@Deprecated
	public static String getBgControlRecordEntityIndex(Long cubeId, Long businessModelId) {
		return "ix_eb_cre" + businessModelId;
	}

	/**
	 * Older organisation-account index name; checkBgControlRecordIndex drops it when present.
	 */
	@Deprecated
	public static String getBgControlRecordOrgAccIndex(Long cubeId, Long businessModelId) {
		return "ix_eb_croa" + businessModelId;
	}

	/**
	 * Index over (forgunitid, faccountid, fbgperiodid, fcreatetime), created by both table
	 * routines when absent.
	 */
	public static String getBgControlRecordQueryIndex(Long cubeId, Long businessModelId) {
		return "ix_eb_crq" + businessModelId;
	}

	public static String getBgControlRecordIndexNew(Long businessModelId) {
		return "ix_eb_cn" + businessModelId;
	}

	public static String getBgControlRecordEntityIndexNew(Long businessModelId) {
		return "ix_eb_cne" + businessModelId;
	}

	/**
	 * Newer organisation-account index name, also dropped when present by
	 * checkBgControlRecordIndex.
	 */
	public static String getBgControlRecordOrgAccIndexNew(Long businessModelId) {
		return "ix_eb_cnoa" + businessModelId;
	}

	/**
	 * A null or zero cube id reports true, so callers treat that case as having records; otherwise
	 * the per-business-model table is checked for rows.
	 */
	public static boolean hasBgControlRecord(Long cubeId, Long bussnessModelId) {
		if (cubeId == null || cubeId == 0) {
			return true;
		}
		String controlTable = BgControlUtils.getBgControlRecordTable(cubeId, bussnessModelId);

		return SqlBatchUtils.hasData(controlTable);
	}

	/**
	 * Checks the shared t_eb_bgcontrolrecord table for rows of this model; a null id gives false.
	 */
	public static boolean hasEbBgControlRecord(Long modelId) {
		if (modelId == null) {
			return false;
		}
		return SqlBatchUtils.hasEbData("t_eb_bgcontrolrecord", modelId);
	}

	/**
	 * Brings an existing record table's indexes in line: adds the reference and query indexes when
	 * missing and drops both organisation-account indexes when present. Each step checks first, so
	 * repeated calls change nothing once the indexes are in place; bgConDimSet is only checked for
	 * null here.
	 */
	public static void checkBgControlRecordIndex(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet) {
		if (cubeId == null || cubeId == 0 || bussnessModleId == null || bussnessModleId == 0 || bgConDimSet == null) {
			return;
		}

		String controlTable = BgControlUtils.getBgControlRecordTable(cubeId, bussnessModleId);

		String index = BgControlUtils.getBgControlRecordRefIndex(cubeId, bussnessModleId);
		if (!DB.exitsIndex(BgBaseConstant.epm, controlTable, index)) {
			StringBuilder sql = new StringBuilder();
			sql.append("create index ").append(index).append(" ON ").append(controlTable).append(" (frefbizid)");

			DB.execute(BgBaseConstant.epm, sql.toString());
		}
		index = BgControlUtils.getBgControlRecordOrgAccIndex(cubeId, bussnessModleId);
		if (DB.exitsIndex(BgBaseConstant.epm, controlTable, index)) {
			StringBuilder sql = new StringBuilder();
			sql.append("drop index ").append(controlTable).append(".").append(index);

			DB.execute(BgBaseConstant.epm, sql.toString());
		}

		index = getBgControlRecordOrgAccIndexNew(bussnessModleId);
		if (DB.exitsIndex(BgBaseConstant.epm, controlTable, index)) {
			StringBuilder sql = new StringBuilder();
			sql.append("drop index ").append(controlTable).append(".").append(index);

			DB.execute(BgBaseConstant.epm, sql.toString());
		}

		index = BgControlUtils.getBgControlRecordQueryIndex(cubeId, bussnessModleId);
		if (!DB.exitsIndex(BgBaseConstant.epm, controlTable, index)) {
			StringBuilder sql = new StringBuilder();
			sql.append("create index ").append(index).append(" ON ").append(controlTable)
					.append(" (forgunitid,faccountid,fbgperiodid,fcreatetime)");

			DB.execute(BgBaseConstant.epm, sql.toString());
		}
	}

	/**
	 * <pre>
	 * 检查或创建预算管控记录表
	 * </pre>
	 * 
	 * @param cubeId          模型id
	 * @param bussnessModleId 业务模型id
	 * @param bgConDimSet     控制维度设置
	 */
	public static void checkBgControlRecord(Long cubeId, Long bussnessModleId, DynamicObject bgConDimSet,
			List<kd.epm.eb.common.cache.impl.Dimension> userDefinedDimensions) {
		// Any missing id or dimension setting makes this a no-op. userDefinedDimensions must be
		// non-null when the table already holds data, since its size is read there.
		if (cubeId == null || cubeId == 0 || bussnessModleId == null || bussnessModleId == 0 || bgConDimSet == null) {
			return;
		}

		String controlTable = BgControlUtils.getBgControlRecordTable(cubeId, bussnessModleId);
		// Model cache for the cube, used to resolve dimensions and the ids of their none members.
		IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cubeId);

		// Three outcomes: a table with rows is altered in place and the method returns, an empty
		// table is dropped and rebuilt, and a missing table goes straight to creation.
		if (SqlBatchUtils.hasTable(controlTable)) {
			if (SqlBatchUtils.hasData(controlTable)) {
				// New user-defined dimensions get their id columns in one batched statement, each
				// alter ending in ";", then every existing row is set to the id of that
				// dimension's none member so old records carry a valid member.
				if (userDefinedDimensions.size() > 0) {
					StringBuilder alterSql = new StringBuilder();
					for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
						alterSql.append("alter table ").append(controlTable).append(" add (")
								.append(getUserDefinedIdField(userDefinedDimension))
								.append(" bigint not null default 0);");
					}
					DB.execute(BgBaseConstant.epm, alterSql.toString());

					StringBuilder updateSql = new StringBuilder();
					updateSql.append("update ").append(controlTable).append(" set ");

					for (kd.epm.eb.common.cache.impl.Dimension userDefinedDimension : userDefinedDimensions) {
						String noneNumber = userDefinedDimension.getNoneNumber();
						kd.epm.eb.common.cache.impl.Member member = cacheHelper
								.getMemberByAnyView(userDefinedDimension.getNumber(), noneNumber);
						// getMemberByAnyView must find the none member, since its id is read
						// directly.
						updateSql.append(getUserDefinedIdField(userDefinedDimension)).append(" = ").append(member.getId())
								.append(",");
					}
					// Drops the trailing comma left by the loop before closing the statement.
					updateSql.setLength(updateSql.length() - 1);
					updateSql.append(";");
					DB.execute(BgBaseConstant.epm, updateSql.toString());
				}
				// The internal company column is added only when the control dimension setting
				// lists the internal company dimension.
				boolean hasIcId = false;
				DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
				if (entries != null && !entries.isEmpty()) {
					String dimensionNumber = null;
					for (DynamicObject entry : entries) {
						dimensionNumber = entry.getString("dimensionnumber");
						if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
							hasIcId = true;
							break;
						}
					}
				}
				if (hasIcId) {
					String icField = BgControlRecordUtils.getBgMdRecordFields()
							.get(SysDimensionEnum.InternalCompany.getNumber());
					// Existing rows get the internal company none member id as the column default
					// instead of 0.
					if (!SqlBatchUtils.hasColumn(controlTable, icField)) {
						Long defId = cacheHelper
								.getMemberByAnyView(bussnessModleId, SysDimensionEnum.InternalCompany.getNumber(),
										cacheHelper.getDimension(SysDimensionEnum.InternalCompany.getNumber())
												.getNoneNumber())
								.getId();
						DB.execute(BgBaseConstant.epm, "alter table " + controlTable + " add " + icField
								+ " bigint not null default " + defId);
					}
				}
				// Each extra column from BgControlConstant.addCRCols is added when missing, with a
				// NOT NULL default when the third tuple value is given.
				for (Tuple<String, String, String> col : BgControlConstant.addCRCols) {
					if (!SqlBatchUtils.hasColumn(controlTable, col.p1)) {
						String sql = null;
						if (col.p3 != null) {
							sql = "alter table " + controlTable + " add (" + col.p1 + " " + col.p2 + " default "
									+ col.p3 + " not null)";
						} else {
							sql = "alter table " + controlTable + " add (" + col.p1 + " " + col.p2 + ")";
						}
						// Each alter runs in its own new transaction and a failure only rolls that
						// transaction back, so one failing column does not stop the others or the
						// caller's transaction.
						try (TXHandle tx = TX.requiresNew("checkExist" + controlTable + col.p1)) {
							try {
								excuteSql(sql);
							} catch (Exception e) {
								tx.markRollback();
							}
						}
					}
				}
				// 将FENTRYID列调整为VARCHAR(50)，每张记录表只执行一次
				String sufix = controlTable.replace("t_eb_cr", "");
				// The upgrade marker is per table, e.g. t_eb_cr123 gives sign_feid123; once
				// recorded under version 1.0 the column change is not run again.
				String crEntryId = "sign_feid".concat(sufix);
				if (!(UpdateRecordHelper.isUpdated(crEntryId, "1.0", true))) {
					DB.execute(BgBaseConstant.epm,
							String.format(
									"EXEC p_AlterColumn '%s', 'FENTRYID', 'VARCHAR(50)', 'NOT NULL', '1111', ''' '''",
									controlTable));
					UpdateRecordHelper.addRecord(crEntryId, "", "1.0", true);
				}
				// Tables holding data stop here; the creation code below runs only for missing or
				// emptied tables.
				return;
			} else {
				// An empty table is dropped so it is recreated with the current column set.
				DB.execute(BgBaseConstant.epm, "drop table " + controlTable);
			}
		}
		StringBuilder sql = new StringBuilder();
		// The shared index table maps (entity number, bill id) to the record tables holding that
		// bill; it is created once, with an index on those columns plus the table name.
		if (!SqlBatchUtils.hasTable("t_eb_bgcontrolindex")) {
			sql.append("create table ").append("t_eb_bgcontrolindex")
					.append(" (fid bigint default 0 not null,")
					.append("fentityNumber nvarchar(80) not null default ' ', ")
					.append("fbizid nvarchar(80) not null default ' ', ").append("ftable nvarchar(80) not null default ' ',")
					.append("constraint pk_")
					.append("t_eb_bgcontrolindex").append(" primary key (fid))");

			DB.execute(BgBaseConstant.epm, sql.toString());
			sql.setLength(0);
			sql.append("create index ").append("ix_eb_bgcontrolindex").append(" ON ")
					.append("t_eb_bgcontrolindex").append(" (fentitynumber, fbizid, ftable)");

			DB.execute(BgBaseConstant.epm, sql.toString());
		}

		// create control table
		sql.setLength(0);
		// Base columns: bill identity fields, then ids for organisation, account, period,
		// currency, version and the other system dimensions, each NOT NULL default 0.
		sql.append("create table ").append(controlTable).append(" (")
				.append("fid bigint not null default 0, fmodelid bigint not null default 0, ")
				.append("fentitynumber nvarchar(80) not null default ' ', fbizid nvarchar(80) not null default ' ',")
				.append("fbiznumber nvarchar(80) not null default ' ', foperation  nvarchar(80) not null default ' ',")
				.append("freqorgunitid bigint not null default 0, forgunitid bigint not null default 0,")
				.append("freqaccountid bigint not null default 0, faccountid bigint not null default 0,")
				.append("fbgperiodid bigint not null default 0, fcurrencyid bigint not null default 0, fversionid bigint not null default 0,")
				.append("fatid bigint not null default 0, fctid bigint not null default 0, ")
				.append("fdtid bigint not null default 0, fmetricid bigint default 0 not null, ");

		// 控制维度中的自定义维度和内部往来维度需要额外字段
		DynamicObjectCollection entries = bgConDimSet.getDynamicObjectCollection("entryentity");
		if (entries != null && !entries.isEmpty()) {
			String dimensionNumber = null;
			kd.epm.eb.common.cache.impl.Dimension dimension = null;
			for (DynamicObject entry : entries) {
				dimensionNumber = entry.getString("dimensionnumber");
				dimension = cacheHelper.getDimension(dimensionNumber);
				// Column names come from getUserDefinedIdField for user-defined dimensions and
				// from BgControlRecordUtils for internal company; other control dimensions use the
				// fixed base columns.
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					sql.append(BgControlUtils.getUserDefinedIdField(dimension)).append(" bigint not null default 0, ");
				} else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionNumber)) {
					sql.append(BgControlRecordUtils.getBgMdRecordFields().get(dimensionNumber))
							.append(" bigint not null default 0, ");
				}
			}

		}
		// Adds the same extra columns that the upgrade path adds to old tables, so new and
		// upgraded tables share one layout.
		for (Tuple<String, String, String> col : BgControlConstant.addCRCols) {
			if (col.p3 != null) {
				sql.append(String.format("%s %s not null default %s,", col.p1, col.p2, col.p3));
			} else {
				sql.append(String.format("%s %s,", col.p1, col.p2));
			}
		}

		// Closing columns hold the amount, creation time, creator, rule and referenced bill id.
		sql.append("famount decimal(19,6) not null default 0, ").append("fcreatetime datetime, ")
				.append("fcreatorid bigint not null default 0, ").append("fruleid bigint not null default 0, ")
				.append("frefbizid nvarchar(80) not null default ' ')");

		DB.execute(BgBaseConstant.epm, sql.toString());

		// Indexes created with the table: fbizid, then (fentitynumber, fbiznumber), then the query
		// index shared with checkBgControlRecordIndex.
		String index = BgControlUtils.getBgControlRecordIndex(cubeId, bussnessModleId);
		sql.setLength(0);
		sql.append("create index ").append(index).append(" ON ").append(controlTable).append(" (fbizid)");

		DB.execute(BgBaseConstant.epm, sql.toString());

		String entityIndex = BgControlUtils.getBgControlRecordEntityIndex(cubeId, bussnessModleId);
		sql.setLength(0);
		sql.append("create index ").append(entityIndex).append(" ON ").append(controlTable)
				.append(" (fentitynumber, fbiznumber)");

		DB.execute(BgBaseConstant.epm, sql.toString());

		String oaIndex = BgControlUtils.getBgControlRecordQueryIndex(cubeId, bussnessModleId);
		sql.setLength(0);
		sql.append("create index ").append(oaIndex).append(" ON ").append(controlTable)
				.append(" (forgunitid, faccountid, fbgperiodid, fcreatetime)");

		DB.execute(BgBaseConstant.epm, sql.toString());

	}

	/**
	 * Maps field mapping dimN onto column fuserdefinedidN, e.g. dim3 gives fuserdefinedid3; null
	 * when the dimension has no mapping, and the dimension itself must not be null.
	 */
	public static String getUserDefinedIdField(kd.epm.eb.common.cache.impl.Dimension dimension) {
		String userDefined = null;
		if (StringUtils.isNotEmpty(dimension.getFieldMapped()))
			userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");

		return userDefined;
	}

	/**
	 * Same column mapping for the model-side dimension type.
	 */
	public static String getUserDefinedIdField(Dimension dimension) {
		String userDefined = null;
		if (StringUtils.isNotEmpty(dimension.getFieldMapped()))
			userDefined = 'f' + dimension.getFieldMapped().replaceFirst("dim", "userdefinedid");

		return userDefined;
	}

	/**
	 * <pre>
	 * 获取预算模型控制维度
	 * </pre>
	 * 
	 * @param model
	 */
	public static void queryControlDimension(BizModel model) {
		// Single-model form; wraps the model in a list so it shares the batch lookup.
		List<BizModel> models = new ArrayList<BizModel>();
		models.add(model);
		BgControlUtils.queryControlDimension(models);
	}

	/**
	 * <pre>
	 * 获取预算模型控制维度
	 * </pre>
	 * 
	 * @param models
	 */
	public static void queryControlDimension(Collection<BizModel> models) {
		// Loads the control dimension settings for all models in one cached query and writes onto
		// each matching model its control manager id, control business model id, views and control
		// dimension ids. A model is updated only when the key built from a loaded row equals the
		// key built from the model.
		if (models == null || models.isEmpty()) {
			return;
		}
		Set<Long> modelSet = new HashSet<>(16);
		Map<String, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());
		// Null entries are skipped.
		for (BizModel model : models) {
			if (model == null) {
				continue;
			}
			// Key rules: EB-by-model models, and models with neither start version nor control
			// business model, use the plain id; others use "id!busModelId", taking the business
			// model from the start version first, else the control business model id. Model 10
			// with start-version business model 7 is keyed 10!7.
			if (model.isEBByModel()) {
				modelMap.put(model.getId().toString(), model);
			}else if ( model.getStartVersion() == null  && (model.getControlBusModelId() == null || model.getControlBusModelId() == 0)){
				modelMap.put(model.getId().toString(), model);
			} else if(model.getStartVersion()!= null) {
				modelMap.put(model.getId() + "!" + model.getStartVersion().getLong("bussmodel.id"), model);
			} else{
				modelMap.put(model.getId() + "!" + model.getControlBusModelId(), model);
			}
			modelSet.add(model.getId());
		}
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "in", modelSet));
		String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
		Map<Object, DynamicObject> ctrlDims = BusinessDataServiceHelper.loadFromCache("eb_bgmcontroldimension", fields,
				builder.toArrays());

		// Rows without a model are skipped; rows with a business model build
		// "model!businessModel", others the plain model id, so a row with a business model never
		// matches a plain-id key.
		for (DynamicObject ctrlDim : ctrlDims.values()) {
			DynamicObject busModel = ctrlDim.getDynamicObject("businessmodel");
			//如果模型为空，则跳过
			if(ctrlDim.getDynamicObject("model") == null) {
				continue;
			}
			Long modelId = ctrlDim.getDynamicObject("model").getLong("id");
			String key = busModel != null ? modelId + "!" + busModel.getLong("id") : modelId.toString();
			BizModel model = modelMap.get(key);
			if (model != null) {
				model.setControlManagerId(ctrlDim.getLong("id"));
				if (busModel != null) {
					model.setControlBusModelId(busModel.getLong("id"));
					// View ids are refreshed from the business model just assigned, so the model's
					// view follows its control business model.
					model.setView(BusinessModelServiceHelper.getViewIds(model.getControlBusModelId(), false));
				}
				DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
				if (entries != null) {
					// The control dimension set is replaced only when the row has an entry
					// collection.
					Set<Long> dims = Sets.newHashSetWithExpectedSize(entries.size());
					for (DynamicObject entry : entries) {
						dims.add(entry.getLong("dimensionid"));
					}

					model.setControlDims(dims);
				}
			}
		}
	}

	/**
	 * Key for a model: the plain id for EB-by-model models, else "id@controlBusModelId", e.g.
	 * 10@7.
	 */
	public static String getSVKey(BizModel model) {
		String key = null;
		if (model.isEBByModel()) {
			key = String.valueOf(model.getId());
		} else {
			StringBuilder keyBuilder = new StringBuilder();
			keyBuilder.append(model.getId()).append("@").append(model.getControlBusModelId());
			key = keyBuilder.toString();
		}

		return key;
	}

	/**
	 * Loads from cache the single control dimension setting for a model and business model, or
	 * null for a missing or zero model id.
	 */
	public static DynamicObject queryControlDimension(Long modelId, Long bussmodelId) {
		if (modelId == null || modelId == 0)
			return null;

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		builder.add(new QFilter("businessmodel", "=", bussmodelId));
		String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
		return BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields, builder.toArrays());
	}

	/**
	 * Dimension ids listed in a control dimension setting; null in gives null out, while a setting
	 * without entries gives an empty set.
	 */
	public static Set<Long> getControlDimension(DynamicObject ctrlDim) {
		if (ctrlDim == null)
			return null;

		Set<Long> dims = new HashSet<Long>();
		DynamicObjectCollection entries = ctrlDim.getDynamicObjectCollection("entryentity");
		if (entries != null) {
			for (DynamicObject entry : entries) {
				dims.add(entry.getLong("dimensionid"));
			}
		}

		return dims;
	}

	/**
	 * The setting must have a business model, since its id is read without a null check.
	 */
	public static Long getControlDimensionBusModelId(DynamicObject ctrlDim) {
		if (ctrlDim == null)
			return null;
		return ctrlDim.getDynamicObject("businessmodel").getLong("id");
	}

	/**
	 * <pre>
	 * 根据业务实体和单据主键获取控制记录表
	 * </pre>
	 * 
	 * @param entityNumber
	 * @param bizId
	 * @return
	 */
	public static Set<String> getCRTable(String entityNumber, String bizId) {
		Set<String> crTables = new HashSet<>();
		if (entityNumber == null || bizId == null) {
			return crTables;
		}
		// Looks up in the shared index table every record table registered for this bill; missing
		// arguments give an empty set.
		String sql = "select ftable from " + "t_eb_bgcontrolindex"
				+ " where fentityNumber = ? and fbizid = ?";
		try (DataSet rst = DB.queryDataSet("queryBizIndex", BgBaseConstant.epm, sql,
				new Object[] { entityNumber, bizId })) {
			for (Row row : rst) {
				crTables.add(row.getString("ftable"));
			}
		}
		return crTables;
	}

	/**
	 * <pre>
	 * 查询引用指定单据的管控记录单据主键
	 * </pre>
	 * 
	 * @param table 控制记录表名
	 * @param bizId 唯一标识
	 * @return
	 */
	public static Set<String> getBizIds(String table, String bizId) {
		if (table == null || bizId == null) {
			return Collections.emptySet();
		}

		// Finds the bills whose records reference bizId through frefbizid; the linked set keeps
		// reading order and drops repeated ids.
		String sql = "select fbizid from " + table + " where frefbizid = ?";
		Set<String> bizIds = Sets.newLinkedHashSet();
		try (DataSet ds = DB.queryDataSet("queryBizIds", BgBaseConstant.epm, sql, new Object[] { bizId })) {
			if (ds != null) {
				for (Row row : ds) {
					bizIds.add(row.getString("fbizid"));
				}
			}
			return bizIds;
		}
	}

	/**
	 * <pre>
	 * 创建预算管控索引表记录
	 * </pre>
	 * 
	 * @param entityNumber
	 * @param bizId
	 * @param crTables
	 */
	public static void createCRRecord(String entityNumber, String bizId, String crTables) {
		if (entityNumber == null || bizId == null || crTables == null) {
			return;
		}

		// Registers one link from a bill to a record table so getCRTable can find it later; a new
		// global id is generated for each row.
		String sql = "insert into " + "t_eb_bgcontrolindex" + "(fid,fentityNumber, fbizid, ftable) values (?,?,?,?)";
		DB.execute(BgBaseConstant.epm, sql, new Object[] { DBServiceHelper.genGlobalLongId(), entityNumber, bizId, crTables });
	}

	/**
	 * <pre>
	 * 获取控制记录中期间占用
	 * </pre>
	 * 
	 * @param records
	 * @param addNewOccupationRecordMap
	 * @param hasCurrOccupation
	 * @param bizIds
	 * @param currBizId
	 * @param periodMap
	 *            期间维度占用
	 */
	public static Map<String, Map<String, Map<String, ControlOccValue>>> getRecordPeriod(
			Collection<BgControlRecord> records, Map<String, BgControlRecord> addNewOccupationRecordMap,
			boolean hasCurrOccupation, Collection<String> bizIds, String currBizId,
			Map<String, Map<String, Map<String, ControlOccValue>>> periodMap, Boolean isReviewOcc, Boolean isReviewExec,
			Boolean isWriteOffByEntry) {

		// Works on one list of stored records plus newly added occupation records; the result map
		// is created when null, so callers can pass one in to accumulate across calls.
		List<BgControlRecord> _records = Lists.newArrayList();
		if (records != null) {
			_records.addAll(records);
		}
		if (addNewOccupationRecordMap != null) {
			_records.addAll(addNewOccupationRecordMap.values());
		}
		if (periodMap == null) {
			periodMap = Maps.newHashMapWithExpectedSize(10);
		}

		// With nothing to group, the map is returned as given or as newly created.
		if (_records.isEmpty()) {
			return periodMap;
		}

		String periodNumber;
		for (BgControlRecord record : _records) {
			// Records of change type Execute are always skipped. When the current bill's
			// occupation is in play and this is not an occupation review, only the current bill's
			// own records without a referenced bill are kept. Otherwise a record is kept when its
			// bill is in bizIds without a reference or its referenced bill is in bizIds, except
			// that in review mode the current bill's occupation records, or its execution records
			// and execution write-offs, are left out.
			if ("Execute".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber())) ||
					(hasCurrOccupation && !isReviewOcc ? !currBizId.equals(record.getBizId())
							|| currBizId.equals(record.getBizId()) && StringUtils.isNotEmpty(record.getRefBizId())
							: (!bizIds.contains(record.getBizId()) || !StringUtils.isEmpty(record.getRefBizId()))
									&& !bizIds.contains(record.getRefBizId()) || isReviewOcc && currBizId.equals(record.getBizId()) && record.isOcc() || isReviewExec && currBizId.equals(record.getBizId()) && (StringUtils.isEmpty(record.getRefBizId()) && record.isExe()
							|| StringUtils.isNotEmpty(record.getRefBizId()) && record.getWriteOffType().contains("Execute")))) {
				continue;
			}


			// EB-by-model models group by the Period member, others by BudgetPeriod; a referenced
			// occupation period takes precedence over both.
			if (record.getBizModel().isEBByModel()) {
				periodNumber = record.getMemberNumber(SysDimensionEnum.Period.getNumber());
			} else {
				periodNumber = record.getMemberNumber(SysDimensionEnum.BudgetPeriod.getNumber());
			}

			
			if (record.getOccPeriod() != null) {
				periodNumber = record.getOccPeriodNumber();
			}

			// Records are grouped under the bill they count against: the referenced bill when
			// present, else their own, with "#entryId" appended when write-off is by entry, e.g.
			// bill 100 entry 3 gives 100#3.
			String bizId = isWriteOffByEntry? (record.getBizId() + "#" + record.getEntryId()) : record.getBizId();
			if (StringUtils.isNotEmpty(record.getRefBizId())) {
				bizId = isWriteOffByEntry ? (record.getRefBizId() + "#" + record.getRefEntryId()) : record.getRefBizId();
			}
			
			// Result layout: bill key, then the record's period-free member key from
			// getMemberKey(true), then period number, ending in one ControlOccValue that
			// accumulates every matching record.
			Map<String, Map<String, ControlOccValue>> billValues = periodMap.computeIfAbsent(bizId,
					f -> Maps.newHashMapWithExpectedSize(_records.size()));

			String ignorekey = record.getMemberKey(true);
			Map<String, ControlOccValue> periodNumbers = billValues.computeIfAbsent(ignorekey,
					f -> Maps.newHashMapWithExpectedSize(_records.size()));

			ControlOccValue occRecord = periodNumbers.get(periodNumber);
			if (occRecord == null) {
				occRecord = new ControlOccValue();
				periodNumbers.put(periodNumber, occRecord);
			}
			occRecord.addRecord(record);
		}

		return periodMap;
	}

	/**
	 * <pre>
	 * 判断包含上级期间
	 * </pre>
	 * 
	 * @param controlParam
	 * @param dataKeyIgnPeriod
	 * @param periodValueMap
	 * @return
	 */
	public static boolean isIncludePeriod(IControlParam controlParam, String dataKeyIgnPeriod,
			Map<String, Map<String, Map<String, BigDecimal>>> periodValueMap) {
		// True when, for the period-free key, the stored values hold any of the periods from
		// getBgPeriod; element 1 of each period entry is taken as its number.
		if (controlParam == null || dataKeyIgnPeriod == null || periodValueMap == null) {
			return false;
		}
		Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
		if (periodNumbers == null || periodNumbers.isEmpty()) {
			return false;
		}

		List<List<String>> periods = controlParam.getBgPeriod();

		String periodNum;
		for (List<String> period : periods) {
			periodNum = period.get(1);
			if (periodNumbers.containsKey(periodNum)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * <pre>
	 * 获取包含上级期间的占用
	 * </pre>
	 * 
	 * @param controlParam
	 * @param dataKeyIgnPeriod
	 * @param periodValueMap
	 * @param memberKeyMap
	 *            记录引用到的期间
	 * @return
	 */
	public static Map<String, BigDecimal> getIncludePeriodValue(IControlParam controlParam, String dataKeyIgnPeriod,
			Map<String, Map<String, Map<String, BigDecimal>>> periodValueMap, Map<String, Set<String>> memberKeyMap) {
		// Sums, per inner key, the values of every period from getBgPeriod that has data for this
		// period-free key; periods P1 {a:10} and P2 {a:5} give {a:15}. Missing arguments give
		// null, but a key with no periods gives an empty map.
		if (controlParam == null || dataKeyIgnPeriod == null || periodValueMap == null) {
			return null;
		}

		Set<String> refPeriodNum = null;
		Map<String, BigDecimal> billValues = Maps.newLinkedHashMap();
		Map<String, Map<String, BigDecimal>> periodNumbers = periodValueMap.get(dataKeyIgnPeriod);
		if (periodNumbers == null || periodNumbers.isEmpty()) {
			return billValues;
		}
		// When given, memberKeyMap records which periods contributed for this key; its set is
		// created on first use and kept across calls.
		if (memberKeyMap != null) {
			refPeriodNum = memberKeyMap.computeIfAbsent(dataKeyIgnPeriod, f -> Sets.newLinkedHashSet());
		} else {
			refPeriodNum = null;
		}

		List<List<String>> periods = controlParam.getBgPeriod();
		Map<String, BigDecimal> _tmpValues;
		String periodNum;
		for (List<String> period : periods) {
			periodNum = period.get(1);
			_tmpValues = periodNumbers.get(periodNum);
			if (_tmpValues == null || _tmpValues.isEmpty()) {
				continue;
			}

			// The linked map keeps inner keys in first-seen order across periods.
			for (Map.Entry<String, BigDecimal> entry : _tmpValues.entrySet()) {
				BigDecimal occupation = billValues.computeIfAbsent(entry.getKey(), f -> BigDecimal.ZERO);
				occupation = occupation.add(entry.getValue());
				billValues.put(entry.getKey(), occupation);
			}

			if (refPeriodNum != null)
				refPeriodNum.add(periodNum);
		}

		return billValues;
	}

	/**
	 * <pre>
	 * 去除已过滤的业务模型
	 * </pre>
	 * 
	 * @param models
	 */
	public static void checkBusinessModel(Collection<BizModel> models) {
		// Removes from the collection every model whose control business model id differs from its
		// start version's business model; models without a control business model id are kept.
		if (models == null || models.isEmpty()) {
			return;
		}

		// Duplicate ids collapse to one entry and only that entry is checked; removal goes through
		// the collection while the loop iterates the map, so the iteration is not disturbed.
		Map<Long, BizModel> modelMap = Maps.newHashMapWithExpectedSize(models.size());
		for (BizModel model : models) {
			modelMap.put(model.getId(), model);
		}

		for (Map.Entry<Long, BizModel> map : modelMap.entrySet()) {

			BizModel value = map.getValue();
			if (value.getControlBusModelId() != null) {
				// A model with a control business model id must have a start version, since it is
				// read without a null check.
				if (!value.getStartVersion().getString("bussmodel.id").equals(value.getControlBusModelId().toString())) {
					models.remove(map.getValue());
				}
			}
		}
	}

	/**
	 * <pre>
	 * 拼接带序号的消息
	 * </pre>
	 * 
	 * @param spacer
	 * @param messageList
	 * @return
	 */
	public static String handleMessageList(final String spacer, List<String> messageList) {
		// Numbers the messages from 1 with the spacer between number and text, e.g. "." gives
		// "1.first" then "2.second"; a null or empty list gives "".
		StringBuilder message = new StringBuilder();

		if (CollectionUtils.isNotEmpty(messageList)) {
			int i = 1;
			for (String causeMessage : messageList) {
				message.append(i++).append(spacer);
				message.append(causeMessage);
			}

			// Removes the last character of the joined text, which for callers ending each message
			// with \r\n is the final \n.
			message.setLength(message.length() - 1);
		}

		return message.toString();
	}

	/**
	 * Optional extension point: returns per-cause message text from a class named in t_eb_param,
	 * or null when inputs are missing, no class is configured, or any step fails.
	 */
	private static List<String> getUserMessageContent(List<IResultCause> causeList, String entityNumber,
			Boolean showBeyondMessage, String typeNumber, String messageContent) {
		if (causeList == null || causeList.isEmpty() || entityNumber == null || typeNumber == null) {
			return null;
		}
		String msgImpl = null;
		// A failed parameter query is logged and treated as no configured class.
		try {
			SqlBuilder sql = new SqlBuilder();
			sql.append("select fid, fvalue from t_eb_param where fnumber = ?", CONTROL_MESSAGE_IMPL);
			try (DataSet ds = DB.queryDataSet("queryUserMessageContentParams", BgBaseConstant.epm, sql)) {
				if (ds != null && ds.hasNext()) {
					Row row = ds.next();
					msgImpl = row.getString("fvalue");
				}
			}
		} catch (Throwable ex) {
			log.info("queryUserMessageContentParams", ex);
		}

		if (StringUtils.isEmpty(msgImpl)) {
			return null;
		}
		try {
			// The class needs a public no-argument constructor and a public
			// getControlMessage(String, String, boolean, String, List) method; when reached, it is
			// instantiated anew on each call.
			Class implClass = Class.forName(msgImpl);
			if (implClass == null) {
				return null;
			}

			Method method = implClass.getMethod("getControlMessage", String.class, String.class, boolean.class,
					String.class, List.class);
			if (method == null) {
				return null;
			}

			// One map per cause in causeList order, with an empty map for causes without a control
			// parameter, so list positions line up with the causes.
			List<Map<String, Object>> paramList = new ArrayList<>();
			for (IResultCause result : causeList) {
				if (result.getControlParam() != null) {
					paramList.add(result.getControlParam().toMap());
				} else {
					paramList.add(new HashMap(1));
				}
			}
			// showBeyondMessage is unboxed for the boolean parameter, and the result is cast to
			// List<String> unchecked.
			return (List<String>) method.invoke(implClass.newInstance(), entityNumber, typeNumber, showBeyondMessage,
					messageContent, paramList);

		} catch (Throwable ex) {
			// Any failure, including a missing class or method, is logged and yields null so the
			// standard template is used.
			log.info("getInstance", ex);
			return null;
		}
	}

	/**
	 * Description : replace string control message<br>
	 * {keyword} : 按占位符替换为控制参数中的内容
	 */
	public static String getControlMessage(List<IResultCause> causeList, String entityNumber, Boolean showBeyondMessage,
			String typeNumber) {
		// Builds the full over-budget message: the template is rendered once per business model,
		// with the title filled from the first cause and one numbered line per distinct cause; a
		// null list gives "".
		if (causeList == null) {
			return "";
		}

		StringBuilder message = new StringBuilder();
		QFilter qFilter = new QFilter("bill.number", "=", entityNumber);
		qFilter.and(new QFilter("messagetype", "=", typeNumber));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bgc_controlmessage", "messagetitle,messagecontent",
				qFilter.toArray());

		// Title defaults to the localized resource text and content to the built-in template; a
		// bgc_controlmessage row for this bill type and message type replaces both.
		LocaleString defaultTitle = getDefaultMessageTitle();
		String messageTitle = defaultTitle == null ? "" : defaultTitle.getLocaleValue();
		String messageContent = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";
		// 消息内容是否为默认内容
		boolean defaultMessageFlag = true;

		// Content equal to the built-in template still counts as default, which changes how an
		// empty {userdefineddim.all} drops its trailing comma.
		if (dynamicObject != null) {
			messageTitle = dynamicObject.getString("messagetitle");
			messageContent = dynamicObject.getString("messagecontent");
			if (null != messageContent) {
				if (!messageContent.equals("{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；")) {
					defaultMessageFlag = false;
				}
			}
		}

		if (messageTitle == null) {
			messageTitle = "";
		}
		if (messageContent == null) {
			messageContent = "";
		}

		// Custom per-cause text, if any, overrides the template line for that cause.
		List<String> userMessageContent = getUserMessageContent(causeList, entityNumber, showBeyondMessage, typeNumber,
				messageContent);

		// Causes are grouped by model id in first-seen order; causes without a parameter or model
		// are dropped.
		Map<Long, List<Pair<IResultCause, String>>> causeMap = new LinkedHashMap<>();
		int index = 0;
		for (IResultCause cause : causeList) {
			if (cause.getControlParam() == null || cause.getControlParam().getBizModel() == null) {
				continue;
			}
			// Custom text is paired through a counter that advances only for causes kept here.
			String userMsg = (userMessageContent != null && userMessageContent.size() > index)
					? userMessageContent.get(index)
					: null;
			index++;
			causeMap.computeIfAbsent(cause.getControlParam().getBizModel().getId(), f -> new ArrayList<>(16))
					.add(Pair.onePair(cause, userMsg));
		}

		Map<String, String> namesMap = new HashMap(16);

		for (List<Pair<IResultCause, String>> _causeList : causeMap.values()) {
			if (message.length() > 0) {
				message.append("\r\n");
			}
			// Deduplicates causes by budget member key; the tree set keeps the first cause per key
			// and orders the result by that key, not by input order.
			List<Pair<IResultCause, String>> distinctCause = _causeList.stream().collect(
					Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator
							.comparing(o -> o.p1.getControlParam().getMemberKeyByBudget()))),
							ArrayList::new));
			// 获取标题
			IControlParam controlParam = distinctCause.get(0).p1.getControlParam();
			Map<String, String> userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);
			//生成错误展示文案-遍历错误参数
			String[] messageTitleArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageTitle, "{", "}");
			String _messageTitle = messageTitle;
			if (messageTitleArray != null) {
				for (String keyword : messageTitleArray) {
					_messageTitle = replaceControlMessageByControlParam(_messageTitle, keyword, controlParam,
							defaultMessageFlag, userDefendDimNumMap, namesMap);
				}
			}

			message.append(_messageTitle).append("\r\n");
			String[] messageContentArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageContent, "{", "}");

			// If the template already shows {beyondmessage}, the excess is not appended a second
			// time below.
			boolean hasBeyondMessage = false;
			List<String> causeMessageList = new ArrayList<>(distinctCause.size());
			if (messageContentArray != null)
				hasBeyondMessage = ArrayUtils.contains(messageContentArray, "beyondmessage");

			for (Pair<IResultCause, String> resultCause : distinctCause) {
				controlParam = resultCause.p1.getControlParam();
				userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);
				String replace = messageContent;
				String[] _messageContentArray = messageContentArray;
				boolean _hasBeyondMessage = hasBeyondMessage;
				boolean _defaultMessageFlag = defaultMessageFlag;

				// Custom text brings its own placeholders and beyondmessage check and is never
				// treated as the default template.
				if (resultCause.p2 != null) {
					replace = resultCause.p2;
					_messageContentArray = org.apache.commons.lang3.StringUtils.substringsBetween(resultCause.p2, "{", "}");
					_hasBeyondMessage = ArrayUtils.contains(_messageContentArray, "beyondmessage");
					_defaultMessageFlag = false;
				}
				if (_messageContentArray != null) {
					for (String keyword : _messageContentArray) {
						replace = replaceControlMessageByControlParam(replace, keyword, controlParam,
								_defaultMessageFlag, userDefendDimNumMap, namesMap);
					}
				}
				// Appends the excess amount, formatted like 1,234.50, only when requested, not
				// already shown and greater than zero.
				if (!_hasBeyondMessage && showBeyondMessage) {
					if (controlParam.getBeyondBalanceValue().compareTo(BigDecimal.ZERO) > 0) {
						DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
						String value = decimalFormat.format(controlParam.getBeyondBalanceValue());
						replace = replace + ControlException.beyondBalanceValueMessage(value);
					}
				}
				// Each line ends in \r\n before numbering.
				causeMessageList.add(replace + "\r\n");
			}

			message.append(handleMessageList(".", causeMessageList));
		}

		return message.toString();
	}

	/**
	 * <pre>
	 * 根据默认消息内容获取规则消息
	 * </pre>
	 * 
	 * @param controlparams
	 * @return
	 */
	public static String getControlRuleMessage(Collection<IControlParam> controlparams) {
		// Renders the built-in template for each parameter, without title or custom text, and
		// joins the lines numbered; null or empty input gives "".
		if (controlparams == null || controlparams.isEmpty()) {
			return "";
		}

		// With the default flag set, an empty user-defined part also removes its trailing comma.
		String messageContent = "{entity.number} - {entity.name}，{account.number} - {account.name}，{userdefineddim.all}，{period.number} - {period.name}；";
		String[] messageContentArray = org.apache.commons.lang3.StringUtils.substringsBetween(messageContent, "{", "}");
		boolean defaultMessageFlag = true;
		Map<String, String> namesMap = new HashMap(16);

		List<String> causeMessageList = new ArrayList<>(controlparams.size());
		for (IControlParam controlParam : controlparams) {
			String replace = messageContent;
			Map<String, String> userDefendDimNumMap = getControlUserDefinedDimNumMapByControlParam(controlParam);
			for (String keyword : messageContentArray) {
				replace = replaceControlMessageByControlParam(replace, keyword, controlParam, defaultMessageFlag,
						userDefendDimNumMap, namesMap);
			}
			causeMessageList.add(replace + "\r\n");
		}

		return handleMessageList(".", causeMessageList);
	}

	/**
	 * <pre>
	 * 用于格式化占用、执行等金额
	 * </pre>
	 * 
	 * @param format    格式化样式
	 * @param precision 精度
	 * @return
	 */
	public static Format setDecimalFormatPrecision(Format format, int precision) {
		// Non-decimal formats are returned unchanged; decimal formats are cloned before the
		// change, so the caller's format keeps its digits.
		if (!(format instanceof DecimalFormat)) {
			return format;
		}
		// Fixing both minimum and maximum fraction digits makes precision 2 print 5 as 5.00 and
		// 1.234 as 1.23.
		DecimalFormat dformat = (DecimalFormat) format.clone();

		dformat.setMaximumFractionDigits(precision);
		dformat.setMinimumFractionDigits(precision);

		return dformat;
	}

	/**
	 * <pre>
	 * 获取用户中的金额格式化
	 * </pre>
	 * 
	 * @return
	 */
	public static Format getDecimalFormatByInternetSet() {
		// Uses the current user's number format when the platform can build one, otherwise the
		// pattern #,##0.00.
		FormatObject userFormat = InteServiceHelper.getUserFormat(UserUtils.getUserId());
		if (userFormat == null) {
			return new DecimalFormat("#,##0.00");
		}
		if (FormatFactory.get(FormatTypes.Number) != null
				&& FormatFactory.get(FormatTypes.Number).getFormat(userFormat) != null) {
			return FormatFactory.get(FormatTypes.Number).getFormat(userFormat);
		}

		return new DecimalFormat("#,##0.00");
	}

	/**
	 * <pre>
	 * 构建用户控制维度
	 * 用于管控消息获取，无控制方案时按控制维度中的自定义维度构建
	 * </pre>
	 * 
	 * @return
	 */
	public static Map<String, String> getControlUserDefinedDimNumMapByControlParam(IControlParam controlParam) {
		// Maps user-defined dimension numbers to aliases: the control scheme's map when a scheme
		// exists, else userdefined1, userdefined2 and so on in field-mapping order of the control
		// dimensions. A null parameter or model gives an empty map.
		Map<String, String> userDefendDimNumMap = new LinkedHashMap<>(16);
		if (controlParam == null || controlParam.getBizModel() == null) {
			return userDefendDimNumMap;
		}

		BgControlScheme controlScheme = controlParam.getControlScheme();
		if (controlScheme != null) {
			userDefendDimNumMap = controlScheme.getUserDefendDimNumMap();
		} else {
			BizModel bizModel = controlParam.getBizModel();
			List<DynamicObject> controlDims = BgControlUtils.queryControlUserDefinedDimensionSortFieldMapped(
					bizModel.getId(), bizModel.getControlBusModelId());
			// Positions start at 1, e.g. dimensions mapped to dim2 and dim5 become userdefined1
			// and userdefined2.
			for (int i = 0; i < controlDims.size(); i++) {
				int index = i + 1;
				userDefendDimNumMap.put(controlDims.get(i).getString("number"), "userdefined" + index);
			}
		}
		return userDefendDimNumMap;
	}

	/**
	 * <pre>
	 * 根据具体的占位符替换成相应的值
	 * </pre>
	 * 
	 * @param message
	 * @param keyword
	 * @param controlParam
	 * @return
	 */
	public static String replaceControlMessageByControlParam(String message, String keyword,
			IControlParam controlParam, boolean defaultMessageFlag, Map<String, String> userDefendDimNumMap, @NotNull Map<String, String> namesMap) {
		// The keyword becomes a regex matching its placeholder, e.g. "entity.name" gives
		// \{entity.name\}.
		String regex = "\\{" + keyword + "\\}";
		String userDefinedDim = "";
		BizModel bizModel = controlParam.getBizModel();
		if (bizModel == null) {
			throw new KDBizException("model is null.");
		}
		boolean isEBByModel = bizModel.isEBByModel();
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
		// controlParam must be a BudgetBalance; its BUDGET_MEMBER map supplies members keyed by
		// dimension number.
		Map<String, Member> budgetMemberMap = (Map<String, Member>) ((BudgetBalance) controlParam).get("BUDGET_MEMBER");
		StringBuilder sb = new StringBuilder();

		// Unknown keywords fall to default and leave the text unchanged; each case replaces every
		// occurrence of the placeholder.
		switch (keyword) {
		case "model.number":
			String modelNumber = bizModel.getNumber();
			message = message.replaceAll(regex, modelNumber);
			break;
		case "model.name":
			String modelName = bizModel.getName();
			// Model names are loaded from epm_model once per model id and cached in namesMap for
			// later keywords and causes; without a row the business model's own name is cached.
			if (!namesMap.containsKey(String.valueOf(bizModel.getId()))) {
				DynamicObject modelLoad = BusinessDataServiceHelper.loadSingleFromCache(bizModel.getId(),"epm_model","id,name");
				if(modelLoad != null) {
					namesMap.put(String.valueOf(bizModel.getId()), modelLoad.getString("name"));
				}else {
					namesMap.put(String.valueOf(bizModel.getId()), bizModel.getName());
				}
			}
			if (namesMap.containsKey(String.valueOf(bizModel.getId()))) {
				modelName = namesMap.get(String.valueOf(bizModel.getId()));
			}
			// Names pass through quoteReplacement so characters such as $ or \ are inserted
			// literally.
			message = message.replaceAll(regex, Matcher.quoteReplacement(modelName));
			break;
		// Dimension placeholders go through the helpers below, which leave the placeholder in
		// place when the member or its value is missing.
		case "entity.number":
			message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
					SysDimensionEnum.Entity.getNumber());
			break;
		case "entity.name":
			message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
					SysDimensionEnum.Entity.getNumber(),namesMap);
			break;

		case "account.number":
			message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
					SysDimensionEnum.Account.getNumber());
			break;
		case "account.name":
			message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
					SysDimensionEnum.Account.getNumber(),namesMap);
			break;
		case "version.number":
			message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
					SysDimensionEnum.Version.getNumber());
			break;
		case "version.name":
			message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
					SysDimensionEnum.Version.getNumber(),namesMap);
			break;

		case "currency.number":
			message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
					SysDimensionEnum.Currency.getNumber());
			break;
		case "currency.name":
			message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
					SysDimensionEnum.Currency.getNumber(),namesMap);
			break;
		case "period.number":
			// For EB-by-model models the period shows as year number, a dot, then period number;
			// other models use the budget period member.
			if (isEBByModel) {
				String periodNumber = controlParam.getYear(true).getNumber() + "."
						+ controlParam.getPeriod(true).getNumber();
				message = message.replaceAll(regex, periodNumber);
			} else {
				message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
						SysDimensionEnum.BudgetPeriod.getNumber());
			}
			break;

		// The name form joins year and period names with no separator.
		case "period.name":
			if (isEBByModel) {
				String periodName = controlParam.getYear(true).getName() + controlParam.getPeriod(true).getName();
				message = message.replaceAll(regex, Matcher.quoteReplacement(periodName));
			} else {

				message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
						SysDimensionEnum.BudgetPeriod.getNumber(),namesMap);
			}
			break;
		case "changetype.number":
			message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
					SysDimensionEnum.ChangeType.getNumber());
			break;
		case "changetype.name":
			message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
					SysDimensionEnum.ChangeType.getNumber(),namesMap);
			break;
		case "audittrail.number":
			message = replaceControlMessageByKeywordNumber(message, regex, budgetMemberMap,
					SysDimensionEnum.AuditTrail.getNumber());
			break;
		case "audittrail.name":
			message = replaceControlMessageByKeywordName(message, regex, budgetMemberMap,
					SysDimensionEnum.AuditTrail.getNumber(),namesMap);
			break;
			// Lists "number - name" for each user-defined dimension in map order that has a budget
			// member, separated by a full-width comma; the last separator is trimmed afterwards.
			case "userdefineddim.all":
				sb.setLength(0);
				if(!defaultMessageFlag) {
					for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
						if(budgetMemberMap.get(entry.getKey()) != null) {
							if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getNumber())) {
								sb.append(budgetMemberMap.get(entry.getKey()).getNumber()).append(" - ");
							}else {
								sb.append(regex).append(" - ");
							}
							if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getName())) {
								sb.append(Matcher.quoteReplacement(budgetMemberMap.get(entry.getKey()).getName())).append("，");
							}else {
								sb.append(regex).append("，");
							}
						}
					}
				}else {
					for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
						if(budgetMemberMap.get(entry.getKey()) != null) {
							if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getNumber())) {
								sb.append(budgetMemberMap.get(entry.getKey()).getNumber()).append(" - ");
							}else {
								sb.append(regex).append(" - ");
							}
							if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getName())) {
								sb.append(Matcher.quoteReplacement(budgetMemberMap.get(entry.getKey()).getName())).append("，");
							}else {
								sb.append(regex).append("，");
							}
						}
					}
				}
				// With no user-defined members and the default template, the pattern is widened to
				// take the following comma too, so "{userdefineddim.all}，" vanishes and the
				// default line reads "E1 - Sales，A1 - Travel，P1 - Name；".
				if(sb.length() > 0) {
					sb.setLength(sb.length() - 1);
				}else if(defaultMessageFlag) {
					regex = regex + "，";
				}
				String userDefinedDimMsg = sb.toString();
				message = message.replaceAll(regex, userDefinedDimMsg);
			break;
			// Numbers only, comma-separated; an empty result here gets no comma adjustment.
			case "userdefineddim.all.number":
				sb.setLength(0);
				for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
					if(budgetMemberMap.get(entry.getKey()) != null) {
						if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getNumber())) {
							sb.append(budgetMemberMap.get(entry.getKey()).getNumber()).append("，");
						}else {
							sb.append(regex).append("，");
						}
					}
				}
				if(sb.length() > 0) {
					sb.setLength(sb.length() - 1);
				}
				String userDefinedDimNumberMsg = sb.toString();
				message = message.replaceAll(regex, userDefinedDimNumberMsg);
				break;
			// Names only, each inserted through quoteReplacement.
			case "userdefineddim.all.name":
				sb.setLength(0);
				for (Map.Entry<String, String> entry : userDefendDimNumMap.entrySet()) {
					if(budgetMemberMap.get(entry.getKey()) != null) {
						if(StringUtils.isNotEmpty(budgetMemberMap.get(entry.getKey()).getName())) {
							sb.append(Matcher.quoteReplacement(budgetMemberMap.get(entry.getKey()).getName())).append("，");
						}else {
							sb.append(regex).append("，");
						}
					}
				}
				if(sb.length() > 0) {
					sb.setLength(sb.length() - 1);
				}
				String userDefinedDimNameMsg = sb.toString();
				message = message.replaceAll(regex, userDefinedDimNameMsg);
				break;
		// Amount placeholders format null as 0.00 and other values with #,##0.00, e.g. 1234.5
		// becomes 1,234.50; these getters need the BudgetBalance type.
		case "budget":
			Object budget = ((BudgetBalance) controlParam).getBudget() != null
					? ((BudgetBalance) controlParam).getBudget()
					: new BigDecimal(0);
			String budgetStr = decimalFormat.format(budget);
			message = message.replaceAll(regex, budgetStr);
			break;
		case "realbudget":
			Object realbudget = ((BudgetBalance) controlParam).getRealBudget() != null
					? ((BudgetBalance) controlParam).getRealBudget()
					: new BigDecimal(0);
			String realBudgetStr = decimalFormat.format(realbudget);
			message = message.replaceAll(regex, realBudgetStr);
			break;
		case "actual.occupation":
			Object occupation = ((BudgetBalance) controlParam).getOccupation() != null
					? ((BudgetBalance) controlParam).getOccupation()
					: new BigDecimal(0);
			String occupationStr = decimalFormat.format(occupation);
			message = message.replaceAll(regex, occupationStr);
			break;
		case "actual.execute":
			Object execute = ((BudgetBalance) controlParam).getExecute() != null
					? ((BudgetBalance) controlParam).getExecute()
					: new BigDecimal(0);
			String executeStr = decimalFormat.format(execute);
			message = message.replaceAll(regex, executeStr);
			break;
		case "actual.actualchanges":
			Object actualChanges = ((BudgetBalance) controlParam).getActualChanges() != null
					? ((BudgetBalance) controlParam).getActualChanges()
					: new BigDecimal(0);
			String actualChangesStr = decimalFormat.format(actualChanges);
			message = message.replaceAll(regex, actualChangesStr);
			break;
		case "actual.budgetoccupation":
			Object budgetoccupation = ((BudgetBalance) controlParam).getBudgetOccupation() != null
					? ((BudgetBalance) controlParam).getBudgetOccupation()
					: new BigDecimal(0);

			String budgetoccupationStr = decimalFormat.format(budgetoccupation);
			message = message.replaceAll(regex, budgetoccupationStr);
			break;
		// balance and beyondmessage are read through IControlParam without the BudgetBalance cast.
		case "balance":
			Object balance = controlParam.getBalance() != null ? controlParam.getBalance() : new BigDecimal(0);

			String balanceStr = decimalFormat.format(balance);
			message = message.replaceAll(regex, balanceStr);
			break;
		case "beyondmessage":
			Object beyondMessage = controlParam.getBeyondBalanceValue() != null ? controlParam.getBeyondBalanceValue()
					: new BigDecimal(0);

			String beyondMessageStr = decimalFormat.format(beyondMessage);
			message = message.replaceAll(regex, beyondMessageStr);
			break;
		default:
			break;
		}
		return message;
	}
	/**
	 * <pre>
	 * 根据维度成员编码替换占位符
	 * </pre>
	 *
	 */
	private static String replaceControlMessageByKeywordNumber(String message,String regex,Map<String, Member> budgetMemberMap,String dimNumber){
        // A missing member or empty number leaves the placeholder untouched, so the raw {keyword}
        // stays in the text.
        if (budgetMemberMap.get(dimNumber) != null) {
            String entityNumber = budgetMemberMap.get(dimNumber).getNumber();
            if (StringUtils.isEmpty(entityNumber)) {
                return message;
            }
            message = message.replaceAll(regex, entityNumber);
        }
        return message;
    }
	/**
	 * <pre>
	 * 根据维度成员名称替换占位符
	 * </pre>
	 *
	 */
	private static String replaceControlMessageByKeywordName(String message,String regex,Map<String, Member> budgetMemberMap,String dimNumber,@NotNull Map<String, String> namesMap){
		// Same rule for names; the name is quoted so it is inserted literally.
		if (budgetMemberMap.get(dimNumber) != null) {
			String entityName = budgetMemberMap.get(dimNumber).getName();
			if (StringUtils.isEmpty(entityName)) {
				return message;
			}
			message = message.replaceAll(regex, Matcher.quoteReplacement(entityName));
		}
		return message;
	}
	/**
	 * Default title with {model.number} and {model.name} placeholders, filled per model by
	 * getControlMessage; the Chinese text is the fallback for the resource key.
	 */
	public static LocaleString getDefaultMessageTitle() {
		return ResManager.getLocaleString(
				"预算体系（{model.number} - {model.name}）以下可用预算余额不足，请检查。",
				"ControlMessageSetPlugin_0",
				"epm-eb-formplugin");
	}

	/**
	 * <pre>
	 * 查询模型中使用的使用自定义维度
	 * </pre>
	 * 
	 * @param modelId
	 * @param businessModelId
	 * @return
	 */

	public static List<DynamicObject> queryControlUserDefinedDimensionSortFieldMapped(Long modelId,
			Long businessModelId) {
		// Lists the model's non-system dimensions, narrowed to the control dimension setting when
		// the model has business models, sorted by the number after "dim" in fieldmapped.
		List<DynamicObject> userDefDims = new ArrayList<>(16);
		Set<Long> dimensionIdSet = new HashSet<Long>(16);

		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", "=", modelId));
		if (CommonUtils.hasBusinessModel(modelId)) {
			// A model with business models but no business model id gets an empty list, as does
			// one with no control dimension rows.
			if (IDUtils.isEmptyLong(businessModelId)) {
				return userDefDims;
			}
			builder.add(new QFilter("businessmodel.id", "=", businessModelId));
			String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
			DynamicObjectCollection ctrlDims = QueryServiceHelper.query("eb_bgmcontroldimension", fields,
					builder.toArrays());
			if ((ctrlDims == null) || (ctrlDims.isEmpty())) {
				return userDefDims;
			}
			// The flat query returns one row per entry, so each row adds its entry's dimension id.
			for (DynamicObject ctrlDim : ctrlDims) {
				if (IDUtils.isNotEmptyLong(ctrlDim.getLong("entryentity.dimensionid"))) {
					dimensionIdSet.add(ctrlDim.getLong("entryentity.dimensionid"));
				}
			}
			builder.clear();
			builder.add("issysdimension", "=", Boolean.valueOf(false));
			// If no row has a dimension id, the id filter is left out and every non-system
			// dimension of the model is returned.
			if (!dimensionIdSet.isEmpty()) {
				builder.add(new QFilter("id", "in", dimensionIdSet));
			}
		} else {
			builder.add("issysdimension", "=", Boolean.valueOf(false));
		}
		String selectField = "id,number,name,dseq,issysdimension,fieldmapped";
		DynamicObjectCollection doc = QueryServiceHelper.query("epm_dimension", selectField, builder.toArray(), "dseq");
		// Sorting by the parsed integer puts dim2 before dim10, which a string sort would reverse;
		// fieldmapped must be "dim" followed by digits for parseInt to succeed.
		userDefDims = (List)doc.stream().filter(k -> !k.getBoolean("issysdimension"))
				.sorted(Comparator.comparing(o -> Integer.valueOf(Integer.parseInt(o.getString("fieldmapped").substring("dim".length())))))
				.collect(Collectors.toList());
		return userDefDims;
	}

	/**
	 * Indexes models by getKey; parameters sharing a key keep the model seen last.
	 */
	public static Map<Long, BizModel> buildBizModelMap(Collection<IControlParam> controlParams) {
		Map<Long, BizModel> bizModelMap = new HashMap<>(10);
		if (controlParams != null) {
			for (IControlParam controlParam : controlParams) {
				if (controlParam != null && controlParam.getBizModel() != null) {
					// Null parameters and parameters without a model are skipped.
					bizModelMap.put(controlParam.getBizModel().getKey(), controlParam.getBizModel());
				}
			}
		}

		return bizModelMap;
	}

	/**
	 * Groups parameters by their model's getKey in input order; null parameters or models are
	 * dropped.
	 */
	public static Map<Long, List<IControlParam>> buildParamMap(List<IControlParam> controlParams) {
		Map<Long, List<IControlParam>> bizParamMap = new HashMap<>(10);
		if (controlParams != null) {
			for (IControlParam controlParam : controlParams) {
				if (controlParam != null && controlParam.getBizModel() != null) {
					bizParamMap.computeIfAbsent(controlParam.getBizModel().getKey(), f -> new ArrayList<>(10))
							.add(controlParam);
				}
			}
		}

		return bizParamMap;
	}

	/**
	 * <pre>
	 * 获取有新增权限的模型，优先使用用户选择的模型
	 * </pre>
	 * 
	 * @param view
	 * @return
	 */
	public static Long getAddNewPermissionIncludeUserSelectModelId(String entityType, IFormView view) {
		// Prefers the model the user selected in the view when it carries the permission checked
		// here; otherwise the first model in the permitted set's iteration order, and with no
		// permitted model the selection is returned as read, possibly empty.
		Long modelId = UserSelectUtils.getUserSelectModelId(view);
		Set<Long> modelIds = ModelUtil.getModelIdsWithPermItem(entityType, ModelUtil.queryApp(view),
				"47156aff000000ac");
		if (IDUtils.isNotEmptyLong(modelId) && modelIds.contains(modelId)) {
			return modelId;
		}

		if (modelIds.size() > 0) {
			modelId = modelIds.iterator().next();
		}
		return modelId;
	}

	/**
	 * Cuts text longer than maxTextLength to that length; shorter, empty or null text is returned
	 * as is.
	 */
	public static String subCellString(String excelCellStr, int maxTextLength) {
		if (StringUtils.isNotEmpty(excelCellStr) && excelCellStr.length() > maxTextLength) {
			excelCellStr = excelCellStr.substring(0, maxTextLength);
		}
		return excelCellStr;
	}

	/**
	 * Runs a statement on the epm route; checkBgControlRecord calls it inside its per-column
	 * transactions.
	 */
	private static void excuteSql(String sql) {
		DB.execute(BgBaseConstant.epm, sql);
	}

	/**
	 * <pre>
	 * 业务单据key
	 * </pre>
	 * 
	 * @param bizId
	 * @param modelKey
	 * @return
	 */
	public static String getNegativeOccKey(String bizId, Long modelKey) {
		// Key for a bill within a model, e.g. model key 5 and bill 100 give 5!100, the form
		// buildHasNegativeOcc adds.
		return new StringBuilder().append(modelKey).append("!").append(bizId).toString();
	}
	/**
	 * 收集存在负占用的单据key
	 * @param records
	 * @param hasNegativeOcc
	 */
	public static void buildHasNegativeOcc(Collection<BgControlRecord> records, Set<String> hasNegativeOcc) {
		// Adds to hasNegativeOcc the key of each bill and model whose summed amounts are negative
		// for some member key; null records change nothing.
		if (records != null) {
			// bizId - model - field
			Map<String, Map<Long, Map<String, BigDecimal>>> recordValues = new HashMap<>(16);
			Map<String, BigDecimal> subvalueMap = null;
			Map<Long, Map<String, BigDecimal>> subMap = null;
			String memberKey = null;
			String bizId = null;
			for (BgControlRecord r : records) {
				// Records without an amount or that reference another bill are left out of the
				// sums.
				if (r.getAmount() == null || StringUtils.isNotEmpty(r.getRefBizId())) {
					continue;
				}

				// Execute change type records are skipped too; the change type member must be
				// present, since it is read without a null check.
				if ("Execute".equals(r.getMember(SysDimensionEnum.ChangeType.getNumber()).getNumber())) {
					continue;
				}
				memberKey = r.getMemberKey(false);
				bizId = StringUtils.isNotEmpty(r.getRefBizId()) ? r.getRefBizId() : r.getBizId();

				subMap = recordValues.computeIfAbsent(bizId, f -> new HashMap<>(16));
				subvalueMap = subMap.computeIfAbsent(r.getBizModel().getKey(), f -> new HashMap<>(16));
				// Amounts accumulate per bill, model and member key, e.g. 100 and -150 on one key
				// sum to -50.
				if (subvalueMap.containsKey(memberKey)) {
					subvalueMap.put(memberKey, r.getAmount().add(subvalueMap.get(memberKey)));
				} else {
					subvalueMap.put(memberKey, r.getAmount());
				}
			}
			for (Map.Entry<String, Map<Long, Map<String, BigDecimal>>> be : recordValues.entrySet()) {

				for (Map.Entry<Long, Map<String, BigDecimal>> me : be.getValue().entrySet()) {
					// One negative sum is enough to flag the bill for that model.
					if (me.getValue().values().stream().anyMatch(f -> f.compareTo(BigDecimal.ZERO) < 0)) {
						hasNegativeOcc.add(getNegativeOccKey(be.getKey(), me.getKey()));
					}
				}
			}
		}

	}

	/**
	 * 校验适用条件长度
	 * @param serqfilterString
	 */
	public static void checkSerqfilterLengthString(String serqfilterString){
        // Blank conditions pass; otherwise the length in characters is compared with the
        // configured maximum.
        if(org.apache.commons.lang3.StringUtils.isBlank(serqfilterString)) {
            return;
        }
        int conditionLengthInt = serqfilterString.length();
        int serqfilterMaxLengthInt = CommonUtils.getSerqfilterMaxLengthInt();
        // A longer condition raises a KDBizException with code BGC006 naming both the actual
        // length and the limit.
        if(conditionLengthInt > serqfilterMaxLengthInt) {
            throw new KDBizException(new ErrorCode(ParamEnum.BGC006.name(),ResManager.loadResFormat("适用条件字符长度为%1，大于上限%2，请调整。",
                    "CommonFilter_1","epm-eb-common",new Object[]{conditionLengthInt,serqfilterMaxLengthInt})));
        }
    }
}
