/*
 * Gathers string keys and limits for the workbench screens: control keys, page-cache keys,
 * range-dimension field keys and a few fixed lists and arrays. All members are static and nothing
 * is computed per call. Some values mirror other types: COLOR repeats the first six
 * ReportStateEnum colours in declaration order, and TAB_KEYS holds eight keys, starting with
 * "lab_all". The report counts keep DEFAULT_REPORT_COUNT (5000) below MAX_REPORT_COUNT (10000),
 * which is itself below MAX_QUERY_REPORT_COUNT (20000).
 */
package kd.epm.eb.common.workbench;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Holds no instance state. defaultDim is filled from SysDimensionEnum numbers when this class
 * initializes, so first reading a non-constant field such as defaultDim or RANGEDIMLIST also
 * requires that enum to load; final String fields set to literals are compile-time constants in
 * Java and reading them does not initialize the class.
 */
public class WorkbenchConstant {
    /**
     * 数据填报-工作台标识
     */
    public static final String BGM_WORKBENCH_MAIN = "bgm_workbench_main";
    /**
     * 数据填报-工作台范围选择器表单
     */
    public static final String BGM_WORKBENCH_RANGEF7 = "bgm_workbench_rangef7";
    /**
     * 数据填报-工作台标识
     */
    public static final String BGM_WORKBENCH = "bgm_workbench";
    /**
     * 体系
     */
    public static final String MODEL = "model";
    /**
     * 标签组面板
     */
    public static final String MODELLABEL = "modellabel";
    /**
     * 报表标签组面板
     */
    public static final String MODELLABELRPT = "modellabelrpt";
    /**
     * 范围面板设置按钮
     */
    public static final String BTN_SETTING = "btn_setting";
    /**
     * 报表列表面板
     */
    public static final String PANEL_REPORT_LIST = "reportlistpanel";
    /**
     * 审核项
     */
    public static final String PANEL_EXAMINE_REPORT = "examinereportpanel";
    /**
     * 报表区域与填报规则分割线
     */
    public static final String PANEL_REPORT_SPLIT = "split_rpt_rule";
    /**
     * 报表与下方公文办理区域
     */
    public static final String PANEL_REPORT_SPLIT_DOWN="split_rule";
    /**
     * 填报规则面板
     */
    public static final String SHOWBIZRULEPANEL="showbizrulepanel";
    /**
     * 公文办理主面板
     */
    public static final String FLEXPANELAPTOOL="flexpanelaptool";
    /**
     * 报表区域分割线
     */
    public static final String SPLIT_RPT="split_rpt";
    /**
     * 数据填报-工作台-报表容器
     */
    public static final String REPORTCONTAINER = "reportcontainer";
    /**
     * 数据填报-工作台-审核项列表是否可见
     */
    public static final String PANEL_LIST_EXAMINE_REPORT_SHOW_FLAG = "isShowExamineReportList";
    /**
     * 数据填报-工作台-审核项可见
     */
    public static final String PANEL_REPORT_EXAMINE_RESULT_SHOW_FLAG = "isExamineVisible";
    /**
     * 筛选维度区域面板
     */
    public static final String FILTERCONTAINERAP = "filtercontainerap";
    /**
     * 列表分录
     */
    public static final String ENTRY_ENTITY = "billlist_entity";
    /**
     * 任务分组方式
     */
    public static final String SHOWTYPE_1 = "1";
    /**
     * 方案分组方式
     */
    public static final String SHOWTYPE_2 = "2";
    /**
     * 范围选择
     */
    public static final String FLEXRANGE = "flexrange";
    /**
     * 报表筛选维度控件占位面板
     */
    public static final String FLEXDIM = "flexdim";
    /**
     * 仅显示任务按钮
     */
    public static final String TASKONLY = "taskonly";
    /**
     * 报表任务弹性布局
     */
    public static final String REPORTANDTASKFLEX = "reportandtaskflex";

    /**
     * 默认过滤维度
     */
    public static final List<String> defaultDim = Arrays.asList(SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber());
    
    /**
     * Ends with its underscore, while TASK_SEPAR and SCHEME_SEPAR begin with one.
     */
    public static final String F7_SEPAR = "f7_";

    /**
     * 标签面板
     */
    public static final String TABAP = "tabap";

    /**
     * 当前标签页key的cache
     */
    public static final String CURRENT_TAB_CACHE = "currentTabCache";

    /**
     * 公文办理列表上方的toolbarap面板
     */
    public static final String TOOLBAR_AP = "toolbarap";

    /**
     * 搜索按钮弹性面板
     */
    public static final String SEARCH_AP = "searchap";

    /**
     * 搜索返回前一个结果按钮
     */
    public static final String SEARCH_BEFORE = "searchbefore";

