package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OLAP server client (host platform): the members a command keeps on one
 * dimension.
 */
public class DimensionFilterItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> values;

	public DimensionFilterItem(String name, List<String> values) {
		this.name = name;
		this.values = values == null ? new ArrayList<>() : values;
	}

	public DimensionFilterItem(String name, String... values) {
		this(name, values == null ? null : new ArrayList<>(Arrays.asList(values)));
	}

	public String getName() {
		return name;
	}

	public List<String> getValues() {
		return values;
	}
}
