package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * Stand-in for the other application (epbs, which can't be had): the snapshot of one
 * distributed record: its data and remark as sent (entity epbs_mc_snapshot).
 */
public class McSnapshotBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long schemeId;
	private String strategyNum;
	private String entityNumber;
	private String opType;
	private Long bizId;
	private String bizNum;
	private String data;
	private String remark;

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public String getStrategyNum() {
		return strategyNum;
	}

	public void setStrategyNum(String strategyNum) {
		this.strategyNum = strategyNum;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}

	public Long getBizId() {
		return bizId;
	}

	public void setBizId(Long bizId) {
		this.bizId = bizId;
	}

	public String getBizNum() {
		return bizNum;
	}

	public void setBizNum(String bizNum) {
		this.bizNum = bizNum;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
