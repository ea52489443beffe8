/*
 * Holds the string keys under which execution-analysis pages keep parameters and UI state, along
 * with numeric limits and fixed lists, and has no behavior of its own. maxShowRow is the default
 * for AnalyseQueryParameter's maxQueryData, and maxQueryRange equals Integer.MAX_VALUE.
 * canClickRows and NOT_REMOVE_PAGE_DIMS come from Arrays.asList, so they are fixed-size: add or
 * remove throws UnsupportedOperationException, while set changes the shared element for every
 * reader. FIX_ROWS is a singleton list and rejects any change. NOT_REMOVE_PAGE_DIMS names the same
 * four system dimensions as CANT_PERM_DIMS in AnalyseQueryParameter.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 执行分析常量类
 */
public class ExecAnalyseConstant {


    /**
     * 特殊成员 特殊处理映射
     */
    public static final String Special_Member_Map = "specialMemberMap";

    /**
     * 列成员名称替换映射
     */
    public static final String Replace_Name_Map = "replaceNameMap";


    /**
     * 单据列表实体标识
     */
    public static final String ENTITY_KEY = "entryentity1";

    /**
     *  最大展示条数 10000
     */
    public static final int maxShowRow = 10000;
    /**
     * 多线程处理阈值 超过threadExecute 时启用多线程处理,反之单线程处理
     */
    public static final int threadExecute = 5000;

    /**
     * 大数据级别
     */
    public static final int maxShowEntry = 7000000;

    /**
     * 查询最大行数 边界值 2147483647
     */
    public static final int maxQueryRange = 2147483647;

    /**
     * 导出最大行数 默认50万
     */
    public static final int maxExportRow = 500000;

    /**
     * 1000行分批处理
     */
    public static final int maxWindowRow = 1000;
    /**
     * 基本查询参数 查询期间、最大期间之类
     * AmountPeriods
     * maxMonthMap
     */
    public static final String BASE_QUERY_PARAM = "baseQueryParam";

    /**
     * 最大期间 Map
     */
    public static final String MAX_MONTH_MAP = "maxMonthMap";
    /**
     * 初始查询条件参数 自定义查询 快速筛选
     */
    public static final String INIT_QUERY_PARAM = "initQueryParam";
    /**
     * 当前查询条件 自定义查询 快速筛选 内存部分查询用
     */
    public static final String CUR_QUERY_PARAM = "curQueryParam";

    /**
     * 发生额期间
     */
    public static final String AMOUNT_PERIODS = "amountPeriods";
    /**
     * 发生额期间比较 使用
     */
    public static final String AMOUNT_RANGE = "amountRange";

    /**
     * 发生额期间 期间全拼 amountrange
     */
    public static final String AMOUNT_RANGE_LOW = "amountrange";

    /**
     * 发生期间使用
     */
    public static final String NEED_TOTAL = "needTotal";

    /**
     * 期间比较期间
     */
    public static final String PERIOD_RANGE = "periodRange";
    /**
     * 参照版本比较 上期数据期间
     */
    public static final String PERIOD_PRE = "range_pre";
    /**
     * 参照版本比较 本期数据期间
     */
    public static final String PERIOD_AFTER = "range_after";

    /**
     * 参照版本比较 上期数据期间 成员
     */
    public static final String PERIOD_PRE_MEMBER = "range_pre_member";
    /**
     * 参照版本比较 本期数据期间 成员
     */
    public static final String PERIOD_AFTER_MEMBER = "range_after_member";
    /**
     * 期间比较 列分割标识 期间比较
     */
    public static final String PERIOD_RANGE_PRE = "range_";

    /**
     * 表格前缀
     */
    public static final String ENTITY_PREFIX = "entryentity_";

    /**
     * Ends in an underscore like ENTITY_PREFIX, so any suffix appended to it stays separated from
     * the prefix.
     */
    public static final String PANEL_PREFIX = "panel_";

    /**
     * 快速筛选维度默认参数构建使用
     * key: dim Value: 主页的维度key
     */
    public static final String DIM_KEY_MAP = "dimKeyMap";

    /**
     * 在快速筛选中呈现出来的维度 这个参数是参考的维度切割用
     * keyValue map
     */
    public static final String COL_KEY_MAP = "curColKeyMap";
    /**
     * 是否根据方案加载
     */
    public static final String IS_LOAD_SCHEME = "loadScheme";

