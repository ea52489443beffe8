package kd.epm.eb.common.utils;

import kd.bos.entity.EntityMetadataCache;

/**
 * Short names ("simplename") of dimension members: only some member entities carry the field.
 */
public class SimpleNameUtils {

    public static final String SIMPLE_NAME = "simplename";

    /** True when the member entity has the simplename field. */
    public static boolean hasSimpleName(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }
        // The field is found by its property name in the entity's cached metadata.
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(SIMPLE_NAME);
    }
}
