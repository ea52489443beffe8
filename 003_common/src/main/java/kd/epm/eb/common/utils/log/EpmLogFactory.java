/*
 * Returns the platform logger for a class by delegating to LogFactory.
 */
package kd.epm.eb.common.utils.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EpmLogFactory {

    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }

}
