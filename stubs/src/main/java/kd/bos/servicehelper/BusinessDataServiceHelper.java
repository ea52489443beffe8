// Stand-in for the host platform's BusinessDataServiceHelper: new, load and load-from-cache of data entities,
// all read from the one in-memory store (kd.bos.orm.store.EntityStore); the "cache" reads are store reads.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class BusinessDataServiceHelper {

	private static EntityStore store() {
		return EntityStore.get();
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return store().newObject(entityName);
	}

	/**
	 * Only the type's name is used here and the full stored objects come back, whereas the
	 * platform loads the properties that the given type holds.
	 */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return load(pks, type.getName());
	}

	private static DynamicObject[] load(Object[] pks, String entityName) {
		List<DynamicObject> list = new ArrayList<>();
		if (pks != null) {
			for (Object pk : pks) {
				DynamicObject obj = store().load(entityName, pk);
				if (obj != null) {
					list.add(obj);
				}
			}
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null, -1);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, -1);
	}

	private static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			List<DynamicObject> list = store().load(entityName, filters);
			if (top > 0 && list.size() > top) {
				list = list.subList(0, top);
			}
			return list.toArray(new DynamicObject[0]);
		}
		return load(store().queryPrimaryKeys(entityName, filters, orderBy, top).toArray(), entityName);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return store().load(entityName, pk);
	}

	/**
	 * selectProperties is ignored here and the whole stored object comes back, whereas the
	 * platform loads only the listed properties.
	 */
	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		return store().load(entityName, pk);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return store().load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] found = load(entityName, selectProperties, filters, null, 1);
		return found.length == 0 ? null : found[0];
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject obj : objects) {
			map.put(obj.getPkValue(), obj);
		}
		return map;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return byPk(load(pks, entityName));
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return byPk(load(pks, type.getName()));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byPk(load(entityName, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return byPk(load(entityName, selectProperties, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return byPk(load(entityName, selectProperties, filters, orderBy));
	}

	/** Nothing is cached apart from the store itself, so there is nothing to drop. */
	public static void removeCache(IDataEntityType type) {
	}
}
