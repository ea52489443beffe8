/*
 * Prepares amounts for budget balance checks. Member keys and group keys are split into a stem,
 * with the period segments replaced by "*", and a period part, so one combination's amounts can be
 * compared or summed across periods. calcParentAmount first registers the members used by the
 * control lines, then rolls each key's amount up to its parent combinations. calcSumPeriodAmount
 * merges those parent totals into the amounts and turns the amounts of cumulative control lines
 * into running totals within each year and period kind, so it must run after calcParentAmount.
 * hasOccMemberKeys carries the occupied flag along to parents and to later periods.
 */
package kd.epm.eb.control.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.control.face.IControlAmount;
import kd.epm.eb.control.face.IControlParam;

/**
 * 余额校验的金额汇总。
 * <ul>
 * <li>预算键 "体系ID!维度_成员!..."（见 BgControlUtils.getMemberKey）：期间在主数据模型是 Year_年 与 Period_期间 两段，
 * 期间键为 "年_期间"（FY2024_M_M01）；其余模型是 BudgetPeriod_期间 一段，期间键为期间编码（FY2024.M01）。</li>
 * <li>分组键 "ORG_组织@Y_年@P_期间@...@组号" 或 "ORG_组织@BP_期间@...@组号"（见 ControlParam.getGroupKey）。</li>
 * <li>累计控制（月累计、季累计）的金额：某期间的发生额是同年本期及以前各期发生额的合计。</li>
 * </ul>
 */
public class BalanceCheckUtils {

	/** 余额校验精度（小数位）的应用参数 */
	public static final String BALANCE_CHECK_PRECISION = "BG_BALANCE_CHECK_PRECISION";

	private static final String KEY_SPLIT = "!";
	private static final String GROUP_SPLIT = "@";
	/**
	 * Put in place of the year and period values, so keys that differ only in period share one
	 * stem.
	 */
	private static final String ANY_PERIOD = "*";

	private BalanceCheckUtils() {
	}

	/**
	 * 参与控制的主数据模型（按模型的 Year、Period 维度控制）的ID
	 */
	public static Set<String> getEbModels(Collection<IControlParam> controlParams) {
		Set<String> ebModels = new HashSet<>(2);
		if (controlParams == null) {
			return ebModels;
		}
		for (IControlParam controlParam : controlParams) {
			BizModel bizModel = controlParam.getBizModel();
			if (bizModel != null && bizModel.isEBByModel()) {
				// Ids are kept as strings so they can be matched against the first segment of a
				// member key (see modelOf).
				ebModels.add(String.valueOf(bizModel.getId()));
			}
		}
		return ebModels;
	}

	/**
	 * 发生额按 去掉期间的预算键 -> 期间 -> 发生额 分组
	 */
	public static Map<String, Map<String, BigDecimal>> beforeDealMergeAmends(Map<String, BigDecimal> mergeAmends, Set<String> ebModels) {
		Map<String, Map<String, BigDecimal>> dealAmends = new HashMap<>(mergeAmends == null ? 1 : mergeAmends.size());
		if (mergeAmends == null) {
			return dealAmends;
		}
		for (Map.Entry<String, BigDecimal> entry : mergeAmends.entrySet()) {
			// The key's own first segment decides whether it is split as a Year/Period key or as a
			// BudgetPeriod key; a null ebModels treats every key as BudgetPeriod.
			String[] stemPeriod = splitMemberKey(entry.getKey(), ebModels != null && ebModels.contains(modelOf(entry.getKey())));
			// Keys without a period, or Year/Period keys without a year, cannot be grouped by
			// period and are dropped.
			if (stemPeriod == null) {
				continue;
			}
			// Example: "1!Account_A!BudgetPeriod_FY2024.M01"=10 and "...FY2024.M02"=5 give
			// "1!Account_A!BudgetPeriod_*" -> {FY2024.M01=10, FY2024.M02=5}; the TreeMap keeps
			// periods in string order, and a null amount counts as zero.
			dealAmends.computeIfAbsent(stemPeriod[0], k -> new TreeMap<>()).merge(stemPeriod[1], nvl(entry.getValue()), BigDecimal::add);
		}
		return dealAmends;
	}

