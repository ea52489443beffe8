// Part of the host platform stand-in (stubs/, see README): not the platform's own code.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.store.EntityStore;
import kd.bos.runner.Registry;

/**
 * Stand-in for the host platform's cache of entity metadata. The type of an entity is the one the
 * store keeps for it (it grows with the properties callers set), made a {@link MainEntityType} —
 * or a {@link BasedataEntityType} where a part's eb-registry.json says the entity is base data —
 * with the application the registry names.
 */
public class EntityMetadataCache {

	private static final Map<Long, TableDefine> TABLES = new ConcurrentHashMap<>();
	private static final Map<String, TableDefine> TABLES_BY_ENTITY = new ConcurrentHashMap<>();
	private static final AtomicLong TABLE_IDS = new AtomicLong(1000L);

	static {
		EntityStore.get().setTypeProvider(EntityMetadataCache::newType);
	}

	private static MainEntityType newType(String entityName) {
		Registry.Entity e = Registry.get().entity(entityName);
		MainEntityType type = e != null && e.basedata ? new BasedataEntityType(entityName) : new MainEntityType(entityName);
		type.setAppId(e == null ? null : e.app);
		return type;
	}

	public static MainEntityType getDataEntityType(String entityName) {
		DynamicObjectType type = EntityStore.get().typeOf(entityName);
		if (type instanceof MainEntityType) {
			return (MainEntityType) type;
		}
		// a type the store made before this class was loaded: the same properties, as a main entity type
		MainEntityType main = newType(type.getName());
		for (IDataEntityProperty p : type.getProperties()) {
			main.getProperties().add(p);
		}
		EntityStore.get().registerType(main);
		return main;
	}

	/** The table of an entity for business-flow links; each entity gets one table id for the process. */
	public static TableDefine getTableDefine(String entityNumber) {
		return TABLES_BY_ENTITY.computeIfAbsent(entityNumber.toLowerCase(), k -> {
			TableDefine t = new TableDefine(TABLE_IDS.incrementAndGet(), entityNumber);
			TABLES.put(t.getTableId(), t);
			return t;
		});
	}

	public static TableDefine loadTableDefine(Long tableId) {
		return tableId == null ? null : TABLES.get(tableId);
	}
}
