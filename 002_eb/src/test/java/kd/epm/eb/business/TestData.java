package kd.epm.eb.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

/**
 * Rows of the tests of this part, saved into the entity store: the fields come as name, value
 * pairs.
 */
public final class TestData {

	private TestData() {
	}

	/** A row of the fields given (its id among them, where it needs one). */
	public static DynamicObject store(String entity, Object... fields) {
		return fill(EntityStore.get().newObject(entity), fields);
	}

	/** A row of the id and fields given. */
	public static DynamicObject save(String entity, long id, Object... fields) {
		DynamicObject obj = EntityStore.get().newObject(entity);
		obj.set("id", id);
		return fill(obj, fields);
	}

	private static DynamicObject fill(DynamicObject obj, Object[] fields) {
		// Reads name, value pairs. A trailing name with no value is skipped, so ("a", 1, "b") sets
		// only a.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			obj.set((String) fields[i], fields[i + 1]);
		}
		// Saved at once, so the returned row is already in the store.
		EntityStore.get().save(new DynamicObject[] {obj});
		return obj;
	}
}
