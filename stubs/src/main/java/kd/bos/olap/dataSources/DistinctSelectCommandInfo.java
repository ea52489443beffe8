package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP server client (host platform): the distinct member combinations of the
 * selected dimensions among the stored cells that pass the filters. Rows hold only the members;
 * with the distinct count asked for, each row starts with the number of stored cells behind it.
 */
public class DistinctSelectCommandInfo extends SelectCommandInfo {

	private static final long serialVersionUID = 1L;

	private boolean includeDistinctCount;

	public boolean isIncludeDistinctCount() {
		return includeDistinctCount;
	}

	public void setIncludeDistinctCount(boolean includeDistinctCount) {
		this.includeDistinctCount = includeDistinctCount;
	}
}
