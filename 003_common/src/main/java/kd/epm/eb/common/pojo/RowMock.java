/*
 * Serves a fixed array of values as a dataset row, which can be read by position or by field name
 * through a name-to-index map.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

import org.jetbrains.annotations.NotNull;

/**
 * 模拟行数据
 */
public class RowMock extends AbstractRow {
	private Map<String, Integer> keyIndexMap;
	private Object[] values;

	public RowMock(@NotNull Map<String, Integer> keyIndexMap, @NotNull Object[] values ) {
		this.keyIndexMap = keyIndexMap;
		this.values = values;
	}

	@Override
	public Object[] values() {
		return this.values;
	}

	@Override
	public RowMeta getRowMeta() {
		// No row metadata is kept, so this always returns null.
		return null;
	}

	@Override
	public int size() {
		return this.values.length;
	}

	@Override
	public Object get(int i) {
		// An index at or past the end yields null instead of throwing. A negative index still
		// throws ArrayIndexOutOfBoundsException.
		if(i < this.values.length){
			return this.values[i];
		}
		return null;
	}

	@Override
	public Object get(String field) {
		// An unknown field name yields null. A mapped index beyond the array also yields null,
		// through get(int).
		Integer index = this.keyIndexMap.get(field);
		if( index == null ){
			return null;
		}
		return get(index.intValue());
	}
}
