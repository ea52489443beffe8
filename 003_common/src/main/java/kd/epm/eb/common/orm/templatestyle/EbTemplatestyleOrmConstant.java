package kd.epm.eb.common.orm.templatestyle;

/**
 * 模板样式 EbTemplatestyle 实体对象常量 - ORM
 * 
 *
 */
public interface EbTemplatestyleOrmConstant {
	/**
	 * 实体编码
	 */
	final String eb_templatestyle = "eb_templatestyle";

	/**
	 * id>fid 内码
	 */
	final String id = "id";

	/**
	 * model>fmodel 所属模型
	 */
	final String model = "model";

	/**
	 * name>fname 样式名称
	 */
	final String name = "name";

	/**
	 * number>fnumber 样式编码
	 */
	final String number = "number";

	/**
	 * rowjson>frowjson 行json
	 */
	final String rowjson = "rowjson";

	/**
	 * coljson>fcoljson 列json
	 */
	final String coljson = "coljson";

	/**
	 * celjson>fceljson 单元格json
	 */
	final String celjson = "celjson";

	/**
	 * attrjson>fattrjson 属性json
	 */
	final String attrjson = "attrjson";

	/**
	 * titjson>ftitjson 头json
	 */
	final String titjson = "titjson";

}
