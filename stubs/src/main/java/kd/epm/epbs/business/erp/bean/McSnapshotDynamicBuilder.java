package kd.epm.epbs.business.erp.bean;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the other application (epbs, which can't be had): builds the snapshot rows of
 * a scheme's distribution, one per record (newDy, then setBiz/setBigText and the fill of
 * getDynamic2Bean), and saves them with their scheme details (entities epbs_mc_snapshot and
 * epbs_mc_scheme_detail).
 */
public class McSnapshotDynamicBuilder {

	private final Long schemeId;
	private final List<McSnapshotBean> snapshots = new ArrayList<>();
	private final List<McDisSchemeDetailBean> details = new ArrayList<>();
	private McSnapshotBean current;
	private McDisSchemeDetailBean currentDetail;

	public McSnapshotDynamicBuilder(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	/** Starts the snapshot of the record a scheme detail names. */
	public McSnapshotDynamicBuilder newDy(McDisSchemeDetailBean detail) {
		current = new McSnapshotBean();
		current.setSchemeId(detail.getSchemeId() != null ? detail.getSchemeId() : schemeId);
		current.setStrategyNum(detail.getStrategyNum());
		current.setEntityNumber(detail.getEntityNumber());
		current.setOpType(detail.getOpType());
		current.setBizId(detail.getBizId());
		currentDetail = detail;
		snapshots.add(current);
		details.add(detail);
		return this;
	}

	public McSnapshotDynamicBuilder setBiz(Long bizId) {
		return setBiz(bizId, null);
	}

	public McSnapshotDynamicBuilder setBiz(Long bizId, String bizNum) {
		started().setBizId(bizId);
		current.setBizNum(bizNum);
		currentDetail.setBizId(bizId);
		return this;
	}

	/** The snapshot's long texts: its remark (kept when null) and data. */
	public McSnapshotDynamicBuilder setBigText(String remark, String data) {
		if (remark != null) {
			started().setRemark(remark);
		}
		started().setData(data);
		return this;
	}

	/** The snapshot being built. */
	public McSnapshotBean getDynamic2Bean() {
		return started();
	}

	/** Saves the snapshots built since the last save, with their scheme details. */
	public void save() {
		if (snapshots.isEmpty()) {
			return;
		}
		List<DynamicObject> rows = new ArrayList<>();
		for (McDisSchemeDetailBean detail : details) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_mc_scheme_detail");
			row.set("scheme", scheme(detail.getSchemeId() != null ? detail.getSchemeId() : schemeId));
			row.set("strategynum", detail.getStrategyNum());
			row.set("entitynumber", detail.getEntityNumber());
			row.set("bizid", detail.getBizId());
			row.set("config", detail.getConfig());
			row.set("optype", detail.getOpType());
			rows.add(row);
		}
		for (McSnapshotBean snapshot : snapshots) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("epbs_mc_snapshot");
			row.set("scheme", scheme(snapshot.getSchemeId()));
			row.set("strategynum", snapshot.getStrategyNum());
			row.set("entitynumber", snapshot.getEntityNumber());
			row.set("optype", snapshot.getOpType());
			row.set("bizid", snapshot.getBizId());
			row.set("biznum", snapshot.getBizNum());
			row.set("data", snapshot.getData());
			row.set("remark", snapshot.getRemark());
			rows.add(row);
		}
		SaveServiceHelper.save(rows);
		snapshots.clear();
		details.clear();
		current = null;
		currentDetail = null;
	}

	private McSnapshotBean started() {
		if (current == null) {
			throw new IllegalStateException("newDy must start a snapshot first");
		}
		return current;
	}

	/** The scheme row as a reference when it is stored, else its id. */
	private static Object scheme(Long id) {
		DynamicObject scheme = id == null ? null
				: BusinessDataServiceHelper.loadSingle("epbs_mc_disscheme", "id,model,bizmodel", new QFilter[] { new QFilter("id", "=", id) });
		return scheme != null ? scheme : id;
	}
}
