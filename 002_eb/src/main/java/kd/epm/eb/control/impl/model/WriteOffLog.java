package kd.epm.eb.control.impl.model;

import java.util.List;

import kd.epm.eb.control.face.IControlParam;

/**
 * One write-off for the control log: the source bill it writes off (entity and the properties that
 * hold its id, entry id and value), the property of the current bill that names it, whether
 * occupations or executions are written off, and the write-off lines.
 */
public class WriteOffLog {

	/**
	 * Every property here is a plain name, held exactly as given, and null until its setter runs.
	 */
	private String sourceEntityNumber;

	private String sourceIdProp;

	private String entryIdProp;

	private String valueProp;

	private String targetApplyProp;

	/**
	 * True when occupations are written off, false when executions are. It stays false until set.
	 */
	private boolean occupation;

	private List<IControlParam> controlParams;

	public String getSourceEntityNumber() {
		return sourceEntityNumber;
	}

	public void setSourceEntityNumber(String sourceEntityNumber) {
		this.sourceEntityNumber = sourceEntityNumber;
	}

	public String getSourceIdProp() {
		return sourceIdProp;
	}

	public void setSourceIdProp(String sourceIdProp) {
		this.sourceIdProp = sourceIdProp;
	}

	public String getEntryIdProp() {
		return entryIdProp;
	}

	public void setEntryIdProp(String entryIdProp) {
		this.entryIdProp = entryIdProp;
	}

	public String getValueProp() {
		return valueProp;
	}

	public void setValueProp(String valueProp) {
		this.valueProp = valueProp;
	}

	public String getTargetApplyProp() {
		return targetApplyProp;
	}

	public void setTargetApplyProp(String targetApplyProp) {
		this.targetApplyProp = targetApplyProp;
	}

	public boolean isOccupation() {
		return occupation;
	}

	public void setOccupation(boolean occupation) {
		this.occupation = occupation;
	}

	public List<IControlParam> getControlParams() {
		return controlParams;
	}

	/**
	 * The list reference is stored as passed. The getter hands back that same instance, so changes
	 * on either side are shared. It is null until set.
	 */
	public void setControlParams(List<IControlParam> controlParams) {
		this.controlParams = controlParams;
	}
}
