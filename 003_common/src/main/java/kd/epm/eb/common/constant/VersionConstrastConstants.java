/*
 * Interface of string keys for a version comparison feature: form names, parameter and page-cache
 * keys, paging and sorting keys, report column keys and display formats. Fields of an interface
 * are implicitly public static final, so every entry is a constant.
 */
package kd.epm.eb.common.constant;

public interface VersionConstrastConstants {

    /* form名称 */
    String METADATA_MAIN = "bgm_versioncontrast";
    String METADATA_REPORT = "bgm_versioncontrastreport";
    String METADATA_VIEW_DETAIL = "bgm_versioncontrastdetail";
    /**
     * All form names share the bgm_ prefix, but the export form spells versionconstrast where the
     * others spell versioncontrast, so each must be copied exactly.
     */
    String METADATA_EXPORT = "bgm_versionconstrast_exp";
    /* 是否可写  */
    String IS_WRITE = "isWrite";

    /* 是否全屏 */
    String SHOW_FULL_SCREEN = "showFullScreen";
    /* 是否快速配置-弹窗 */
    String SHOW_FLOATING = "showFloating";
    /* 是否页签虚拟关闭 */
    String IS_CLOSE = "isClose";

    /* 本次查询包含查询出对比版本 */
    String SHOW_VERSION_CONSTRAST_FLAG = "versionconstastShow";
    /* 传入对比面板 */
    String VERSION_CONSTRAST_PANEL = "versionconstrastpanel";
    /* key-模型id */
    String MODEL_ID = "modelId";
    /**
     * Plain process id key, kept apart from the current and task process id keys below, whose
     * texts differ.
     */
    String PROCESS_ID = "processId";
    /* 当前执行的流程id */
    String CURRENT_PROCESS_ID = "currenctprocessId";
    /* 添加任务时填的流程id */
    String TASK_PROCESS_ID = "taskProcessId";
    /* 对比实时传参，param会是一个实体类参数 */
    String PARAM = "versionconstrastparam";
    /* 是否为导出任务，true-导出任务 */
    String EXPORT_FLAG = "exportflag";
    /* 用于筛选显示的视图参数 */
    String SHOW_PARAMETER = "showparameter.setcustomparam";
    /* 版本视图是否只读权限，只读为false */
    String WRITABLE = "writable";


    /* 用于区分版本对比下的缓存使用id为申请VersionConstrastPageId返回的id */
    String PAGE_ID = "versionconstrast_page_id";
    /* 以某列排序 */
    String SORT_TYPE = "versionconstrastsorttype";
    /* 以行数据排序 */
    String SORT_ROW = "0";
    /* 以列数据排序 */
    String SORT_COL = "1";
    /* 总条数 */
    String TOTAL_COUNT = "totalcount";
    /* 当前页 */
    String CURRENT_PAGE = "currentpage";
    /* 分页总数 */
    String PAGE_COUNT = "pagecount";
    /* 一页大小 */
    String ONE_PAGE_SIZE = "onepagesize";
    /* cache对象，cacheMap */
    String CACHE_MAP = "versionConstrastCacheMap";
    /* vc查询结果 */
    String VERSION_CONSTRAST_RESULT = "versionConstrastResult";


    /**
     * Key for cell points, set apart from the header column keys that follow.
     */
    String COL_CELLPOINT ="points";
    /** ---表头字段--- **/
    String COL_MEMBER ="member";
    String COL_CURVALUE ="curvalue";
    String COL_CURNOTE ="curnote";
    String COL_TARGETVALUE ="targetvalue";
    String COL_TARGETNOTE ="targetnote";
    String COL_DIFFVALUE ="diffvalue";
    String COL_DIFFRATE ="diffrate";
    String COL_SET ="set";

    /* 传入浮动面板中，row用于判断区域，取值为数字与数据位置对应 */
    String ROW_KEY ="vcrow";

    /* 查看单据的缓存 */
    String VIEWDETAIL_KEY ="viewdetail";
    String VIEWDETAIL_DATA_ID ="dataid";
    String VIEWDETAIL_PARAM ="viewdetailparam";

    /*显示数据的格式*/
    String DECIMAL_FORMAT = "#.#";

    /* 超链接颜色 */
    String COLOR_HREF = "#FB5F1F";

    /* 传输被选中行信息 */
    String REPORT_FLOAT_ROWS = "reportfloatrows";

    /**
     * The button key text is btn_exportvc, not the constant's own name.
     */
    String BTN_BATCH_EXPORT = "btn_exportvc";

    /* 状态 */
    String STATUS_MAP_KEY = "vc_status";

}
