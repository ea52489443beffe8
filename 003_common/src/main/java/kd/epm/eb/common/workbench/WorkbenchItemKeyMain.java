/*
 * String keys for workbench toolbar actions, implicitly public static final. EXPORT_DATA and
 * DOWNLOAD_LIST have the same values as in WorkbenchItemKeyReport, while most other same-named
 * keys differ: COMMIT is "btn_batchcommit" here and "btn_commit" there.
 */
package kd.epm.eb.common.workbench;

public interface WorkbenchItemKeyMain {



	/**
	 * 提交
	 */
	String COMMIT = "btn_batchcommit";
	/**
	 * 取消提交
	 */
	String COMMIT_CANCEL = "btn_batchcancel";
	/**
	 * 机构提交
	 */
	String COMMIT_ORG = "btn_commit_org";
	/**
	 * 审批
	 */
	String APPROVE = "btn_batchapprove";
	/**
	 * 反批
	 */
	String UN_APPROVE = "btn_batchunapprove";

	String EXAMINE_CHECK = "examinecheck_inlist";

	String EXAMINE_REPORT = "examinereport_inlist";

	/**
	 * 导出数据
	 */
	String EXPORT_DATA = "btn_export_data";

	/**
	 * 导入数据
	 */
	String IMPORT_DATA = "btn_batch_import_data";
	/**
	 * 导出模板
	 */
	String EXPORT_TEMPLATE = "btn_batch_export_template";

	/**
	 * 导出下载列表
	 */
	String DOWNLOAD_LIST = "btn_exportdownloadlist";

	/**
	 * 查看图表
	 */
	String VIEW_CHART = "btn_viewchart_l";

	/**
	 * 查看审批意见
	 */
	String APPROVE_OPINION = "btn_approveopinion_l";

	String VIEW_CENTRAL_REPORT = "btn_viewcentralreport_l";

	/**
	 * 导出看板数据
	 */
	String EXPORT_VC = "btn_exportvc";

}
