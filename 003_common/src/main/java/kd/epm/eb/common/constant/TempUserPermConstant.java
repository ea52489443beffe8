/*
 * Collects the string keys a template assignment page uses: control and button names, page-cache
 * keys, report row and column field names, and query field lists. The get methods return localized
 * captions for the report columns. Each one builds a MultiLangEnumBridge from a Chinese default
 * text, a TempUserPermConstant_N resource key and the epm-eb-common project. Every other member is
 * a fixed constant, so the class holds no mutable state.
 */
package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 模板业务和管理员条件常量
 */
public class TempUserPermConstant {

	public static final String SELECT_SHOW_WAY = "select_showway"; //选择显示方式
	public static final String SHOW_WAY_CACHE = "showWay";
	public static final String QUERY_SHOW_WAY = "queryShowWay";
	//树
	public static final String TREE_TEMPLATE = "tree_template"; //模板树

	public static final String MODEL = "model"; //机构树模型
	/**
	 * MODEL holds "model" and MODEL_ID the lower-case "modelid", which also appears in
	 * QUERY_SELECT_FIELD.
	 */
	public static final String MODEL_ID = "modelid";

	//取消分配
	public static final String BTN_ALLOCATE_CANCEL = "btn_allocate_cancel";
	public static final String ALLOCATE_CANCEL_KEY = "handleCancelAllocate";

	//分配用户组和用户
	public static final String BTN_ALLOCATE = "btn_allocate";
	public static final String BTN_SELECT_USERGROUP = "btn_select_usergroup";
	public static final String BTN_SELECT_USER = "btn_select_user";
	public static final String BTN_REMOVE_USER = "btn_remove_user";

	//选择机构
	public static final String BTN_SELECT_ENTITY = "btn_select_entity";
	public static final String BTN_REMOVE_ENTITY = "btn_remove_entity";
	//机构和用户
	public static final String ENTITY_USER = "entity_user"; //用户边栏
	public static final String ENTITY_ENTITY = "entity_entity"; //机构边栏

	//工具栏按钮
	public static final String TOOLBARAP = "toolbarap";
	//查找上一个
	public static final String SEARCHBEFORE = "searchbefore";
	//查找下一个
	public static final String SEARCHNEXT = "searchnext";
	//机构树最大层级数
	public static final int MAX_LEVEL = 20;

	//获取选择模板缓存
	public static final String TEMPLATECACHEIDS = "templatecacheids";
	public static final String CACHE_SELECTTEMPLATE_KEY = "selecttemplate_key";

    //树形缓存
    public static final String TREE_NODE_MAP_CACHE = "treeNodeMapCache";
    //树形搜索命中节点
    public static final String HIT_NODES = "hitNodes";

    //搜索按钮
    public static final String SEARCH_RESULT = "search_result";

	//下拉列表选中值
	public static final String SELECT_ENTITY = "select_entity";
	//判断组织添加用户边栏基础资料用户或用户组
	public static final String ADD_BASE_USER = "addBaseUser";
	public static final String ADD_BASE_USER_GROUP = "addBaseUserGroup";

	public static final String SEARCH_AP = "searchap";

	/**
	 * One comma-separated string of three status words with no spaces; a caller that needs the
	 * single words must split it on commas.
	 */
	public static final String FIELD_ALL_LOCK = "new,edit,view";

	//退出按钮
	public static final String BTN_EXIST = "btn_exit";
	//查询按钮
	public static final String BTN_QUERY = "btn_query";
	//导出按钮
	public static final String BTN_EXPORT = "btn_export";
	//导入权限按钮
	public static final String BTN_IMPORT = "btn_import";

	// 用户模板报表字段前缀
	public static final String FORM_USER_PERM_REPORT = "eb_usertemplatereport";
	/**
	 * ROW_ENTITY_TYPE and ENTITY_TYPE share the text entitytype, so either constant addresses the
	 * same field.
	 */
	public static final String ROW_ENTITY_TYPE = "entitytype"; //权限类型
	public static final String ROW_SELECT_ENTITY = "selectentity"; //选择机构
	public static final String ROW_SELECT_ENTITY_RANGE = "selectentityrange"; //选择机构的范围
	public static final String ROW_SELECT_ENTITY_EXCLUDE = "isexclude"; //是否排斥
	public static final String ROW_SELECT_ENTITY_VIEW = "view"; //机构所属视图
	/**
	 * ROW_SELECT_ENTITY_VIEW_GROUP, VIEW_GROUP and the last entry of QUERY_SELECT_FIELD are all
	 * the text viewgroup.
	 */
	public static final String ROW_SELECT_ENTITY_VIEW_GROUP = "viewgroup"; //机构所属视图组
	public static final String ROW_SELECT_USER = "selectuser"; //选择人员
	public static final String TEMPLATE = "templateid"; //分配前的模板
	public static final String APPLY_TEMPLATE = "applytemplate"; //分配后的模板
	public static final String USER_ID = "userid"; //选择的人员
	public static final String ENTITY_ID = "entityid"; //选择的机构
	public static final String VIEW_GROUP = "viewgroup"; //选择的视图
	/**
	 * Dotted path to the id of the referenced view group, whereas VIEW_GROUP names the reference
	 * field itself.
	 */
	public static final String VIEW_GROUP_ID = "viewgroup.id";