	/**
	 * 控制对象同一维度组合（期间除外）在各期间的发生额
	 */
	public static Map<String, BigDecimal> calcHasPeriodAmends(IControlParam controlParam, Map<String, Map<String, BigDecimal>> dealmergeAmends) {
		if (controlParam == null || dealmergeAmends == null || controlParam.getBizModel() == null) {
			return new HashMap<>(1);
		}
		String[] stemPeriod = splitMemberKey(controlParam.getMemberKeyByBudget(), controlParam.getBizModel().isEBByModel());
		Map<String, BigDecimal> periods = stemPeriod == null ? null : dealmergeAmends.get(stemPeriod[0]);
		// The inner map held by dealmergeAmends is returned as is, so changes to it also change
		// dealmergeAmends.
		return periods == null ? new HashMap<>(1) : periods;
	}

	/**
	 * 控制对象所在分组（期间除外相同）在各期间的发生额
	 */
	public static Map<String, BigDecimal> calcHasPeriodAmendsGroup(IControlParam controlParam, Map<String, BigDecimal> groupAmends) {
		Map<String, BigDecimal> periods = new TreeMap<>();
		if (controlParam == null || groupAmends == null || groupAmends.isEmpty() || controlParam.getSetting() == null
				|| controlParam.getSetting().getGroupNo() <= 0 || controlParam.getBizModel() == null) {
			// A group number of zero or less, or any missing input, gives an empty map.
			return periods;
		}
		boolean isEb = controlParam.getBizModel().isEBByModel();
		Map<Long, Set<String>> oboMemberNumberMap = controlParam.getSetting().getOboMemberNumberMap();
		List<Long> oboDimIds = controlParam.getSetting().getOboDimIds();
		for (Map.Entry<String, BigDecimal> entry : groupAmends.entrySet()) {
			String[] stemPeriod = splitGroupKey(entry.getKey(), isEb);
			if (stemPeriod == null) {
				continue;
			}
			// 按该期间生成本对象的分组键，相同即是同一分组
			String groupKey = controlParam.getGroupKey(controlParam, oboMemberNumberMap, oboDimIds, stemPeriod[1]);
			// An exact match is needed, so entries of other groups or other dimension values are
			// left out even when the period matches.
			if (entry.getKey().equals(groupKey)) {
				periods.merge(stemPeriod[1], nvl(entry.getValue()), BigDecimal::add);
			}
		}
		return periods;
	}

	/**
	 * 上级维度组合的汇总：记着已经汇总过的下级键，同一个键（控制对象与管控记录可能同键）只汇总一次
	 */
	private static class ParentAmends extends HashMap<String, BigDecimal> {
		private static final long serialVersionUID = 1L;
		/**
		 * Keeps roll-ups from counting a key twice only while the same instance is passed back
		 * into calcParentAmount.
		 */
		private final Set<String> rolledKeys = new HashSet<>(16);
	}

