/*
 * Collects the string keys the period distribution page uses for its form, controls, entry tables
 * and fields, buttons, areas and cached values, so each text is written once and referenced by
 * name. Fields in an interface are implicitly public, static and final, so the explicit modifiers
 * change nothing and any class can read them without implementing the interface. Most values equal
 * their field names, but the key named PERIODDISTRIBUTION_PROCESS_SIGN_STRING_SET holds the text
 * PERIODDISTRIBUTION_PAGEID_STRING_SET, and a few others are noted below.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

/**
 * 打开明细分配页面的常量
 */
public interface PeriodDistributionConstant {

    /**
     * 页面标识
     */
    public static final String eb_perioddistribution2 = "eb_perioddistribution2";

    /**
     * treeentryentity
     */
    public static final String treeentryentity = "treeentryentity";

    /**
     * 单元格位置
     */
    public static final String celllocation = "celllocation";

    /**
     * 维度信息
     */
    public static final String dimensioninformation = "dimensioninformation";

    /**
     * 预算期间
     */
    public static final String budgetperiod = "budgetperiod";

    /**
     * 填入的数据
     */
    public static final String fillinthedata = "fillinthedata";

    /**
     * 类型：分配类型
     */
    public static final String distributiontype = "distributiontype";

    /**
     * 收起
     */
    public static final String packup = "packup";

    /**
     * entryentity
     */
    public static final String entryentity = "entryentity";

    /**
     * entryentity_detail
     */
    public static final String entryentity_detail = "entryentity_detail";

    /**
     * 预算期间
     */
    public static final String budgetperiod_detail = "budgetperiod_detail";

    /**
     * 填入的数据
     */
    public static final String fillinthedata_detail = "fillinthedata_detail";

    /**
     * 比率
     */
    public static final String rate = "rate";

    /**
     * 缩放
     */
    public static final String scale = "scale";

    /**
     * 标签控件
     */
    public static final String labelap = "labelap";

    /**
     * 明细表体主键id
     */
    public static final String id_detail = "id_detail";

    /**
     * 分配分录区域
     */
    public static final String perioddistributionpanel = "perioddistributionpanel";

    /**
     * 透传到前端的pageid
     */
    public static final String perioddistribution_page_id = "perioddistribution_page_id";

    public static final String is_close = "is_close";

    /**
     * 浮动按钮标识
     */
    public static final String btnfloat = "btnfloat";

    /**
     * 最小化区域标识
     */
    public static final String btnmin = "btnmin";
    /**
     * 最大化区域标识
     */
    public static final String btnmax = "btnmax";
    /**
     * 关闭按钮标识
     */
    public static final String btnclose = "btnclose";
    /**
     * 分点区域标识
     */
    public static final String perioddistribution = "perioddistribution";
    /**
     * 原始值区域标识
     */
    public static final String originvalue = "originvalue";
    /**
     * 标签区域标识
     */
    public static final String labels = "labels";
    /**
     * 单位区域标识
     */
    public static final String unit = "unit";

    /**
     * Written in upper case, unlike most keys here; String.equals and hash map lookups are
     * case-sensitive, so a lookup by its text must use this exact case.
     */
    public static final String CURRENT_PROCESS_ID = "CURRENT_PROCESS_ID";
    /**
     *  切换流程
     */
    public static final String switchprocess = "switchprocess";
    
    /**
     * 刷新数据
     */
    public static final String refreshdata = "refreshdata";

    /**
     * 当行对象标识容器(标识器+维度拼接)
     */
    public static final String PERIODDISTRIBUTION_PROCESS_SIGN_STRING_SET = "PERIODDISTRIBUTION_PAGEID_STRING_SET";

    /**
     * 分点（行汇总）区域控制，保存填写的数据
     */
    public static final String perioddistribution_updatevalue = "perioddistribution_updatevalue";

    public static final String tip = "tip";

    public static final String titlelabel="titlelabel";
    
    public static final String hover="hover";
    
    /**
     * The field is named click_key but its value is "click_sign", so code matching on the text
     * must use "click_sign".
     */
    public static final String click_key="click_sign";
    
    public static final String titlepanelap="titlepanelap";
    
    public static final String perioddistributioncontent="perioddistributioncontent";
    
    public static final String flexpanel="flexpanel";
    
    public static final String type="type";
    
    public static final String w="w";
    
    /**
     * The leading underscore makes this a legal name, since float is a Java keyword; the value
     * keeps the underscore too, so it is "_float", not "float".
     */
    public static final String _float="_float";
    
    public static final String closePanel="closePanel";
    
    public static final String column="column";
    
    /**
     * Capitalised value, so under String.equals it does not equal "actual".
     */
    public static final String Actual="Actual";
    
}
