/*
 * String keys for workbench callbacks; as interface fields they are implicitly public static
 * final. Same-named keys elsewhere can hold other values: EXIT here is "exit", while
 * WorkbenchConfirmKey.EXIT is "btn_exit".
 */
package kd.epm.eb.common.workbench;

public interface WorkbenchCallbackKey {

    /**
	 * 刷新
	 */
	String REFRESH = "refresh";
	/**
	 * 退出
	 */
	String EXIT  = "exit";
	
	/**
	 * 导出当前实例数据
	 */
	String EXPORT_DATA = "exportReportData";

	/**
	 * 导入实例数据
	 */
	String IMPORT_DATA = "importData";

	/**
	 * 导入实例数据关闭回调标识
	 */
	String IMPORT_DATA_CLOSE_CALLBACK = "importDataCloseCallBack";

    /**
     * 切换报表
     */
	String REPORT_TAB_SELECT = "reportTabSelect";

	/**
	 * 切换模板分类
	 */
	String TEMPLATE_CATE_TAB_SELECT = "templateCateTabSelect";

	/**
	 * 点击审核结果时的回调类型
	 */
	String EXAMINE_CHECK_RESULT = "examineCheckResult";

	/**
	 * 点击审核报表时的回调类型
	 */
	String EXAMINE_CHECK_REPORT = "examineCheckReport";
}
