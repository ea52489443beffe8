// Stand-in for the host platform's function permissions, kept in the store as "perm_userperm" rows, laid out as
// the platform's grant: a header per user, dimtype (the kind of dimension object) and org (the dimension object
// id; 0 = every object of the kind, or none for kind DIM_NULL), with rows of entry "entryentity" (bizapp,
// entitytype, permitem). A user holds a permission when a header has such a row.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.permission.api.HasPermDimObjResult;

public class PermissionServiceHelper {

	private static final String ENTITY = "perm_userperm";

	/** The dimension objects (org) of the grant rows that pass the filters, one per entry row (filters on entryentity.* apply to that row). */
	private static List<Object> rows(QFilter... filters) {
		List<Object> orgs = new ArrayList<>();
		for (Object[] row : EntityStore.get().query(ENTITY, "org, entryentity.permitem", filters, null, 0).rows) {
			orgs.add(row[0]);
		}
		return orgs;
	}

	/** Grants the user, on one dimension object, every permission item of the map (app -> entity -> items). */
	public static void userDirectAssignPerm(long userId, String dimType, long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItems,
			boolean replace) {
		QFilter[] header = {new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType), new QFilter("org", "=", dimObjId)};
		List<DynamicObject> found = EntityStore.get().load(ENTITY, header);
		DynamicObject grant = found.isEmpty() ? EntityStore.get().newObject(ENTITY) : found.get(0);
		grant.set("user", userId);
		grant.set("dimtype", dimType);
		grant.set("org", dimObjId);
		DynamicObjectCollection rows = grant.getDynamicObjectCollection("entryentity");
		if (replace) {
			rows.clear();
		}
		for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItems.entrySet()) {
			for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
				for (String item : entity.getValue()) {
					DynamicObject row = rows.addNew();
					row.set("bizapp", app.getKey());
					row.set("entitytype", entity.getKey());
					row.set("permitem", item);
				}
			}
		}
		EntityStore.get().save(new DynamicObject[] {grant});
	}

	/** 1 when the user holds the item on the object (or on every object of its kind), else 0. */
	public static int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId) {
		List<Object> found = rows(new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType),
				new QFilter("org", "in", new Long[] {dimObjId, 0L}), new QFilter("entryentity.bizapp", "=", appId),
				new QFilter("entryentity.entitytype", "=", entityNum), new QFilter("entryentity.permitem", "=", permItemId));
		return found.isEmpty() ? 0 : 1;
	}

	public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
		return result(rows(new QFilter("user", "=", userId), new QFilter("dimtype", "=", dimType)));
	}

	public static HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		return result(rows(new QFilter("user", "=", userId), new QFilter("entryentity.bizapp", "=", appId),
				new QFilter("entryentity.entitytype", "=", entityNum), new QFilter("entryentity.permitem", "=", permItemId)));
	}

	/** The organisations on which the user holds the item. */
	public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
		return getHasPermDimObjs(userId, appId, entityNum, permItemId).getHasPermDimObjs();
	}

	private static HasPermDimObjResult result(List<Object> orgs) {
		Set<Long> ids = new LinkedHashSet<>();
		boolean all = false;
		for (Object org : orgs) {
			long id = Values.toLong(org);
			if (id == 0L) {
				all = true;
			} else {
				ids.add(id);
			}
		}
		return new HasPermDimObjResult(all, new ArrayList<>(ids));
	}
}
