package kd.epm.eb.ebBusiness.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * A query of one cube: the dimensions to read, the members each is filtered to and the measures
 * to fetch.
 */
public class SQLBuilder {

	private final String cubeNumber;

	/**
	 * Dimensions are handed to the query in the order added.
	 */
	private final List<String> selectFields = new ArrayList<>(16);

	private final List<String> measures = new ArrayList<>(4);

	private final List<Filter> filters = new ArrayList<>(16);

	public SQLBuilder(String cubeNumber) {
		this.cubeNumber = cubeNumber;
	}

	public String getCubeNumber() {
		return cubeNumber;
	}

	public SQLBuilder addSelectField(String dimension) {
		selectFields.add(dimension);
		return this;
	}

	/**
	 * The members array is kept as given, not copied.
	 */
	public SQLBuilder addFilter(String dimension, String... members) {
		filters.add(new Filter(dimension, members));
		return this;
	}

	public SQLBuilder addMeasures(String... names) {
		Collections.addAll(measures, names);
		return this;
	}

	public String[] getSelectField() {
		return selectFields.toArray(new String[0]);
	}

	public String[] getMeasures() {
		return measures.toArray(new String[0]);
	}

	/**
	 * Gives the live list, so changes to it reach later commands.
	 */
	public List<Filter> getFilters() {
		return filters;
	}

	/**
	 * The query as the OLAP server takes it.
	 */
	public SelectCommandInfo getCommandInfo() {
		// A new command each call, so what a caller sets on it does not reach the builder.
		SelectCommandInfo info = new SelectCommandInfo();
		info.addDims(getSelectField());
		info.addMeasures(getMeasures());
		// A dimension added twice gives two filters.
		for (Filter filter : filters)
			info.addFilter(filter.p1, filter.p2);
		return info;
	}

	/**
	 * The members (p2) one dimension (p1) is filtered to.
	 */
	public static class Filter {

		public final String p1;

		public final String[] p2;

		public Filter(String p1, String[] p2) {
			this.p1 = p1;
			this.p2 = p2;
		}
	}
}
