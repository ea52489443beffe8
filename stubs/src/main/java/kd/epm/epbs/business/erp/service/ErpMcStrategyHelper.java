package kd.epm.epbs.business.erp.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McStrategyBean;

/**
 * Stand-in for the other application (epbs, which can't be had): the distribution strategies
 * of a model by number (entity epbs_mc_strategy: model, number, ismaster, modify, addsub).
 */
public final class ErpMcStrategyHelper {

	private ErpMcStrategyHelper() {
	}

	/** The strategies the model sends by. */
	public static Map<String, McStrategyBean> getMasterBeans(Long modelId) {
		return beans(modelId, true);
	}

	/** The strategies the model receives by. */
	public static Map<String, McStrategyBean> getTargetBeans(Long modelId) {
		return beans(modelId, false);
	}

	private static Map<String, McStrategyBean> beans(Long modelId, boolean master) {
		Map<String, McStrategyBean> beans = new LinkedHashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("epbs_mc_strategy", "number,ismaster,modify,addsub",
				new QFilter[] { new QFilter("model.id", "=", modelId) })) {
			if (EpbsRows.flag(row.get("ismaster")) != master) {
				continue;
			}
			McStrategyBean bean = new McStrategyBean();
			bean.setNumber(EpbsRows.text(row.get("number")));
			bean.setMaster(master);
			bean.setModify(EpbsRows.flag(row.get("modify")));
			bean.setAddSub(EpbsRows.flag(row.get("addsub")));
			beans.put(bean.getNumber(), bean);
		}
		return beans;
	}
}
