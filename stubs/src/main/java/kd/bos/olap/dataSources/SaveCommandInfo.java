package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OLAP server client (host platform): a save of cells. Each row given to the
 * writer holds the members of the dimensions, in the order given here, then the measure values;
 * the fixed dimensions complete every row. Increment adds to the stored value; a null value
 * clears the cell.
 */
public class SaveCommandInfo extends CommandInfo {

	private static final long serialVersionUID = 1L;

	private final List<String> dimensions = new ArrayList<>();
	private List<String> measures = new ArrayList<>();
	private List<FixedDimension> fixedDimensions = new ArrayList<>();
	private boolean increment;
	private boolean ignoreDataLock;
	private boolean disallowLockData;

	public void addDimensions(String... dims) {
		dimensions.addAll(Arrays.asList(dims));
	}

	public List<String> getDimensions() {
		return dimensions;
	}

	public void setMeasures(String[] measures) {
		this.measures = new ArrayList<>(Arrays.asList(measures));
	}

	public List<String> getMeasures() {
		return measures;
	}

	public void setFixedDimensions(List<FixedDimension> fixedDimensions) {
		this.fixedDimensions = fixedDimensions == null ? new ArrayList<>() : new ArrayList<>(fixedDimensions);
	}

	public List<FixedDimension> getFixedDimensions() {
		return fixedDimensions;
	}

	public boolean isIncrement() {
		return increment;
	}

	public void setIncrement(boolean increment) {
		this.increment = increment;
	}

	public boolean isIgnoreDataLock() {
		return ignoreDataLock;
	}

	/** Writes into a locked scope as if it were not locked. */
	public void setIgnoreDataLock(boolean ignoreDataLock) {
		this.ignoreDataLock = ignoreDataLock;
	}

	public boolean isDisallowLockData() {
		return disallowLockData;
	}

	/** A row in a locked scope fails the save; otherwise such rows are left out. */
	public void setDisallowLockData(boolean disallowLockData) {
		this.disallowLockData = disallowLockData;
	}
}
