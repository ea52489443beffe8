package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * Stand-in for the other application (epbs, which can't be had): one to-do record a
 * receiving model gets for a distributed batch: its data as sent (entity epbs_mc_todolist).
 */
public class McToDoListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String tenant;
	private Long batchId;
	private String strategyNum;
	private String entityNumber;
	private String data;
	private String remark;
	private Long bizId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public Long getBatchId() {
		return batchId;
	}

	public void setBatchId(Long batchId) {
		this.batchId = batchId;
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The id of the source object (e.g. a rule) the to-do record carries. */
	public Long getBizId() {
		return bizId;
	}

	public void setBizId(Long bizId) {
		this.bizId = bizId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
