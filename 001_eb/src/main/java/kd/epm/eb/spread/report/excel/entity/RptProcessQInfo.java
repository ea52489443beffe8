package kd.epm.eb.spread.report.excel.entity;

import java.io.Serializable;

/**
 * What a report process is looked up by besides its entity: template, period, version, data type
 * and the view of the entity.
 */
public class RptProcessQInfo implements Serializable {

	/**
	 * All fields are final and may be null; there is no equals or hashCode, so two instances with
	 * the same ids are different map keys.
	 */
	private static final long serialVersionUID = 1L;

	private final Long tempId;

	private final Long periodId;

	private final Long versionId;

	private final Long datatypeId;

	private final Long orgViewId;

	public RptProcessQInfo(Long tempId, Long periodId, Long versionId, Long datatypeId, Long orgViewId) {
		this.tempId = tempId;
		this.periodId = periodId;
		this.versionId = versionId;
		this.datatypeId = datatypeId;
		this.orgViewId = orgViewId;
	}

	public Long getTempId() {
		return tempId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public Long getVersionId() {
		return versionId;
	}

	public Long getDatatypeId() {
		return datatypeId;
	}

	public Long getOrgViewId() {
		return orgViewId;
	}
}