    /**
     * 搜索跳到下一个结果按钮
     */
    public static final String SEARCH_NEXT = "searchnext";

    /**
     * 组织树节点数据cache
     */
    public static final String ORG_TREE_NODE_CACHE = "orgTreeNodeCache";

    /**
     * 搜索指定组织结果集cache
     */
    public static final String ORG_SEARCH_RESULT_CACHE = "orgSearchResultCache";

    /**
     *记录当前组织树节点ID cache
     */
    public static final String CURRENT_NODE_ID_CACHE = "currentNodeIdCache";


    /**
     * 任务报表列表cache
     */
    public static final String REPORT_LIST_CACHE = "reportListCache";
    /**
     * 命令参数cache
    */
    public static final String COMMAND_PARAM = "CommandParamCacheStr";

    // 默认维度
    public static final String RANGEBIZMODEL = "rangebizmodel"; // 业务模型
    /**
     * These four keys and RANGEBIZMODEL make up both RANGEDIMLIST and the first five entries of
     * CACHE_PROPERTIES, so renaming one changes both collections.
     */
    public static final String RANGEVERSION = "rangeversion"; // 版本
    public static final String RANGEDATATYPE = "rangedatatype"; // 数据类型
    public static final String RANGEPERIOD = "rangeperiod"; // 预算期间
    public static final String RANGEORGVIEW = "rangeorgview"; // 组织视图
    // 显示类型（分组方式）
    public static final String SHOWTYPE = "showtype";
    // 报表筛选维度（转分组、采集表参数维度）
    public static final String REPORTASSIGN = "reportassign";

    /**
     * scheme-scope-assign 面板过滤缓存
     */
    public static final String SCHEMEASSIGNIDS = "schemesassignids";
    /**
     * Its value "tasklistids" differs from every other key in this class, including
     * SCHEMEASSIGNIDS ("schemesassignids").
     */
    public static final String TASKLISTIDS = "tasklistids";

    /**
     * A fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException. Its order (RANGEPERIOD, RANGEVERSION, RANGEBIZMODEL,
     * RANGEDATATYPE, RANGEORGVIEW) differs from the order in CACHE_PROPERTIES, so code must not
     * use positions from one to index the other.
     */
    public static final List<String> RANGEDIMLIST = Arrays.asList(
            RANGEPERIOD,
            RANGEVERSION,
            RANGEBIZMODEL,
            RANGEDATATYPE,
            RANGEORGVIEW);

    /**
     * Both separators begin with an underscore; a string ending in "_task" cannot also end in
     * "_scheme", so the two endings never clash.
     */
    public static final String TASK_SEPAR = "_task";

    public static final String SCHEME_SEPAR = "_scheme";

    // 任务列表缓存的预算期间
    public static final String SELPERIOD = "selperiod";
    /**
     * Declared alongside SELPERIOD; each value is its constant name in lower case.
     */
    public static final String SELVERSION = "selversion";
    public static final String SELDATATYPE = "seldatatype";

    /**
     * Cache key values are case-sensitive strings; this one is camel-case while SHOWTYPECACHE is
     * all lower case, so each value must be copied exactly.
     */
    public static final String RANGEDIMINFOCACHE = "rangeDimInfoCache";

    public static final String SHOWTYPECACHE = "showtypecache";


    /**
     * Holds seven entries: the five range field keys, ordered RANGEBIZMODEL, RANGEVERSION,
     * RANGEDATATYPE, RANGEPERIOD, then SHOWTYPE, RANGEORGVIEW and TASKONLY. final fixes only the
     * array reference, so its elements stay writable and are shared by every reader.
     */
    public static final String[] CACHE_PROPERTIES = new String[]{RANGEBIZMODEL, RANGEVERSION, RANGEDATATYPE, RANGEPERIOD, SHOWTYPE,RANGEORGVIEW, TASKONLY};

    /**
     * Its value keeps the underscores, unlike SCHEMEASSIGNIDS, whose value has none.
     */
    public static final String RANGE_SCHEME_ASSIGN = "range_scheme_assign";

    /**
     * 筛选器中自定义条件的缓存
     */
    public static final String VARIABLE_VALUES = "variable_value";

    /**
     * 过滤条件错误显示
     */
    public static final String VAR_ERROR = "var_error";

    /**
     * 颜色集合
     */
    public static final String[] COLOR = {"#fc9c1d", "#276ff5", "#16b8b1", "#1ba854", "red" ,"#b2b2b2"};

    /**
     * 标签key集合
     */
    public static final String[] TAB_KEYS = {"lab_all", "lab_notprepared", "lab_prepared",
            "lab_submitted", "lab_checked", "lab_incomplete",
            "lab_readonly", "lab_overdue"};

