// Stand-in for the host platform's function permissions, kept in the store as "perm_userperm" rows:
// user, dimtype (the kind of dimension object), org (the dimension object id; 0 = every object of the kind,
// or none for kind DIM_NULL), app, entitytype and permitem. A user holds a permission when such a row exists.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.permission.api.HasPermDimObjResult;

public class PermissionServiceHelper {

	private static final String ENTITY = "perm_userperm";

	private static List<DynamicObject> rows(QFilter... filters) {
		return EntityStore.get().load(ENTITY, filters);
	}

	/** Grants the user, on one dimension object, every permission item of the map (app -> entity -> items). */
	public static void userDirectAssignPerm(long userId, String dimType, long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItems,
			boolean replace) {
		if (replace) {
			EntityStore.get().delete(ENTITY, new QFilter[] {new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType),
					new QFilter("org", "=", dimObjId)});
		}
		List<DynamicObject> added = new ArrayList<>();
		for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
			for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
				for (String item : entity.getValue()) {
					DynamicObject row = EntityStore.get().newObject(ENTITY);
					row.set("user", userId);
					row.set("dimtype", dimType);
					row.set("org", dimObjId);
					row.set("app", app.getKey());
					row.set("entitytype", entity.getKey());
					row.set("permitem", item);
					added.add(row);
				}
			}
		}
		EntityStore.get().save(added.toArray(new DynamicObject[0]));
	}

	/** 1 when the user holds the item on the object (or on every object of its kind), else 0. */
	public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
		List<DynamicObject> found = rows(new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType),
				new QFilter("org", "in", new Long[] {dimObjId, 0L}), new QFilter("app", "=", appId), new QFilter("entitytype", "=", entityNum),
				new QFilter("permitem", "=", permItemId));
		return found.isEmpty() ? 0 : 1;
	}

	public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
		return result(rows(new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType)));
	}

	public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		return result(rows(new QFilter("user", "=", userId), new QFilter("app", "=", appId), new QFilter("entitytype", "=", entityNum),
				new QFilter("permitem", "=", permItemId)));
	}

	/** The organisations on which the user holds the item. */
	public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
		return result(rows(new QFilter("user", "=", userId), new QFilter("app", "=", appId), new QFilter("entitytype", "=", entityNum),
				new QFilter("permitem", "=", permItemId))).getHasPermDimObjs();
	}

	private static HasPermDimObjResult result(List<DynamicObject> rows) {
		Set<Long> ids = new LinkedHashSet<>();
		boolean all = false;
		for (DynamicObject row : rows) {
			long id = Values.toLong(row.get("org"));
			if (id == 0L) {
				all = true;
			} else {
				ids.add(id);
			}
		}
		return new HasPermDimObjResult(all, new ArrayList<>(ids));
	}
}