	/**
	 * 各维度组合的发生额（mergeAmends 中该键的值）汇总到其上级组合（上级限于本次控制对象用到的成员）。
	 * 先按控制对象登记用到的成员（members）和各体系是否主数据模型（isEbModelMap）。
	 * @param parentAmends 前一次调用的结果（继续汇总，已汇总的键不再汇总），null 时新建
	 * @return 上级组合 -> 汇总发生额
	 */
	public static Map<String, BigDecimal> calcParentAmount(LogStats stats, Map<String, BigDecimal> mergeAmends,
			Map<String, List<IControlAmount>> amountMap, Map<String, Boolean> isEbModelMap, Map<String, BigDecimal> parentAmends,
			Map<Long, Set<String>> members, Set<String> hasOccMemberKeys) {
		ParentAmends result;
		// The map returned by an earlier call is reused together with its rolledKeys; any other
		// map is copied, keeping its totals but not which keys were already rolled up.
		if (parentAmends instanceof ParentAmends) {
			result = (ParentAmends) parentAmends;
		} else {
			result = new ParentAmends();
			if (parentAmends != null) {
				result.putAll(parentAmends);
			}
		}
		if (amountMap == null || amountMap.isEmpty() || mergeAmends == null) {
			return result;
		}
		// All members are registered before any roll-up, so parent keys for the first entry
		// already see members of lines listed later; isEbModelMap and members are filled in place
		// and must not be null.
		for (List<IControlAmount> amounts : amountMap.values()) {
			for (IControlAmount amount : amounts) {
				BizModel bizModel = amount.getBizModel();
				if (bizModel == null) {
					continue;
				}
				isEbModelMap.put(String.valueOf(bizModel.getId()), bizModel.isEBByModel());
				// Only control lines register members; other amounts only record whether their
				// model is a main-data model.
				if (amount instanceof IControlParam) {
					Set<String> modelMembers = members.computeIfAbsent(bizModel.getId(), k -> new HashSet<>(32));
					for (Dimension dimension : bizModel.getDimensions()) {
						Member member = amount.getMember(true, dimension.getNumber());
						if (member != null && member.getNumber() != null) {
							modelMembers.add(dimension.getNumber() + "_" + member.getNumber());
						}
					}
				}
			}
		}
		int count = 0;
		for (Map.Entry<String, List<IControlAmount>> entry : amountMap.entrySet()) {
			String dataKey = entry.getKey();
			BigDecimal value = mergeAmends.get(dataKey);
			// Missing or zero amounts are skipped before the key is marked, so such a key can
			// still roll up in a later call; a key that is marked is never rolled up again.
			if (value == null || value.signum() == 0 || !result.rolledKeys.add(dataKey)) {
				continue;
			}
			IControlAmount first = null;
			// The key counts as occupied if the caller already marked it or if any of its amounts
			// is an occupation.
			boolean isOcc = hasOccMemberKeys != null && hasOccMemberKeys.contains(dataKey);
			for (IControlAmount amount : entry.getValue()) {
				if (amount.getBizModel() == null) {
					continue;
				}
				// Parent keys come from the first amount that has a model; amounts without one are
				// ignored.
				if (first == null) {
					first = amount;
				}
				isOcc = isOcc || amount.isOccupation();
			}
			if (first == null) {
				continue;
			}
			for (String parentKey : first.getParentMemberkeyByBudget(members)) {
				// A key is never added to itself, even if it comes back among its own parents.
				if (parentKey.equals(dataKey)) {
					continue;
				}
				result.merge(parentKey, value, BigDecimal::add);
				// Parents of occupied keys are marked occupied too, so later steps treat their
				// totals the same way.
				if (isOcc && hasOccMemberKeys != null) {
					hasOccMemberKeys.add(parentKey);
				}
				count++;
			}
		}
		if (stats != null) {
			stats.addInfo("calcParentAmount parents=" + result.size() + " adds=" + count);
		}
		return result;
	}

	/**
	 * 上级汇总并入发生额，再把累计控制对象的发生额按期间累计
	 */
	public static void calcSumPeriodAmount(LogStats stats, Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> parentAmends,
			Map<String, List<IControlParam>> controlParamMap, Map<String, Boolean> isEbModelMap, Set<String> hasOccMemberKeys) {
		if (mergeAmends == null) {
			return;
		}
		// Parent totals are merged before the running totals are built, so parent keys are also
		// summed over periods.
		if (parentAmends != null) {
			for (Map.Entry<String, BigDecimal> entry : parentAmends.entrySet()) {
				mergeAmends.merge(entry.getKey(), nvl(entry.getValue()), BigDecimal::add);
			}
		}
		int changed = sumPeriods(mergeAmends, controlParamMap, isEbModelMap, hasOccMemberKeys, false);
		if (stats != null) {
			stats.addInfo("calcSumPeriodAmount keys=" + mergeAmends.size() + " addup=" + changed);
		}
	}

	/**
	 * 分组发生额按期间累计（累计控制的分组）
	 */
	public static void calcSumPeriodGroupAmount(LogStats stats, Map<String, BigDecimal> groupAmends,
			Map<String, List<IControlParam>> groupParamMap, Set<String> hasOccMemberKeys) {
		// With no isEbModelMap, each group's kind of key is read from its model.
		int changed = sumPeriods(groupAmends, groupParamMap, null, hasOccMemberKeys, true);
		if (stats != null) {
			stats.addInfo("calcSumPeriodGroupAmount addup=" + changed);
		}
	}

	/**
	 * 调剂校验的发生额按期间累计
	 */
	public static void calcSumAdjustCheckPeriodAmount(LogStats stats, Map<String, BigDecimal> mergeAdjustCheckAmends,
			Map<String, List<IControlParam>> controlParamMap) {
		// No occupied flags are tracked for adjustment checks.
		int changed = sumPeriods(mergeAdjustCheckAmends, controlParamMap, null, null, false);
		if (stats != null) {
			stats.addInfo("calcSumAdjustCheckPeriodAmount addup=" + changed);
		}
	}

