package kd.epm.epbs.business.erp.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeBean;

/**
 * Stand-in for the other application (epbs, which can't be had): reads distribution schemes
 * (entity epbs_mc_disscheme: id, model, bizmodel).
 */
public class McSchemeService {

	private static final McSchemeService INSTANCE = new McSchemeService();

	public static McSchemeService getInstance() {
		return INSTANCE;
	}

	/** The scheme of this id, or null. */
	public McSchemeBean queryOne(Long schemeId) {
		DynamicObject row = QueryServiceHelper.queryOne("epbs_mc_disscheme", "id,model,bizmodel", new QFilter[] { new QFilter("id", "=", schemeId) });
		if (row == null) {
			return null;
		}
		McSchemeBean bean = new McSchemeBean();
		bean.setId(EpbsRows.id(row.get("id")));
		bean.setModelId(EpbsRows.id(row.get("model")));
		bean.setBizModelId(EpbsRows.id(row.get("bizmodel")));
		return bean;
	}
}