    /**
     * Fixed control key string; referring to it through this constant keeps every use of the
     * literal in step.
     */
    public static final String FILTER_AP_KEY = "reportfilterap";

    /**
     * Fixed control key string, kept beside TOTAL_PANEL_KEY; neither one is built from
     * PANEL_PREFIX.
     */
    public static final String QUERY_PANEL_KEY = "querypanel";

    /**
     * Fixed control key string, a plain literal like QUERY_PANEL_KEY rather than one built from
     * PANEL_PREFIX.
     */
    public static final String TOTAL_PANEL_KEY = "totalpanel";
    /**
     * 方案过滤标识
     */
    public static final String SCHEME_FILTER_TAG = "schemefilter_tag";
    /**
     * 点选 维度或自定义的 path 后缀
     */
    public static final String PATH_SUFFIX = "_path";
    /**
     * 常用筛选 行过滤属性前缀
     */
    public static final String ROW_DIM_PROP_PRE = "rowdimprop_";
    /**
     * 快速筛选列成员是否变化
     */
    public static final String COL_MEMBER_CHANGE = "colMembers_change";
    /**
     * 列成员标记
     */
    public static final String COL_MEMBER = "colMembers";

    /**
     * 参考比较场景下的处理 最小的查询期间
     */
    public static final String MIN_PERIOD_MEMBER = "minPeriodMember";
    /**
     * 发生期间 变化
     */
    public static final String NEED_TOTAL_CHANGE = "needTotal_change";
    /**
     * 是否重置
     */
    public static final String IS_RESET = "isReset";
    /**
     * 是否开启拆分查询
     */
    public static final String SPLIT_QUERY = "splitquery";
    /**
     * 是否判断维度权限
     */
    public static final String CHECK_DIM_PERM = "checkdimperm";
    /**
     * 科目中进行权限判断使用
     */
    public static final String BASE_PERM_KEY = "#";

    /**
     * 可点击穿透科目
     */
    public static final List<AnalysePreColType> canClickRows = Arrays.asList(
            AnalysePreColType.CONTROL_OCCUPY, AnalysePreColType.CONTROL_EXECUTE, AnalysePreColType.CONTROL_ACTUAL, AnalysePreColType.BUD_OCCUPY);
    /**
     * 某些维度不允许移除
     */
    public static final List<String> NOT_REMOVE_PAGE_DIMS = Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber());

    /**
     * 行维度扩展
     */
    public static final String PRE_EXPAND_DIM = "preExpandDim";

    /**
     * 行扩展 下一页起始行 的成员编码
     */
    public static final String NEXT_PAGE_START_ROW = "nextPageStartRow";
    /**
     * 翻页 页数
     */
    public static final String PAGE_INDEX = "pageIndex";
    /**
     * 当前展开维度
     */
    public static final String CUR_EXPAND_KEY = "curExpandKey";
    /**
     * 展开维度集合
     */
    public static final String EXPAND_KEYS = "expandKeys";

    /**
     * Fixed control key string, a literal like the other panel keys and not built from
     * PANEL_PREFIX.
     */
    public static final String PATH_PANEL = "pathpanel";

    /**
     * 展开行
     */
    public static final String EXPAND_ROWS = "expandRows";

    /**
     * 辅助展开用
     * key: baseRow  relRow
     */
    public static final String REL_EXPAND_ROWS = "relExpandRows";

    /**
     * 最大行约束场景展开
     */
    public static final String INSERT_MAX_LIMIT_ROW = "insertMaxLimitRow";

    /**
     * 层次分析不加数按钮
     */
    public static final String SPEC_LEVEL_COUNT = "spec_level_count";
    /**
     * spec_level_count 层次分析不加数按钮
     */
    public static final List<String> FIX_ROWS = Collections.singletonList(SPEC_LEVEL_COUNT);

    /**
     * 表格展示层次
     */
    public static final String SHOW_LEVEL = "showlevel";
    /**
     * 原始展开项
     */
    public static final String BASE_ROW = "baseRow";
    /**
     * 关联展开项
     */
    public static final String REL_ROW = "relRow";

    /**
     * 展开按钮点击项
     * 存放点击里面的维度成员
     * key: dim value: member
     */
    public static final String EXPAND_MEMBER = "expandMember";
    /**
     * row dim index number
     */
    public static final String EXPAND_FOCUS_ROW = "expandFocusRow";
    /**
     * 数据行无权限数据处理
     */
    public static final String NOT_PERM_CELL = "notPermCell";
}
