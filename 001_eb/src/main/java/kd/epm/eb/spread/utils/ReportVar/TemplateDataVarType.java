/*
 * Carries a template's id, name and stored data as text, plus a flag for whether it uses
 * variables, through plain accessors with no checks.
 */
package kd.epm.eb.spread.utils.ReportVar;

/**
 * A template's stored data and whether it uses variables.
 */
public class TemplateDataVarType {

	private Long tempId;

	/**
	 * Boxed, so it stays null until set and must be checked before unboxing.
	 */
	private Boolean isVar;

	private String data;

	private String name;

	public Long getTempId() {
		return tempId;
	}

	public void setTempId(Long tempId) {
		this.tempId = tempId;
	}

	public Boolean getIsVar() {
		return isVar;
	}

	public void setIsVar(Boolean isVar) {
		this.isVar = isVar;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
