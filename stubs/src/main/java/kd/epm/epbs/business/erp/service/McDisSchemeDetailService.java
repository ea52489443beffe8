package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailBean;

/**
 * Stand-in for the other application (epbs, which can't be had): reads the records a scheme
 * distributes (entity epbs_mc_scheme_detail: scheme, strategynum, entitynumber, bizid, config,
 * optype).
 */
public class McDisSchemeDetailService {

	private static final McDisSchemeDetailService INSTANCE = new McDisSchemeDetailService();

	public static McDisSchemeDetailService getInstance() {
		return INSTANCE;
	}

	/** The scheme's details in the order stored, at most top of them (-1: all). */
	public List<McDisSchemeDetailBean> queryList(Long schemeId, int top) {
		List<McDisSchemeDetailBean> beans = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("epbs_mc_scheme_detail",
				"scheme.id schemeid,strategynum,entitynumber,bizid,config,optype", new QFilter[] { new QFilter("scheme.id", "=", schemeId) })) {
			if (top >= 0 && beans.size() >= top) {
				break;
			}
			McDisSchemeDetailBean bean = new McDisSchemeDetailBean();
			bean.setSchemeId(EpbsRows.id(row.get("schemeid")));
			bean.setStrategyNum(EpbsRows.text(row.get("strategynum")));
			bean.setEntityNumber(EpbsRows.text(row.get("entitynumber")));
			bean.setBizId(EpbsRows.id(row.get("bizid")));
			bean.setConfig(EpbsRows.text(row.get("config")));
			bean.setOpType(EpbsRows.text(row.get("optype")));
			beans.add(bean);
		}
		return beans;
	}
}
