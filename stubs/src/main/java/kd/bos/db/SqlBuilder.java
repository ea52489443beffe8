// Stand-in for the host platform's SqlBuilder: SQL text built in pieces, with its parameters in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.Values;

public class SqlBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null) {
			for (Object v : values) {
				params.add(v);
			}
		}
		return this;
	}

	/** " field in (?, ?, ...)" with the values as parameters; an empty list matches nothing. */
	public SqlBuilder appendIn(String field, Object values) {
		return in(field, values, false);
	}

	private SqlBuilder in(String field, Object values, boolean not) {
		List<Object> list = Values.asList(values);
		if (list.isEmpty()) {
			sql.append(not ? " 1 = 1 " : " 1 = 0 ");
			return this;
		}
		sql.append(' ').append(field).append(not ? " not in (" : " in (");
		for (int i = 0; i < list.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(list.get(i));
		}
		sql.append(") ");
		return this;
	}

	public SqlBuilder appendIn(String field, Collection<?> values) {
		return appendIn(field, (Object) values);
	}

	public SqlBuilder appendIn(String field, Object[] values) {
		return appendIn(field, (Object) values);
	}

	public SqlBuilder appendIn(String field, long[] values) {
		return appendIn(field, (Object) values);
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	public boolean isEmpty() {
		return sql.length() == 0;
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
