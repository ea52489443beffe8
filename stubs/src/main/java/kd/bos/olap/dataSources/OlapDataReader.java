package kd.bos.olap.dataSources;

import java.util.List;

/**
 * Stand-in for the OLAP server client (host platform): the rows a select gave back, read one at a
 * time.
 */
public class OlapDataReader implements AutoCloseable {

	private final List<String> columns;
	private final List<Object[]> rows;
	private int index = -1;

	OlapDataReader(List<String> columns, List<Object[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	public boolean next() {
		if (index + 1 < rows.size()) {
			index++;
			return true;
		}
		index = rows.size();
		return false;
	}

	public int getFieldCount() {
		return columns.size();
	}

	/** Copies the current row into values, as many fields as both hold. */
	public void getValues(Object[] values) {
		Object[] row = rows.get(index);
		System.arraycopy(row, 0, values, 0, Math.min(row.length, values.length));
	}

	@Override
	public void close() {
		index = rows.size();
	}
}
