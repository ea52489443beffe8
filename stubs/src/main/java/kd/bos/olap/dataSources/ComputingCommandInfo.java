package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the OLAP server client (host platform): assigns cells of the main dimension from
 * expressions, within the members the filters keep on the other dimensions. A null result clears
 * the cell.
 */
public class ComputingCommandInfo extends CommandInfo {

	private static final long serialVersionUID = 1L;

	private List<DimensionFilterItem> filter = new ArrayList<>();
	private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
	private String mainMeaName;
	private String mainDimName;

	public List<DimensionFilterItem> getFilter() {
		return filter;
	}

	public void setFilter(List<DimensionFilterItem> filter) {
		this.filter = filter == null ? new ArrayList<>() : new ArrayList<>(filter);
	}

	public List<FelLambdaExpressionItem> getExpressionItems() {
		return expressionItems;
	}

	public String getMainMeaName() {
		return mainMeaName;
	}

	public void setMainMeaName(String mainMeaName) {
		this.mainMeaName = mainMeaName;
	}

	public String getMainDimName() {
		return mainDimName;
	}

	public void setMainDimName(String mainDimName) {
		this.mainDimName = mainDimName;
	}
}
