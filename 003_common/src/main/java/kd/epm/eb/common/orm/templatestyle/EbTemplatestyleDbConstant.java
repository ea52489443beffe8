package kd.epm.eb.common.orm.templatestyle;

/**
 * 模板样式 EbTemplatestyle 实体对象常量 - 数据库
 * 
 *
 */
public interface EbTemplatestyleDbConstant {
	/**
	 * Table name used by the OrmTableAnnotation on EbTemplatestyle; each column constant must
	 * match its field annotation there.
	 */
	final String t_eb_templatestyle = "t_eb_templatestyle";

	/**
	 * Entity 内码
	 */
	final String fid = "fid";

	/**
	 * Entity 所属模型
	 */
	final String fmodel = "fmodel";

	/**
	 * Entity 样式名称
	 */
	final String fname = "fname";

	/**
	 * Entity 样式编码
	 */
	final String fnumber = "fnumber";

	/**
	 * Entity 行json
	 */
	final String frowjson = "frowjson";

	/**
	 * Entity 列json
	 */
	final String fcoljson = "fcoljson";

	/**
	 * Entity 单元格json
	 */
	final String fceljson = "fceljson";

	/**
	 * Entity 头json
	 */
	final String ftitjson = "ftitjson";

	/**
	 * Entity 属性json
	 */
	final String fattrjson = "fattrjson";

}
