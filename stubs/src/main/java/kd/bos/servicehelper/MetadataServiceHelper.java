// Stand-in for the host platform's metadata service: the type of an entity, from the entity metadata cache.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

	public static MainEntityType getDataEntityType(String entityName) {
		return EntityMetadataCache.getDataEntityType(entityName);
	}
}
