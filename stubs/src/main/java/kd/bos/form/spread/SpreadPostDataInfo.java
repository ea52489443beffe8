/* Stand-in for the host platform (kd.bos forms): a plain working replacement so the project builds and runs; not the platform's own code. */
package kd.bos.form.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a spreadsheet control posts with an event: the selected rows and columns (and selection
 * ranges), the parameters of an invoked method, and changed cells as {"values": [{r, c, v}, ...]}.
 */
public class SpreadPostDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<Integer> selRows = new ArrayList<>();
	private List<Integer> selCols = new ArrayList<>();
	private List<Map<String, Object>> selections = new ArrayList<>();
	private LinkedHashMap<String, Object> invokeParams = new LinkedHashMap<>();
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();

	public List<Integer> getSelRows() {
		return selRows;
	}

	public void setSelRows(List<Integer> selRows) {
		this.selRows = selRows;
	}

	public List<Integer> getSelCols() {
		return selCols;
	}

	public void setSelCols(List<Integer> selCols) {
		this.selCols = selCols;
	}

	public List<Map<String, Object>> getSelections() {
		return selections;
	}

	public void setSelections(List<Map<String, Object>> selections) {
		this.selections = selections;
	}

	public LinkedHashMap<String, Object> getInvokeParams() {
		return invokeParams;
	}

	public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
		this.invokeParams = invokeParams;
	}

	/** The changed cells, each {r, c, v}. */
	@SuppressWarnings("unchecked")
	public List<LinkedHashMap<String, Object>> getValues() {
		Object cells = values.get("values");
		return cells == null ? new ArrayList<>() : (List<LinkedHashMap<String, Object>>) cells;
	}

	/** The posted payload of changed cells: {"values": [{r, c, v}, ...]}. */
	public void setValues(LinkedHashMap<String, Object> values) {
		this.values = values == null ? new LinkedHashMap<>() : values;
	}
}
