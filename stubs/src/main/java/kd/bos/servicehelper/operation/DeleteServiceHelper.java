// Stand-in for the host platform's DeleteServiceHelper: removes data entities from the one in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		return EntityStore.get().delete(entityName, filters);
	}

	public static void delete(IDataEntityType type, Object[] pks) {
		EntityStore.get().delete(type.getName(), pks);
	}

	public static void delete(String entityName, Object[] pks) {
		EntityStore.get().delete(entityName, pks);
	}
}
