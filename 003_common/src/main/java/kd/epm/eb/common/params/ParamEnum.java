/*
 * Defines a fixed catalogue of configurable parameters as enum constants. Each constant bundles
 * four values: a data type; a multilingual label built from Chinese text, a second string and the
 * "epm-eb-common" resource name; the name of a typed accessor kept as a string; and a default
 * value kept as text. The constructor only copies these into final fields, and the four getters
 * return them unchanged. The enum therefore holds no mutable state and does no parsing, lookup or
 * invocation itself. Code that reads a parameter picks a constant and uses its type, accessor name
 * and default to turn a stored or absent value into a typed result.
 */
package kd.epm.eb.common.params;

import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Declaration order, not the numbers in the names, fixes ordinal() and the order of values().
 * Inserting a constant mid-list shifts the ordinal of every constant after it, so anything that
 * stores ordinals would change meaning.
 */
public enum ParamEnum {

    /**
     * JSON parameters pass null as the default. When nothing is stored, the enum offers no
     * fallback text, and the caller must handle null itself.
     */
    BG001(ParamDataType.JSON, new MultiLangEnumBridge("调整单调整数和显示数线索设置", "", "epm-eb-common"), "getJSON", null),
    /**
     * Boolean defaults use BgConstant.FALSE_STR or TRUE_STR instead of a literal. The default text
     * then always matches the string form those constants define.
     */
    BG002(ParamDataType.Boolean, new MultiLangEnumBridge("分录显示预算余额", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG003(ParamDataType.Boolean, new MultiLangEnumBridge("调整后预算数允许为负数", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    /**
     * BG004 to BG006 follow the same pattern as BG001 to BG003: one JSON entry with a null
     * default, then two Boolean entries defaulting to FALSE_STR. Only some of the label texts
     * differ.
     */
    BG004(ParamDataType.JSON, new MultiLangEnumBridge("调剂单调整数和显示数线索设置", "", "epm-eb-common"), "getJSON", null),
    BG005(ParamDataType.Boolean, new MultiLangEnumBridge("分录显示预算余额", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG006(ParamDataType.Boolean, new MultiLangEnumBridge("调剂后预算数允许为负数", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG007(ParamDataType.Boolean, new MultiLangEnumBridge("驳回意见", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG008(ParamDataType.Boolean, new MultiLangEnumBridge("默认收起右侧处理栏", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG009(ParamDataType.Boolean, new MultiLangEnumBridge("显示审核报表列表", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG010(ParamDataType.JSON, new MultiLangEnumBridge("报表审批调整", "", "epm-eb-common"), "getJSON", null),

    BG011(ParamDataType.JSON, new MultiLangEnumBridge("按组织提交数据锁定", "", "epm-eb-common"), "getJSON", null),
    BG012(ParamDataType.JSON, new MultiLangEnumBridge("报表标题", "", "epm-eb-common"), "getJSON", null),
    /**
     * Unlike most Boolean parameters above it, BG013 defaults to TRUE_STR, so it counts as enabled
     * unless a stored value says otherwise.
     */
    BG013(ParamDataType.Boolean, new MultiLangEnumBridge("报表页签显示状态", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG014(ParamDataType.Boolean, new MultiLangEnumBridge("编制时允许非明细编辑", "", "epm-eb-common"), "getJSON", null),

    BG015(ParamDataType.JSON, new MultiLangEnumBridge("报表单元格颜色显示", "", "epm-eb-common"), "getJSON", null),

    BG016(ParamDataType.Boolean, new MultiLangEnumBridge("未编制状态报表提交确认", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    /**
     * 重新计算功能
     */
    BG017(ParamDataType.Boolean, new MultiLangEnumBridge("重新计算功能", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG018(ParamDataType.Boolean, new MultiLangEnumBridge("导出模板不含页面维", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG019(ParamDataType.Boolean, new MultiLangEnumBridge("保存规则部分构图", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG020(ParamDataType.Boolean, new MultiLangEnumBridge("打开报表执行明细规则", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG021(ParamDataType.JSON, new MultiLangEnumBridge("计算中断短信通知", "", "epm-eb-common"), "getJSON", null),

    /**
     * Integer parameters keep their default as decimal text. Here "100" must be converted by the
     * reader: for example, Integer.parseInt("100") yields 100. Any new Integer default must stay
     * within int range for such a conversion.
     */
    BG022(ParamDataType.Integer, new MultiLangEnumBridge("规则发布时允许范围放大的最大倍数", "", "epm-eb-common"), "getInt", "100"),

    BG023(ParamDataType.Integer, new MultiLangEnumBridge("批量规则方案最大支持单元格数", "", "epm-eb-common"), "getInt", "10000"),
    BG024(ParamDataType.JSON, new MultiLangEnumBridge("适用范围维度成员和自定义属性关系", "", "epm-eb-common"), "getJSON", null),
    BG025(ParamDataType.Boolean, new MultiLangEnumBridge("手工执行规则下推依赖计算", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG026(ParamDataType.Integer, new MultiLangEnumBridge("每条规则最大执行次数", "", "epm-eb-common"), "getInt", "30"),

    BG027(ParamDataType.Boolean, new MultiLangEnumBridge("日志中是否收集结果", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG028(ParamDataType.Boolean, new MultiLangEnumBridge("集成采集组织写入权限过滤", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG029(ParamDataType.JSON, new MultiLangEnumBridge("F7左树展示明细", "", "epm-eb-common"), "getJSON", null),

    BG030(ParamDataType.JSON, new MultiLangEnumBridge("长名称长编码展示", "", "epm-eb-common"), "getJSON", null),

    BG031(ParamDataType.JSON, new MultiLangEnumBridge("组织维度存储且计算级次", "", "epm-eb-common"), "getJSON", null),
    /**
     * BG032 is another Boolean parameter whose default is TRUE_STR rather than FALSE_STR.
     */
    BG032(ParamDataType.Boolean, new MultiLangEnumBridge("任务配置列表权限隔离", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),


    BG033(ParamDataType.Boolean, new MultiLangEnumBridge("启用非标财年模式控制", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG034(ParamDataType.Boolean, new MultiLangEnumBridge("按表驳回", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG035(ParamDataType.Boolean, new MultiLangEnumBridge("校验数据锁定", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG036(ParamDataType.Integer, new MultiLangEnumBridge("数据集成输出参数-按组织取数分页大小", "", "epm-eb-common"), "getInt", "20"),
    BG037(ParamDataType.Boolean, new MultiLangEnumBridge("合并报表BUD公式参数-VBUD公式配置过滤成员数据权限", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG038(ParamDataType.Boolean, new MultiLangEnumBridge("合并报表BUD公式参数-VBUD公式读取数据过滤成员数据权限", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG039(ParamDataType.JSON, new MultiLangEnumBridge("多维计算分页方式", "", "epm-eb-common"), "getJSON", null),
    /**
     * String parameters, like JSON ones, default to null, so an unset BG040 yields no text from
     * the enum.
     */
    BG040(ParamDataType.String, new MultiLangEnumBridge("algo计算分页", "", "epm-eb-common"), "getString", null),
    BG041(ParamDataType.Boolean, new MultiLangEnumBridge("打开报表执行失败的依赖计算", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG042(ParamDataType.Boolean, new MultiLangEnumBridge("预算申报单维度数据计算使用业务规则", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    /**
     * 报表导出数据分批执行
     */
    BG043(ParamDataType.JSON, new MultiLangEnumBridge("报表导出数据分批执行", "", "epm-eb-common"), "getJSON", null),
    /**
     * 右式实数校验笛卡尔积
     */
    BG044(ParamDataType.String, new MultiLangEnumBridge("右式实数校验笛卡尔积", "", "epm-eb-common"), "getString", null),

    /**
     * The default "1000000" is well within int range (at most 2147483647), so converting it to int
     * does not overflow.
     */
    BG045(ParamDataType.Integer, new MultiLangEnumBridge("勾稽查询多维库分页大小", "", "epm-eb-common"), "getInt", "1000000"),

    /**
     * 适用范围配置
     */
    BG046(ParamDataType.String, new MultiLangEnumBridge("适用范围维度成员和自定义属性关系", "", "epm-eb-common"), "getString", null),

    BG047(ParamDataType.Boolean, new MultiLangEnumBridge("采集合并数据配置时过滤成员数据权限", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG048(ParamDataType.Boolean, new MultiLangEnumBridge("采集合并数据执行时过滤成员数据权限", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),


    /**
     * 页面维成员切换带用户记忆
     */
    BG049(ParamDataType.Boolean, new MultiLangEnumBridge("页面维成员切换带用户记忆", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),

    BG050(ParamDataType.Boolean, new MultiLangEnumBridge("按表驳回是否重走审核流程", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG051(ParamDataType.Boolean, new MultiLangEnumBridge("同一单据允许调整相同维度组合", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG052(ParamDataType.Boolean, new MultiLangEnumBridge("同一维度组合只允许唯一在途单据", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    /**
     * BG053 and BG054 reuse the label texts of BG051 and BG052, as do BG060/BG061, BG062/BG064,
     * BG067/BG068 and BG079/BG080. A label therefore does not identify a single constant, and maps
     * or lookups should key on the constant itself.
     */
    BG053(ParamDataType.Boolean, new MultiLangEnumBridge("同一单据允许调整相同维度组合", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG054(ParamDataType.Boolean, new MultiLangEnumBridge("同一维度组合只允许唯一在途单据", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG055(ParamDataType.Boolean, new MultiLangEnumBridge("下级组织报表在审核中禁止提交上级组织报表", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG056(ParamDataType.Boolean, new MultiLangEnumBridge("按界面显示截断导出数据", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    // 版本对比差异标记颜色设置
    BG057(ParamDataType.JSON, new MultiLangEnumBridge("版本对比差异标记颜色", "", "epm-eb-common"), "getJSON", null),
    // 版本对比智能分析参数
    BG058(ParamDataType.JSON, new MultiLangEnumBridge("版本对比智能分析参数", "", "epm-eb-common"), "getJSON", null),


    BG060(ParamDataType.Boolean, new MultiLangEnumBridge("分录显示可调减限额", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG061(ParamDataType.Boolean,new MultiLangEnumBridge("分录显示可调减限额", "", "epm-eb-common"),"getBoolean",BgConstant.FALSE_STR),

    BG062(ParamDataType.Boolean, new MultiLangEnumBridge("维度成员名称重复性校验", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG064(ParamDataType.Boolean, new MultiLangEnumBridge("维度成员名称重复性校验", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG065(ParamDataType.JSON, new MultiLangEnumBridge("报表调优参数", "", "epm-eb-common"), "getJSON", null),

    BG066(ParamDataType.JSON, new MultiLangEnumBridge("自定义维度存储且计算级次", "", "epm-eb-common"), "getJSON", null),


    BG069(ParamDataType.Boolean, new MultiLangEnumBridge("审核单据列表的当前处理人字段显示所有审核节点和对应节点的处理人员", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BG070(ParamDataType.Boolean, new MultiLangEnumBridge("相同申报组织允许填报多张单据", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    /**
     * BG067 and BG068 are declared after BG070, so values() lists them after BG069 and BG070, not
     * in numeric order.
     */
    BG067(ParamDataType.JSON, new MultiLangEnumBridge("浮动报表导入模板包含编码", "", "epm-eb-common"), "getJSON", null),
    BG068(ParamDataType.JSON, new MultiLangEnumBridge("浮动报表导入模板包含编码", "", "epm-eb-common"), "getJSON", null),

    BG071(ParamDataType.Boolean, new MultiLangEnumBridge("报表执行业务规则时仅计算模板范围", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG072(ParamDataType.Boolean, new MultiLangEnumBridge("规则执行方案执行时仅计算模板范围", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),

    /**
     * BG074 is declared before BG073, so iteration meets them in that order.
     */
    BG074(ParamDataType.JSON, new MultiLangEnumBridge("规则执行方案，相关业务规则配置", "", "epm-eb-common"), "getJSON", null),
    /**
     * The default "10" matches the figure named in the label text. From here on, several entries
     * pass their own constant name as the second label argument instead of an empty string.
     */
    BG073(ParamDataType.Integer, new MultiLangEnumBridge("业务规则执行超时时间（默认10分钟）", "BG073", "epm-eb-common"), "getInt", "10"),
    BG075(ParamDataType.Integer, new MultiLangEnumBridge("业务规则执行成员关系数量", "BG075", "epm-eb-common"), "getInt", "1000000"),

    BG076(ParamDataType.Boolean, new MultiLangEnumBridge("规则正在发布时，不允许打开报表", "BG076", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG077(ParamDataType.Boolean, new MultiLangEnumBridge("维度成员多语言统一导入", "BG077", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG078(ParamDataType.Integer, new MultiLangEnumBridge("预算多维数据查询限制", "BG078", "epm-eb-common"), "getInt", "1000000"),

    BG079(ParamDataType.Boolean, new MultiLangEnumBridge("勾稽检查过滤维度成员关系", "BG079", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG080(ParamDataType.Boolean, new MultiLangEnumBridge("勾稽检查过滤维度成员关系", "BG080", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    BG081(ParamDataType.JSON, new MultiLangEnumBridge("编制工作台", "BG081", "epm-eb-common"), "getJSON", null),

    BG082(ParamDataType.Boolean, new MultiLangEnumBridge("报表编制支持零值录入", "BG082", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),


    BG083(ParamDataType.Boolean, new MultiLangEnumBridge("API仅能操作自己的调整单", "BG083", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BG084(ParamDataType.Boolean, new MultiLangEnumBridge("API仅能操作自己的调剂单", "BG084", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    /**
     * The EB, BGC, EPM and P prefixes share the same four-value layout as the BG entries. Entries
     * from all prefixes are mixed in one enum, so values() returns every one of them.
     */
    EB001(ParamDataType.Boolean, new MultiLangEnumBridge("调整过程影响单据数据(调整单)", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    EB002(ParamDataType.Boolean, new MultiLangEnumBridge("调整过程影响单据数据(调剂单)", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BGC001(ParamDataType.Boolean, new MultiLangEnumBridge("调整单调减数参与余额计算(调整单)", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),
    BGC002(ParamDataType.Boolean, new MultiLangEnumBridge("调整单调减数参与余额计算(调剂单)", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BGC003(ParamDataType.String, new MultiLangEnumBridge("预算可用余额校验精度", "", "epm-eb-common"), "getString", null),

    BGC004(ParamDataType.Boolean, new MultiLangEnumBridge("单据冲销校验可用余额", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    BGC005(ParamDataType.Boolean, new MultiLangEnumBridge("启用多组织控制锁", "", "epm-eb-common"), "getBoolean", BgConstant.FALSE_STR),

    /**
     * BGC006 defaults to "10000", which an int conversion reads as ten thousand.
     */
    BGC006(ParamDataType.Integer, new MultiLangEnumBridge("适用条件最大字符长度", "BGC006", "epm-eb-common"), "getInt", "10000"),

    EPM001(ParamDataType.JSON, new MultiLangEnumBridge("审计日志", "", "epm-eb-common"), "getJSON", null),
    /**
     * P007 and P008 both default to "50", and both are converted the same way as the other Integer
     * defaults.
     */
    P007(ParamDataType.Integer, new MultiLangEnumBridge("轴维度成员上限", "", "epm-eb-common"), "getInt", "50"),
    P008(ParamDataType.Integer, new MultiLangEnumBridge("系列维度成员上限", "", "epm-eb-common"), "getInt", "50"),
    BG088(ParamDataType.JSON, new MultiLangEnumBridge("引用控制维度成员映射", "", "epm-eb-common"), "getJson", null),
    /**
     * BG089 defaults to TRUE_STR, so it applies unless a stored value turns it off.
     */
    BG089(ParamDataType.Boolean, new MultiLangEnumBridge("报表编制互斥锁", "", "epm-eb-common"), "getBoolean", BgConstant.TRUE_STR),
    /**
     * 隐藏属性
     */
    BGC_HIDE_001(ParamDataType.Integer, new MultiLangEnumBridge("维度成员映射异步分录数", "BGC_HIDE_001", "epm-eb-common"), "getInt", "100000");


    /**
     * All four fields are final and set exactly once per constant while the enum class
     * initialises, so each value is fixed for the whole run.
     */
    private final MultiLangEnumBridge name;
    private final ParamDataType type;
    /**
     * The accessor name is kept as plain text. The enum never resolves or calls the method it
     * names.
     */
    private final String method;
    /**
     * This field may be null (every JSON and String entry passes null), so code that reads it must
     * test for null before parsing.
     */
    private final String defaultValue;

    /**
     * Enum constructors are implicitly private and run once per constant, in declaration order.
     * The parameter order is type, label, method, default, which differs from the field order.
     * That is why each constant lists its label as the second argument.
     */
    ParamEnum(ParamDataType type, MultiLangEnumBridge name, String method, String defaultValue) {
        this.type = type;
        this.name = name;
        this.method = method;
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the same bridge object on every call, so all callers share one label instance per
     * constant.
     */
    public MultiLangEnumBridge getName() {
        return name;
    }

    /**
     * The type is one of ParamDataType.JSON, Boolean, Integer or String for every constant
     * declared here.
     */
    public ParamDataType getType() {
        return type;
    }

    /**
     * Returns the accessor name exactly as written in the constant, with case preserved. Any code
     * matching on this string must compare it exactly.
     */
    public String getMethod() {
        return method;
    }

    /**
     * Returns the raw default text, for example "30" for BG026 or FALSE_STR for BG002, and null
     * for JSON and String parameters. Any conversion to a typed value is left to the caller.
     */
    public String getDefaultValue() {
        return defaultValue;
    }
}