	/**
	 * 调剂校验的分组发生额按期间累计
	 */
	public static void calcSumAdjustCheckPeriodPeriodGroupAmount(LogStats stats, Map<String, BigDecimal> groupAdjustCheckAmends,
			Map<String, List<IControlParam>> groupParamMap) {
		int changed = sumPeriods(groupAdjustCheckAmends, groupParamMap, null, null, true);
		if (stats != null) {
			stats.addInfo("calcSumAdjustCheckPeriodPeriodGroupAmount addup=" + changed);
		}
	}

	/**
	 * 累计控制对象的键：同一维度组合（期间除外）各期间的发生额改为同年本期及以前各期的合计
	 * @return 改动的键数
	 */
	private static int sumPeriods(Map<String, BigDecimal> amends, Map<String, List<IControlParam>> paramMap,
			Map<String, Boolean> isEbModelMap, Set<String> hasOccMemberKeys, boolean isGroup) {
		if (amends == null || amends.isEmpty() || paramMap == null || paramMap.isEmpty()) {
			return 0;
		}
		// 累计控制的维度组合（期间除外）
		Map<String, Boolean> addupStems = new HashMap<>(8);
		// The first control line with a model and cumulative control decides for the whole key;
		// keys with no such line are not summed over periods.
		for (Map.Entry<String, List<IControlParam>> entry : paramMap.entrySet()) {
			IControlParam addup = null;
			for (IControlParam param : entry.getValue()) {
				if (param.getBizModel() != null && param.isAddup()) {
					addup = param;
					break;
				}
			}
			if (addup == null) {
				continue;
			}
			boolean isEb = isEb(addup.getBizModel(), isEbModelMap);
			String[] stemPeriod = isGroup ? splitGroupKey(entry.getKey(), isEb) : splitMemberKey(entry.getKey(), isEb);
			if (stemPeriod != null) {
				addupStems.put(stemPeriod[0], isEb);
			}
		}
		if (addupStems.isEmpty()) {
			return 0;
		}
		// 去掉期间的键 -> 期间 -> 键
		Map<String, TreeMap<String, String>> stemKeys = new HashMap<>(addupStems.size());
		// Each key is split once per cumulative stem because Year/Period and BudgetPeriod keys
		// split differently; the first stem that matches takes the key.
		for (String key : amends.keySet()) {
			for (Map.Entry<String, Boolean> stem : addupStems.entrySet()) {
				String[] stemPeriod = isGroup ? splitGroupKey(key, stem.getValue()) : splitMemberKey(key, stem.getValue());
				if (stemPeriod != null && stemPeriod[0].equals(stem.getKey())) {
					stemKeys.computeIfAbsent(stem.getKey(), k -> new TreeMap<>()).put(stemPeriod[1], key);
					break;
				}
			}
		}
		int changed = 0;
		for (TreeMap<String, String> periods : stemKeys.values()) {
			BigDecimal sum = BigDecimal.ZERO;
			String year = null;
			String kind = null;
			boolean hasOcc = false;
			// Running totals follow the TreeMap's string order of periods, so period codes must
			// sort in time order as strings, e.g. M01 before M12.
			for (Map.Entry<String, String> period : periods.entrySet()) {
				String periodYear = BgPeriodUtils.getYear(period.getKey().replace('_', '.'));
				// Removing the digits gives the period kind, e.g. "FY2024.M01" -> "FY.M" and
				// "FY2024.Q1" -> "FY.Q", so months and quarters are summed apart.
				String periodKind = period.getKey().replaceAll("\\d", "");
				if (!StringUtils.equals(year, periodYear) || !StringUtils.equals(kind, periodKind)) {
					// 每年、每种期间（月、季等）重新累计
					year = periodYear;
					kind = periodKind;
					sum = BigDecimal.ZERO;
					hasOcc = false;
				}
				String key = period.getValue();
				sum = sum.add(nvl(amends.get(key)));
				// Once a period of the year is occupied, each later period is marked too, as its
				// running total includes that amount.
				if (hasOccMemberKeys != null) {
					hasOcc = hasOcc || hasOccMemberKeys.contains(key);
					if (hasOcc) {
						hasOccMemberKeys.add(key);
					}
				}
				// Example: M01=10, M02=5, M03=0 become 10, 15, 15; M01 keeps its value, so two
				// keys count as changed.
				if (sum.compareTo(nvl(amends.get(key))) != 0) {
					changed++;
				}
				amends.put(key, sum);
			}
		}
		return changed;
	}

