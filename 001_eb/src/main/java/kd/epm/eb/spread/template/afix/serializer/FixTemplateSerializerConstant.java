/*
 * Defines string keys for fixed-template serialization, adding to the keys it inherits from
 * EBserialConstant. Every member is a public static final String, so the class holds no state and
 * needs no instance. Code refers to a constant here rather than repeating the literal. The
 * comments group the constants into report, area, floating, title, offset, hyperlink, sort,
 * total-row and sequence-column keys. Code matching a key only compares the string value, so
 * editing a value changes the key itself, while renaming a constant does not.
 */
package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.spreadmanager.serializer.EBserialConstant;

/**
 * Extending EBserialConstant lets callers reach the inherited keys through this class name as well
 * as the ones declared here.
 */
public class FixTemplateSerializerConstant extends EBserialConstant {
	
	//report
	public static final String HIDEDIMENTRY = "hidentry";
	public static final String VIEWPOINTMEMBENTRY = "viewentry";
	public static final String AREAVIEWPOINTMEMBENTRY = "areaviewentry";
	public static final String DIMENSIONVIEWS = "dimemsionViews"; // AreaSheet的页面维度
	public static final String PAGEMEMBENTRY = "pageentry";
	public static final String MEMBER = "mem";
	public static final String EXPROP = "exprop";
	public static final String TEMPLATEBASEINFO = "baseinfo";
	public static final String METRICCELLSTYLE = "metriccellstyle";
	public static final String METRICNUM = "metricnum";
	public static final String DT = "dt";
	public static final String FM = "fm";
	public static final String USERPTUNIT = "userptunit";//小数点位
	public static final String UNIT = "unit";//单位
	public static final String MUSTINPUT = "mustinput";
	public static final String ROWCOLDIMS = "rowcolDims";
	public static final String AREARANGES = "areaRanges";
	public static final String DIMENSIONMEMBER_NUM = "dimmemnum";
	public static final String DIMENSIONMEMBER_LONGNUM = "dimmemlongnum";
	public static final String DIMENSIONMEMBER_TYPE = "dimmemtype";
	public static final String DIMENSION_NUM = "dimnum";
	public static final String SCOPE = "scope";
	public static final String EXPROP_NUM = "expropnum";
	public static final String TEMPLATEID = "templateid";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String MODEL_ID = "model";
	public static final String DATASET_ID = "dataset";
	public static final String TEMPLATE_CATALOG = "catalog"; //模板目录
	public static final String DATAUNIT = "dataunit";
	public static final String TEMPLATETYPE = "templatetype"; // 导入模板类型
	public static final String VARBASEFOREB = "varbaseforeb"; // 导入模板的变动基准
	public static final String SPREADTYPE = "spreadType";
	
	public static final String TASKID = "taskid";
	public static final String TASKDIMMAP = "taskDimMap";
	public static final String SYSDIMMAP = "sysDimMap";
	public static final String ISDIMRELATION = "isDimRelation";
	
	public static final String ISREADONLY = "isReadOnly"; //关联数据集只读
	
	public static final String DIMRELATION = "dimRelation";//维度是否关联，为true，是关联数据集维度。
	
	//area
	public static final String AREARANGE = "areaRange";
	public static final String ROWDIMS = "rowdims";
	public static final String COLDIMS = "coldims";
	public static final String ROWHEADERS = "rowheaders";
	public static final String COLHEADERS = "colheaders";
	
	public static final String AREASHEET = "areaSheet"; //事务财务报表表结构直接对应的sheet

	//floating
	//是否浮动结构
	public static final String FLOATONWHERE = "floatOnWhere";
	//浮动区域
	public static final String FLOATINFOS = "floatInfos";
	
	/**
	 * STARPOSITION holds "startPosition", spelled out in full unlike the constant name.
	 */
	public static final String STARPOSITION = "startPosition";
	public static final String DIMPROPERTY = "DimPropertys"; // "DimPropertys"为前端页面传输数据的标识
	public static final String USERSTYLE = "userStyle";
	public static final String HASCELLHYPERLINKINFO = "hasCellHyperLinkInfo";	// cell 内部连接
	
