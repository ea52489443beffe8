/*
 * String keys for a dynamic template designer. They cover tabs, panels and containers, template
 * property fields, style-scheme fields and buttons, and the row, column and page area prefixes,
 * suffixes and toolbars. They also include cache keys and callback ids. Nothing is computed here,
 * but some values repeat: row equals SUFFIX_ROW, col equals SUFFIX_COL, and CACHE_TEMPLATE_MODEL
 * equals BgTaskExecuteConstant.TEMPLATE_MODEL.
 */
package kd.epm.eb.common.constant;

public interface DynamicTemplateConstant {

    String change = "change";

    String template_tab = "template_tab";
    String tabpageap_layout = "tabpageap_layout";
    String tabpageap_baseinfo = "tabpageap_baseinfo";

    String tabpageap_style = "tabpageap_style";


    String template_number = "template_number";
    String template_name = "template_name";
    String template_type = "template_type";

    String template_catalog = "template_catalog";
    String template_dataset = "template_dataset";
    String template_unit = "template_unit";

    /**
     * Template flag fields all carry the template_ prefix in both name and value.
     */
    String template_readonly = "template_readonly";
    String template_rptreadonly = "template_rptreadonly";
    String template_dim_relation = "template_dim_relation";
    String template_dimrelation_info = "template_dimrelation_info";
    String template_runrulewhenopen = "template_runrulewhenopen";

    String template_examinewhenopen = "template_examinewhenopen";
    String template_loatcalculate = "template_loatcalculate";
    String template_virtualmode = "template_virtualmode";
    String template_synccalcrule = "template_synccalcrule";


    String issetarea = "issetarea";

    String row = "row";
    String col = "col";

    String cel = "cel";
    String tit = "tit";

    String hori = "hori";
    String vert = "vert";
    String font = "font";

    String top = "top";
    String mid = "mid";
    String below = "below";

    String b = "b";
    String i = "i";
    String u = "u";

    String left = "left";
    String right = "right";

    String btn = "btn";
    String unset = "unset";

    String style_scheme = "style_scheme";

    String scheme_name_close_callback = "scheme_name_close_callback";
    String scheme_saveas_close_callback = "scheme_saveas_close_callback";

    String row_show_name = "row_show_name";
    /**
     * Each background colour key for rows, columns and titles, and each cell colour key, has a _cc
     * twin, so adding one means adding the pair.
     */
    String row_bg_color = "row_bg_color";
    String row_bg_color_cc = "row_bg_color_cc";

    String col_show_name = "col_show_name";
    String col_bg_color = "col_bg_color";
    String col_bg_color_cc = "col_bg_color_cc";

    String cel_input_color = "cel_input_color";
    String cel_input_color_cc = "cel_input_color_cc";
    String cel_read_only_color = "cel_read_only_color";
    String cel_read_only_color_cc = "cel_read_only_color_cc";

    String cel_empty_row_column = "cel_empty_row_column";

    String eb_templatestyle = "eb_templatestyle";

    String eb_templatestyle_list = "eb_templatestyle_list";

    String tit_show_name = "tit_show_name";
    String tit_bg_color = "tit_bg_color";
    String tit_bg_color_cc = "tit_bg_color_cc";

    /**
     * The constant's name ends in _2 but its value is plain org.
     */
    String org_2 = "org";
    String period = "period";
    String version = "version";
    String monetary = "monetary";

    String template_change_btn = "template_change_btn";
    String template_new_btn = "template_new_btn";
    String template_save_btn = "template_save_btn";
    String template_delete_btn = "template_delete_btn";

    String templatestyleexpand = "templatestyleexpand";


    String fontstyle = "fontstyle";
    String fontsize = "fontsize";

    /**
     * The value is the constant's own name, in the same upper case.
     */
    String CURRENT_TEMPLATE_STYLE_ID = "CURRENT_TEMPLATE_STYLE_ID";

    String CACHE_PAGE_POOL = "pagePool";//pgId new pageId
    String DESIGNER_PAGE_ID = "designerPageId";//新平台页面id
    String EB_DYNATEMPLATEDESIGNER = "eb_dynatemplatedesigner";

    /**
     * Any one map shared with task execution code sees this and
     * BgTaskExecuteConstant.TEMPLATE_MODEL as one key.
     */
    String CACHE_TEMPLATE_MODEL = "TemplateModel";

