package kd.epm.eb.ebBusiness.sql;

import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * A query of one cube: the dimensions to read, the members each is filtered to and the measures
 * to fetch.
 */
public class SQLBuilder {

	private final String cubeNumber;

	private final SelectCommandInfo commandInfo = new SelectCommandInfo();

	public SQLBuilder(String cubeNumber) {
		this.cubeNumber = cubeNumber;
	}

	public String getCubeNumber() {
		return cubeNumber;
	}

	public SQLBuilder addSelectField(String dimension) {
		commandInfo.addDims(dimension);
		return this;
	}

	public SQLBuilder addFilter(String dimension, String... members) {
		commandInfo.addFilter(dimension, members);
		return this;
	}

	public SQLBuilder addMeasures(String... measures) {
		commandInfo.addMeasures(measures);
		return this;
	}

	public SelectCommandInfo getCommandInfo() {
		return commandInfo;
	}
}
