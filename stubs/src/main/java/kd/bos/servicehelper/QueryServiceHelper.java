// Stand-in for the host platform's QueryServiceHelper: queries over the one in-memory store with QFilter,
// selected fields (paths such as "model.id", aliases with "as"), order by and top.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return toCollection(entityName, EntityStore.get().query(entityName, selectFields, filters, orderBys, top));
	}

	public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	/** Query rows as plain objects whose properties are the selected fields' names (or aliases). */
	public static DynamicObjectCollection toCollection(String entityName, EntityStore.QueryResult r) {
		DynamicObjectType type = new DynamicObjectType(entityName);
		for (String f : r.fields) {
			type.addProperty(new DynamicSimpleProperty(f, Object.class, null));
		}
		DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
		for (Object[] values : r.rows) {
			DynamicObject row = new DynamicObject(type);
			for (int i = 0; i < values.length; i++) {
				row.set(r.fields.get(i), values[i]);
			}
			rows.add(row);
		}
		return rows;
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		EntityStore.QueryResult r = EntityStore.get().query(entityName, selectFields, filters, orderBys, top);
		return new MemDataSet(RowMeta.of(r.fields, r.rows), r.rows);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return EntityStore.get().exists(entityName, filters);
	}

	public static boolean exists(String entityName, Object pk) {
		return EntityStore.get().load(entityName, pk) != null;
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBys, int top) {
		return queryPrimaryKeys(entityName, filters, orderBys, top);
	}

	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		return EntityStore.get().queryPrimaryKeys(entityName, filters, orderBys, top);
	}

}
