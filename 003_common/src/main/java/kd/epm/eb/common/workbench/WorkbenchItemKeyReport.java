/*
 * String keys for report actions, implicitly public static final as interface fields.
 * VERSION_CONSTRAST and BTN_MORE are the only fields tagged with ShowItemAnnotation, both with the
 * value "always"; the effect of that tag depends on the code that reads the annotation. EXIT has
 * the same value as WorkbenchConfirmKey.EXIT ("btn_exit").
 */
package kd.epm.eb.common.workbench;

import kd.epm.eb.common.workbench.annotation.ShowItemAnnotation;

public interface WorkbenchItemKeyReport {
	
	/**
	 * 保存
	 */	
	String SAVE = "btn_save";
	/**
	 * 提交
	 */
	String COMMIT = "btn_commit";
	/**
	 * 取消提交
	 */
	String COMMIT_CANCEL = "btn_cancelcommit";
	/**
	 * 审批
	 */
	String APPROVE = "btn_approve";
	/**
	 * 反批
	 */
	String UN_APPROVE = "btn_unapprove";
	
	/**
	 * The field names match WorkbenchItemKeyMain, but the values differ ("examine_remark" and
	 * "examine_report" here, "examinecheck_inlist" and "examinereport_inlist" there), so the two
	 * interfaces cannot be swapped for these keys.
	 */
	String EXAMINE_CHECK = "examine_remark";

	String EXAMINE_REPORT = "examine_report";
	/**
	 * 调整批注
	 */
	String ADJUST_REMARK = "btn_adjustremark";
	/**
	 * 调整过程
	 */
	String ADJUST_RECORD = "btn_adjustrecord";
	/**
	 * 上传附件
	 */
	String ATTACHMENT = "btn_attachement";
	/**
	 * 删除附件
	 */
	String DEL_ATTACHMENT = "btn_delattachement";
	/**
	 * 全部展开
	 */
	String EXPAND_ALL = "btn_expandall";
	/**
	 * 全部收缩
	 */
	String SHRINK_ALL = "btn_shrinkall";
	/**
	 * 编制说明
	 */
	String WEAVE_DESC = "btn_weavedesc";
	/**
	 * 币种转换
	 */
	String CURRENCY_CONVERT = "btn_currency_convert";
	/**
	 * 导出数据
	 */
	String EXPORT_DATA = "btn_export_data";
	
	/**
	 * 导入数据
	 */
	String IMPORT_DATA = "btn_import_data";
	/**
	 * 导出模板
	 */
	String EXPORT_TEMPLATE = "btn_export_template";

	/**
	 * 导出下载列表
	 */
	String DOWNLOAD_LIST = "btn_exportdownloadlist";

	/**
	 * 查看图表
	 */
	String VIEW_CHART = "btn_viewchart";

	/**
	 * 查看审批意见
	 */
	String APPROVE_OPINION = "btn_approveopinion";
	
	/**
	 * 传阅
	 */
	String CIRCULATION = "btn_circulation";
	
	/**
	 * 传阅跟踪
	 */
	String CIRCULATION_RECORD = "btn_circulationrecord";

	/**
	 * 转派
	 */
	String TRANSFER = "btn_transfer";

	/**
	 * 流程协调
	 * */
	String COORDINATE = "btn_coordinate";


	/**
	 * 协调转派
	 * */
	String COOR_TRANSFER = "btn_coortransfer";


	/**
	 * 加签
	 * */
	String ALLOW_ADD_SIGN = "btn_allowaddsign";



	/**
	 * 重算
	 * */
	String RE_CALC = "btn_recalc";

	/**
	 * 对比
	 * */
	@ShowItemAnnotation("always")
    String VERSION_CONSTRAST = "btn_versionconstrast";

	/**
	 * 刷新 重新加载数据
	 */
	String REFRESH_REPORT = "btn_refresh";

	/**
	 * 刷新报表状态
	 */
	String REFRESH_STATUS = "refresh_status";

	/**
	 * 关闭
	 * */
	String EXIT = "btn_exit";

	/**
	 *  更多
	 */
	@ShowItemAnnotation("always")
	String BTN_MORE = "btn_more";
}
