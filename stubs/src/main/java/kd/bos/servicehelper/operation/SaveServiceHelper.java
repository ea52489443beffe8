// Stand-in for the host platform's SaveServiceHelper: writes data entities into the one in-memory store
// (kd.bos.orm.store.EntityStore), giving new entities and entry rows their ids.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.store.EntityStore;

public class SaveServiceHelper {

	public static DynamicObject[] save(DynamicObject[] dataEntities) {
		return EntityStore.get().save(dataEntities);
	}

	public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
		return save(dataEntities);
	}

	public static DynamicObject[] save(IDataEntityType type, Object[] dataEntities) {
		DynamicObject[] objs = new DynamicObject[dataEntities.length];
		for (int i = 0; i < objs.length; i++) {
			objs[i] = (DynamicObject) dataEntities[i];
		}
		return save(objs);
	}

	public static DynamicObject[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
		return save(type, dataEntities);
	}

	public static DynamicObject[] save(List<DynamicObject> dataEntities) {
		return save(dataEntities.toArray(new DynamicObject[0]));
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		save(new DynamicObject[] {dataEntity});
	}
}
