// Stand-in for the host platform's DataSet: a result read once, row by row, then closed.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean isEmpty();

	DataSet copy();

	DataSet where(FilterFunction filter);

	@Override
	void close();
}
