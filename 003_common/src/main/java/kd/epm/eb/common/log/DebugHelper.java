/*
 * Logs, for each given entity number, the property names of its cached entity type, so the shape
 * of an entity can be checked in the log.
 */
package kd.epm.eb.common.log;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 排错辅助：把实体的属性结构写入日志
 */
public class DebugHelper {
    private static final Log log = LogFactory.getLog(DebugHelper.class);

    /**
     * A runtime error for one entity is logged and the loop moves on to the next; with no
     * arguments nothing is logged.
     */
    public static void debugDataObjectType(String... entityNumbers) {
        for (String entityNumber : entityNumbers) {
            try {
                IDataEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
                // A null type is written as none instead of failing.
                log.info("entity " + entityNumber + " properties: " + (type == null ? "none" : type.getProperties().stream().map(kd.bos.dataentity.metadata.IDataEntityProperty::getName).collect(java.util.stream.Collectors.toList())));
            } catch (RuntimeException ex) {
                log.error("entity " + entityNumber + " type error", ex);
            }
        }
    }
}