	/**
	 * Twelve field names joined with comma and space into one select list; a new field needs the
	 * same separator, and the last field has no trailing comma.
	 */
	public static final String QUERY_SELECT_FIELD = "id, " +
			"templateid, " +
			"userid, " +
			"usertype, " +
			"modelid, " +
			"applytemplate, " +
			"templatetype, " +
			"entityid, " +
			"entity_range, " +
			"entity_exclude, " +
			"entitytype, " +
			"viewgroup";

	/**
	 * Three-field select list in the same comma-and-space form.
	 */
	public static final String BASE_QUERY_SELECT_FIELD = "id, " + //bos_user
			"name, " +
			"number";

	// 模板报表中隐藏行信息（只在业务中使用）
	public static final String TEMPLATE_TYPE = "templatetype";
	public static final String USER_TYPE = "usertype";
	public static final String ENTITY_TYPE = "entitytype";
	public static final String ENTITY_RANGE = "entity_range";
	public static final String ENTITY_EXCLUDE = "entity_exclude";//是否排斥
	/**
	 * ENTITY_TYPE_ differs from ENTITY_TYPE inside the text as well (entity_type against
	 * entitytype), not only by the trailing underscore in the name.
	 */
	public static final String ENTITY_TYPE_ = "entity_type";
	/**
	 * Dotted path to the name of the referenced view group; ENTITY_SHOW_COLS uses it as its last
	 * column.
	 */
	public static final String ENTITY_VIEW_GROUP = "viewgroup.name";

	// 数据库表字段名
	public static final String TEMP_TYPE = "templatetype"; //模板类型
	/**
	 * TEMP_NUMBER, TEMP_NAME, USER_NAME and ENTITY are dotted paths from a reference field to its
	 * number or name; TEMPLATE_SHOW_COLS lists the template columns in the order number, name,
	 * type.
	 */
	public static final String TEMP_NUMBER = "templateid.number"; //模板编码
	public static final String TEMP_NAME = "templateid.name"; //模板名称
	public static final String USER_NAME = "userid.name"; //用户组/用户姓名
	/**
	 * ENTITY_SHOW_COLS holds four columns: this name path, entity_range, entity_exclude and
	 * viewgroup.name. It comes from Arrays.asList, as TEMPLATE_SHOW_COLS does, so add or remove on
	 * either throws UnsupportedOperationException, and USER_SHOW_COLS, built by singletonList,
	 * cannot be changed at all.
	 */
	public static final String ENTITY = "entityid.name"; //机构

	public static final String ALLOCATE_ID = "allocate_id"; //取消分配的主键

	// 报表字段由静态变动改为动态，将原来英文名变为英文名+“_”+标识符
	public static final String SIGN_KEY = "sign_key";

	/**
	 * Builds a new bridge on each call and returns its loadKDString result, so the caption is
	 * resolved at call time rather than fixed at class load; the resource keys run from
	 * TempUserPermConstant_0 here to TempUserPermConstant_7 and must stay distinct.
	 */
	public static String getTempNumber() {
		return new MultiLangEnumBridge("编码", "TempUserPermConstant_0", "epm-eb-common").loadKDString();
	}

	public static String getTempName() {
		return new MultiLangEnumBridge("模板", "TempUserPermConstant_1", "epm-eb-common").loadKDString();
	}

	public static String getTempType() {
		return new MultiLangEnumBridge("模板类型", "TempUserPermConstant_2", "epm-eb-common").loadKDString();
	}

	public static String getUserName() {
		return new MultiLangEnumBridge("用户组/用户", "TempUserPermConstant_3", "epm-eb-common").loadKDString();
	}

	public static String getEntity() {
		return new MultiLangEnumBridge("组织", "TempUserPermConstant_4", "epm-eb-common").loadKDString();
	}

	public static String getEntityRange() {
		return new MultiLangEnumBridge("组织范围", "TempUserPermConstant_5", "epm-eb-common").loadKDString();
	}

	public static String getEntityExclude() {
		return new MultiLangEnumBridge("移除","TempUserPermConstant_6", "epm-eb-common").loadKDString();
	}

	public static String getViewGroup() {
		return new MultiLangEnumBridge("视图组名称","TempUserPermConstant_7", "epm-eb-common").loadKDString();
	}

	public static final String TEMP_KEY = "template"; //隐藏列
	// 报表参数类型
	public static final String TYPE = "type";
	// 标志
	public static final String FLAG = "flag";
	//报表模板目录（权限隐藏模板）
	public static final String TEMPLATE_CATALOG = "templatecatalog";
	//模板报表查询字段
	public static final List<String> TEMPLATE_SHOW_COLS = Arrays.asList(TEMP_NUMBER, TEMP_NAME, TEMP_TYPE);
	//用户组/用户报表查询字段
	public static final List<String> USER_SHOW_COLS = Collections.singletonList(USER_NAME);
	//机构报表查询字段
	public static final List<String> ENTITY_SHOW_COLS = Arrays.asList(ENTITY, ENTITY_RANGE, ENTITY_EXCLUDE, ENTITY_VIEW_GROUP);

	// 业务模型中字段名
	public static final String FIELD_TEMPLATE = "templateid";
	/**
	 * FIELD_TEMPLATE and FIELD_APPLY_TEMPLATE repeat the texts of TEMPLATE and APPLY_TEMPLATE
	 * above, and FIELD_ENTITY repeats that of ENTITY_ID.
	 */
	public static final String FIELD_APPLY_TEMPLATE = "applytemplate";
	public static final String FIELD_ENTITY = "entityid";
	//判断导入权限报表toolbar
	public static final String IMPORTPERM = "IMPORTPERM";

}
