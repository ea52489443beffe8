/*
 * Central string constants for the budget task execution screens. They cover task status codes,
 * form and table names, page-cache keys, control and button keys, callback ids and two display
 * colours. Every field of an interface is implicitly public, static and final, so code reads these
 * by name and none of them hold state or behaviour. Several values repeat strings used in the
 * other constant sets here, so changing one can break a match elsewhere.
 */
package kd.epm.eb.common.constant;

public interface BgTaskExecuteConstant {
    /**
     * Status codes are strings, not numbers, so they must be compared with equals rather than ==;
     * the five task states take the distinct values 1, 3, 5, 6 and 8.
     */
    String uncomplete = "1";
    String underway = "3";
    String complete = "5";
    String overdueing = "6";
    String overdue = "8";
    /**
     * The value 9 is used by none of the status codes above, so it can sit in the same status
     * field without being mistaken for any one state.
     */
    String all = "9";
    String tasktree = "tasktree";

    String DESCRIPTION_TAB = "descriptiontab";
    /**
     * A cache key name, not a form or control id; it must match the key used wherever the task
     * tree is put into and read from the page cache.
     */
    String TreeCache_KEY = "TaskTreeCache";
    String TaskProcessForm = "eb_taskprocess";
    String TaskListForm = "eb_tasklist";
    String TaskForm = "eb_task";
    
    /**
     * Physical table names for tasks and their pre-task dependencies, so any SQL built from them
     * depends on these exact spellings.
     */
    String TaskTable = "t_eb_task";
    String PreTaskTable = "t_eb_taskrely";

    String filterCache = "filterCache";

    /**
     * Defaults are member numbers held as plain strings, not ids, so they only resolve against a
     * model that has members with these exact numbers.
     */
    String defaultPeriodNum = "M_M01";
    String defaultCurrencyNum = "EC";
    String defaultScenario = "NoScenario";
    
    /**
     * Current-selection keys share the current_ prefix, but CURRENT_ORG_VIEW_ID's value is camel
     * case and CURRENT_RPT_TEMPLATE_TYPE's value is upper case, so keys are matched exactly as
     * written.
     */
    String CURRENT_TASKP = "current_taskp";
    String CURRENT_ORG = "current_org";
    String CURRENT_TASK = "current_task";
    String CURRENT_RPT = "current_rpt";
    String CURRENT_VERSION_ID = "current_version_id";
    String CURRENT_RPT_TYPE = "current_rpt_type";
    String CURRENT_NODE_ID = "current_node_id";
    String CURRENT_PROCESSID = "current_processid";
    String CURRENT_PROCESSTYPE = "current_processtype";
    String CURRENT_ORG_VIEW_ID = "currentOrgViewId";

    String EXTRA_FILTERS = "extraFilters";
    /**
     * The value ends in an underscore, so a suffix appended to it needs no separator of its own.
     */
    String LASTSELECT = "lastselect_";

    String TASKNUMS = "tasknums";
    String REPORTNUMS = "reportnums";
    String treeNodeClickCallback ="treeNodeClickCallback";
    String btncloseCallback ="btncloseCallback";
    String saveTipCallBack = "saveTipCallback";


    /**
     * These counter keys and the panel keys below come in matching sets of five (submitted, not
     * submitted, all, overdueing, overdue), and adding a state means adding to both sets.
     */
    String SUBMITTEDNUM = "submittednum";
    String NOTSUBMITTEDNUM = "notsubmittednum";
    String ALLNUM = "allnum";
    String OVERDUEINGNUM = "overdueingnum";
    String OVERDUENUM = "overduenum";

    String SUBMITTEDPANEL = "submittedpanel";
    String NOTSUBMITTEDPANEL = "notsubmittedpanel";
    String ALLPANEL = "allpanel";
    String OVERDUEINGPANEL = "overdueingpanel";
    String OVERDUEPANEL = "overduepanel";

    String MODELSWITCH = "modelswitch";
    String TREEPANELSWITCHRPT = "treepanelswitchrpt";
    String TREEPANELSWITCH = "treepanelswitch";

    String LOCKICON = "lockicon";
    String UNLOCKICON = "unlockicon";

    String TASKPROCESSIDS = "taskprocessids";
    String CURRENT_RPT_TEMPLATE_TYPE = "CURRENT_RPT_TEMPLATE_TYPE";
    String CURRENT_REPORT_ID = "current_report_id";

    /**
     * Holds the same string as DynamicTemplateConstant.CACHE_TEMPLATE_MODEL, so in any one map
     * both constants address the same entry.
     */
    String TEMPLATE_MODEL = "TemplateModel";
    String BGTEMPLATE_INFO = "bgtemplate_info";
    String CACHE_VARBASE = "varbaseforeb";
    String CACHE_DIMMAP = "replaceDimMap";
    String SUBTASKID = "subtaskid";
    String ISREADONLY = "isreadonly";
    String CURRENT_REPORT_STATUS = "current_report_status";
    String TMPL_PAGEVIEW_ORGS="tmplPageviewOrgs";

