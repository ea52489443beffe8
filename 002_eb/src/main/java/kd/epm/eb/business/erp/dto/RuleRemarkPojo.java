/*
 * Holds the name, formula display text and dimension number range used to describe a rule remark,
 * with chainable setters.
 */
package kd.epm.eb.business.erp.dto;

import java.io.Serializable;

public class RuleRemarkPojo implements Serializable {

	private static final long serialVersionUID = -1L;
	
	/**
	 * name
	 */
	private String nameString;
	/**
	 * formulashow 
	 */
	private String formulashowString;
	
	/**
	 * 维度编号 范围
	 */
	private String dimensionNumberString;

	public String getNameString() {
		return nameString;
	}

	/**
	 * Each setter returns this, so the three values can be set in one chained expression.
	 */
	public RuleRemarkPojo setNameString(String nameString) {
		this.nameString = nameString;
		return this;
	}

	public String getFormulashowString() {
		return formulashowString;
	}

	public RuleRemarkPojo setFormulashowString(String formulashowString) {
		this.formulashowString = formulashowString;
		return this;
	}

	public String getDimensionNumberString() {
		return dimensionNumberString;
	}

	public RuleRemarkPojo setDimensionNumberString(String dimensionNumberString) {
		this.dimensionNumberString = dimensionNumberString;
		return this;
	}

	
	
}
