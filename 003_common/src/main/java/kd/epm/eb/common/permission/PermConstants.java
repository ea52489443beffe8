/*
 * Holds shared constants for member permissions: the parameter keys used when forms are opened,
 * the main and detail record tables with their column names, dimension group size limits, and
 * import row limits. MainRecordSqlBuilder uses the table and m_ column names to build its filters.
 */
package kd.epm.eb.common.permission;

public class PermConstants {
	/** 复制跳转 parameter key**/
	public static final String COPYFORMPARAMKEY = "sourceInfo";
	/** 传递模型id 跳转 paramter key**/
	public static final String MODELPARAMKEY = "modelId";
	/**
	 * The main record table and its detail table; the m_ fields below name main-table columns and
	 * the d_ fields name detail-table columns.
	 */
	public static final String mainTable = "t_eb_membpermrecord";
	public static final String detailTable = "t_eb_membpermrecorddetail";
	/**
	 * 主表字段
	 */
	public static final String m_fid = "fid";
	public static final String m_fuid = "fuid";
	public static final String m_fmodifier = "fmodifier";
	public static final String m_fmodifytime = "fmodifytime";
	public static final String m_fmodelid = "fmodelid";
	public static final String m_fbizctrlrangeid = "fbizctrlrangeid";
	public static final String m_fdimensionid = "fdimensionid";
	public static final String m_fpermgroup = "fpermgroup";
	public static final String m_fdimshortnums = "fdimshortnums";

	/**
	 * 明细表字段
	 */
	public static final String d_fid = "fid";
	public static final String d_fentryid = "fentryid";
	public static final String d_fmemberid = "fmemberid";
	public static final String d_fpermval = "fpermval";
	public static final String d_fseq = "fseq";
	public static final String d_fmembseq ="fmembseq";
	public static final String d_fmembtype ="fmembtype";
	public static final String d_fviewid ="fviewid";

	/**
	 * The old and new maximum dimension group sizes differ (6 and 4), while both share a minimum
	 * of 2.
	 */
	public static final int OLD_DIMGROUPMAXSIZE = 6;
	public static final int NEW_DIMGROUPMAXSIZE = 4;
	public static final int DIMGROUPMINSIZE = 2;
	public static final int DIMGROUPROWMAXSIZE = 10000;
	
	//默认导入文件最大行数~普通方式
	public static final int import_max_row =100000;
    //默认导入文件最大行数~异步方式
    public static final int import_max_allRow =10000000;
    //默认导入文件最大行数参数key
	public static final String import_max_row_key ="PermImportMaxRow";
	//默认导入文件最大行数参数key
	public static final String import_max_allRow_key ="PermImportMaxAllRow";
	//临时表默认最大数量
	public static final int tempPerm_max_newRow=300000;
}
