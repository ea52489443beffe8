// Stand-in for the host platform: a row condition for DataSet.where.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract boolean test(Row row);
}
