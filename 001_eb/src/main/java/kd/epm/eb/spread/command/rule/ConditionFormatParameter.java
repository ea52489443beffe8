package kd.epm.eb.spread.command.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.command.rangedefined.CellArea;

/**
 * A conditional format for the spreadsheet: the cells it applies to, the sheet index, the rule
 * method of the control and that method's parameters.
 */
public class ConditionFormatParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both lists start empty, not null, with room for four items. The setters replace them with
	 * whatever is passed, null included.
	 */
	private List<CellArea> ranges = new ArrayList<>(4);

	/**
	 * An int, so a sheet index that was never set reads as 0.
	 */
	private int si;

	private String methodName;

	private List<Object> parameters = new ArrayList<>(4);

	public List<CellArea> getRanges() {
		return ranges;
	}

	public void setRanges(List<CellArea> ranges) {
		this.ranges = ranges;
	}

	public int getSi() {
		return si;
	}

	public void setSi(int si) {
		this.si = si;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}
}
