// Stand-in for the host platform: a row over an array of values; the typed reads convert the value found.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.Values;

public abstract class AbstractRow implements Row {

	public abstract Object[] values();

	@Override
	public String getString(String field) {
		return Values.toStr(get(field));
	}

	@Override
	public String getString(int index) {
		return Values.toStr(get(index));
	}

	@Override
	public Long getLong(String field) {
		Object v = get(field);
		return v == null ? null : Values.toLong(v);
	}

	@Override
	public Long getLong(int index) {
		Object v = get(index);
		return v == null ? null : Values.toLong(v);
	}

	@Override
	public Integer getInteger(String field) {
		Object v = get(field);
		return v == null ? null : Values.toInt(v);
	}

	@Override
	public Integer getInteger(int index) {
		Object v = get(index);
		return v == null ? null : Values.toInt(v);
	}

	@Override
	public Boolean getBoolean(String field) {
		Object v = get(field);
		return v == null ? null : Values.toBool(v);
	}

	@Override
	public Boolean getBoolean(int index) {
		Object v = get(index);
		return v == null ? null : Values.toBool(v);
	}

	@Override
	public BigDecimal getBigDecimal(String field) {
		return Values.toDecimal(get(field));
	}

	@Override
	public BigDecimal getBigDecimal(int index) {
		return Values.toDecimal(get(index));
	}

	@Override
	public Date getDate(String field) {
		return Values.toDate(get(field));
	}

	@Override
	public Date getDate(int index) {
		return Values.toDate(get(index));
	}

	@Override
	public Timestamp getTimestamp(String field) {
		Date d = getDate(field);
		return d == null ? null : new Timestamp(d.getTime());
	}

	@Override
	public Timestamp getTimestamp(int index) {
		Date d = getDate(index);
		return d == null ? null : new Timestamp(d.getTime());
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(values());
	}
}