	//标题设置
	public static final String FIX_TEMPLATE_TITLE = "titles";
	/**
	 * The title keys use a short "t" prefix in their values, so TITLE_PREFIX is "tPrefix" and
	 * TITLE_SUFFIX is "tSuffix", distinct from the plain PREFIX and SUFFIX keys further down.
	 */
	public static final String TITLE_RANGE = "tRange";
	public static final String TITLE_START_POSITION = "tSPosition";
	public static final String TITLE_END_POSITION = "tEPosition";
	public static final String TITLE_PREFIX = "tPrefix";
	public static final String TITLE_DIMENSION = "tDim";
	public static final String TITLE_SPLIT_TYPE = "tSpType";
	public static final String TITLE_SPLIT_COUNT = "tSpCount";
	public static final String TITLE_SUFFIX = "tSuffix";
	//位置偏移量
	public static final String ROW_OFFSET = "row_offset";
	public static final String COL_OFFSET = "col_offset";
	public static final String ROWEND_OFFSET = "rowEnd_offset";
	public static final String COLEND_OFFSET = "colEnd_offset";
	public static final String LOCKCOLS = "lockcols";
	public static final String FLOATDIM = "floatDim";
	public static final String ADDNEWPARENTNUMBER = "addpnumber";
	
	public static final String RANGE_TYPE = "rangeType";
	public static final String FILTER_TOPITEMS = "filterTopItems";
	public static final String RC_PARTITION = "partition";
	public static final String ISFLOAT = "isFloat";
	public static final String ISQuickAddNew = "isQAdd";
	public static final String ISEXCLUDE = "isExclude";
	public static final String ROWCOLDIMENTITYS = "rowColDimensionEntries";
	public static final String STATUS = "satatus";
	public static final String FORMULAMAP = "formulaMap";
	
	/**
	 * The next four keys have one- or two-letter values and are grouped with CELL_HYPER_LINK only
	 * by their name prefix.
	 */
	public static final String OUT_AREA_HYPERLINK = "outAreaHyperLink";
	public static final String CELL_HYPER_LINK = "cellHyperLink";
	public static final String CELL_HYPER_LINK_R = "r";
	public static final String CELL_HYPER_LINK_C = "c";
	public static final String CELL_HYPER_LINK_V = "v";
	public static final String CELL_HYPER_LINK_ID = "id";

	//点状结构动态过滤信息
	public static final String FILTERDIMS = "filterDims";
	//点状结构动态排序信息
	public static final String TOTALROWSORTINFOS = "totalRowSortInfos";
	//点状结构动态排序信息使用字段
	public static final String LEVELCOMBO = "levelCombo";
	/**
	 * The sort keys include generic values such as "index" and "custom"; DIMNUMBER ("dimnumber")
	 * is a different key from DIMENSION_NUM ("dimnum").
	 */
	public static final String SORTORDER = "sortOrder";
	public static final String ORDERBY = "orderBy";
	public static final String INDEX = "index";
	public static final String DIMNUMBER = "dimnumber";
	public static final String CUSTOM = "custom";

	//点状结构合计行格式动态设置
	public static final String TOTALROWFORMATINFOS = "totalRowFormatInfos";

	//点状结构合计格式
	public static final String FORMAT = "format";
	//点状结构合计后缀
	public static final String SUFFIX = "suffix";
	//点状结构合计前缀
	public static final String PREFIX = "prefix";
	// 序号列
	public static final String SEQCOL = "seqcol";
	/**
	 * SEQSTART keeps the all-lowercase style of SEQCOL, while SEQ_PREFIX and SEQ_SUFFIX hold
	 * camel-case values.
	 */
	public static final String SEQSTART = "seqstart";
	public static final String SEQ_PREFIX = "seqPrefix";
	public static final String SEQ_SUFFIX = "seqSuffix";

	public static final String TOTALROWNEEDSEQ = "totalRowNeedSeq";
	public static final String FIXREPORTROWSEQDTO = "fixReportRowSeqDto";
}
