package kd.epm.eb.common.orm;

import java.io.Serializable;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 数据集成日志表: one run of a data integration scheme, with the action it belongs to and its
 * status.
 */
@OrmTableAnnotation(value = EbIntegrationLog.t_eb_integration_log)
public class EbIntegrationLog implements Serializable {

	/**
	 * The version is fixed at 1, so adding fields keeps earlier serialized logs readable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each property has a logical name, a physical column name prefixed with f, and the field mapped
	 * to that column, as in the other ORM classes of this package.
	 */
	public static final String eb_integration_log = "eb_integration_log";
	/**
	 * This is the physical table that the class annotation maps to.
	 */
	public static final String t_eb_integration_log = "t_eb_integration_log";

	/**
	 * Only fields annotated with a column constant are mapped. The logical names like id are plain
	 * constants.
	 */
	public static final String id = "id";
	public static final String fid = "fid";
	@OrmColumnAnnotation(value = fid)
	private Long idLong;

	/**
	 * This is the action this run belongs to. Several runs can share one action id.
	 */
	public static final String actionid = "actionid";
	public static final String factionid = "factionid";
	@OrmColumnAnnotation(value = factionid)
	private Long actionIdLong;

	public static final String integration = "integration";
	/**
	 * This is the data integration scheme that was run.
	 */
	public static final String fintegration = "fintegration";
	@OrmColumnAnnotation(value = fintegration)
	private Long integrationLong;

	public static final String status = "status";
	public static final String fstatus = "fstatus";
	/**
	 * The column holds at most one character, so a status must be a single-character code.
	 */
	@OrmColumnAnnotation(value = fstatus)
	@OrmColumnMaxLengthAnnotation(value = 1)
	private String statusStr;

	public Long getIdLong() {
		return idLong;
	}

	public void setIdLong(Long idLong) {
		this.idLong = idLong;
	}

	public Long getActionIdLong() {
		return actionIdLong;
	}

	public void setActionIdLong(Long actionIdLong) {
		this.actionIdLong = actionIdLong;
	}

	public Long getIntegrationLong() {
		return integrationLong;
	}

	public void setIntegrationLong(Long integrationLong) {
		this.integrationLong = integrationLong;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}
}