    /**
     * 报表查询上限
     */
    public static final int MAX_QUERY_REPORT_COUNT = 20000;

    /**
     * 报表默认展示数量
     */
    public static final int DEFAULT_REPORT_COUNT = 5000;

    /**
     * 报表最大展示数量
     */
    public static final int MAX_REPORT_COUNT = 10000;

    /**
     * process字段编码
     */
    public static final String REPORT_PROCESSID = "report_processid";

    /**
     * template字段编码
     */
    public static final String REPORT_TEMPLATEID = "report_templateid";

    /**
     * 报表页签管理器缓存
     */
    public static String REPORT_TAB_MANAGER_CACHE_KEY = "REPORT_TAB_MANAGER_CACHE_KEY";

    /**
     * 模板分类页签管理器缓存
     */
    public static String TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY = "TEMPLATE_CATE_TAB_MANAGER_CACHE_KEY";

    /**
     * 报表进度状态自定义字段编码
     */
    public static final String REPORTPROCESSSTATUS = "current_report_status";

    /**
     * 报表列表筛选维度树节点缓存
     */
    public static final String FILTER_DIM_CACHE = "filterdimCache";

    /**
     * 报表列表过滤条件缓存
     */
    public static final String FILTER_STATUS = "filterStatus";

    /**
     * 分析表选择过滤维度成员的控件
     */
    public static final String MULCOMBOFIELD = "mulcombofield";
    /**
     * 分析表页面维度面板显隐按钮
     */
    public static final String BTN_PAGEDIM_DOWN = "btn_pagedim_down";
    /**
     * Paired with BTN_PAGEDIM_DOWN; the two values differ only in their last word.
     */
    public static final String BTN_PAGEDIM_UP = "btn_pagedim_up";
    /**
     * 分析表页面录入参数面板
     */
    public static final String PAGEDIMSPANEL = "pagedimspanel";
    /**
     * 分析表重新加载
     */
    public static final String RELOAD_DATA = "reloaddata";

    /**
     * 报表页关于报表联查内容生成时暂存的reportdto
     */
    public static final String REPORT_HYPERLINK_CACHE_REPORTDTO = "report_hyperlink_cache_reportdto";

    /**
     * 报表页关于报表联查内容生成时暂存的reportlist
     */
    public static final String REPORT_HYPERLINK_CACHE_LIST = "report_hyperlink_cache_list";

    /**
     * The value is TOOLBAR_AP's "toolbarap" plus "rpt", the same pattern MODELLABELRPT follows
     * from MODELLABEL.
     */
    public static final String TOOLBARAPRPT = "toolbaraprpt";

    /**
     * 模板分类面板
     */
    public static final String TAB_TEMPLATE_CATE = "reportclasstab";

    /**
     * 首个报表标签控件key
     */
    public static final String TABICON_FIRSTREPORT = "tabicon_firstreport";

    /**
     * 上一个报表标签控件key
     */
    public static final String TABICON_FRONTREPORT = "tabicon_frontreport";

    /**
     * 下一个报表标签控件key
     */
    public static final String TABICON_NEXTREPORT = "tabicon_nextreport";

    /**
     * 最后一个报表标签控件key
     */
    public static final String TABICON_LASTREPORT = "tabicon_lastreport";

    /**
     * 首个模板标签控件key
     */
    public static final String TABICON_FIRSTEMPLATE = "tabicon_firstemplate";

    /**
     * 上一个模板标签控件key
     */
    public static final String TABICON_FRONTTEMPLATE = "tabicon_fronttemplate";

    /**
     * 下一个模板标签控件key
     */
    public static final String TABICON_NEXTTEMPLATE = "tabicon_nexttemplate";

    /**
     * 最后一个模板标签控件key
     */
    public static final String TABICON_LASTTEMPLATE = "tabicon_lasttemplate";

    /**
     * 更多报表标签下拉标记位
     */
    public static final String MORE_REPORT = "morereport";

    /**
     * 更多模板标签下拉标记位
     */
    public static final String MORE_TEMPLATE = "moretemplate";

    /**
     * 确认框回调的报表标签ID key
     */
    public static final String CHECK_REPORT_KEY = "checkReportTabId";

    /**
     * 确认框回调的模板分类标签ID key
     */
    public static final String CHECK_TEMPLATE_KEY = "checkTemplateCataTabId";

    /**
     * 确认框回调的是否需要切换ID
     */
    public static final String NEED_SELECT_TAB_FLAG = "needSelectTab";

    /**
     * 未检查确认提示flag
     */
    public static final String NEED_CONFIRM_FLAG = "hasNeverChecked";

    /**
     * 设置按钮控制显示隐藏
     */
    public static final String SHOWSETTING = "showsetting";
}
