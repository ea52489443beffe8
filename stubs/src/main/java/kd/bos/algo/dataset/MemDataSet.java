// Part of the host platform stand-in: a DataSet over rows held in memory (a query's or an SQL result).
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int pos;
	private boolean closed;

	public MemDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean isEmpty() {
		return pos >= rows.size();
	}

	@Override
	public boolean hasNext() {
		if (closed) {
			throw new IllegalStateException("DataSet is closed");
		}
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return new MemRow(meta, rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	/** The rows not read yet, as a new DataSet; this one reads on unchanged. */
	@Override
	public DataSet copy() {
		return new MemDataSet(meta, new ArrayList<>(rows.subList(pos, rows.size())));
	}

	/** The rows not read yet that pass filter; this one is used up. */
	@Override
	public DataSet where(FilterFunction filter) {
		List<Object[]> kept = new ArrayList<>();
		while (pos < rows.size()) {
			Object[] values = rows.get(pos++);
			if (filter.test(new MemRow(meta, values))) {
				kept.add(values);
			}
		}
		return new MemDataSet(meta, kept);
	}

	@Override
	public void close() {
		closed = true;
	}
}
