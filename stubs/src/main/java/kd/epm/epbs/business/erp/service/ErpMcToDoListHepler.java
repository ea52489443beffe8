package kd.epm.epbs.business.erp.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McToDoListBean;

/**
 * Stand-in for the other application (epbs, which can't be had): the to-do records received
 * models get (entity epbs_mc_todolist: id, tenant, batchid, strategynum, entitynumber, data, remark,
 * bizid).
 */
public final class ErpMcToDoListHepler {

	private static final String FIELDS = "id,tenant,batchid,strategynum,entitynumber,data,remark,bizid";

	private ErpMcToDoListHepler() {
	}

	/** The to-do records of these ids. */
	public static List<McToDoListBean> queryMcToDoList(Collection<Long> ids) {
		return query(new QFilter("id", "in", new ArrayList<>(ids)));
	}

	/** The to-do records of a tenant's batch for one strategy and entity. */
	public static List<McToDoListBean> queryMcToDoList(String tenant, Long batchId, String strategyNum, String entityNumber) {
		return query(new QFilter("tenant", "=", tenant).and("batchid", "=", batchId).and("strategynum", "=", strategyNum)
				.and("entitynumber", "=", entityNumber));
	}

	private static List<McToDoListBean> query(QFilter filter) {
		List<McToDoListBean> beans = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("epbs_mc_todolist", FIELDS, new QFilter[] { filter })) {
			McToDoListBean bean = new McToDoListBean();
			bean.setId(EpbsRows.id(row.get("id")));
			bean.setTenant(EpbsRows.text(row.get("tenant")));
			bean.setBatchId(EpbsRows.id(row.get("batchid")));
			bean.setStrategyNum(EpbsRows.text(row.get("strategynum")));
			bean.setEntityNumber(EpbsRows.text(row.get("entitynumber")));
			bean.setData(EpbsRows.text(row.get("data")));
			bean.setRemark(EpbsRows.text(row.get("remark")));
			bean.setBizId(EpbsRows.id(row.get("bizid")));
			beans.add(bean);
		}
		return beans;
	}
}
