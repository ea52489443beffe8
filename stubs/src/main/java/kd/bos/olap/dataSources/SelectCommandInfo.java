package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OLAP server client (host platform): a select of cells. Each row read back
 * holds the measures first, then the members of the dimensions, in the order given here. A null
 * dimension list reads all the cube's dimensions.
 */
public class SelectCommandInfo extends CommandInfo {

	private static final long serialVersionUID = 1L;

	private List<String> dimensions = new ArrayList<>();
	private final List<String> measures = new ArrayList<>();
	private List<DimensionFilterItem> filter = new ArrayList<>();
	private boolean excludeNull;
	private boolean excludeDynamicCalcResult;
	private boolean excludeNullOrDefault;
	private int top;
	private DynamicCalcVersion _dynamicCalcVersion = DynamicCalcVersion.V1;

	public void addDims(String... dims) {
		if (dimensions == null) {
			dimensions = new ArrayList<>();
		}
		for (String dim : dims) {
			if (!dimensions.contains(dim)) {
				dimensions.add(dim);
			}
		}
	}

	public void setDimensions(List<String> dimensions) {
		this.dimensions = dimensions == null ? null : new ArrayList<>(dimensions);
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public void addMeasures(String... names) {
		for (String name : names) {
			if (!measures.contains(name)) {
				measures.add(name);
			}
		}
	}

	public List<String> getMeasures() {
		return measures;
	}

	/** A second filter on the same dimension replaces the first one's members. */
	public void addFilter(String dimension, String... members) {
		List<String> values = members == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(members));
		for (DimensionFilterItem item : filter) {
			if (item.getName().equals(dimension)) {
				item.getValues().clear();
				item.getValues().addAll(values);
				return;
			}
		}
		filter.add(new DimensionFilterItem(dimension, values));
	}

	public List<DimensionFilterItem> getFilter() {
		return filter;
	}

	public void setFilter(List<DimensionFilterItem> filter) {
		this.filter = filter == null ? new ArrayList<>() : filter;
	}

	public boolean isExcludeNull() {
		return excludeNull;
	}

	public void setExcludeNull(boolean excludeNull) {
		this.excludeNull = excludeNull;
	}

	public boolean isExcludeDynamicCalcResult() {
		return excludeDynamicCalcResult;
	}

	public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
		this.excludeDynamicCalcResult = excludeDynamicCalcResult;
	}

	public boolean isExcludeNullOrDefault() {
		return excludeNullOrDefault;
	}

	public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
		this.excludeNullOrDefault = excludeNullOrDefault;
	}

	public int getTop() {
		return top;
	}

	/** At most this many rows; 0 reads all. */
	public void setTop(int top) {
		this.top = top;
	}

	public DynamicCalcVersion getDynamicCalcVersion() {
		return _dynamicCalcVersion;
	}

	public void setDynamicCalcVersion(DynamicCalcVersion version) {
		this._dynamicCalcVersion = version;
	}
}