	private static boolean isEb(BizModel bizModel, Map<String, Boolean> isEbModelMap) {
		// A value recorded by calcParentAmount wins over the model's own setting.
		if (isEbModelMap != null) {
			Boolean isEb = isEbModelMap.get(String.valueOf(bizModel.getId()));
			if (isEb != null) {
				return isEb;
			}
		}
		return bizModel.isEBByModel();
	}

	/**
	 * 标准版余额校验：本次要占用时，占用对象按“业务续占用预算”校验减少的金额；精度取应用参数
	 */
	public static void handleBalanceCheckControlParam(Collection<IControlParam> controlParams, boolean isNeedOccupation) {
		if (controlParams == null || controlParams.isEmpty()) {
			return;
		}
		// The precision is set only if the parameter, once trimmed, is all digits; otherwise each
		// line keeps its own precision.
		Integer precision = null;
		String value = BgParamUtils.loadStringParam(BALANCE_CHECK_PRECISION);
		if (StringUtils.isNotEmpty(value) && value.trim().matches("\\d+")) {
			precision = Integer.valueOf(value.trim());
		}
		for (IControlParam controlParam : controlParams) {
			// The flag is set on every line, so lines that do not occupy, or calls without
			// occupation, clear it.
			controlParam.setBalanceCheckOccupation(isNeedOccupation && controlParam.isOccupation());
			if (precision != null) {
				controlParam.setBalanceCheckPrecision(precision);
			}
		}
	}

	private static String modelOf(String memberKey) {
		int index = memberKey == null ? -1 : memberKey.indexOf(KEY_SPLIT);
		// Everything before the first "!" is the model id; a key without "!" has none.
		return index < 0 ? null : memberKey.substring(0, index);
	}

	/**
	 * 预算键拆成 [去掉期间的键, 期间键]；没有期间时为 null
	 */
	private static String[] splitMemberKey(String memberKey, boolean isEb) {
		// Member keys use full dimension numbers and "!" between segments.
		return splitKey(memberKey, KEY_SPLIT, isEb, SysDimensionEnum.Year.getNumber(), SysDimensionEnum.Period.getNumber(),
				SysDimensionEnum.BudgetPeriod.getNumber());
	}

	/**
	 * 分组键拆成 [去掉期间的键, 期间键]；没有期间时为 null
	 */
	private static String[] splitGroupKey(String groupKey, boolean isEb) {
		// Group keys use short dimension numbers and "@" between segments.
		return splitKey(groupKey, GROUP_SPLIT, isEb, SysDimensionEnum.Year.getShortNumber(),
				SysDimensionEnum.Period.getShortNumber(), SysDimensionEnum.BudgetPeriod.getShortNumber());
	}

	/**
	 * 键按 split 分段，期间各段（年、期间各取第一段，前缀为 维度_）换成 维度_*
	 */
	private static String[] splitKey(String key, String split, boolean isEb, String yearDim, String periodDim, String bgPeriodDim) {
		if (key == null) {
			return null;
		}
		// The limit of -1 keeps trailing empty segments, so the stem is rebuilt with every
		// separator of the key.
		String[] parts = key.split(split, -1);
		String year = null;
		String period = null;
		StringBuilder stem = new StringBuilder(key.length());
		String yearPrefix = yearDim + "_";
		String periodPrefix = periodDim + "_";
		String bgPeriodPrefix = bgPeriodDim + "_";
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			// Only the first segment with each prefix is replaced; Year/Period keys look for year
			// and period segments, other keys only for the budget period segment.
			if (isEb && year == null && part.startsWith(yearPrefix)) {
				year = part.substring(yearPrefix.length());
				part = yearPrefix + ANY_PERIOD;
			} else if (isEb && period == null && part.startsWith(periodPrefix)) {
				period = part.substring(periodPrefix.length());
				part = periodPrefix + ANY_PERIOD;
			} else if (!isEb && period == null && part.startsWith(bgPeriodPrefix)) {
				period = part.substring(bgPeriodPrefix.length());
				part = bgPeriodPrefix + ANY_PERIOD;
			}
			if (i > 0) {
				stem.append(split);
			}
			stem.append(part);
		}
		// A period is always needed, and Year/Period keys also need a year, otherwise null.
		if (StringUtils.isEmpty(period) || (isEb && StringUtils.isEmpty(year))) {
			return null;
		}
		// Example: "1!Year_FY2024!Period_M_M01!Account_A" as a Year/Period key gives
		// "1!Year_*!Period_*!Account_A" and "FY2024_M_M01".
		return new String[] { stem.toString(), isEb ? year + "_" + period : period };
	}

	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
