package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * Stand-in for the other application (epbs, which can't be had): one record a scheme
 * distributes: strategy, entity, record id and its configuration (entity epbs_mc_scheme_detail).
 */
public class McDisSchemeDetailBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long schemeId;
	private String strategyNum;
	private String entityNumber;
	private Long bizId;
	private String config;
	private String opType;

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

	public Long getBizId() {
		return bizId;
	}

	public void setBizId(Long bizId) {
		this.bizId = bizId;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getOpType() {
		return opType;
	}

	public void setOpType(String opType) {
		this.opType = opType;
	}
}
