// Stand-in for the host platform's low-level data writer: saves data entities into the one store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.store.EntityStore;

public class BusinessDataWriter {

	public static Object[] save(IDataEntityType type, Object[] dataEntities) {
		DynamicObject[] objs = new DynamicObject[dataEntities.length];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = (DynamicObject) dataEntities[i];
		}
		return EntityStore.get().save(objs);
	}

	public static void delete(IDataEntityType type, Object[] pks) {
		EntityStore.get().delete(type.getName(), pks);
	}
}
