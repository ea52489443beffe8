package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OLAP server client (host platform): a named scope of cube data (members per
 * dimension), used by data-lock rules.
 */
public class CubeDataScopeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final LinkedHashMap<String, List<String>> filters = new LinkedHashMap<>();

	public CubeDataScopeItem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addFilter(String dimension, String... members) {
		filters.put(dimension, new ArrayList<>(Arrays.asList(members)));
	}

	public Map<String, List<String>> getFilters() {
		return filters;
	}
}