    String LAYOUTPANEL = "layoutpanel";
    String ROWPANEL_PARENT = "rowpanel";
    String COLPANEL_PARENT = "colpanel";
    String PAGEPANEL_PARENT = "pagepanel";
    String PAGEDIMPANEL = "pagedimpanel";
    String ROWDIMPANEL = "rowdimpanel";
    String COLDIMPANEL = "coldimpanel";
    //容器id
    String DESIGNER_ROW_TAB = "rowtabap";
    /**
     * Row and column tab container ids differ only in their first three letters.
     */
    String DESIGNER_COL_TAB = "coltabap";
    //行区/列区前缀
    String PRE_ROWPART = "rowpart";
    /**
     * Both part prefixes begin with the values of SUFFIX_ROW and SUFFIX_COL below.
     */
    String PRE_COLPART = "colpart";
    //后缀
    String SUFFIX_ROW = "row";
    String SUFFIX_COL = "col";
    String SUFFIX_PAGE = "page";

    //模板维度F7
    String KEY_EBF7_ = "dim_ebf7_";
    /**
     * KEY_EBF7_ above ends in an underscore, but this prefix does not, so a value appended to it
     * gets no separator.
     */
    String KEY_USERDEFINED_F7_PREFIX = "customize";
    String KEY_METRIC = "metric";

    //自定义
    String CUSTOM_DROP = "drop";
    String CUSTOM_CLOSE_TAB   = "closeTab";
    //行列实时预览
    String BTN_ADDROWPART = "btn_addrowpart";
    String BTN_ADDCOLPART = "btn_addcolpart";
    //工具栏
    String ROWPARTTOOL = "rowparttool";
    String COLPARTTOOL = "colparttool";
    String PAGEPARTTOOL = "pageparttool";
    //隐藏维度、设置显示属性
    String HIDDENDIM_ROW       = "hiddendim_row";
    /**
     * The row, column and page areas each get the same three keys (hidden dims, set property, set
     * filter dim), whose value ends in that area's suffix.
     */
    String SETPROPERTY_ROW     = "setproperty_row";
    String SETFILTERDIM_ROW    = "setfilterdim_row";

    String HIDDENDIM_COL       = "hiddendim_col";
    String SETPROPERTY_COL     = "setproperty_col";
    String SETFILTERDIM_COL    = "setfilterdim_col";

    String HIDDENDIM_PAGE       = "hiddendim_page";
    String SETPROPERTY_PAGE     = "setproperty_page";
    String SETFILTERDIM_PAGE    = "setfilterdim_page";
    /** 更新模板 */
    String UPDATETEMPLATE = "updatetemplate";
    String UPDATETEMPLATEMODEL = "updateTemplateModel";
    String UPDATESTARTPOSITION = "updateStartPosition";
    String DELAYREFRESH = "delayrefresh";
    //系统维度设置在列上
    String SETSYSCURVAR_COL = "setsyscurvar_col";
    //系统维度设置在行上
    String SETSYSCURVAR_ROW = "setsyscurvar_row";
    //面板 id 前缀
    String ALL  = "allPoint";
    /**
     * The panel ids ROWDIMPANEL, COLDIMPANEL and PAGEDIMPANEL above begin with these three
     * prefixes.
     */
    String ROWPANEL_PREFIX = "rowdim";
    String COLPANEL_PREFIX = "coldim";
    String PAGEPANEL_PREFIX = "pagedim";
    //缓存行、列 key 编码
    String CACHE_ALL_ROW_PART_KEYS = "all_row_part_keys";
    String CACHE_ALL_COL_PART_KEYS = "all_col_part_keys";
    //整体布局、属性设置回调
    String CALLBACK_PROPERTYSETTING = "propertySetting";

    String splitcontainerap_below = "splitcontainerap_below";
    String splitpanelap_tem_right = "splitpanelap_tem_right";

    String update = "update";

    String number = "number";
    String name = "name";
    String part = "part";


    String HIDE_DIMENSION_CLOSE_CALL_BACK = "HIDE_DIMENSION_CLOSE_CALL_BACK";

    String sign = "sign";

    String scope = "scope";

    /**
     * The two return keys differ by a single digit.
     */
    String F7_RETURN = "f7return";
    String F8_RETURN = "f8return";


    String EB_TEMPLATE_STYLEOP = "eb_template_styleop";

    String LAB_SAVE = "lab_save";
    String LAB_SAVEAS = "lab_saveas";
    /**
     * The constant is named LAB_RANAME, while its value is spelled lab_rename.
     */
    String LAB_RANAME = "lab_rename";
    String LAB_DEL = "lab_del";
    /**
     * A cache key, unlike the label keys just above.
     */
    String STYLE_NUMBER_CACHE = "styleNumberCache";


}
