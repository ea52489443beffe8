package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

/**
 * Where the row/column partitions of a dynamic template start (an Excel position such as "B3").
 */
public class PartitionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * An Excel position such as "B3", stored as given and not checked here. Null until set.
	 */
	private String startposition;

	public PartitionInfo() {
	}

	public PartitionInfo(String startposition) {
		this.startposition = startposition;
	}

	public String getStartposition() {
		return startposition;
	}

	public void setStartposition(String startposition) {
		this.startposition = startposition;
	}
}
