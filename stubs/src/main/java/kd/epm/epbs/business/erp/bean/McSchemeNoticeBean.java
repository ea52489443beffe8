package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

/**
 * Stand-in for the other application (epbs, which can't be had): the notice that a
 * scheme's batch arrived for a target model (entity epbs_mc_schemenotice); status "1" marks an
 * edit of a scheme received before, confirmStatus where the receiver stands.
 */
public class McSchemeNoticeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long schemeId;
	private Long batchId;
	private Long tarModelId;
	private Long tarBizModelId;
	private String tenantinfo;
	private String status;
	private String confirmStatus;

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public Long getBatchId() {
		return batchId;
	}

	public void setBatchId(Long batchId) {
		this.batchId = batchId;
	}

	public Long getTarModelId() {
		return tarModelId;
	}

	public void setTarModelId(Long tarModelId) {
		this.tarModelId = tarModelId;
	}

	public Long getTarBizModelId() {
		return tarBizModelId;
	}

	public void setTarBizModelId(Long tarBizModelId) {
		this.tarBizModelId = tarBizModelId;
	}

	public String getTenantinfo() {
		return tenantinfo;
	}

	public void setTenantinfo(String tenantinfo) {
		this.tenantinfo = tenantinfo;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getConfirmStatus() {
		return confirmStatus;
	}

	public void setConfirmStatus(String confirmStatus) {
		this.confirmStatus = confirmStatus;
	}
}