    String EXAMINE_CHECK_INLIST = "examinecheck_inlist";
    String EXAMINE_REPORT_INLIST = "examinereport_inlist";
    String EXAMINE_CHECK = "examine_check";
    String EXAMINE_REPORT = "examine_report";
    String EXAMINE_REMARK = "examine_remark";
    String EXAMINE_CHECK_RESULT = "examineCheckResult";
    String EXAMINE_SIGN_COLOR = "examineSignColor";
    String CURRENCY_CONVERT = "currency_convert";
    String DIM_FORM_CLOSE = "DIM_FORM_CLOSE";//维度设置界面关闭

    /**
     * Colours are written in #RRGGBB hex form; the dark one has equal red, green and blue parts.
     */
    String darkForeColor = "#999999";
    String blueForeColor = "#5e80eb";
    
    
    //控件KEY
    String ENTRYENTITY_ORGLIST = "entryentity";
    /**
     * The report, task and org panel keys differ only by their trailing digits (21, 2, 1), so they
     * are easy to swap by mistake.
     */
    String FLEXPANEL_REPORTLIST = "flexpanelap21";
    String FLEXPANEL_TASKLIST = "flexpanelap2";
    String FLEXPANEL_ORGLIST = "flexpanelap1";
    String FLEXPANEL_RPT = "multrptpanel";
    String FLOATMENU_HIDESHOWPAGEDIMS = "floatmenuap";
    String TOOLBAR_RPT = "toolbaraprpt";
    String TOOLBAR_TASK = "toolbaraptask1";
    String TOOLBAR_TEMPLATE = "toolbaraptemplate";


    String NAMEOFTASK = "nameoftask";
    String TASKORG = "taskorg";
    String TASKTAB_MANAGER_CACHEKEY = "TASKTAB_MANAGER_CACHEKEY";
    String CHECK_PRETASK_RESULT = "CHECK_PRETASK_RESULT";
    String IS_HAS_ROOTPERM = "isHasRootPerm";
    String NOPERM_ORGS = "noPermOrgs";
    String BTN_IMPORT = "btn_import";
    String BTN_EXPORT = "btn_export";

    /**
     * The delete ids spell the word attachement and the upload ids spell it attchement, so these
     * values cannot be derived from one another by a pattern.
     */
    String CALLBACK_DELETE_CELL_ATTACHEMENT = "callback_delete_cell_attachement";
    String CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement";
    String CONTEXTMENUITEMS_DEL_CELLATTACHEMENT = "ContextMenuItems_Del_CellAttachement";
    String  CALLBACK_UPLOAD_ATTCHEMENT = "callback_upload_attchement";

    String CALLBACK_UPLOAD_CELL_ATTCHEMENT = "callback_upload_cell_attchement";
    String CONTEXTMENUITEMS_DEL_CELLATTACHEMENT_RANGE = "ContextMenuItems_Del_CellAttachement_Range";
    String CALLBACK_FLOAT_PAGEDIM = "callback_float_pagedim";


    String BTN_ATTACHEMENT = "btn_attachement";
    String ATTACHEMENTICON = "attachementicon";
    String HASATTACHEMENTPANEL = "hasattachementpanel";
    String HASATTACHEMENTICON = "hasattachementicon";
    String NOATTACHEMENTPANEL = "noattachementpanel";

    String VERSION_CONSTRAST_BTN="btn_versionconstrast";
    String SOURCE="source";
    /**
     * Two separate download-list buttons: the second key is the first with _1 appended.
     */
    String BTN_EXPORTDOWNLOADLIST="btn_exportdownloadlist";
    String BTN_EXPORTDOWNLOADLIST_1="btn_exportdownloadlist_1";
    String BTN_SHOWHIDEDETAIL="showhidedetail";
    String BTN_BTN_PAGEDIM_FLOAT="btn_pagedim_float";
    String BTN_SHOW_SETTING="btn_showsetting";
    String BTN_RPA_EXPORT = "btn_rpa_export";//普通机器人
    String BTN_SHOW_TYPE = "showtype";// 显示类型

    String NEEDCHECKMETRICNOTNULL = "needCheckMetricNotNull";

    String LAB_TASKTRANSFER = "lab_tasktransfer";

    String CURRENT_APPROVE_BILL = "currentApproveBillId";
    String BILL_PARAM_KEY = "taskApproveBill";
    /**
     * Cache keys for closed task node ids and for approval bills in process, distinct from the
     * request parameter key just above.
     */
    String CLOSE_TASK_NODE_IDS_CACHE = "closeTaskNodeIdsCache";
    String APPROVE_BILL_IN_PROCESS_CACHE = "inProcessApproveBill";

    String COL_REMARK_EXAMINE = "remarkColpr";
    String COL_REMARK_RELATION = "remarkColRel";
    String LOCK_REPORT_CACHE = "lockReportCache";

    String RUNEXAMINEWHENOPEN_SIGN = "RUNEXAMINEWHENOPEN_SIGN";


    String ENUMSELECTCLOSECALLBACK = "enumSelectCloseCallBack";
    String afterCreateNewData = "afterCreateNewData";

}
