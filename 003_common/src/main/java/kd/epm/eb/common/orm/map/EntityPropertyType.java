/*
 * Caches, per entity number, a map from property name to the Java class used for converting its
 * values. The map is built on the first request from EntityMetadataCache and reused afterwards.
 */
package kd.epm.eb.common.orm.map;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BillStatusProp;

public class EntityPropertyType implements Serializable {
	private Map<String, Map<String, Class<?>>> entityPropertyTypeMap = new HashMap<String, Map<String, Class<?>>>(1);

	public Class getType(String entityNumber, String property) {
		if (entityPropertyTypeMap.containsKey(entityNumber)) {
			return entityPropertyTypeMap.get(entityNumber).get(property);
		}
		Map<String, Class<?>> propertyTypeMap = new HashMap<String, Class<?>>(1);
		// The map is registered before it is filled, so later calls for this entity skip the
		// metadata lookup.
		entityPropertyTypeMap.put(entityNumber, propertyTypeMap);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		for (IDataEntityProperty prop : mainType.getProperties()) {
			Class type = prop.getPropertyType();
			// Bill status properties map to Character, whatever type they declare.
			if (prop instanceof BillStatusProp) {
				type = Character.class;
			}
			if (type == null) {
				type = Object.class;
			}
			// This is true for DynamicObject and each of its supertypes, including Object. So a
			// property whose type was null becomes Object just above and then ends as Map.
			if (type.isAssignableFrom(DynamicObject.class)) {
				type = Map.class;
			}
			propertyTypeMap.put(prop.getName(), type);
		}
		// A property name not found in the metadata returns null.
		return propertyTypeMap.get(property);
	}

}
