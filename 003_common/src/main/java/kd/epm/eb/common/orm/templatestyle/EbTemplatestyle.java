/*
 * Plain ORM bean for one template style row of table t_eb_templatestyle. Annotations on each field
 * name its database column, and some declare a maximum length: 50 for name and number, 2000 for
 * each of the five JSON strings. It implements both constant interfaces, so bare names such as fid
 * and fmodel used in the annotations resolve as inherited constants. Each setter stores its
 * argument and returns this.
 */
package kd.epm.eb.common.orm.templatestyle;

import kd.epm.eb.common.utils.base.OrmColumnAnnotation;
import kd.epm.eb.common.utils.base.OrmColumnMaxLengthAnnotation;
import kd.epm.eb.common.utils.base.OrmTableAnnotation;

/**
 * 模板样式 EbTemplatestyle 实体对象ORM
 * 
 *
 */
@OrmTableAnnotation(EbTemplatestyleDbConstant.t_eb_templatestyle)
public class EbTemplatestyle implements EbTemplatestyleDbConstant,EbTemplatestyleOrmConstant {

	/**
	 * 内码
	 */
	@OrmColumnAnnotation(fid)
	private Long idLong;

	/**
	 * 所属模型
	 */
	@OrmColumnAnnotation(fmodel)
	private Long modelLong;

	/**
	 * 样式名称
	 */
	@OrmColumnAnnotation(fname)
	@OrmColumnMaxLengthAnnotation(50)
	private String nameString;

	/**
	 * 样式编码
	 */
	@OrmColumnAnnotation(fnumber)
	@OrmColumnMaxLengthAnnotation(50)
	private String numberString;

	/**
	 * 行json
	 */
	@OrmColumnAnnotation(frowjson)
	@OrmColumnMaxLengthAnnotation(2000)
	private String rowjsonString;

	/**
	 * 列json
	 */
	@OrmColumnAnnotation(fcoljson)
	@OrmColumnMaxLengthAnnotation(2000)
	private String coljsonString;

	/**
	 * 单元格json
	 */
	@OrmColumnAnnotation(fceljson)
	@OrmColumnMaxLengthAnnotation(2000)
	private String celjsonString;

	/**
	 * 头json
	 */
	@OrmColumnAnnotation(ftitjson)
	@OrmColumnMaxLengthAnnotation(2000)
	private String titjsonString;

	/**
	 * 属性json
	 */
	@OrmColumnAnnotation(fattrjson)
	@OrmColumnMaxLengthAnnotation(2000)
	private String attrjsonString;

	/**
	 * id>fid 内码
	 */
	public Long getIdLong() {
		return idLong;
	}

	/**
	 * id>fid 内码
	 */
	public EbTemplatestyle setIdLong(Long idLong) {
		// Returning this allows chained calls, e.g. new
		// EbTemplatestyle().setIdLong(1L).setModelLong(2L).setNameString("a").
		this.idLong = idLong;
		return this;
	}

	/**
	 * model>fmodel 所属模型
	 */
	public Long getModelLong() {
		return modelLong;
	}

	/**
	 * model>fmodel 所属模型
	 */
	public EbTemplatestyle setModelLong(Long modelLong) {
		this.modelLong = modelLong;
		return this;
	}

	/**
	 * name>fname 样式名称
	 */
	public String getNameString() {
		return nameString;
	}

	/**
	 * name>fname 样式名称
	 */
	public EbTemplatestyle setNameString(String nameString) {
		// The setter does not check the 50-character limit that the annotation declares on this
		// field.
		this.nameString = nameString;
		return this;
	}

	/**
	 * number>fnumber 样式编码
	 */
	public String getNumberString() {
		return numberString;
	}

	/**
	 * number>fnumber 样式编码
	 */
	public EbTemplatestyle setNumberString(String numberString) {
		this.numberString = numberString;
		return this;
	}

	/**
	 * rowjson>frowjson 行json
	 */
	public String getRowjsonString() {
		return rowjsonString;
	}

	/**
	 * rowjson>frowjson 行json
	 */
	public EbTemplatestyle setRowjsonString(String rowjsonString) {
		// The 2000-character limit on this JSON column is only declared by annotation, and the
		// same applies to the other JSON setters below. Values are stored here without any check.
		this.rowjsonString = rowjsonString;
		return this;
	}

	/**
	 * coljson>fcoljson 列json
	 */
	public String getColjsonString() {
		return coljsonString;
	}

	/**
	 * coljson>fcoljson 列json
	 */
	public EbTemplatestyle setColjsonString(String coljsonString) {
		this.coljsonString = coljsonString;
		return this;
	}

	/**
	 * celjson>fceljson 单元格json
	 */
	public String getCeljsonString() {
		return celjsonString;
	}

	/**
	 * celjson>fceljson 单元格json
	 */
	public EbTemplatestyle setCeljsonString(String celjsonString) {
		this.celjsonString = celjsonString;
		return this;
	}

	/**
	 * titjson>ftitjson 头json
	 */
	public String getTitjsonString() {
		return titjsonString;
	}

	/**
	 * titjson>ftitjson 头json
	 */
	public EbTemplatestyle setTitjsonString(String titjsonString) {
		this.titjsonString = titjsonString;
		return this;
	}

	/**
	 * attrjson>fattrjson 属性json
	 */
	public String getAttrjsonString() {
		return attrjsonString;
	}

	/**
	 * attrjson>fattrjson 属性json
	 */
	public EbTemplatestyle setAttrjsonString(String attrjsonString) {
		this.attrjsonString = attrjsonString;
		return this;
	}
}
