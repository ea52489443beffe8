/*
 * Lists the control schemes that apply to one bill, grouped by match-rule group. It loads the
 * enabled groups bound to the bill, ordered by group number. It sorts each group's cards by
 * priority and then sequence. It drops cards outside the business time when asked, and cards whose
 * model is not one of the models in this control run. It returns group ID to the ordered schemes,
 * leaving out groups with nothing left.
 */
package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;

/**
 * 控制方案：单据（bill.fieldtable）启用的维度匹配规则组（eb_adddimmaterule，status 启用）下、属于本次控制体系的匹配规则
 * （cardentity），按规则组分组，组内按优先级（priority）、顺序排列。
 */
public class BgControlSchemeUtils {

	public static final String ENTITY = "eb_adddimmaterule";

	private BgControlSchemeUtils() {
	}

	/**
	 * @param checkTime true 时只取业务时间在生效日期（effectivetime）与失效日期（invalidtime）之间的匹配规则
	 * @return 规则组ID -> 控制方案
	 */
	public static Map<String, Collection<BgControlScheme>> query(BgControlData controlData, String entityNumber, boolean checkTime) {
		// LinkedHashMap keeps groups in the order of their number. A null control data or empty
		// entity number gives an empty map.
		Map<String, Collection<BgControlScheme>> schemes = new LinkedHashMap<>(4);
		if (controlData == null || StringUtils.isEmpty(entityNumber)) {
			return schemes;
		}
		QFilter filter = new QFilter("bill.fieldtable", "=", entityNumber);
		filter.and(new QFilter("status", "=", true));
		DynamicObject[] groups = BusinessDataServiceHelper.load(ENTITY, "id,number,name,isonlycheck,status,bill,cardentity",
				new QFilter[] { filter }, "number");
		Map<Long, BizModel> bizModels = controlData.getBizModels();
		Date bizTime = controlData.getBizTime();
		for (DynamicObject group : groups) {
			DynamicObjectCollection cards = group.getDynamicObjectCollection("cardentity");
			if (cards == null || cards.isEmpty()) {
				continue;
			}
			List<DynamicObject> sorted = new ArrayList<>(cards);
			// Lower priority comes first. Equal priorities fall back to the card's sequence, so
			// the order is stable for a given setup.
			sorted.sort((a, b) -> {
				int c = Integer.compare(a.getInt("priority"), b.getInt("priority"));
				return c != 0 ? c : Integer.compare(a.getInt("seq"), b.getInt("seq"));
			});
			List<BgControlScheme> groupSchemes = new ArrayList<>(sorted.size());
			for (DynamicObject card : sorted) {
				// Uses the same inclusive date check as the control rules, so a null business time
				// keeps every card.
				if (checkTime && !BgControlRuleUtils.isEffective(card, bizTime, "effectivetime", "invalidtime")) {
					continue;
				}
				BgControlScheme scheme = new BgControlScheme(group, card);
				// The model filter applies only when the run knows its models; with a null or
				// empty model map every card is kept.
				if (bizModels != null && !bizModels.isEmpty() && !bizModels.containsKey(scheme.getBizModelKey())) {
					continue;
				}
				scheme.setStats(controlData.getStats());
				groupSchemes.add(scheme);
			}
			if (!groupSchemes.isEmpty()) {
				// The key is the group ID as a string.
				schemes.put(String.valueOf(group.getLong("id")), groupSchemes);
			}
		}
		if (controlData.getStats() != null) {
			controlData.getStats().addInfo("query schemes of " + entityNumber + ": groups=" + schemes.keySet());
		}
		return schemes;
	}
}
