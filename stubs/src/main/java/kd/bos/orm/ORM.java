// Stand-in for the host platform's ORM: queries and types over the one in-memory store (EntityStore).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	public DynamicObjectType getDataEntityType(String entityName) {
		return EntityStore.get().typeOf(entityName);
	}

	/** One page of the query's rows: limit rows from the start-th (counting from 0). */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
		EntityStore.QueryResult r = EntityStore.get().query(entityName, selectFields, filters, orderBys, -1);
		int from = Math.min(Math.max(start, 0), r.rows.size());
		int to = limit < 0 ? r.rows.size() : Math.min(from + limit, r.rows.size());
		List<Object[]> rows = new ArrayList<>(r.rows.subList(from, to));
		return new MemDataSet(RowMeta.of(r.fields, rows), rows);
	}

	/** The query's rows without repeats when distinct is asked for. */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
			WithDistinctable distinct) {
		EntityStore.QueryResult r = EntityStore.get().query(entityName, selectFields, filters, orderBys, -1);
		List<Object[]> rows = r.rows;
		if (distinct != null && distinct.isDistinct()) {
			Set<List<Object>> seen = new LinkedHashSet<>();
			rows = new ArrayList<>();
			for (Object[] row : r.rows) {
				if (seen.add(java.util.Arrays.asList(row))) {
					rows.add(row);
				}
			}
		}
		if (top > 0 && rows.size() > top) {
			rows = new ArrayList<>(rows.subList(0, top));
		}
		return new MemDataSet(RowMeta.of(r.fields, rows), rows);
	}

	public int count(String algoKey, String entityName, QFilter[] filters) {
		return EntityStore.get().query(entityName, "id", filters, null, -1).rows.size();
	}

	/** The rows of a DataSet (read to its end) as plain data entities named after its columns. */
	public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
		List<String> fields = new ArrayList<>();
		for (String name : ds.getRowMeta().getFieldNames()) {
			fields.add(name);
		}
		List<Object[]> rows = new ArrayList<>();
		for (Row row : ds) {
			Object[] values = new Object[fields.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			rows.add(values);
		}
		return QueryServiceHelper.toCollection("plain", new EntityStore.QueryResult(fields, rows));
	}
}
