/*
 * Names the approval operations by their operation-key code, each with a localized description.
 * getEnumByCode is the only lookup: it walks values() in declaration order and returns the first
 * constant whose code equals the argument. Each description comes from a private static factory
 * that runs once per constant while the enum initialises, so every constant holds its own bridge.
 */
package kd.epm.eb.common.enums;

public enum OperateKeyEnum {

	SUBMIT("submit", getSubmitDesc()),
	REVOKE("revoke", getRevokeDesc()),
	REJECT("reject", getRejectDesc()),
	AUDIT("audit", getAuditDesc()),
	UNAUDIT("unaudit", getUnauditDesc()),
	REPORT_REVOKE("report_revoke", getReportRevokeDesc()),
	REPORT_UNAUDIT("report_unaudit", getReportUnauditDesc()),
	REPORTREJECT_REJECT("reportreject_reject", getReportRejectDesc()),
	REPORTREJECT_SUBMIT("reportreject_submit", getRejectedSubmitDesc()),
	// 按表驳回提交重走审核流程
	REPORTREJECT_SUBMIT_NEW("reportreject_submit_new", getRejectedSubmitDescNew()),
	REPORTREJECT_AUDIT("reportreject_audit", getRejectedAuditDesc()),
	REPORTREJECT_DISCARD("reportreject_discard", getRejectedDiscardDesc()),
	LOCAL_AUDIT("local_audit", getLocalAuditDesc()),
	LOCAL_REJECT("local_reject", getLocalRejectDesc());

	private final String code;
	private final MultiLangEnumBridge name;

	OperateKeyEnum(String code, MultiLangEnumBridge name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * loadKDString is invoked on every call; the constant stores only the bridge, not the resolved
	 * text.
	 */
	public String getName() {
		return name.loadKDString();
	}

	/**
	 * A null code does not fail early: String.equals(null) is false for every constant, so the
	 * loop falls through and throws with "null" in the message. Unknown codes such as "approve"
	 * throw the same way, and matching is case-sensitive, so "Submit" also throws.
	 */
	public static OperateKeyEnum getEnumByCode(String code) {
		for (OperateKeyEnum value : values()) {
			if (value.code.equals(code)) {
				return value;
			}
		}
		throw new RuntimeException("OperateKeyEnum error value:" + code);
	}

	private static MultiLangEnumBridge getSubmitDesc(){
		return new MultiLangEnumBridge( "提交", "ProjectOperationEnum_0", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRevokeDesc(){
		return new MultiLangEnumBridge( "撤销", "ApproveOpTypeEnum_10", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRejectDesc(){
		return new MultiLangEnumBridge( "驳回", "ApproveOpTypeEnum_7", "epm-eb-common");
	}

	private static MultiLangEnumBridge getAuditDesc(){
		return new MultiLangEnumBridge( "审核", "ProjectOperationEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getUnauditDesc(){
		return new MultiLangEnumBridge( "反审核", "ProjectOperationEnum_2", "epm-eb-common");
	}

	private static MultiLangEnumBridge getReportRevokeDesc(){
		return new MultiLangEnumBridge( "报表撤销", "ApproveOpTypeEnum_11", "epm-eb-common");
	}

	/**
	 * Unlike the other factories, this one reads its text from the epm-eb-formplugin resource
	 * project instead of epm-eb-common.
	 */
	private static MultiLangEnumBridge getReportUnauditDesc(){
		return new MultiLangEnumBridge( "报表反审核", "ReportPreparationListPlugin_60", "epm-eb-formplugin");
	}

	private static MultiLangEnumBridge getReportRejectDesc(){
		return new MultiLangEnumBridge( "按表驳回", "ApproveOpTypeEnum_12", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRejectedSubmitDesc(){
		return new MultiLangEnumBridge( "按表驳回提交", "ApproveOpTypeEnum_13", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRejectedSubmitDescNew(){
		return new MultiLangEnumBridge( "按表驳回提交重走审核流程", "ApproveOpTypeEnum_17", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRejectedAuditDesc(){
		return new MultiLangEnumBridge( "按表驳回审核", "ApproveOpTypeEnum_14", "epm-eb-common");
	}

	private static MultiLangEnumBridge getRejectedDiscardDesc(){
		return new MultiLangEnumBridge( "按表驳回废弃", "ApproveOpTypeEnum_15", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLocalAuditDesc(){
		return new MultiLangEnumBridge( "本地审核", "AuditTypeEnum_1", "epm-eb-common");
	}

	private static MultiLangEnumBridge getLocalRejectDesc(){
		return new MultiLangEnumBridge( "本地驳回", "ApproveOpTypeEnum_16", "epm-eb-common");
	}

}
