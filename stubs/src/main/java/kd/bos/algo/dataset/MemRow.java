// Part of the host platform stand-in: a DataSet row held in memory.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class MemRow extends AbstractRow {

	private final RowMeta meta;
	private final Object[] values;

	public MemRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public int size() {
		return values.length;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public Object get(String field) {
		return values[meta.getFieldIndex(field)];
	}
}
