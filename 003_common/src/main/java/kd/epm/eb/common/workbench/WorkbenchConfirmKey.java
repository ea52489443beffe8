/*
 * String keys for workbench confirmation callbacks, implicitly public static final as interface
 * fields. EXIT shares the value "btn_exit" with WorkbenchItemKeyReport.EXIT, and REFRESH is
 * "confirm_refresh" rather than WorkbenchCallbackKey's "refresh", so each key must come from the
 * interface that defines it.
 */
package kd.epm.eb.common.workbench;

public interface WorkbenchConfirmKey {

	/**
	 * 退出
	 */
	String EXIT = "btn_exit";
	
	/**
	 * 确认退出
	 */
	String CONFIRM_EXIT = "confirm_exit";
	
	/**
	 * 工作台-关闭
	 */
	String CONFIRM_CLOSE = "confirm_close";
	
	/**
	 * 确认提交
	 */
	String CONFIRM_COMMIT = "confirm_commit";

	/**
	 * 确认机构提交
	 */
	String CONFIRM_ORG_COMMIT = "orgcommit";
	
	/**
	 * 确认审批
	 */
	String CONFIRM_APPROVE = "confirm_approve";
	
	/**
	 * 确认页签切换
	 */
	String CONFIRM_TAB_SELECT = "confirm_tab_select";
	
	/**
	 * 重复保存提示
	 */
	String SAVE_REPEAT_CONFIRM = "repeat_confirm";
	
	/**
	 * 刷新
	 */
	String REFRESH = "confirm_refresh";
	
	/**
	 * 重新加载报表
	 */
	String CONFIRM_RELOAD = "confirm_reload";
	
	
	/**
	 * 动态命令中选择其他维度时确认筛选F7
	 */
	String CONFIRM_FILTERF7 = "confirm_filterf7";
	
	/**
	 * 币种再次确认
	 */
	String CONFIRM_SYSCURF7 = "confirm_syscurf7";

	/** 是否切换报表页签 */
	String CONFIRM_REPORT_TABSELECT = "callback_checkReportTab";

	/**
	 * 是否切换模板分类页签
	 */
	String CONFIRM_TEMPLATECATA_TABSELECT = "callback_checkTemplatetTab";
}
